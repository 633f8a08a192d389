package org.evvanor.libersign.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.evvanor.libersign.verifier.JarVerifier;
import org.evvanor.parapheur.applets.splittedsign.Base64;

public class JarUpdater {
    public static void update(String path, String file64) {
        try {
            System.out.println("1 - Decode base64 file");
            byte[] trustfile = Base64.decode(file64);
            System.out.println("2 - Create tmp file");
            String tmpPath = path + ".old";
            File tmpFile = new File(tmpPath);

            OutputStream streamTmp = new FileOutputStream(tmpPath);
            streamTmp.write(trustfile);
            streamTmp.close();

            if (path.endsWith(".jar")) {
                System.out.println("3 - Verify tmp jar file !");

                // The temporary copy is what gets checked, not the target. The certificate comes
                // from KeystoreVerifier.getCERTCHECKER(), which decodes it on first use.
                JarVerifier.verify(tmpFile.toURI().toURL(), KeystoreVerifier.getCERTCHECKER());
            }
            else {
                System.out.println("3 - Not a jar file... !");
            }

            if (tmpFile.delete()) {
                System.out.println(tmpFile.getName() + " is deleted!");
            } else {
                System.out.println("Tmp file delete operation is failed.");
            }
            System.out.println("4 - We made it here, file is OK i think... Keep going !");

            // A failed delete is only logged, and the write below still replaces the file's
            // content.
            File file = new File(path);
            if (file.delete()) {
                System.out.println(file.getName() + " is deleted!");
            } else {
                System.out.println("Delete operation is failed.");
            }

            OutputStream stream = new FileOutputStream(path);
            stream.write(trustfile);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
