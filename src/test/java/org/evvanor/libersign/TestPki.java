/*
 * Builds a small RSA certificate hierarchy for tests. authority makes a self-signed certification
 * authority, issue has that authority sign a certificate for a new key pair, revoke has it sign a
 * CRL, and pkcs12 writes entries to a PKCS#12 file. Each instance pairs a key pair with its
 * certificate. issue and revoke sign with that instance's private key and name its certificate's
 * subject as the issuer. Serial numbers come from one counter shared by every certificate made in
 * the JVM.
 */
package org.evvanor.libersign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

// Keys, certificates, CRLs and PKCS#12 stores that the tests make for themselves
public class TestPki {

    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Seeded with the current time and incremented atomically, so every certificate made in one
     * JVM gets a distinct serial. A CRL entry identifies a certificate by that serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    public final KeyPair keys;
    public final X509Certificate cert;

    private TestPki(KeyPair keys, X509Certificate cert) {
        this.keys = keys;
        this.cert = cert;
    }

    // A certification authority, self-signed
    public static TestPki authority(String dn) throws Exception {
        KeyPair keys = keyPair();
        // The issuer name equals the subject and the certificate is signed by its own key, with
        // the CA flag set.
        return new TestPki(keys, certificate(dn, keys, new X500Name(dn), keys.getPrivate(), true));
    }

    // A certificate with its key, issued by this authority
    public TestPki issue(String dn) throws Exception {
        KeyPair subject = keyPair();
        // The issuer is this instance's subject and the signer is its private key, so the new
        // certificate chains to this one; its CA flag is false.
        return new TestPki(subject, certificate(dn, subject, name(), keys.getPrivate(), false));
    }

    public X509CRL revoke(X509Certificate revoked) throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(name(), new Date());
        // The CRL is dated now and announces its next update one day later.
        builder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
        builder.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    // A PKCS#12 file holding the key pairs, password "secret"
    public static File pkcs12(File file, TestPki... entries) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which KeyStore requires before any entry can
        // be set.
        store.load(null, null);
        for (TestPki entry : entries) {
            // The alias is the subject DN as a string, so two entries with the same subject would
            // replace each other. The keys and the file share the password "secret".
            store.setKeyEntry(entry.cert.getSubjectX500Principal().getName(), entry.keys.getPrivate(),
                    "secret".toCharArray(), new X509Certificate[] {entry.cert});
        }
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file;
    }

    private X500Name name() {
        // Taken from the encoded subject, so the issuer name in issued certificates and CRLs
        // matches the authority's subject byte for byte.
        return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String dn, KeyPair subject, X500Name issuer, PrivateKey issuerKey, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        // Validity starts one day in the past, so a small clock difference cannot make a fresh
        // certificate not yet valid, and ends 365 days ahead. 365 * DAY is computed in long,
        // 31,536,000,000 ms, so it does not overflow.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - DAY), new Date(now + 365 * DAY),
                new X500Name(dn), subject.getPublic());
        // Basic constraints are marked critical.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }
}
