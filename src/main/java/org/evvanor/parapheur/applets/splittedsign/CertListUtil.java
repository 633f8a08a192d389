/*
 * Opens the Windows-MY key store once per instance. From it, it serves the certificates that have
 * a private key and the key for a chosen certificate.
 */
package org.evvanor.parapheur.applets.splittedsign;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

// Le magasin de certificats de l'utilisateur (Windows-MY)
public class CertListUtil {

    private final KeyStore store;

    public CertListUtil() {
        try {
            store = KeyStore.getInstance("Windows-MY");
            // Windows-MY takes no stream or password to load; where that store type is absent,
            // getInstance fails and the cause's message is kept in the IllegalStateException text.
            store.load(null, null);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Magasin de certificats inaccessible : " + e.getMessage(), e);
        }
    }

    public List<Certificate> getAvailableCertificates() {
        List<Certificate> certs = new ArrayList<Certificate>();
        try {
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only key entries are listed, so certificates stored without a private key are
                // left out.
                if (store.isKeyEntry(alias)) {
                    certs.add(store.getCertificate(alias));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return certs;
    }

    // Pas de mot de passe : le magasin le demande lui-même à l'utilisateur
    public PrivateKey getKey(X509Certificate cert) {
        try {
            return (PrivateKey) store.getKey(store.getCertificateAlias(cert), null);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
