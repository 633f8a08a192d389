/*
 * Starts the packaged program as a separate process through HostProcess, sends it one JSON request
 * per test, and checks the answer's fields, the files left in its store folder and, in several
 * tests, that the process has ended. Every test opens its HostProcess in try-with-resources, so it
 * is closed even when an assertion fails. Files that a request names are written through storeFile
 * before the request is sent.
 */
package org.evvanor.libersign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// The program as a browser runs it: framed JSON requests on its input, answers on its output
public class MainIT {

    /**
     * Applies to each test: a request whose answer never arrives fails after 60 seconds instead of
     * blocking the build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Test
    public void versionThenEndOfInputEndsTheProgram() throws Exception {
        try (HostProcess host = new HostProcess()) {
            JSONObject answer = host.request("{\"action\":\"VERSION\",\"nonce\":\"n1\"}");
            assertEquals("ok", answer.get("result"));
            // The expected version is this fixed string, so it must change together with the
            // program's version.
            assertEquals("551840-dev", answer.get("version"));
            assertEquals("n1", answer.get("nonce"));
            // Here it is closing the program's input, not the VERSION answer, that is expected to
            // end the process.
            host.closeInput();
            assertTrue(host.ended());
        }
    }

    // Requests are UTF-8 whatever the system's default charset
    @Test
    public void echoAnswersTheMessageAndEnds() throws Exception {
        // With ISO-8859-1 as the default charset, a program that decoded with the platform default
        // would turn "é" into other characters and the answer would not match. The program is
        // started from target/libersign.jar, so that jar must be built before this test runs.
        try (HostProcess host = new HostProcess("-Dfile.encoding=ISO-8859-1", "-jar", "target/libersign.jar")) {
            JSONObject answer = host.request("{\"action\":\"ECHO\",\"nonce\":\"n2\",\"message\":\"Bonjour été\"}");
            assertEquals("Bonjour été", answer.get("result"));
            // Unlike VERSION, an ECHO answer is expected to end the process without its input
            // being closed.
            assertTrue(host.ended());
        }
        // The second run sends raw text ended by a newline through exchange and compares only the
        // end of the raw answer, so whatever comes before the JSON object is not checked.
        try (HostProcess host = new HostProcess(true, "-Dfile.encoding=ISO-8859-1", "-jar", "target/libersign.jar")) {
            String answer = host.exchange("{\"action\":\"ECHO\",\"nonce\":\"n2\",\"message\":\"Bonjour été\"}\n");
            // The answer doubles as the failure message, so a mismatch shows what was received.
            assertTrue(answer, answer.endsWith("{\"result\":\"Bonjour été\",\"nonce\":\"n2\"}"));
        }
    }

    @Test
    public void getHashGivesTheSha256OfAStoreFile() throws Exception {
        try (HostProcess host = new HostProcess()) {
            Files.write(host.storeFile("doc.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
            JSONObject answer = host.request("{\"action\":\"GETHASH\",\"nonce\":\"n3\",\"file\":\"doc.txt\"}");
            assertEquals("ok", answer.get("result"));
            // The SHA-256 digest of the five UTF-8 bytes of "hello", as lowercase hex.
            assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", answer.get("hash"));
        }
    }

    @Test
    public void getHashRefusesAParentFolder() throws Exception {
        try (HostProcess host = new HostProcess()) {
            // A name that climbs out of the store with ".." is refused, and the message repeats
            // the name exactly as it was given.
            JSONObject answer = host.request("{\"action\":\"GETHASH\",\"nonce\":\"n4\",\"file\":\"../doc.txt\"}");
            assertEquals("ko", answer.get("result"));
            assertEquals("Invalid file: ../doc.txt", answer.get("exception"));
        }
    }

    @Test
    public void updateWritesTheDecodedFile() throws Exception {
        try (HostProcess host = new HostProcess()) {
            JSONObject answer = host.request("{\"action\":\"UPDATE\",\"nonce\":\"n5\",\"file\":\"conf.json\",\"base64file\":\""
                    + Base64.getEncoder().encodeToString("{\"a\":1}".getBytes(StandardCharsets.UTF_8)) + "\"}");
            assertEquals("ok", answer.get("result"));
            assertEquals("conf.json", answer.get("updated"));
            // The bytes on disk must equal the decoded base64 content exactly, here the seven
            // bytes {"a":1}.
            assertEquals("{\"a\":1}", new String(Files.readAllBytes(host.storeFile("conf.json").toPath()), StandardCharsets.UTF_8));
            // A successful UPDATE is expected to end the process.
            assertTrue(host.ended());
        }
    }

    @Test
    public void updateRefusesAFileOutsideTheStore() throws Exception {
        try (HostProcess host = new HostProcess()) {
            JSONObject answer = host.request("{\"action\":\"UPDATE\",\"nonce\":\"n6\",\"file\":\"../../../outside.txt\",\"base64file\":\"eA==\"}");
            assertEquals("ko", answer.get("result"));
            assertFalse(new File(host.home.getParentFile(), "outside.txt").exists());
        }
    }

    @Test
    public void updateRefusesAJarNotSignedByThePublisher() throws Exception {
        try (HostProcess host = new HostProcess()) {
            // A known installed jar is written first, so that after the refusal the test can check
            // its bytes were not replaced.
            File installed = host.storeFile("libersign.jar");
            Files.write(installed.toPath(), "installed".getBytes(StandardCharsets.UTF_8));
            byte[] unsigned = Files.readAllBytes(new File("target/original-libersign.jar").toPath());
            JSONObject answer = host.request("{\"action\":\"UPDATE\",\"nonce\":\"n7\",\"file\":\"libersign.jar\",\"base64file\":\""
                    + Base64.getEncoder().encodeToString(unsigned) + "\"}");
            assertEquals("ko", answer.get("result"));
            // The refusal reason must mention the Main.class entry of the sent jar.
            assertTrue(answer.getString("exception").contains("Main.class"));
            // A refused jar update must leave the installed file byte for byte as it was.
            assertArrayEquals("installed".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(installed.toPath()));
        }
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        try (HostProcess host = new HostProcess()) {
            JSONObject answer = host.request("{\"action\":\"DELETE\",\"nonce\":\"n8\"}");
            assertEquals("ko", answer.get("result"));
            // An unknown action gets a ko answer whose reason includes the action name.
            assertTrue(answer.getString("exception").contains("DELETE"));
        }
    }

    // Built here, the program is not signed by the publisher: the integrity check refuses to sign
    @Test
    public void signIsRefusedWithoutThePublisherSignature() throws Exception {
        try (HostProcess host = new HostProcess()) {
            JSONObject answer = host.request("{\"action\":\"SIGN\",\"nonce\":\"n9\",\"cert\":{\"ID\":\"00\"},"
                    + "\"sign\":[{\"hash\":\"AA==\",\"format\":\"CMS\"}]}");
            assertEquals("ko", answer.get("result"));
            // The refusal message must match exactly, and the nonce is echoed even on a ko answer.
            assertEquals("TrustStore corrompu", answer.get("exception"));
            assertEquals("n9", answer.get("nonce"));
        }
    }
}
