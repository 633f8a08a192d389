/*
 * Overwrites a file under the store directory with Base64 content from the request, replies to the
 * client, then ends the process. The requested name is appended to ActionHandler.STOREPATH, and
 * anything that resolves outside the store gets 'ko' and is not written.
 */
package org.evvanor.libersign.actions;

import org.evvanor.libersign.Sender;
import org.evvanor.libersign.utils.JarUpdater;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class UpdateAction {

    public static void get(JSONObject request) {
        JSONObject obj = new JSONObject();
        obj.put("nonce", request.get("nonce"));
        String base = ActionHandler.STOREPATH;
        String target = base + request.get("file");
        if (!isInStore(base, target)) {
            obj.put("result", "ko");
            Sender.sendMessage(obj.toString());
            return;
        }
        obj.put("result", "ok");
        obj.put("updated", request.get("file"));
        JarUpdater.update(target, (String) request.get("base64file"));
        Sender.sendMessage(obj.toString());
        // The reply is sent first, so the client learns of the update before the process exits.
        System.exit(0);
    }

    /**
     * Appending "_" and taking the parent gives STOREPATH itself when it ends with a separator.
     * Canonical paths resolve "..", so a name like "../x" fails the prefix test. The store
     * directory itself is refused.
     */
    private static boolean isInStore(String base, String target) {
        try {
            File baseDir = new File(base + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
            File targetFile = new File(target).getCanonicalFile();
            return targetFile.toPath().startsWith(baseDir.toPath()) && !targetFile.equals(baseDir);
        } catch (IOException e) {
            return false;
        }
    }

}
