package org.evvanor.libersign.verifier;

import java.security.CodeSource;
import java.security.cert.X509Certificate;

public class Verifier {

    // Vrai seulement si le programme tourne depuis un jar signé par ce certificat
    public static boolean selfIntegrityChecking(X509Certificate cert) {
        try {
            CodeSource src = Verifier.class.getProtectionDomain().getCodeSource();
            // Any exception, from a missing code source or from JarVerifier.verify, makes the
            // check fail.
            JarVerifier.verify(src.getLocation(), cert);
            return true;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }
}
