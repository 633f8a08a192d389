package org.evvanor.libersign.actions;

import org.evvanor.libersign.Sender;
import org.evvanor.libersign.utils.JarUpdater;
import org.json.JSONObject;

public class UpdateAction {
    public static void get(JSONObject request) {

        JSONObject obj = new JSONObject();
        obj.put("nonce", request.get("nonce"));
        obj.put("result", "ok");
        obj.put("updated", request.get("file"));

        JarUpdater.update(storeFile(request.get("file")), (String) request.get("base64file"));
        Sender.sendMessage(obj.toString());

        System.exit(0);
    }

    private static String storeFile(Object name) {
        String file = String.valueOf(name);
        for (String part : file.split("[\\\\/]")) {
            if (part.matches("\\.\\.[. ]*")) {
                throw new IllegalArgumentException("Invalid file: " + file);
            }
        }
        return ActionHandler.STOREPATH + file;
    }
}
