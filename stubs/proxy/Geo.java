/*
 * Part of the stand-in for the nWeb transcoding proxy server, which cannot be had (see TranscodingProxy): the
 * phone's location privacy setting, which the proxy keeps per phone (X-Device-ID).
 *  - The phone changes it with a request for http://servlet/userprof?p=geo&v=Ask|Allow|Deny
 *    (BrowserScreen.showGeoPrompt, from the setting dialog 397); the proxy answers 204 (nothing to show).
 *  - Every reply tells the phone the setting in the header Device-API: geolocation=Ask|Allow|Deny
 *    (PageRequest.setGeolocationPermission; PageLoader keeps it as the current choice, 87/88/89), which the
 *    phone's location prompt (395/396) and the GeoPrivacy it posts with a position follow.
 * A phone that never chose is asked (Ask).
 */
package proxy;

import java.util.HashMap;
import java.util.Map;

final class Geo {

    private static final String SETTING = "http://servlet/userprof";
    private static final Map<String, String> choices = new HashMap<String, String>();

    private Geo() {
    }

    /** Whether the request is the phone's change of its setting. */
    static boolean isSetting(String target) {
        return target.startsWith(SETTING + "?") || target.startsWith(SETTING + "/?");
    }

    /** Keeps the phone's new setting (p=geo&v=...); the reply has nothing to show. */
    static TranscodingProxy.Reply set(TranscodingProxy.Reply reply, String deviceId, String target) {
        String p = null;
        String v = null;
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("p")) {
                p = pair.substring(eq + 1);
            } else if (eq > 0 && pair.substring(0, eq).equals("v")) {
                v = pair.substring(eq + 1);
            }
        }
        if ("geo".equals(p) && ("Ask".equals(v) || "Allow".equals(v) || "Deny".equals(v))) {
            synchronized (choices) {
                choices.put(deviceId, v);
            }
            reply.status = 204;
        } else {
            reply.status = 400;
        }
        reply.headers.put("Device-API", header(deviceId));
        reply.log = "SETTING " + target;
        return reply;
    }

    /** The value of the Device-API header for the phone. */
    static String header(String deviceId) {
        String choice;
        synchronized (choices) {
            choice = choices.get(deviceId);
        }
        return "geolocation=" + (choice == null ? "Ask" : choice);
    }
}
