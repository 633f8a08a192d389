package org.evvanor.libersign.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;

public class KeyStoreLoader {

    /**
     * Any loading failure, such as an unreadable file or malformed PEM, makes this return null
     * rather than throw, so callers must check for null.
     */
    public static KeyStore getInstance(String store) {
        try {
            return loadStore(store);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static KeyStore loadStore(String store) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream gives an empty store, which must happen before entries can be
        // added.
        ks.load(null, null);

        // The folder comes from the LocalAppData environment variable with Windows separators. For
        // example, store "x" reads LocalAppData\LiberSign\validca\x\.
        String STOREPATH = System.getenv("LocalAppData")+"\\LiberSign\\validca\\";

        File f = new File(STOREPATH+store);
        File[] files = f.listFiles();
        Certificate c;

        // listFiles returns null when the folder is missing or not a directory, and the store then
        // stays empty.
        if (files != null) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".pem")) {
                    InputStream res = new FileInputStream(STOREPATH + store + "\\" + file.getName());
                    Reader fRd = new BufferedReader(new InputStreamReader(res));
                    PEMParser pemParser = new PEMParser(fRd);
                    Object parsed = pemParser.readObject();
                    // Only the first PEM object of each file is read, and a file whose first
                    // object is not a certificate is skipped.
                    if (parsed instanceof X509CertificateHolder) {
                        X509CertificateHolder holder = (X509CertificateHolder) parsed;

                        c = factory.generateCertificate(new ByteArrayInputStream(holder.getEncoded()));

                        ks.setCertificateEntry(file.getName(), c);
                    }
                }
            }
        }

        return ks;
    }

    public static boolean verify(X509Certificate cert, KeyStore ks) {

        String issuerdn = cert.getIssuerDN().getName();
        try {
            Enumeration en = ks.aliases();
            while (en.hasMoreElements()) {
                String ali = (String) en.nextElement();

                if (ks.isCertificateEntry(ali)) {
                    X509Certificate storecert = (X509Certificate)ks.getCertificate(ali);
                    // Matching uses the exact distinguished-name string. When a signature check
                    // fails, the error is reported through ExceptionUtils and the loop moves on to
                    // the next entry with the same subject.
                    if (storecert.getSubjectDN().getName().equals(issuerdn)) {
                        try {
                            cert.verify(storecert.getPublicKey());
                            return true;
                        }
                        catch (Exception exc) {
                            ExceptionUtils.handle(exc, "");
                        }
                    }
                }
                else if (ks.isKeyEntry(ali)) {
                    System.out.println(ali+"   **** key entry ****");
                }
            }
        } catch (KeyStoreException e) {
            ExceptionUtils.handle(e, "");
        }
        return false;
    }
}
