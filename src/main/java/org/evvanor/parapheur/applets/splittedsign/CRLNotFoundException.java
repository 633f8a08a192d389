/*
 * Checked exception carrying a crl string; SignUtil keys its one-retry-per-crl list on that
 * string.
 */
package org.evvanor.parapheur.applets.splittedsign;

public class CRLNotFoundException extends Exception {

    private final String crl;

    public CRLNotFoundException(String message, String crl) {
        super(message);
        this.crl = crl;
    }

    public String getCrl() {
        return crl;
    }
}
