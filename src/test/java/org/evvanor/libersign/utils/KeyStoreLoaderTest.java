/*
 * Writes a new authority's certificate as PEM under LocalAppData for the store name "test". It
 * then checks that KeyStoreLoader's store accepts a certificate that authority issued and refuses
 * one with the same subject issued by another authority.
 */
package org.evvanor.libersign.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyStore;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.evvanor.libersign.TestPki;
import org.junit.Test;

// LocalAppData is set by the build (surefire); off Windows, $LocalAppData\LiberSign\validca\<store>
// is a folder name and <that>\ca.pem a file name, backslashes included
public class KeyStoreLoaderTest {

    @Test
    public void loadsTheStoreAuthoritiesAndVerifiesWhatTheyIssued() throws Exception {
        TestPki ca = TestPki.authority("CN=AC Validca, C=FR");
        String store = System.getenv("LocalAppData") + "\\LiberSign\\validca\\test";
        new File(store).mkdirs();
        // The PEM goes both inside the folder and beside it under a name ending in \ca.pem, so the
        // loader finds it whether or not backslashes separate folders.
        for (File pem : new File[] {new File(store, "ca.pem"), new File(store + "\\ca.pem")}) {
            try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(pem))) {
                writer.writeObject(ca.cert);
            }
        }

        KeyStore ks = KeyStoreLoader.getInstance("test");
        assertTrue(KeyStoreLoader.verify(ca.issue("CN=Agent, C=FR").cert, ks));
        // Same subject name, other issuer: a matching name alone must not be enough.
        assertFalse(KeyStoreLoader.verify(TestPki.authority("CN=AC Autre, C=FR").issue("CN=Agent, C=FR").cert, ks));
    }
}
