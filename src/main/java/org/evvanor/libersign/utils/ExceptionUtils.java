package org.evvanor.libersign.utils;

import org.evvanor.libersign.Sender;
import org.json.JSONObject;

public class ExceptionUtils {

    /**
     * Reports the failure to the other side as a "ko" result, tagged with the request's nonce.
     */
    public static void handle(Exception e, String nonce) {
        JSONObject obj = new JSONObject();
        obj.put("exception", e.getLocalizedMessage());
        obj.put("result", "ko");
        obj.put("nonce", nonce);
        Sender.sendMessage(obj.toString());
        e.printStackTrace(System.out);
    }
}
