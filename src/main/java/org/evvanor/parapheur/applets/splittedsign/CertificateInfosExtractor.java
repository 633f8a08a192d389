/*
 * Turns the subject or issuer name of a certificate into a map from attribute short name to text,
 * through BouncyCastle's certificate holder and X500Name.
 */
package org.evvanor.parapheur.applets.splittedsign;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

// Les champs (CN, O, OU, C, L, ST, E...) du sujet et de l'émetteur d'un certificat
public class CertificateInfosExtractor {

    public static HashMap<String, String> makeSubjectInfos(X509Certificate cert) {
        return makeInfos(holder(cert).getSubject());
    }

    public static HashMap<String, String> makeIssuerInfos(X509Certificate cert) {
        return makeInfos(holder(cert).getIssuer());
    }

    private static JcaX509CertificateHolder holder(X509Certificate cert) {
        try {
            return new JcaX509CertificateHolder(cert);
        } catch (CertificateEncodingException e) {
            // Unchecked, so the two public methods declare no exceptions.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static HashMap<String, String> makeInfos(X500Name name) {
        HashMap<String, String> infos = new HashMap<String, String>();
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                // BCStyle gives short names such as CN or O; an attribute it has no name for is
                // keyed by its dotted OID.
                String key = BCStyle.INSTANCE.oidToDisplayName(atv.getType());
                String value = atv.getValue() instanceof ASN1String
                        ? ((ASN1String) atv.getValue()).getString() : atv.getValue().toString();
                // Repeated attribute types overwrite each other, so with two OU values only the
                // last one read stays. For CN=Alice Dupont, O=Mairie, C=FR the map holds CN to
                // Alice Dupont, O to Mairie and C to FR.
                infos.put(key != null ? key : atv.getType().getId(), value);
            }
        }
        return infos;
    }
}
