/*
 * Checks a signing certificate in two steps. First its validity dates are checked against the
 * current time. Then a PKIX path is built from it to a self-signed certificate of the trusted set,
 * with the other trusted certificates as intermediates. Each failure becomes a
 * CertificateVerificationException carrying the cause's message.
 */
package org.evvanor.parapheur.applets.splittedsign;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Chaîne de certification (PKIX) du certificat jusqu'aux autorités de confiance.
// La révocation n'est pas vérifiée ici : l'appelant a déjà lu les CRL de crl-list.conf.
public class CertificateVerifier {

    public static void verifyCertificate(X509Certificate cert, Set<?> trusted, List<String> invalidsCRL)
            throws CertificateVerificationException {
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new CertificateVerificationException("Certificat hors de sa période de validité : " + e.getMessage());
        }

        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        List<X509Certificate> intermediates = new ArrayList<X509Certificate>();
        // The target itself must be in a cert store for the builder to find what the selector
        // names.
        intermediates.add(cert);
        // Every element of trusted must be an X509Certificate, or the cast throws
        // ClassCastException.
        for (Object o : trusted) {
            X509Certificate ac = (X509Certificate) o;
            // Self-signed is judged by equal subject and issuer names only; for example, CN=AC
            // Test issued by CN=AC Test becomes an anchor.
            if (ac.getSubjectX500Principal().equals(ac.getIssuerX500Principal())) {
                anchors.add(new TrustAnchor(ac, null));
            } else {
                intermediates.add(ac);
            }
        }
        // PKIXBuilderParameters rejects an empty anchor set, so this check gives the clearer
        // message first.
        if (anchors.isEmpty()) {
            throw new CertificateVerificationException("Aucune autorité de certification de confiance");
        }

        try {
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            params.setRevocationEnabled(false);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediates)));
            // The built path is discarded; only whether building throws matters.
            CertPathBuilder.getInstance("PKIX").build(params);
        } catch (GeneralSecurityException e) {
            throw new CertificateVerificationException("Certificat non reconnu par une autorité de confiance : " + e.getMessage());
        }
    }
}
