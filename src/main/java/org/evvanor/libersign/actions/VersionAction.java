/*
 * Answers a version request with the fixed VERSION string, echoing the nonce and reporting 'ok'.
 */
package org.evvanor.libersign.actions;

import org.evvanor.libersign.Sender;
import org.json.JSONObject;

class VersionAction {

    protected static final String VERSION = "551840-dev";

    static void get(String nonce) {
        JSONObject obj = new JSONObject();
        obj.put("version", VERSION);
        obj.put("nonce", nonce);
        obj.put("result", "ok");
        Sender.sendMessage(obj.toString());
    }

}
