/*
 * Part of the stand-in for the nWeb transcoding proxy server, which cannot be had (see TranscodingProxy): the
 * images of a web app (a page the phone asks for with record 5 bit 0x80000, from an address with type=webapp)
 * go to the phone's app cache, the folder webapps/<app>/ of its private folder (unnamed.WebAppCache). Each image gets an
 * id of its own at or above 4294967296000, from its address, so that it keeps it from one visit to the next:
 * the page's <img> tags carry it (imgid), the image's part is sent under it (Velvavio-Image-Index), and the phone
 * keeps the part in its app cache under it and shows it from there next time. The phone lists the ids it keeps in
 * record 0x27 ("#<hex id> ..."): those images are not sent again. APP-CACHE-HASH names the app's set of images;
 * the phone starts its cache of the app afresh when it changes (PageLoader.renderPage). A page of the app's folder
 * asked for from one of its pages (record 22, as a link asks), without that bit, is the app's too: it goes with
 * X-Ovi-Type, from which the phone takes it as the app's (PageConnection.onComplete).
 */
package proxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

final class WebApps {

    /** The lowest id of an image of a web app (MarkupPage.onLoaded). */
    static final long FIRST_ID = 4294967296000L;

    private static final Pattern IMG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IMGID = Pattern.compile("\\bimgid\\s*=", Pattern.CASE_INSENSITIVE);

    private WebApps() {
    }

    /** A web app's page as sent: its markup, the images to send and their ids, the hash of its images. */
    static final class Marked {
        String html;
        final List<String> urls = new ArrayList<String>();
        final List<String> ids = new ArrayList<String>();
        String hash;
    }

    /**
     * The folder of a web app's page: its address up to the last '/' of its path, which holds "webapps/" (the app
     * cache's key, unnamed.WebAppCache.extractKey); null for an address outside such a folder.
     */
    static String folder(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        int apps = path.indexOf("/webapps/");
        int slash = path.lastIndexOf('/');
        return apps < 0 || slash < apps + "/webapps/".length() ? null : path.substring(0, slash + 1);
    }

    /**
     * Whether the phone keeps an app cache for a page's address, by the rule of unnamed.WebAppCache.extractKey: it holds
     * "webapps/" and "client", and a '/' after "webapps/". The images of another web app's page go as an ordinary
     * page's: the phone would drop their parts (MarkupPage.onLoaded).
     */
    static boolean keyed(String url) {
        int apps = url.indexOf("webapps/");
        return apps >= 0 && url.indexOf("client") >= 0 && url.lastIndexOf('/') >= apps + "webapps/".length();
    }

    /** The id of an image of a web app. */
    static long id(String url) {
        CRC32 crc = new CRC32();
        crc.update(url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return FIRST_ID + crc.getValue();
    }

    /**
     * Gives the images of a scanned page their ids (in the order HtmlScan found them: the <img> tags with a src
     * that is not file://), and leaves out of the images to send those the phone keeps (cached: record 0x27).
     */
    static Marked mark(HtmlScan.Page page, String cached) {
        Set<Long> kept = new HashSet<Long>();
        if (cached != null) {
            for (String entry : cached.trim().split("\\s+")) {
                if (entry.startsWith("#") && entry.length() > 1) {
                    try {
                        kept.add(Long.valueOf(Long.parseLong(entry.substring(1), 16)));
                    } catch (NumberFormatException e) {
                        // not an id
                    }
                }
            }
        }
        Marked marked = new Marked();
        StringBuilder out = new StringBuilder(page.html.length() + 32 * page.images.size());
        Matcher img = IMG.matcher(page.html);
        int copied = 0;
        int k = 0;
        long all = 0;
        while (img.find() && k < page.images.size()) {
            String tag = img.group();
            Matcher src = SRC.matcher(tag);
            if (!src.find()) {
                continue;
            }
            String value = src.group(2) != null ? src.group(2) : src.group(3) != null ? src.group(3) : src.group(4);
            if (value.trim().length() == 0 || value.trim().toLowerCase().startsWith("file:")) {
                continue;
            }
            String url = page.images.get(k++);
            long id = id(url);
            all = all * 31 + id;
            if (!IMGID.matcher(tag).find()) {
                out.append(page.html, copied, img.start() + 4).append(" imgid=\"").append(id).append('"');
                copied = img.start() + 4;
            }
            if (!kept.contains(Long.valueOf(id))) {
                marked.urls.add(url);
                marked.ids.add(Long.toString(id));
            }
        }
        marked.html = out.append(page.html, copied, page.html.length()).toString();
        marked.hash = Long.toHexString(all);
        return marked;
    }
}
