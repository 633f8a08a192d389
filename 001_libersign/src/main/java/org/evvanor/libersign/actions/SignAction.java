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
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.evvanor.libersign.Sender;
import org.evvanor.libersign.utils.EncodingUtils;
import org.evvanor.libersign.utils.KeystoreVerifier;
import org.evvanor.libersign.utils.OSUtil;
import org.evvanor.libersign.utils.ProcessUtils;
import org.evvanor.parapheur.applets.splittedsign.CRLNotFoundException;
import org.evvanor.parapheur.applets.splittedsign.CertListUtil;
import org.evvanor.parapheur.applets.splittedsign.CertificateInfosExtractor;
import org.evvanor.parapheur.applets.splittedsign.CertificateVerificationException;
import org.evvanor.parapheur.applets.splittedsign.CertificateVerifier;
import org.evvanor.parapheur.applets.splittedsign.Digest;
import org.evvanor.parapheur.applets.splittedsign.Main;
import org.evvanor.parapheur.applets.splittedsign.SignHandler;
import org.evvanor.parapheur.applets.splittedsign.SignUtil;
import org.json.JSONArray;
import org.json.JSONObject;

class SignAction {
    private JSONObject stub;
    HashMap<String, Digest> digests;
    HashMap<String, String> signs;

    SignAction(JSONObject obj){
        stub = obj;
        digests = getDigests();
    }

    private String getElement(JSONObject obj, String param){
        String ret = null;
        if(obj.has(param) && obj.get(param) instanceof String){
            ret = obj.getString(param);
        }
        return ret;
    }

    private HashMap<String, Digest> getDigests(){

        HashMap<String, Digest> digestsMap = new HashMap<String, Digest>();
        JSONArray signArray = stub.getJSONArray("sign");

        int numberOfDigest = signArray.length();
        System.out.println("Number of documents to be signed: " + numberOfDigest);

        for (int i = 0; i < numberOfDigest; i++){

            JSONObject signElem = signArray.getJSONObject(i);
            String lKey;
            if(signElem.has("iddoc")){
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

            System.out.println("   Document #" + i + ": " + lKey );

            digestsMap.put(lKey, newDigest);
        }

        return digestsMap;
    }

    // After a short delay, puts every window of this process on top of the others
    private class Unthread extends Thread {

        @Override
        public void run(){

            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() < start + 1000){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {}
            }

            setChildWindowsOnTop();
        }

        private void setChildWindowsOnTop(){
            int pid = Kernel32.INSTANCE.GetCurrentProcessId();

            try {
                List<WinDef.HWND> procpidhw = ProcessUtils.getProcessWindows(pid);
                for (WinDef.HWND hWnd : procpidhw) {

                    User32.INSTANCE.SetWindowPos( hWnd, new WinDef.HWND(Pointer.createConstant(-1)), 0, 0, 0, 0, 3 );
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    void get(){
        JSONObject response = new JSONObject();
        final String nonce = (String) stub.get("nonce");
        response.put("nonce", nonce);

        KeystoreVerifier verifier = new KeystoreVerifier();
        if(!verifier.integrityChecking()) {
            response.put("result", "ko");
            response.put("exception", "TrustStore corrompu");
            Sender.sendMessage(response.toString());
            return;
        }

        if (OSUtil.isWindows()){
            Unthread th = new Unthread();
            th.start();
        }

        CertListUtil certsList = new CertListUtil();
        List<Certificate> certs = certsList.getAvailableCertificates();

        X509Certificate signingCertificate = null;
        PrivateKey privKey = null;
        response.put("result", "ok");
        JSONObject jsonCert = (JSONObject) stub.get("cert");
        for (Certificate cert : certs){
            X509Certificate cer = (X509Certificate) cert;
            HashMap<String, String> subjectInfos = new HashMap<String, String>();
            HashMap<String, String> issuerInfos = new HashMap<String, String>();

            try {
                subjectInfos = EncodingUtils.mapToUTF8(CertificateInfosExtractor.makeSubjectInfos(cer));
                issuerInfos = EncodingUtils.mapToUTF8(CertificateInfosExtractor.makeIssuerInfos(cer));

            } catch (IOException e) {
                e.printStackTrace();
            }

            String cn = subjectInfos.get("CN");
            cer.getSerialNumber();
            String icn = issuerInfos.get("CN");

            try {
                String searchCn = EncodingUtils.toUTF8((String) jsonCert.get("CN"));
                String searchIcn = EncodingUtils.toUTF8((String) jsonCert.get("ISSUERDN"));


                System.out.println("Search : " + searchCn);
                System.out.println("found : " + cn);

                if (icn.equalsIgnoreCase(searchIcn) && cn.equalsIgnoreCase(searchCn)) {
                    System.out.println("FOUND IT !");
                    signingCertificate = cer;
                    privKey = certsList.getKey(signingCertificate);
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SignHandler signHandler = new SignHandler() {
            public void print(String s){
                JSONObject obj = new JSONObject();

                obj.put("exception", s);
                obj.put("result", "ko");
                obj.put("nonce", nonce);

                Sender.sendMessage(obj.toString());

            }

            public void progress(String s){
                System.out.println(s);
            }

            public void validateCertificate(X509Certificate certificate, List<String> invalidsCRL) throws CRLException, CRLNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, CertificateVerificationException, CertPathBuilderException {

                int readed;
                byte[] data = new byte[256];

                InputStream kst_pwd_is = Main.class.getResourceAsStream("/ac-truststore.password");
                ByteArrayOutputStream ksPasswordWriter = new ByteArrayOutputStream();

                while((readed=kst_pwd_is.read(data)) != -1){
                    ksPasswordWriter.write(data, 0, readed);
                }

                String ksPassword = new String(ksPasswordWriter.toByteArray());



                progress("Vérification validité certificat: CRL locale.");

                InputStream kst_is   = Main.class.getResourceAsStream("/ac-truststore.jks");
                KeyStore keystore = KeyStore.getInstance("JKS");
                keystore.load(kst_is, ksPassword.toCharArray());

                InputStream crlConfIs           = Main.class.getResourceAsStream("/crl-list.conf");
                String nLine = null;
                InputStream crlIstream          = null;
                ArrayList certAndCrls           = new ArrayList();
                CertificateFactory cf           = CertificateFactory.getInstance("X.509");

                BufferedReader bfReader = new BufferedReader(new InputStreamReader(crlConfIs));
                while ((nLine = bfReader.readLine()) != null) {
                    nLine = nLine.trim();
                    if (nLine.isEmpty() || nLine.startsWith("#")) {
                        continue;
                    }
                    try{
                        if (nLine.startsWith("http")) {
                            URL url = new URL(nLine);
                            crlIstream = url.openStream();
                        } else if (nLine.startsWith("file://")) {
                            System.out.println("Info: loading local CRL: " + nLine.substring("file://".length()));
                            crlIstream = Main.class.getResourceAsStream(nLine.substring("file://".length()));
                        }
                        X509CRL crl = (X509CRL) cf.generateCRL(crlIstream);
                        certAndCrls.add(crl);

                        if (crl.isRevoked(certificate)) {
                            throw new CRLNotFoundException("Certificate is revoked", nLine);
                        }
                        if (crlIstream != null){
                            crlIstream.close();
                        }
                    }catch (IOException e){
                        if (!invalidsCRL.contains(nLine)){
                            throw new CRLNotFoundException(e.getMessage(), nLine);
                        }
                    }
                }
                bfReader.close();

                progress("Vérification validité certificat: CRL locale... OK!");

                certAndCrls.add(certificate);

                Enumeration enumeration = keystore.aliases();
                Set aC = new HashSet();

                if (enumeration != null) {
                    while (enumeration.hasMoreElements()) {
                        String alias = (String) enumeration.nextElement();
                        if (keystore.isCertificateEntry(alias)) {
                            aC.add(keystore.getCertificate(alias));
                        }
                    }
                }

                progress("Vérification validité certificat: chaine de certification et non-révocation en cours");

                CertificateVerifier.verifyCertificate(certificate, aC, invalidsCRL);
                progress("Vérification validité certificat... OK!");
                System.out.println("CertAndCrls.size = " + certAndCrls.size());
            }

            public void success(HashMap<String, String> signed){
                signs = signed;
            }
        };

        SignUtil signUtil = new SignUtil(digests, false);
        signUtil.sign(signingCertificate, privKey, signHandler);
        if(signs != null) {
            JSONArray arraySigns = new JSONArray();
            for (int i = 0; i < signs.size(); i++){
                if (signs.containsKey(String.valueOf(i))) {
                    arraySigns.put(signs.get(String.valueOf(i)));
                }
            }

            if (arraySigns.length() == 0) {
                response.put("result", "ko");
            } else {
                response.put("result", "ok");
            }
            response.put("sign", arraySigns);
            Sender.sendMessage(response.toString());
        }
    }
}
