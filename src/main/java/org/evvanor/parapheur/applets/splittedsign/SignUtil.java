/*
 * Signs a batch of documents given only by their digests, after the handler has validated the
 * signing certificate. sign retries validation while missing crls may be skipped. It then signs
 * each Digest as a detached CMS signature or as a detached XAdES signature built in its own DOM.
 * All Base64 results go to the handler at once. The first error stops the run through
 * handler.print, so success comes only when every digest is signed.
 */
package org.evvanor.parapheur.applets.splittedsign;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Signe les empreintes des documents (CMS détaché ou XAdES-EPES pour un PES) avec la clé de l'utilisateur
public class SignUtil {

    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * DOM requires xmlns: declarations to be set in this namespace.
     */
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    /**
     * Keys come back unchanged as the keys of the map given to success.
     */
    private final HashMap<String, Digest> digests;
    /**
     * When true, each distinct missing crl may be skipped once instead of stopping the run.
     */
    private final boolean ignoreMissingCRL;

    public SignUtil(HashMap<String, Digest> digests, boolean ignoreMissingCRL) {
        this.digests = digests;
        this.ignoreMissingCRL = ignoreMissingCRL;
    }

    public void sign(X509Certificate certificate, PrivateKey key, SignHandler handler) {
        if (certificate == null || key == null) {
            handler.print("Certificat de signature introuvable");
            return;
        }

        // The same list is passed on every try, so the handler sees each crl already skipped.
        List<String> invalidsCRL = new ArrayList<String>();
        while (true) {
            try {
                handler.validateCertificate(certificate, invalidsCRL);
                break;
            } catch (CRLNotFoundException e) {
                // Stops when skipping is off or when an already skipped crl comes back, which
                // bounds the loop. For example, a first throw for a.crl adds it and retries, and a
                // second throw for a.crl stops.
                if (!ignoreMissingCRL || invalidsCRL.contains(e.getCrl())) {
                    handler.print(e.getMessage());
                    return;
                }
                invalidsCRL.add(e.getCrl());
            } catch (Exception e) {
                handler.print(e.getMessage());
                return;
            }
        }

        HashMap<String, String> signed = new HashMap<String, String>();
        // HashMap order is unspecified, so which error is reported when several digests would fail
        // can vary.
        for (Map.Entry<String, Digest> entry : digests.entrySet()) {
            Digest digest = entry.getValue();
            try {
                if ("CMS".equals(digest.format)) {
                    signed.put(entry.getKey(), signCMS(digest, certificate, key));
                } else if ("XADES".equals(digest.format)) {
                    signed.put(entry.getKey(), signXADES(digest, certificate, key));
                } else {
                    handler.print("Format de signature inconnu : " + digest.format);
                    return;
                }
            } catch (Exception e) {
                handler.print(e.getMessage());
                return;
            }
        }
        handler.success(signed);
    }

    // CMS détaché : l'empreinte SHA-256 du document en attribut signé ; co-signature si p7s est donné
    private static String signCMS(Digest digest, X509Certificate certificate, PrivateKey key) throws Exception {
        // The messageDigest attribute is taken from the given hash, since the document content
        // never reaches the generator; those bytes must be the document's SHA-256 digest to match
        // SHA256withRSA.
        AttributeTable attributes = new AttributeTable(new Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(Base64.decode(digest.hash)))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // SHA256withRSA needs an RSA private key; another key type makes build throw.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key), certificate));
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        if (digest.p7s != null) {
            CMSSignedData previous = new CMSSignedData(Base64.decode(digest.p7s));
            // Co-signing copies every signer and certificate of the earlier signature, so a p7s
            // with one signer yields a result with two.
            generator.addSigners(previous.getSignerInfos());
            generator.addCertificates(previous.getCertificates());
        }
        // Absent content with encapsulate false keeps the output detached, carrying only signer
        // infos and certificates.
        return Base64.encodeBytes(generator.generate(new CMSAbsentContent(), false).getEncoded());
    }

    // XAdES-EPES détachée : référence à l'élément pesid du PES (empreinte donnée) et aux propriétés signées
    private static String signXADES(Digest digest, X509Certificate certificate, PrivateKey key) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        // For pesid PES1 the signature Id is PES1_SIG and the SignedProperties Id is PES1_SIG_SP.
        String signatureId = digest.pesid + "_SIG";
        String propertiesId = signatureId + "_SP";

        Element qualifying = doc.createElementNS(XADES, "xad:QualifyingProperties");
        // Declaring both prefixes here makes them visible when SignedProperties is canonicalized
        // and serialized.
        qualifying.setAttributeNS(XMLNS, "xmlns:xad", XADES);
        qualifying.setAttributeNS(XMLNS, "xmlns:ds", XMLSignature.XMLNS);
        qualifying.setAttributeNS(null, "Target", "#" + signatureId);
        Element properties = child(qualifying, XADES, "xad:SignedProperties", null);
        // The second Reference points at this Id, and setIdAttributeNS below makes it resolvable.
        properties.setAttributeNS(null, "Id", propertiesId);
        Element signatureProperties = child(properties, XADES, "xad:SignedSignatureProperties", null);

        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Without UTC the literal Z would label local time as UTC.
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        child(signatureProperties, XADES, "xad:SigningTime", time.format(new Date()));
        Element cert = child(child(signatureProperties, XADES, "xad:SigningCertificate", null), XADES, "xad:Cert", null);
        digestElements(child(cert, XADES, "xad:CertDigest", null), DigestMethod.SHA256,
                Base64.encodeBytes(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
        Element issuerSerial = child(cert, XADES, "xad:IssuerSerial", null);
        child(issuerSerial, XMLSignature.XMLNS, "ds:X509IssuerName", certificate.getIssuerX500Principal().getName());
        child(issuerSerial, XMLSignature.XMLNS, "ds:X509SerialNumber", certificate.getSerialNumber().toString());

        // The policy block is written only with a policy id; the description, hash and SPURI each
        // appear only when given, in that order.
        if (digest.pespolicyid != null) {
            Element policy = child(child(signatureProperties, XADES, "xad:SignaturePolicyIdentifier", null),
                    XADES, "xad:SignaturePolicyId", null);
            Element policyId = child(policy, XADES, "xad:SigPolicyId", null);
            child(policyId, XADES, "xad:Identifier", digest.pespolicyid);
            if (digest.pespolicydesc != null) {
                child(policyId, XADES, "xad:Description", digest.pespolicydesc);
            }
            if (digest.pespolicyhash != null) {
                // The algorithm follows the decoded length: 20 bytes gives SHA-1, and any other
                // length gives SHA-256. The value is written as the Base64 text given.
                String method = Base64.decode(digest.pespolicyhash).length == 20 ? DigestMethod.SHA1 : DigestMethod.SHA256;
                digestElements(child(policy, XADES, "xad:SigPolicyHash", null), method, digest.pespolicyhash);
            }
            if (digest.pesspuri != null) {
                child(child(child(policy, XADES, "xad:SigPolicyQualifiers", null), XADES, "xad:SigPolicyQualifier", null),
                        XADES, "xad:SPURI", digest.pesspuri);
            }
        }
        // Each child is written only when its value is given, and the place element only when at
        // least one of them is.
        if (digest.pescity != null || digest.pespostalcode != null || digest.pescountryname != null) {
            Element place = child(signatureProperties, XADES, "xad:SignatureProductionPlace", null);
            if (digest.pescity != null) {
                child(place, XADES, "xad:City", digest.pescity);
            }
            if (digest.pespostalcode != null) {
                child(place, XADES, "xad:PostalCode", digest.pespostalcode);
            }
            if (digest.pescountryname != null) {
                child(place, XADES, "xad:CountryName", digest.pescountryname);
            }
        }
        if (digest.pesclaimedrole != null) {
            child(child(child(signatureProperties, XADES, "xad:SignerRole", null), XADES, "xad:ClaimedRoles", null),
                    XADES, "xad:ClaimedRole", digest.pesclaimedrole);
        }

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
        Transform exclusive = factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        // The digest value is supplied, so this reference is not computed at signing and the PES
        // element never has to be in doc. Its transforms, enveloped then exclusive
        // canonicalization, describe how the given hash is recomputed.
        Reference pes = factory.newReference("#" + digest.pesid, sha256,
                Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), exclusive),
                null, null, Base64.decode(digest.hash));
        // This reference is digested from doc at signing, through the Id registered on properties.
        Reference signedProperties = factory.newReference("#" + propertiesId, sha256,
                Collections.singletonList(exclusive), "http://uri.etsi.org/01903#SignedProperties", null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Arrays.asList(pes, signedProperties));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
        // The QualifyingProperties become a ds:Object inside the signature, which is how
        // SignedProperties ends up in doc for its reference.
        XMLObject object = factory.newXMLObject(Collections.singletonList(new DOMStructure(qualifying)), null, null, null);

        // With the document itself as parent, the signature becomes the document element.
        DOMSignContext context = new DOMSignContext(key, doc);
        context.setDefaultNamespacePrefix("ds");
        // Without this registration, the reference to the SignedProperties Id could not be
        // dereferenced and signing would throw.
        context.setIdAttributeNS(properties, null, "Id");
        factory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(object), signatureId, null).sign(context);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // The output uses the PES encoding when given, else UTF-8, and no XML declaration records
        // it.
        transformer.setOutputProperty(OutputKeys.ENCODING, digest.pesencoding != null ? digest.pesencoding : "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(out));
        return Base64.encodeBytes(out.toByteArray());
    }

    /**
     * Writes the DigestMethod with its Algorithm attribute, then the DigestValue text, under
     * parent.
     */
    private static void digestElements(Element parent, String method, String value) {
        child(parent, XMLSignature.XMLNS, "ds:DigestMethod", null).setAttributeNS(null, "Algorithm", method);
        child(parent, XMLSignature.XMLNS, "ds:DigestValue", value);
    }

    // Ajoute un élément, avec son texte quand il est donné
    private static Element child(Element parent, String namespace, String name, String text) {
        // Each element is appended last, so the order of calls above is the element order in the
        // output.
        Element element = parent.getOwnerDocument().createElementNS(namespace, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}
