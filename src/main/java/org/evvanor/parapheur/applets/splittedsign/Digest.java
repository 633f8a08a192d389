/*
 * Immutable holder whose package-private fields SignUtil reads directly; the constructor only
 * stores its thirteen arguments in order.
 */
package org.evvanor.parapheur.applets.splittedsign;

// Un document à signer, tel que la requête SIGN le décrit
public class Digest {

    /**
     * Base64 digest of the document, decoded before use in both formats.
     */
    final String hash;
    /**
     * CMS or XADES selects the signing path; any other value stops the signing.
     */
    final String format;
    /**
     * Base64 CMS signature to co-sign, or null for a first signature.
     */
    final String p7s;
    /**
     * The pes fields feed only XADES; optional ones left null leave their elements out.
     */
    final String pesid;
    final String pespolicyid;
    final String pespolicydesc;
    final String pespolicyhash;
    final String pesspuri;
    final String pescity;
    final String pespostalcode;
    final String pescountryname;
    final String pesclaimedrole;
    final String pesencoding;

    public Digest(String hash, String format, String p7s, String pesid, String pespolicyid, String pespolicydesc,
                  String pespolicyhash, String pesspuri, String pescity, String pespostalcode, String pescountryname,
                  String pesclaimedrole, String pesencoding) {
        this.hash = hash;
        this.format = format;
        this.p7s = p7s;
        this.pesid = pesid;
        this.pespolicyid = pespolicyid;
        this.pespolicydesc = pespolicydesc;
        this.pespolicyhash = pespolicyhash;
        this.pesspuri = pesspuri;
        this.pescity = pescity;
        this.pespostalcode = pespostalcode;
        this.pescountryname = pescountryname;
        this.pesclaimedrole = pesclaimedrole;
        this.pesencoding = pesencoding;
    }
}
