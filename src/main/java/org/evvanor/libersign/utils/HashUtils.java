/*
 * Produces hex digests: SHA-256 of a file's whole content, read into memory at once, and SHA-1 of
 * a certificate's DER encoding, both in lowercase.
 */
package org.evvanor.libersign.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class HashUtils {

    public static String getHash(String path) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(path))));
        } catch (IOException e) {
            throw new UncheckedIOException("Fichier illisible : " + path, e);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so a missing algorithm is reported as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    // Empreinte SHA-1 du certificat, telle que le magasin Windows la montre
    public static String getThumbPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        return hex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two digits per byte, read as unsigned: byte -1 gives ff and 10 gives 0a, so SHA-256
            // yields 64 characters and SHA-1 yields 40.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
