/*
 * Part of the stand-in for the nWeb transcoding proxy server, which cannot be had (see TranscodingProxy): an
 * address the proxy does not fetch (a followed link to ftp:// and the like; the phone opens mail, call and stream
 * links itself, Element.isBackLink) is handed back to the phone to open with its own applications: a reply with Velvavio-Event-Type "nativebrowser" and the address in
 * Location, of a type the phone reads as proxy data (text/whitelist+xml, here with no whitelist in it), which
 * PageConnection.onComplete makes status 2007 and PageLoader opens with MIDlet.platformRequest.
 */
package proxy;

import java.util.Locale;

final class Handoffs {

    private Handoffs() {
    }

    /**
     * Whether the proxy fetches the address itself (http and https), or leaves it to its error page (one with no
     * "://", which PageLoader would take for a host name).
     */
    static boolean isFetched(String url) {
        String u = url.trim().toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://") || u.indexOf("://") < 0;
    }

    /** The hand-off of an address the proxy does not fetch. */
    static TranscodingProxy.Reply reply(TranscodingProxy.Reply reply, String url) {
        reply.status = 200;
        reply.headers.put("Content-Type", "text/whitelist+xml");
        reply.headers.put("Velvavio-Event-Type", "nativebrowser");
        reply.headers.put("Location", TranscodingProxy.asciiUrl(url.trim()));
        reply.body = new byte[0];
        reply.log += " [handed to the phone]";
        return reply;
    }
}
