/*
 * Builds a one-entry unsigned jar once. Each call to sign makes a copy signed with the JDK
 * JarSigner by a given certificate's key. JarVerifier.verify must accept only a jar signed by the
 * certificate it is given, and it shows a refusal by throwing SecurityException.
 */
package org.evvanor.libersign.verifier;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.evvanor.libersign.TestPki;
import org.junit.BeforeClass;
import org.junit.Test;

public class JarVerifierTest {

    private static TestPki publisher;
    private static TestPki other;
    private static File unsigned;

    @BeforeClass
    public static void makeJar() throws Exception {
        publisher = TestPki.authority("CN=Editeur, C=FR");
        other = TestPki.authority("CN=Autre, C=FR");
        unsigned = File.createTempFile("unsigned", ".jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(unsigned))) {
            // The entry's content is arbitrary bytes; only its signature status matters.
            jar.putNextEntry(new ZipEntry("org/evvanor/A.class"));
            jar.write("code".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void acceptsOnlyAJarSignedByTheGivenCertificate() throws Exception {
        File signed = sign(publisher);
        // Accepted means it returns without throwing.
        JarVerifier.verify(signed.toURI().toURL(), publisher.cert);

        // Refused three ways: not signed at all, signed but checked against another certificate,
        // and signed by another key.
        refused(unsigned, publisher);
        refused(signed, other);
        refused(sign(other), publisher);
    }

    private static void refused(File jar, TestPki signer) throws Exception {
        try {
            JarVerifier.verify(jar.toURI().toURL(), signer.cert);
            // fail throws AssertionError, which the catch below does not take, so an accepted jar
            // fails the test.
            fail("accepted " + jar + " for " + signer.cert.getSubjectX500Principal());
        } catch (SecurityException expected) {
        }
    }

    private static File sign(TestPki signer) throws Exception {
        File signed = File.createTempFile("signed", ".jar");
        try (ZipFile in = new ZipFile(unsigned); OutputStream out = new FileOutputStream(signed)) {
            // The certificate path holds only the signer's self-signed certificate.
            new JarSigner.Builder(signer.keys.getPrivate(), CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(signer.cert))).build().sign(in, out);
        }
        return signed;
    }
}
