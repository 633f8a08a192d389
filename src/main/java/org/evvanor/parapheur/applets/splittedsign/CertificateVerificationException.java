/*
 * Checked exception raised when a certificate is outside its validity period or cannot be chained.
 */
package org.evvanor.parapheur.applets.splittedsign;

public class CertificateVerificationException extends Exception {

    public CertificateVerificationException(String message) {
        super(message);
    }
}
