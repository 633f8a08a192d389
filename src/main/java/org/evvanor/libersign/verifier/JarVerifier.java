/*
 * Checks a jar against one certificate: it opens the jar with verification on, reads each entry to
 * the end, then matches the entry's code signers against that certificate. Returning normally
 * means every non-directory entry outside META-INF passed.
 */
package org.evvanor.libersign.verifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarVerifier {

    // Lit chaque entrée (ce qui vérifie sa signature) ; une entrée hors de META-INF/ non signée,
    // altérée ou signée par un autre que signer lève une SecurityException
    public static void verify(URL jar, X509Certificate signer) throws IOException {
        File file;
        try {
            // Only a file: URL converts to a File; other forms make the File constructor throw
            // IllegalArgumentException, reported as IOException.
            file = new File(jar.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Jar invalide : " + jar, e);
        }
        byte[] buffer = new byte[8192];
        try (JarFile jarFile = new JarFile(file, true)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jarFile.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // la lecture complète vérifie l'empreinte de l'entrée
                    }
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // getCodeSigners is only filled in once the entry has been read to the end, which
                // is why the read comes first.
                if (!isSignedBy(entry.getCodeSigners(), signer)) {
                    throw new SecurityException("Entrée non signée par l'éditeur : " + entry.getName());
                }
            }
        }
    }

    /**
     * Matches when the certificate, compared with equals, appears anywhere in any signer's path;
     * null signers or a null signer give false.
     */
    private static boolean isSignedBy(CodeSigner[] codeSigners, X509Certificate signer) {
        if (codeSigners != null && signer != null) {
            for (CodeSigner codeSigner : codeSigners) {
                if (codeSigner.getSignerCertPath().getCertificates().contains(signer)) {
                    return true;
                }
            }
        }
        return false;
    }
}
