package org.evvanor.parapheur.applets.splittedsign;

public class Base64 {

    // Accepte les retours à la ligne (certificats PEM)
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    /**
     * Standard alphabet with padding and no line breaks, unlike decode.
     */
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
