/*
 * Handles one signing request and replies to the client through Sender, tagging each reply with
 * the request nonce. The constructor picks the request shape: a 'sign' object holding 'dataToSign'
 * (new method) or a 'sign' array of digest descriptions (old method). get() checks truststore
 * integrity, finds the certificate whose thumbprint matches the requested ID, loads its private
 * key, signs, and sends the signatures collected in signs. The new method signs Base64 items
 * directly. The old method hands the digests to SignUtil, whose handler validates the certificate
 * against CRLs and the bundled truststore and delivers results through success().
 */
package org.evvanor.libersign.actions;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.evvanor.libersign.Sender;
import org.evvanor.libersign.utils.HashUtils;
import org.evvanor.libersign.utils.KeystoreVerifier;
import org.evvanor.libersign.utils.OSUtil;
import org.evvanor.libersign.utils.ProcessUtils;
import org.evvanor.parapheur.applets.splittedsign.Base64;
import org.evvanor.parapheur.applets.splittedsign.CRLNotFoundException;
import org.evvanor.parapheur.applets.splittedsign.CertListUtil;
import org.evvanor.parapheur.applets.splittedsign.CertificateVerificationException;
import org.evvanor.parapheur.applets.splittedsign.CertificateVerifier;
import org.evvanor.parapheur.applets.splittedsign.Digest;
import org.evvanor.parapheur.applets.splittedsign.SignHandler;
import org.evvanor.parapheur.applets.splittedsign.SignUtil;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.reflect.MethodUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class SignAction {

    private JSONObject request;
    /**
     * True when 'sign' is an object holding 'dataToSign'; otherwise 'sign' must be a JSON array,
     * or the constructor's getJSONArray call throws.
     */
    private boolean useNewMethod;
    /**
     * Filled only for the old request shape, keyed by 'iddoc' or by the entry's index as a string.
     */
    HashMap<String, Digest> digests;
    /**
     * Signatures keyed by index string ("0", "1", ...); while it stays null, get() sends no final
     * reply at all.
     */
    HashMap<String, String> signs;

    SignAction(JSONObject request) {
        this.request = request;
        useNewMethod = request.has("sign") && request.get("sign") instanceof JSONObject && ((JSONObject) request.get("sign")).has("dataToSign");
        if (!useNewMethod) {
            this.digests = getDigests();
        }
    }

    /**
     * Gives the value only when it is a JSON string; a missing key or a non-string value such as a
     * number gives null.
     */
    private String getElement(JSONObject signElem, String s) {
        String ret = null;
        if (signElem.has(s) && signElem.get(s) instanceof String) {
            ret = signElem.getString(s);
        }
        return ret;
    }

    /**
     * Puts separator r between items, e.g. [x, y, z] with "," gives "x,y,z"; a null or empty list
     * gives "".
     */
    private static String join(String r, List<String> s) {
        String ret = "";
        if (s != null && s.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.size(); i++) {
                sb.append(s.get(i));
                if (i != s.size() - 1) {
                    sb.append(r);
                }
            }
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * A missing 'iddoc' falls back to the position, so the third entry gets key "2". An 'iddoc'
     * that is not a string maps to a null key, and a repeated iddoc overwrites the earlier Digest.
     */
    private HashMap<String, Digest> getDigests() {
        HashMap<String, Digest> digests = new HashMap<String, Digest>();
        JSONArray signArray = request.getJSONArray("sign");
        int numberOfDigest = signArray.length();

        System.out.println("Number of documents to be signed: " + numberOfDigest);
        for (int i = 0; i < numberOfDigest; ++i) {
            JSONObject signElem = signArray.getJSONObject(i);
            String lKey;
            if (signElem.has("iddoc")) {
                lKey = getElement(signElem, "iddoc");
            } else {
                lKey = String.valueOf(i);
            }
            Digest newDigest = new Digest(
                    getElement(signElem, "hash"),
                    getElement(signElem, "format"),
                    getElement(signElem, "p7s"),
                    getElement(signElem, "pesid"),
                    getElement(signElem, "pespolicyid"),
                    getElement(signElem, "pespolicydesc"),
                    getElement(signElem, "pespolicyhash"),
                    getElement(signElem, "pesspuri"),
                    getElement(signElem, "pescity"),
                    getElement(signElem, "pespostalcode"),
                    getElement(signElem, "pescountryname"),
                    getElement(signElem, "pesclaimedrole"),
                    getElement(signElem, "pesencoding")
            );
            System.out.println("   Document #" + i + ": " + lKey);
            digests.put(lKey, newDigest);
        }
        return digests;
    }

    /**
     * Hashes the input with SHA-256 inside the Signature and returns the raw signature
     * Base64-encoded. RSAPrivateKey instances use the BC provider, which must be registered or
     * getInstance throws. Other keys use SunMSCAPI on Windows and SunRsaSign elsewhere.
     */
    public static String sign(byte[] bytesToSign, PrivateKey privateKey) throws Exception {
        Signature sig;
        if (privateKey instanceof RSAPrivateKey) {
            sig = Signature.getInstance("SHA256WithRSA", "BC");
        } else if (System.getProperty("os.name").startsWith("Windows")){
            sig = Signature.getInstance("SHA256WithRSA", "SunMSCAPI");
        } else {
            sig = Signature.getInstance("SHA256WithRSA", "SunRsaSign");
        }
        sig.initSign(privateKey);
        sig.update(bytesToSign);
        byte[] signature = sig.sign();
        return Base64.encodeBytes(signature);
    }

    /**
     * Expects bytesToSign to already be a SHA-256 hash, because neither branch hashes it again. On
     * Windows it reads the key's CryptoAPI provider and key handles by reflection and calls the
     * provider class's internal signHash. Elsewhere, NONEwithRSA pads and signs the given bytes as
     * they are.
     */
    public static String signPKCS1(byte[] bytesToSign, PrivateKey privateKey) throws Exception {
        if (System.getProperty("os.name").startsWith("Windows")){
            try {
                // Both handles come from methods on the MSCAPI key object, so a key without them
                // makes invokeMethod throw.
                long hCryptKey = (Long) MethodUtils.invokeMethod(privateKey, "getHCryptKey", null);
                long hCryptProvider = (Long) MethodUtils.invokeMethod(privateKey, "getHCryptProvider", null);
                Class<?> internalClass = Class.forName("sun.security.mscapi.RSASignature");
                Method internalSignHashMethod = internalClass.getDeclaredMethod("signHash",
                        boolean.class, byte[].class, int.class, String.class, long.class, long.class);
                internalSignHashMethod.setAccessible(true);
                byte[] res = (byte[])internalSignHashMethod.invoke(
                        internalClass,
                        false,
                        bytesToSign,
                        bytesToSign.length,
                        "SHA-256",
                        hCryptProvider,
                        hCryptKey
                );
                // CryptoAPI returns signatures least-significant byte first; reversing gives the
                // big-endian order that standard RSA verifiers expect.
                ArrayUtils.reverse(res);
                return Base64.encodeBytes(res);
            } catch (Exception e) {
                // The exception is rethrown after logging, so signWithNewMethod stops at this item
                // and get() sends whatever entries were finished before it.
                e.printStackTrace();
                throw e;
            }
        } else {
            Signature sig;
            if (privateKey instanceof RSAPrivateKey) {
                sig = Signature.getInstance("NONEWithRSA", "BC");
            } else {
                sig = Signature.getInstance("NONEwithRSA", "SunRsaSign");
            }
            sig.initSign(privateKey);
            sig.update(bytesToSign);
            byte[] signature = sig.sign();
            return Base64.encodeBytes(signature);
        }
    }

    /**
     * Sends exactly one reply per path: an immediate 'ko' if the truststore fails its integrity
     * check, otherwise the signature array once signs is set. If no thumbprint matches,
     * signingCertificate and privKey stay null and are still passed to the signing step.
     * Exceptions from signing are only logged.
     */
    void get() {
        final JSONObject response = new JSONObject();
        final String nonce = (String) request.get("nonce");
        response.put("nonce", nonce);

        KeystoreVerifier verifier = new KeystoreVerifier();
        if (!verifier.integrityChecking()) {
            response.put("result", "ko");
            response.put("exception", "TrustStore corrompu");
            Sender.sendMessage(response.toString());
            return;
        }

        CertListUtil certsList = new CertListUtil();
        List<Certificate> certs = certsList.getAvailableCertificates();
        X509Certificate signingCertificate = null;
        PrivateKey privKey = null;

        // This preset is replaced below whenever signs exists.
        response.put("result", "ok");
        String certId;
        if(useNewMethod) {
            certId = request.getString("cert");
            System.out.println("SignAction::get - useNewMethod - certId : " + certId);
        } else {
            JSONObject jsonCert = (JSONObject) request.get("cert");
            certId = jsonCert.getString("ID");
        }

        // Récupération de l'Object X509Certificate && de la Private Key
        for (Certificate cert : certs) {
            try {
                // The comparison ignores letter case, so the requested ID may differ in case from
                // the computed thumbprint.
                String thumbprint = HashUtils.getThumbPrint((X509Certificate) cert);
                System.out.println("SignAction::get - thumbprint : " + thumbprint);
                if (thumbprint.equalsIgnoreCase(certId)) {
                    System.out.println("SignAction::get - found cert");
                    signingCertificate = (X509Certificate) cert;
                    if (OSUtil.isWindows()) {
                        // Started before getKey, which may block; about a second later the thread
                        // raises this process's windows while this thread may still be inside
                        // getKey.
                        OnTopThread th = new OnTopThread();
                        th.start();
                    }
                    privKey = certsList.getKey(signingCertificate);
                    System.out.println("SignAction::get - privKey");
                    break;
                }
            } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                e.printStackTrace();
            }
        }

        try {
            if (useNewMethod) {
                signWithNewMethod((JSONArray) ((JSONObject) request.get("sign")).get("dataToSign"), privKey);
            } else {
                signWithOldMethod(nonce, signingCertificate, privKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Signatures go out in index order, and the loop bound is the map size. With keys "0" and
        // "2", size is 2, so i runs 0 and 1 and only "0" is sent.
        if (signs != null) {
            JSONArray arraySigns = new JSONArray();
            for (int i = 0; i < signs.size(); ++i) {
                if (signs.containsKey(String.valueOf(i))) {
                    arraySigns.put(signs.get(String.valueOf(i)));
                }
            }
            // An empty array reports 'ko' but is still sent under 'sign'.
            if (arraySigns.length() == 0) {
                response.put("result", "ko");
            } else {
                response.put("result", "ok");
            }
            response.put("sign", arraySigns);
            Sender.sendMessage(response.toString());
        }
    }

    /**
     * Each dataToSign entry may hold several comma-separated Base64 items, and the results rejoin
     * in the same order. For example, "pkcs1:X,Y" stores signPKCS1(X) and sign(Y), joined by a
     * comma, under key "0". Items with the 'pkcs1:' prefix carry a hash; the others carry raw
     * data.
     */
    private void signWithNewMethod(JSONArray dataToSign, PrivateKey privKey) throws Exception {
        // Created before the loop, so a failure partway through leaves the earlier entries in
        // place for get() to send.
        signs = new HashMap<String, String>();
        for (int i = 0 ; i < dataToSign.length() ; i++) {
            String toSign = dataToSign.getString(i);
            List<String> finalToSign = new ArrayList<String>();
            String[] tmpToSignArr = toSign.split(",");
            for (final String tmpToSign : tmpToSignArr) {
                if (tmpToSign.startsWith("pkcs1:")) {
                    // The substring drops the six characters of "pkcs1:" before decoding.
                    finalToSign.add(signPKCS1(Base64.decode(tmpToSign.substring(6)), privKey));
                } else {
                    finalToSign.add(sign(Base64.decode(tmpToSign), privKey));
                }
            }
            signs.put(String.valueOf(i), join(",", finalToSign));
        }
    }

    /**
     * Runs only for the old request shape, when digests were parsed in the constructor. signs is
     * filled only if SignUtil calls success.
     */
    private void signWithOldMethod(final String nonce, X509Certificate signingCertificate, PrivateKey privKey) {
        final SignHandler signHandler = new SignHandler() {

            @Override
            public void print(String s) {
                // Errors go out as a separate 'ko' message carrying the nonce, apart from the
                // final reply built in get().
                JSONObject obj = new JSONObject();
                obj.put("exception", s);
                obj.put("result", "ko");
                obj.put("nonce", nonce);
                Sender.sendMessage(obj.toString());
            }

            @Override
            public void progress(String s) {

                // Progress lines are both logged locally and forwarded to the client without a
                // nonce.
                System.out.println(s);
                JSONObject obj = new JSONObject();
                obj.put("progress", s);
                Sender.sendMessage(obj.toString());
            }

            @Override
            public void validateCertificate(X509Certificate certificate, List<String> invalidsCRL)
                    throws CRLException, CRLNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
                    CertificateVerificationException, CertPathBuilderException {


                // Reads the password resource whole, in 256-byte chunks, and decodes it with the
                // platform default charset. Any trailing newline in the resource becomes part of
                // the password.
                InputStream kst_pwd_is = SignAction.class.getResourceAsStream("/ac-truststore.password");
                ByteArrayOutputStream ksPasswordWriter = new ByteArrayOutputStream();
                // Lecture de 256 octets
                byte data[] = new byte[256];
                while (true) {
                    int readed = kst_pwd_is.read(data);
                    // Fin du flux.
                    if (readed == -1) {
                        break;
                    }
                    // Ecriture dans l'autre flux
                    ksPasswordWriter.write(data, 0, readed);
                }
                // Mot de passe unique
                String ksPassword = new String(ksPasswordWriter.toByteArray());

                progress("Vérification validité certificat: CRL locale.");


                // Récupération de la liste de toutes les AC Dispo
                InputStream kst_is = SignAction.class.getResourceAsStream("/ac-truststore.jks");
                // A wrong password makes load throw, and the exception propagates to the caller of
                // validateCertificate.
                KeyStore keystore = KeyStore.getInstance("JKS");
                keystore.load(kst_is, ksPassword.toCharArray());

                // La liste des Certificat + CRL pour la vérification
                InputStream crlConfIs = SignAction.class.getResourceAsStream("/crl-list.conf");
                InputStream crlIstream = null;
                ArrayList certAndCrls = new ArrayList();

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                BufferedReader bfReader = new BufferedReader(new InputStreamReader(crlConfIs));

                String nLine;
                while ((nLine = bfReader.readLine()) != null) {
                    // On retire l'espace
                    nLine = nLine.trim();
                    // Ligne non vide & pas un commentaire
                    if (!nLine.isEmpty() && !nLine.startsWith("#")) {
                        try {
                            // Les CRL distantes
                            if (nLine.startsWith("http")) {
                                URL url = new URL(nLine);
                                crlIstream = url.openStream();
                            } else if (nLine.startsWith("file://")) {
                                // Les CRL locales
                                System.out.println("Info: loading local CRL: " + nLine.substring("file://".length()));
                                crlIstream = SignAction.class
                                        .getResourceAsStream(nLine.substring("file://".length()));
                            }

                            // Génération de la CRL
                            X509CRL crl = (X509CRL) cf.generateCRL(crlIstream);
                            certAndCrls.add(crl);
                            // Le test de validité du Certificat
                            if (crl.isRevoked(certificate)) {
                                throw new CRLNotFoundException("Certificate is revoked", nLine);
                            }
                            // The stream is closed only after a successful, non-revoked check.
                            if (crlIstream != null) {
                                crlIstream.close();
                            }
                        } catch (IOException e) {
                            // I/O failures are tolerated only for CRLs the caller listed in
                            // invalidsCRL; any other I/O failure aborts with the offending line.
                            if (!invalidsCRL.contains(nLine)) {
                                throw new CRLNotFoundException(e.getMessage(), nLine);
                            }
                        }
                    }
                }
                // Fermeture du flux
                bfReader.close();
                progress("Vérification validité certificat: CRL locale... OK!");
                certAndCrls.add(certificate);

                // Only trusted-certificate entries become anchors; key entries in the truststore
                // are skipped.
                Enumeration enumeration = keystore.aliases();
                Set aC = new HashSet();
                // récupération de la liste des "Certificat d'AC" restant du
                // Truststore
                if (null != enumeration) {
                    while (enumeration.hasMoreElements()) {
                        String alias = (String) enumeration.nextElement();
                        if (keystore.isCertificateEntry(alias)) {
                            aC.add(keystore.getCertificate(alias));
                        }
                    }
                }
                progress("Vérification validité certificat: chaine de certification et non-révocation en cours");
                // Chain building and revocation checks happen here against the truststore
                // certificates, with invalidsCRL passed along.
                CertificateVerifier.verifyCertificate(certificate, aC, invalidsCRL);
                progress("Vérification validité certificat... OK!");
                System.out.println("CertAndCrls.size = " + certAndCrls.size());
            }

            @Override
            public void success(HashMap<String, String> signed) {
                // This is the only place the old method fills signs, which get() reads after
                // sign() returns.
                SignAction.this.signs = signed;
            }
        };

        SignUtil signUtil = new SignUtil(digests, false);
        signUtil.sign(signingCertificate, privKey, signHandler);
    }

    /**
     * Raises every top-level window of this process to topmost once, about one second after
     * starting.
     */
    private class OnTopThread extends Thread {

        private void setChildWindowsOnTop() {

            // These flags keep each window's position and size, so the zero coordinates passed
            // below are ignored and only the Z-order changes.
            final int SWP_NOMOVE = 0x0002;
            final int SWP_NOSIZE = 0x0001;

            final int currentProcessId = Kernel32.INSTANCE.GetCurrentProcessId();
            try {
                // A failure listing or moving windows is only logged; signing goes on regardless.
                List<WinDef.HWND> procpidhw = ProcessUtils.getProcessWindows(currentProcessId);
                for (WinDef.HWND hWnd : procpidhw) {
                    // -1 is HWND_TOPMOST
                    User32.INSTANCE.SetWindowPos(hWnd, new WinDef.HWND(Pointer.createConstant(-1)), 0, 0, 0, 0, SWP_NOMOVE | SWP_NOSIZE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            long start = System.currentTimeMillis();

            // Sleeps in 500 ms steps until at least 1000 ms have passed. Interrupts are swallowed,
            // so the delay always runs to the end.
            while (System.currentTimeMillis() < start + 1000) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {

                }
            }
            setChildWindowsOnTop();
        }
    }

}
