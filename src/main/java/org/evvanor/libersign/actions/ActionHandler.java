/*
 * Dispatches a request to an action class by its "action" string. "nonce" is read from every
 * request and passed alone to the actions that need nothing else. STOREPATH comes from the
 * LocalAppData environment variable; if that is unset, concatenation yields "null\LiberSign\".
 */
package org.evvanor.libersign.actions;

import org.json.JSONObject;

public class ActionHandler {

    public static final String STOREPATH = System.getenv("LocalAppData") + "\\LiberSign\\";

    private enum ActionsName {
        VERSION,
        LISTCERTS,
        SIGN,
        ECHO,
        GETHASH,
        UPDATE,
    }

    public static void doAction(JSONObject obj){

        String action = (String) obj.get("action");
        String nonce = (String) obj.get("nonce");
        // valueOf is case-sensitive and throws IllegalArgumentException for unknown names, which
        // propagates to Main's handler and ends the process.
        ActionsName actionName = ActionsName.valueOf(action);
        switch (actionName){
            case ECHO:
                EchoAction.get(obj);
                break;
            case SIGN:
                new SignAction(obj).get();
                break;
            case VERSION:
                VersionAction.get(nonce);
                break;
            case LISTCERTS:
                ListCertsAction.get(nonce);
                break;
            case GETHASH:
                GetHashAction.get(obj);
                break;
            case UPDATE:
                UpdateAction.get(obj);
                break;
            default:
                throw new IllegalArgumentException("Invalid action: " + action);
        }
    }
}
