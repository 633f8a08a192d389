/*
 * Callbacks through which SignUtil reports. print receives the message of whatever stops signing.
 * validateCertificate runs before any document is signed and may be retried. success receives the
 * map of signatures.
 */
package org.evvanor.parapheur.applets.splittedsign;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

// Ce que SignUtil rapporte à l'appelant pendant la signature
public abstract class SignHandler {

    public abstract void print(String s);

    public abstract void progress(String s);

    /**
     * A CRLNotFoundException may lead SignUtil to call again with that crl added to invalidsCRL.
     */
    public abstract void validateCertificate(X509Certificate certificate, List<String> invalidsCRL)
            throws CRLException, CRLNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            CertificateVerificationException, CertPathBuilderException;

    public abstract void success(HashMap<String, String> signed);
}
