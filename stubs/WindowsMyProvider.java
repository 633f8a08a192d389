// Stand-in, not the real thing: serves the KeyStore type "Windows-MY" (the Windows user's certificate
// store of the SunMSCAPI provider, which cannot be had off Windows) from a PKCS#12 file named by the
// system properties windowsmy.file and windowsmy.password. Registered by stubs/windows-my.security.

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStub", 1.0, "Windows-MY store read from a PKCS#12 file (stand-in)");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    public static final class Store extends KeyStoreSpi {

        private KeyStore file;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
            String path = System.getProperty("windowsmy.file");
            if (path == null) {
                throw new IOException("windowsmy.file is not set");
            }
            password = System.getProperty("windowsmy.password", "").toCharArray();
            try (InputStream in = new FileInputStream(path)) {
                file = KeyStore.getInstance("PKCS12");
                file.load(in, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        // The real store asks the user itself: the password given here is not used
        @Override
        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return file.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> file.aliases());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> file.isKeyEntry(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> file.getCertificate(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> file.getCertificateAlias(cert));
        }

        private interface Call<T> {
            T run() throws GeneralSecurityException;
        }

        private static <T> T call(Call<T> call) {
            try {
                return call.run();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Throws here, whereas the real Windows-MY store returns the certificate chain of a
            // key entry.
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws here, unlike the real store, which answers whether the alias exists; engineSize
         * and engineIsCertificateEntry below throw likewise.
         */
        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
