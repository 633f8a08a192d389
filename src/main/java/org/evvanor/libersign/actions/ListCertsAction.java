/*
 * Answers a certificate listing request. Each certificate in the user store that has a key becomes
 * a JSON object of its subject fields, plus the issuer's CN under ISSUERDN and the SHA-1
 * thumbprint under ID. The list is then sent with the nonce and result ok.
 */
package org.evvanor.libersign.actions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.evvanor.libersign.Sender;
import org.evvanor.libersign.utils.EncodingUtils;
import org.evvanor.libersign.utils.ExceptionUtils;
import org.evvanor.libersign.utils.HashUtils;
import org.evvanor.parapheur.applets.splittedsign.CertListUtil;
import org.evvanor.parapheur.applets.splittedsign.CertificateInfosExtractor;
import org.json.JSONArray;
import org.json.JSONObject;

class ListCertsAction {

    static void get(String nonce) {
        JSONObject obj = new JSONObject();
        JSONArray certs = new JSONArray();
        try {
            for (Certificate cert : new CertListUtil().getAvailableCertificates()) {
                X509Certificate x509 = (X509Certificate) cert;
                JSONObject jsonCert = new JSONObject(EncodingUtils.mapToUTF8(CertificateInfosExtractor.makeSubjectInfos(x509)));
                jsonCert.put("ISSUERDN", EncodingUtils.mapToUTF8(CertificateInfosExtractor.makeIssuerInfos(x509)).get("CN"));
                jsonCert.put("ID", HashUtils.getThumbPrint(x509));
                certs.put(jsonCert);
            }
        } catch (IOException | GeneralSecurityException e) {
            ExceptionUtils.handle(e, nonce);
            return;
        }
        obj.put("nonce", nonce);
        obj.put("result", "ok");
        obj.put("certs", certs);
        Sender.sendMessage(obj.toString());
    }
}
