/*
 * Calls SignAction's private methods signWithNewMethod and signWithOldMethod by reflection.
 * Private keys come from CertListUtil, which looks them up by certificate. makeStoreAndTrust runs
 * once and does two things. It writes one PKCS#12 file with three keys and names it in the
 * windowsmy.file and windowsmy.password properties, which the Windows-MY provider under stubs
 * reads. It also writes a JKS truststore, its password, a CRL and a CRL list into the test class
 * folder, so the code under test finds them as class path resources. Each test swaps in a fresh
 * buffer for Sender's output, and lastMessage reads the framed answers back. Every check runs
 * against the user's public key with JCA Signature, Bouncy Castle CMS or the XML digital signature
 * API.
 */
package org.evvanor.libersign.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.evvanor.libersign.HostProcess;
import org.evvanor.libersign.Sender;
import org.evvanor.libersign.TestPki;
import org.evvanor.libersign.utils.HashUtils;
import org.evvanor.parapheur.applets.splittedsign.CertListUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Signing behind the integrity check: SignAction's own sign methods, the key from the store's stand-in,
// and a truststore and CRL that the test puts on the class path
public class SignActionTest {

    /**
     * Holds non-ASCII characters, so any charset error would change the bytes, and every digest
     * and signature made from them.
     */
    private static final byte[] DOCUMENT = "Délibération n°42".getBytes(StandardCharsets.UTF_8);
    /**
     * Its Id value "pesid" is the one passed as pesid in the XADES request.
     */
    private static final String PES_ELEMENT = "<Bordereau Id=\"pesid\">x</Bordereau>";

    private static TestPki user;
    private static TestPki stranger;
    private static TestPki revoked;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @BeforeClass
    public static void makeStoreAndTrust() throws Exception {
        // Registers Bouncy Castle for the whole JVM, not only for this class.
        Security.addProvider(new BouncyCastleProvider());
        TestPki ca = TestPki.authority("CN=AC Test, O=Evvanor, C=FR");
        user = ca.issue("CN=Alice Dupont, O=Mairie, C=FR");
        revoked = ca.issue("CN=Revoque, O=Mairie, C=FR");
        stranger = TestPki.authority("CN=AC Inconnue, C=FR").issue("CN=Inconnu, C=FR");
        // user and revoked chain to the test authority; stranger is issued by an unrelated
        // authority that is never put in the truststore.
        File store = TestPki.pkcs12(File.createTempFile("windows-my", ".p12"), user, revoked, stranger);
        // These properties must be set before the Windows-MY store is loaded, since the provider
        // reads them at load time.
        System.setProperty("windowsmy.file", store.getPath());
        System.setProperty("windowsmy.password", "secret");

        // The folder this test class was loaded from, which is on the class path; the files
        // written here are found by the code under test by resource name.
        File classPath = new File(SignActionTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        // Only the test authority is trusted, so only user and revoked chain to a trusted
        // certificate.
        trust.setCertificateEntry("ac", ca.cert);
        try (OutputStream out = new FileOutputStream(new File(classPath, "ac-truststore.jks"))) {
            trust.store(out, "trustpass".toCharArray());
        }
        Files.write(new File(classPath, "ac-truststore.password").toPath(), "trustpass".getBytes(StandardCharsets.UTF_8));
        // The CRL lists revoked's serial, so revoked passes the trust check and then fails the
        // revocation check.
        Files.write(new File(classPath, "test.crl").toPath(), ca.revoke(revoked.cert).getEncoded());
        // The list holds a comment line and one entry naming the CRL written just above.
        Files.write(new File(classPath, "crl-list.conf").toPath(), "# test\nfile:///test.crl\n".getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void captureMessages() {
        // JUnit makes a new instance for each test, so sent starts empty and lastMessage sees only
        // this test's messages.
        Sender.useStream(new PrintStream(sent));
    }

    @Test
    public void dataToSignGivesRsaSignatures() throws Exception {
        // The 32-byte SHA-256 digest of DOCUMENT.
        byte[] digestInfo = MessageDigest.getInstance("SHA-256").digest(DOCUMENT);
        String data = Base64.getEncoder().encodeToString(DOCUMENT);
        // Entry 0 is the base64 document alone; entry 1 is the same text followed by ",pkcs1:" and
        // the base64 digest.
        JSONArray dataToSign = new JSONArray().put(data).put(data + ",pkcs1:" + Base64.getEncoder().encodeToString(digestInfo));
        SignAction action = new SignAction(new JSONObject().put("nonce", "n").put("cert", id(user.cert))
                .put("sign", new JSONObject().put("dataToSign", dataToSign)));
        invoke(action, "signWithNewMethod", dataToSign, new CertListUtil().getKey(user.cert));

        // Signatures are stored under the entry's index as a string key.
        assertTrue(verifies("SHA256withRSA", DOCUMENT, action.signs.get("0")));
        // Entry 1 gives two base64 signatures separated by a comma, in the order of its parts.
        String[] both = action.signs.get("1").split(",");
        assertTrue(verifies("SHA256withRSA", DOCUMENT, both[0]));
        // NONEwithRSA checks an RSA signature over the given bytes without hashing them again, so
        // the second part signs the digest bytes as given.
        assertTrue(verifies("NONEwithRSA", digestInfo, both[1]));
    }

    @Test
    public void cmsSignatureVerifiesAndCoSigns() throws Exception {
        // Only the base64 digest is sent; verifiedSigners supplies DOCUMENT itself as the detached
        // content.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(DOCUMENT));
        String first = signOld(user, new JSONObject().put("hash", hash).put("format", "CMS")).signs.get("0");
        assertEquals(1, verifiedSigners(first));

        // Passing the first signature as p7s must yield a CMS with two signers, both by user.
        String both = signOld(user, new JSONObject().put("hash", hash).put("format", "CMS").put("p7s", first)).signs.get("0");
        assertEquals(2, verifiedSigners(both));
    }

    @Test
    public void xadesSignatureValidatesInThePes() throws Exception {
        // The digest covers only the UTF-8 bytes of the Bordereau element, which is the element
        // the signature is later placed inside.
        String hash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(PES_ELEMENT.getBytes(StandardCharsets.UTF_8)));
        String signature = signOld(user, new JSONObject().put("hash", hash).put("format", "XADES").put("pesid", "pesid")
                .put("pespolicyid", "urn:oid:1.2.250.1.131.1.5.18.21.1.4").put("pespolicydesc", "Politique de signature")
                .put("pespolicyhash", Base64.getEncoder().encodeToString(new byte[20])).put("pesspuri", "https://example.org/policy")
                .put("pescity", "Montpellier").put("pespostalcode", "34000").put("pescountryname", "France")
                .put("pesclaimedrole", "Ordonnateur").put("pesencoding", "ISO-8859-1")).signs.get("0");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The element is wrapped in a PES_Aller root and parsed namespace-aware, as XML signature
        // validation requires.
        Document pes = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(("<PES_Aller>" + PES_ELEMENT + "</PES_Aller>").getBytes(StandardCharsets.UTF_8)));
        Element bordereau = (Element) pes.getElementsByTagName("Bordereau").item(0);
        // Id must be declared an ID attribute, or a same-document reference to "pesid" cannot be
        // resolved during validation.
        bordereau.setIdAttribute("Id", true);
        // The signature is base64 XML; it is parsed on its own and imported into the PES document.
        Element sig = (Element) pes.importNode(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(signature))).getDocumentElement(), true);
        // Appended inside the element it signs.
        bordereau.appendChild(sig);
        Element properties = (Element) sig.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties").item(0);
        // The XAdES SignedProperties Id is declared an ID as well, so that a reference to it
        // resolves.
        properties.setIdAttribute("Id", true);
        assertEquals("Ordonnateur", sig.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "ClaimedRole").item(0).getTextContent());

        XMLSignature xml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(
                new DOMValidateContext(KeySelector.singletonKeySelector(user.cert.getPublicKey()), sig));
        // validate checks the signature value and the digest of each reference, so it fails if the
        // signed element's digest differs from the hash that was sent.
        assertTrue(xml.validate(new DOMValidateContext(KeySelector.singletonKeySelector(user.cert.getPublicKey()), sig)));
    }

    @Test
    public void refusalsAnswerKoWithTheReason() throws Exception {
        JSONObject cms = new JSONObject().put("hash", "AA==").put("format", "CMS");
        // With no trusted chain, signs stays null and the ko answer carries the reason.
        assertNull(signOld(stranger, cms).signs);
        assertTrue(lastMessage().getString("exception").startsWith("Certificat non reconnu par une autorité de confiance"));

        // A trusted but listed certificate is refused with this exact reason.
        assertNull(signOld(revoked, cms).signs);
        assertEquals("Certificate is revoked", lastMessage().get("exception"));

        // A null certificate and key stand for an ID that matches no certificate.
        assertNull(signOld(null, cms).signs);
        assertEquals("Certificat de signature introuvable", lastMessage().get("exception"));
        assertEquals("ko", lastMessage().get("result"));
    }

    // The array form of SIGN, with SignAction's own handler; entry null: no certificate has the asked ID
    private static SignAction signOld(TestPki entry, JSONObject document) throws Exception {
        // The certificate ID is its thumbprint; "00" is used when there is no entry.
        SignAction action = new SignAction(new JSONObject().put("nonce", "n")
                .put("cert", new JSONObject().put("ID", entry == null ? "00" : id(entry.cert)))
                .put("sign", new JSONArray().put(document)));
        PrivateKey key = entry == null ? null : new CertListUtil().getKey(entry.cert);
        // Arguments are passed in order: nonce, certificate, key.
        invoke(action, "signWithOldMethod", "n", entry == null ? null : entry.cert, key);
        return action;
    }

    private static void invoke(SignAction action, String name, Object... args) throws Exception {
        // The method is found by name alone, so args must fit that method's parameters in count
        // and type.
        for (Method method : SignAction.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // An exception thrown inside arrives wrapped in InvocationTargetException.
                method.invoke(action, args);
            }
        }
    }

    private static String id(X509Certificate cert) throws Exception {
        return HashUtils.getThumbPrint(cert);
    }

    private static boolean verifies(String algorithm, byte[] data, String signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        // Always the user's key, so signatures by any other key fail here.
        verifier.initVerify(user.cert.getPublicKey());
        verifier.update(data);
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    private static int verifiedSigners(String cms) throws Exception {
        // Detached CMS: the signed content is DOCUMENT, given separately.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(DOCUMENT), Base64.getDecoder().decode(cms));
        int verified = 0;
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            // Each signer must verify against user's certificate; the count of signers is
            // returned.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(user.cert)));
            verified++;
        }
        return verified;
    }

    private JSONObject lastMessage() throws Exception {
        // Reads frames one after another until the buffer is used up and keeps the last; gives
        // null if nothing was sent.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        JSONObject last = null;
        while (in.available() > 0) {
            last = HostProcess.read(in);
        }
        return last;
    }
}
