/*
 * Resolves the requested "file" under STOREPATH, hashes it with HashUtils and replies with the
 * nonce, "ok" and the hash.
 */
package org.evvanor.libersign.actions;

import org.evvanor.libersign.Sender;
import org.evvanor.libersign.utils.HashUtils;
import org.json.JSONObject;

public class GetHashAction {
    public static void get(JSONObject req) {

        System.out.println(req);
        JSONObject obj = new JSONObject();
        obj.put("nonce", req.get("nonce"));
        obj.put("result", "ok");
        obj.put("hash", HashUtils.getHash(storeFile(req.get("file"))));

        Sender.sendMessage(obj.toString());
    }

    private static String storeFile(Object name) {
        String file = String.valueOf(name);
        for (String part : file.split("[\\\\/]")) {
            // Splits on both slash and backslash, so "a/../b" yields the segment "..", which
            // matches and is rejected, while "..x" is allowed.
            if (part.matches("\\.\\.[. ]*")) {
                throw new IllegalArgumentException("Invalid file: " + file);
            }
        }
        return ActionHandler.STOREPATH + file;
    }
}
