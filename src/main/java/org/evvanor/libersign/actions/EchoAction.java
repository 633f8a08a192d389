/*
 * Replies with the request's nonce and its "message" as the result, then exits the process, so an
 * echo ends the session.
 */
package org.evvanor.libersign.actions;

import org.evvanor.libersign.Sender;
import org.json.JSONObject;

public class EchoAction {
    public static void get(JSONObject request){

        JSONObject obj = new JSONObject();
        obj.put("nonce", request.get("nonce"));
        obj.put("result", request.get("message"));
        Sender.sendMessage(obj.toString());

        System.exit(0);
    }
}
