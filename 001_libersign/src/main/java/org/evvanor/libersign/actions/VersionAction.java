package org.evvanor.libersign.actions;

import org.evvanor.libersign.Sender;
import org.json.JSONObject;

public class VersionAction {

    private static final String VERSION = "2.0.00";

    public static void get(String nonce) {
        JSONObject obj = new JSONObject();
        obj.put("version", VERSION);
        obj.put("nonce", nonce);
        obj.put("result", "ok");

        Sender.sendMessage(obj.toString());
    }
}
