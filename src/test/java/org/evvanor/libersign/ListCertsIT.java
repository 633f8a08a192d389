/*
 * Starts the program through HostProcess, sends a LISTCERTS request and checks the answer. The
 * first run uses java.security properties from stubs/ and a PKCS#12 file of two issued
 * certificates, and expects both listed with their fields and thumbprints. The second uses the
 * default launch and expects ko with an exception naming Windows-MY.
 */
package org.evvanor.libersign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// LISTCERTS through the program, with the Windows store's stand-in of stubs/ over a PKCS#12 file
public class ListCertsIT {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void listsTheCertificatesWithAKey() throws Exception {
        TestPki ca = TestPki.authority("CN=AC Test, O=Evvanor, C=FR");
        TestPki alice = ca.issue("CN=Alice Dupont, O=Mairie, C=FR");
        TestPki bob = ca.issue("CN=Bob Martin, O=Mairie, C=FR");
        File store = TestPki.pkcs12(File.createTempFile("windows-my", ".p12"), alice, bob);

        // The system properties name the PKCS#12 file and its password, and target/stubs joins the
        // jar on the class path, with Main as the entry class.
        try (HostProcess host = new HostProcess("-Djava.security.properties=stubs/windows-my.security",
                "-Dwindowsmy.file=" + store, "-Dwindowsmy.password=secret",
                "-cp", "target/libersign.jar" + File.pathSeparator + "target/stubs", "Main")) {
            JSONObject answer = host.request("{\"action\":\"LISTCERTS\",\"nonce\":\"n1\"}");
            assertEquals("ok", answer.get("result"));
            JSONArray certs = answer.getJSONArray("certs");
            // Exactly two entries are expected, one per certificate put in the file.
            assertEquals(2, certs.length());
            Map<String, JSONObject> byCn = new HashMap<String, JSONObject>();
            for (int i = 0; i < certs.length(); i++) {
                // Entries are indexed by CN so the test does not rely on the answer's order.
                byCn.put(certs.getJSONObject(i).getString("CN"), certs.getJSONObject(i));
            }
            for (TestPki entry : new TestPki[] {alice, bob}) {
                JSONObject cert = byCn.get(entry == alice ? "Alice Dupont" : "Bob Martin");
                assertEquals("Mairie", cert.get("O"));
                assertEquals("AC Test", cert.get("ISSUERDN"));
                // %040x over a positive BigInteger rebuilds the 40-digit lowercase hex of the
                // SHA-1 digest, keeping leading zeros; ID is lowercased before comparing.
                assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(entry.cert.getEncoded()))),
                        cert.getString("ID").toLowerCase());
            }
        }
    }

    @Test
    public void withoutAStoreTheAnswerIsKo() throws Exception {
        // With no arguments, the default jar launch runs with no stubs on the class path.
        try (HostProcess host = new HostProcess()) {
            JSONObject answer = host.request("{\"action\":\"LISTCERTS\",\"nonce\":\"n2\"}");
            assertEquals("ko", answer.get("result"));
            assertTrue(answer.getString("exception").contains("Windows-MY"));
        }
    }
}
