/*
 * Turns a PageRequest into one POST to the proxy and interprets the reply for the page loader.
 * openConnection decides whether a page is answered from HttpCache or sent, and queues the
 * connection with a ConnectionManager. For sent pages, handle builds a block of typed header
 * records that writeBody frames together with the body, and buildUrl picks the proxy host, port
 * and scheme. onComplete reads the response headers, or an inner header block for wrapped text
 * replies, updates cache, cookies, download state and the announced proxy address, and maps the
 * HTTP code to a status in statusCode. Static state (cookie jar, config, platform and announced
 * address) is shared by all connections, and init must run before any connection is built.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance serves one PageRequest, held in the request field inherited from HttpTask; the
 * public fields are filled by onComplete so callers can read them afterwards.
 */
public final class PageConnection extends HttpTask implements UiConstants {

    /**
     * Cookie jar, keyed by cookie name.
     */
    public static Hashtable cookieJar = null;
    /**
     * Set whenever a response carries Set-Cookie; saveCookies persists the jar only while it is
     * true.
     */
    private static boolean cookiesDirty = false;

    /**
     * Write-through cache for page data.
     */
    public HttpCache pageCache = HttpCache.getInstance();

    /**
     * Shared by all connections: becomes true at the first network (non-cache) response and is not
     * cleared in this class; exposed by hasResponded.
     */
    private static boolean responded = false;

    /**
     * Wraps the response stream once onComplete has run; getAvailableBytes reports its bytesRead
     * and returns -1 while it is still null.
     */
    private ProgressInputStream bodyBuffer = null;

    /**
     * Starts as the raw HTTP code and ends as the mapped status chosen at the end of onComplete,
     * e.g. 2001 or 2010; readPart sets it to 200 for each part.
     */
    public int statusCode = 0;

    /**
     * True when the reply body opens with its own header block; later lookups in onComplete then
     * read from headers instead of the HTTP headers.
     */
    private boolean velvavioText = false;

    /**
     * Fixed at construction; decides secure-port use in buildUrl, the proxy-only path in
     * openConnection and the sslRequired value after a 200.
     */
    private final boolean secure;

    /**
     * Inner header block read from the start of the body of wrapped text replies.
     */
    private final Hashtable headers = new Hashtable();

    /**
     * Response body stream; replaced by a cache-writing wrapper when the reply is being stored,
     * and every cached header is written against it.
     */
    private InputStream inputStream2 = null;

    /**
     * Set once by init and used by nearly every static and instance method; a call before init
     * fails with a NullPointerException.
     */
    private static Config deviceProfile = null;
    private static nWeb platformInfo = null;

    /**
     * Bytes of framing, header records and inline body written by writeBody; in the chunked path
     * it excludes what ChunkedWriter sends.
     */
    public int bytesSent = 0;

    /**
     * True when the page is answered from the cache rather than from a network body; first set
     * from the request priority in onComplete.
     */
    public boolean cachedResponse = false;
    /**
     * Set in onComplete when a passthrough reply is to be kept; while true, getHeaderCaching and
     * the later header steps copy values into pageCache.
     */
    public boolean storeInCache = false;
    /**
     * Last address string accepted by applyServerAddress; a repeat of it is ignored.
     */
    private static String lastServerAddress = null;
    /**
     * Scheme and port announced by the server; null means the configured default, as the getters
     * below show.
     */
    private static String httpScheme = null;
    private static String httpPort = null;
    private static String httpsScheme = null;
    private static String httpsPort = null;
    /**
     * True when an announced address differs from the configured defaults in any of its four
     * parts.
     */
    private static boolean directMode = false;

    /**
     * Set by shutDown and not cleared here; once true, applyServerAddress accepts no new address.
     */
    private static boolean closed = false;

    /**
     * Absolute time in milliseconds: maxAge seconds times 1000 plus the current clock.
     */
    public long cacheExpiry = 0;
    public long maxAge = 0;
    public int contentLength = 0;
    public String contentLengthHeader = null;
    public String pageId = null;
    public String contentType = null;
    public String velvavioContentType = null;
    public String uri = null;
    public String contentLocation = null;
    public String setCookie = null;
    public String clearCookiesHeader = null;
    public String eventType = null;
    public String etag = null;
    public String imageScale = null;
    public String fontHash = null;
    public String contentEncoding = null;
    public String velvavioContentLength = null;
    public String nokiaStats = null;
    public String serverHeader = null;
    /**
     * Stays true only for replies answered from the cache or whose X-Server header contains the
     * substring checked in onComplete; false makes every status map to 2010.
     */
    public boolean nokiaServer = true;

    /**
     * When non-empty, sent in record 28 in place of the platform's MNC property.
     */
    public static String networkCode = null;

    // Initialization

    public static final void init(Config config, nWeb platformImpl) {
        // Must run before any other member is used. An empty stored device ID (setting 12) is
        // filled from the application descriptor, and a non-empty setting 51 is parsed back into
        // the cookie jar; otherwise cookieJar stays null until a Set-Cookie arrives.
        deviceProfile = config;
        platformInfo = platformImpl;
        String deviceId = deviceProfile.getValue(12);
        if (deviceId.length() == 0) {
            storeDeviceId(platformInfo.getDescriptorProperty("Velvavio-Device-ID"));
        }
        String serializedSessions = deviceProfile.getValue(51);
        if (!serializedSessions.equals("")) {
            restoreCookies(serializedSessions);
        }
    }

    /**
     * Each getter returns the announced value when applyServerAddress has set one, else the fixed
     * scheme or the configured port (setting 2 for http, 3 for https).
     */
    public static final String getHttpScheme() {
        return httpScheme == null ? "http" : httpScheme;
    }

    public static final String getHttpPort() {
        return httpPort == null ? deviceProfile.getValue(2) : httpPort;
    }

    public static final String getHttpsScheme() {
        return httpsScheme == null ? "https" : httpsScheme;
    }

    public static final String getHttpsPort() {
        return httpsPort == null ? deviceProfile.getValue(3) : httpsPort;
    }

    public static final boolean isDirect() {
        return directMode;
    }

    public static final boolean isClosed() {
        return closed;
    }

    /**
     * True when the announced http scheme contains "direct"; openConnection then sends plain
     * requests down the direct path.
     */
    public static final boolean isDirectProxy() {
        return httpScheme != null && httpScheme.indexOf("direct") != -1;
    }

    /**
     * Returns null when the page will be answered from the cache, else the queued connection. The
     * connection is enqueued in both cases, so the caller must not enqueue it again.
     */
    public static final PageConnection openConnection(String managerName, PageRequest page) {
        if (isDirect()) {
            // Direct mode forces page.mode to 1 before anything else is decided.
            page.mode = 1;
        }
        ConnectionManager manager = ConnectionManager.getOrCreate(managerName);
        PageConnection connection = new PageConnection(page);
        boolean cached = false;
        HttpCache pageCache = HttpCache.getInstance();
        // A cached entry marks the page fromCache even when it has expired; the network reply is
        // then handled as a revalidation in onComplete, where a 304 refreshes the entry.
        if (cached = pageCache.isCached(page)) {
            boolean expired = pageCache.isExpired(page);
            page.fromCache = true;
            // The cache answers unless flag 4 is set; an expired entry is still used when flag 2
            // or 256 is present. Example: cached, expired, flag 2 only gives a cache answer;
            // cached, fresh, flag 4 goes to the network.
            if (!page.hasFlag(4)
                    && (!expired || page.hasFlag(2) || page.hasFlag(256))) {
                page.priority = HttpRequest.PRIORITY_CACHE;
                page.addFlags(256);
                manager.enqueue(connection);
                return null;
            }
        }
        // Cache-priority pages skip path selection, since handle sends nothing for them.
        if (page.priority != HttpRequest.PRIORITY_CACHE) {
            // Secure requests never take the direct path; plain ones do when setting 118 is
            // enabled or the announced http scheme contains "direct".
            boolean useDirect = !connection.secure
                    && (deviceProfile.isEnabled(118) || isDirectProxy());
            if (useDirect) {
                page.useDirectPath();
            } else {
                page.useProxyPath();
            }
        }
        manager.enqueue(connection);
        return connection;
    }

    public static final int openById(int id) {
        // Flag 524288 is the resume case: handle then asks for a byte range from the stored file
        // size and sends the stored ETag and Last-Modified.
        DownloadManager manager = DownloadManager.getInstance();
        String url = manager.getUrl(id);
        PageRequest page = new PageRequest(manager, 1, 0, url, null, null, 524288, 0, 0, 0, 0);
        PageConnection connection = new PageConnection(page);
        return manager.attachRequest(id, connection);
    }

    public static final int openByUrl(String url) {
        // Flag 131072 is a fresh download: onComplete then stores the save location header for it.
        DownloadManager manager = DownloadManager.getInstance();
        PageRequest page = new PageRequest(manager, 1, 0, url, null, null, 131072,
                0, 0, 0, 0);
        PageConnection connection = new PageConnection(page);
        return manager.startDownload(url, connection);
    }

    public static final int startBrowserDownload(String rootUrl, BrowserScreen settings) {
        DownloadManager manager = DownloadManager.getInstance();
        return manager.startBrowserDownload(rootUrl);
    }

    /**
     * Reads one part of a multi-part body: a header block, then the part's data, which the
     * returned page reads from the same stream with the given Content-Length, or -1 when absent or
     * unparsable. Returns null for an empty header block, a missing type, or the Done and
     * ImageLoadList markers.
     */
    public final PageRequest readPart(PageRequest page, InputStream inputStream) throws Throwable {
        PageRequest responsePage = null;
        Hashtable headers = new Hashtable();
        HttpUtil.readHeaders(inputStream, headers);
        if (headers.size() != 0) {
            String contentType = (String) headers.get("Content-Type");
            if (contentType != null && !contentType.equals("Done") && !contentType.equals("ImageLoadList")) {
                int length = parseIntOr((String) headers.get("Content-Length"), -1);
                String url = (String) headers.get("Velvavio-URI");
                responsePage = page.copyWithUrl(url, 10);
                responsePage.setInputStream(inputStream, length);
                responsePage.setContentType(contentType);

                // A part that carries a page always counts as a success, whatever the outer reply
                // code was.
                statusCode = 200;
                String imageIndex = (String) headers.get("Velvavio-Image-Index");
                if (imageIndex != null) {
                    long index = -1;
                    // A leading # means hexadecimal: "#1F" gives 31, "31" gives 31 as well, and an
                    // unparsable value gives -1.
                    if (imageIndex.startsWith("#")) {
                        index = StringUtil.parseLongOr(imageIndex.substring(1), 16, -1);
                    } else {
                        index = StringUtil.parseLongOr(imageIndex, 10, -1);
                    }
                    responsePage.imageIndex = index;
                    String convertColor = (String) headers.get("Velvavio-Image-Converted-To-Color");
                    if (convertColor != null) {
                        responsePage.convertedToColor = convertColor;
                    }
                } else {
                    // Without a plain index, a scaled index is parsed the same way and also marks
                    // the page scaled.
                    String scaledIndex = (String) headers.get("Velvavio-Image-Index-Scaled");
                    if (scaledIndex != null) {
                        long index = -1;
                        if (scaledIndex.startsWith("#")) {
                            index = StringUtil.parseLongOr(scaledIndex.substring(1), 16, -1);
                        } else {
                            index = StringUtil.parseLongOr(scaledIndex, 10, -1);
                        }

                        responsePage.imageIndex = index;
                        responsePage.scaled = true;
                    }
                    String convertColor = (String) headers.get("Velvavio-Image-Converted-To-Color");
                    if (convertColor != null) {
                        responsePage.convertedToColor = convertColor;
                    }
                }
                String lastUndeferred = (String) headers.get("Velvavio-Last-Undeferred");
                if (lastUndeferred != null) {
                    responsePage.markComplete();
                }

                String scalePercentString = (String) headers.get("Velvavio-Image-Scale");
                if (scalePercentString != null) {
                    // parseScale turns "1.5" into 150; results of 100 or less leave scalePercent
                    // unchanged.
                    int scalePercent = parseScale(scalePercentString);
                    if (scalePercent > 100) {
                        responsePage.scalePercent = scalePercent;
                    }
                }

                String downloadable = (String) headers.get("Velvavio-Downloadable");
                if (downloadable != null) {
                    // Only the exact value 1 enables downloading; unparsable text becomes -1 and
                    // so false.
                    responsePage.downloadable = StringUtil.parseIntOrDefault(downloadable, -1) == 1;
                }
                // A deferred part marks the enclosing page deferred as well.
                if (responsePage.deferred) {
                    page.markDeferred();
                }
            } else {
                try {
                    // For marker parts on a chunked stream one byte is read and discarded; a read
                    // error there is ignored.
                    if (inputStream instanceof ChunkedInputStream) {
                        inputStream.read();
                    }
                } catch (IOException ignored) {
                    // ignored
                }
            }
        }
        String contentLocation = (String) headers.get("Content-Location");
        // Applied only when a page was built, since marker parts leave responsePage null.
        if (contentLocation != null && responsePage != null) {
            responsePage.targetUrl = contentLocation;
        }
        return responsePage;
    }

    public static final boolean hasResponded() {
        return responded;
    }

    private PageConnection(PageRequest page) {
        super(page);
        int kind = page.kind;

        // Kind 26 is treated as secure even for a plain URL.
        secure = page.sslRequired
                || page.url.isHttps()
                || (kind == 26);
    }

    /**
     * Whether the request goes through the secure (https) proxy port.
     */
    public final boolean usesSecurePort() {
        // Also needs platform flag 1 set and flag 0 clear, so a secure page may still go through
        // the plain port.
        return secure && platformInfo.getFlag(1)
                && !platformInfo.getFlag(0);
    }

    /**
     * Builds record 41: one type byte, then eventArg as a 4-byte big-endian int. Download requests
     * use type 8, which mapTypeCode never returns, and send -1 as FF FF FF FF. Example: kind 14
     * with eventArg 258 gives 01 00 00 01 02; with flag 16777216 the argument is -1 instead.
     */
    private byte[] encodeRequestFlags(PageRequest page) {
        byte[] val = new byte[5];

        int eventArg = -1;
        if (page.hasFlag(131072) || page.hasFlag(524288)) {
            val[0] = 8;
        } else {
            val[0] = mapTypeCode(page.kind);
            if (!page.hasFlag(16777216)) {
                eventArg = page.eventArg;
            }
        }
        val[1] = (byte) ((eventArg & 0xFF000000) >> 24);
        val[2] = (byte) ((eventArg & 0x00FF0000) >> 16);
        val[3] = (byte) ((eventArg & 0x0000FF00) >> 8);
        val[4] = (byte) ((eventArg & 0x000000FF));

        return val;
    }

    /**
     * Wire type codes for request kinds; the kinds match the cases of eventName, and any other
     * kind maps to 9.
     */
    private byte mapTypeCode(int kind) {
        switch (kind) {
        case 1:
            return 10;

        case 2:
            return 0;

        case 5:
            return 6;

        case 6:
            return 3;

        case 7:
            return 4;

        case 8:
            return 5;

        case 13:
            return 2;

        case 14:
            return 1;

        case 28:
            return 7;

        default:
            return 9;
        }
    }

    /**
     * Names for the same kinds as mapTypeCode; onComplete compares the lower-cased names for 6, 7
     * and 8 against the reply's event type.
     */
    private String eventName(int kind) {
        switch (kind) {
        case 1:
            return "Load";

        case 2:
            return "Submit";

        case 5:
            return "Authenticate";

        case 6:
            return "JSAlert";

        case 7:
            return "JSConfirm";

        case 8:
            return "JSPrompt";

        case 13:
            return "Changed";

        case 14:
            return "Click";

        case 28:
            return "Callback";

        default:
            return "SecureClientConnection";
        }
    }

    /**
     * Returns null when no SESSIONID cookie exists, and "" when the lookup throws, for instance
     * when cookieJar is still null.
     */
    public static final String getSessionId() {
        try {
            Cookie sessionIdCookie = (Cookie) cookieJar.get("SESSIONID");
            if (null == sessionIdCookie) {
                return null;
            }
            return sessionIdCookie.value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void restoreCookies(String session) {
        // Parses what saveCookies writes, where a separator precedes each cookie: reading starts
        // at index 1, past the piece before the first separator, and takes fields in groups of
        // three, expires, value and name. The table is sized at three quarters of the field count
        // plus one; a name seen twice keeps the last entry.
        String[] all = StringUtil.split(session, '\u001e');
        cookieJar = new Hashtable(3 * all.length / 4 + 1);
        int t = 1;
        while (t < all.length) {
            Cookie cookie = new Cookie();
            cookie.expires = Long.parseLong(all[t++]);
            cookie.value = all[t++];
            cookie.name = all[t++];
            cookieJar.put(cookie.name, cookie);
        }
    }

    /**
     * Cookies with expires of 0 or less are left out, so they live only in memory. With no
     * persistent cookies an empty string is stored. cookieJar is always set once cookiesDirty is
     * true, since onComplete creates it in the same step.
     */
    public static final void saveCookies() {
        if (cookiesDirty) {
            String data = "";
            Enumeration e = cookieJar.elements();
            while (e.hasMoreElements()) {
                Cookie c = (Cookie) e.nextElement();
                if (c.expires > 0)
                    data += '\u001e' + c.serialize();
            }
            deviceProfile.set(51, data);
        }
    }

    public final String buildUserAgent(PageRequest page) {
        // Agent type comes from setting 109: 0, and any value other than 1, give a name, the
        // version and this suffix; 1 builds a string from the profile, configuration and platform
        // system properties and leaves the suffix out.
        String suffix = page.optimized ? "(J2ME-OPT)" : "(J2ME)";

        int agentType = deviceProfile.getInt(109);
        String version = platformInfo.getPageName(1);

        if (agentType == 0) {
            return "Vision/" + version + suffix;
        } else if (agentType == 1) {
            return "S40OviBrowser/" + version + " Profile/"
                    + platformInfo.getSystemProperty("microedition.profiles")
                    + " Configuration/"
                    + platformInfo.getSystemProperty("microedition.configuration")
                    + " Series40 "
                    + platformInfo.getSystemProperty("microedition.platform");
        } else {
            return "Velvavio/" + version + suffix;
        }
    }

    public final int getAvailableBytes() {
        // Returns -1 for a page answered from the cache, before onComplete has created bodyBuffer,
        // or once the buffer has failed; otherwise the bytes read so far.
        PageRequest page = (PageRequest) request;
        if (page != null && (!page.fromCache || (page.fromCache && !cachedResponse))
                && bodyBuffer != null && !bodyBuffer.failed) {
            return bodyBuffer.bytesRead;
        } else {
            return -1;
        }
    }

    public final short getBitDepth() {
        // Sent as record 1: 31 when setting 25 is "2", else 15, the same test that enables the
        // color bits in buildCapabilityFlags.
        return (short) ("2".equals(deviceProfile.getValue(25)) ? 31 : 15);
    }

    public final int buildCapabilityFlags(PageRequest page) {
        // Builds record 5. Eight bits are set unconditionally and the rest follow page flags and
        // settings. Example: settings 100, 6 and 18 off, 25 not "2", 111 equal to "-1", and a page
        // with no flags and no webapp type gives 0x901C71.
        int flags = 0;

        // Bit 0x1 is dropped only when flag 8192 is set without flag 16.
        if (!page.hasFlag(8192) || page.hasFlag(16)) {
            flags |= 0x1;
        }
        if ("Enabled".equals(deviceProfile.getValue(100))) {
            flags |= 0x2;
        }

        if (deviceProfile.getValue(6).equals("Enabled")) {
            flags |= 0x4;
        }

        // Chunking (0x8) needs the descriptor not to force it off, no flag 8192 and setting 18
        // enabled.
        if (!platformInfo.getConfigValue("Velvavio-Force-No-Chunking", "false").equals("true")
                && !page.hasFlag(8192)
                && "Enabled".equals(deviceProfile.getValue(18))) {
            flags |= 0x8;
        }

        flags |= 0x10;

        flags |= 0x20;

        flags |= 0x40;

        // Color bits apply only when setting 25 is "2": setting 26 "2" or kind 23 sets both, "1"
        // sets 0x100, anything else 0x80.
        if ("2".equals(deviceProfile.getValue(25))) {
            String forceColor = deviceProfile.getValue(26);
            if ("2".equals(forceColor) || page.kind == 23) {
                flags |= 0x80 | 0x100;
            } else if ("1".equals(forceColor)) {
                flags |= 0x100;
            } else {
                flags |= 0x80;
            }
        }
        flags |= 0x400;
        flags |= 0x800;
        flags |= 0x1000;
        if (page.hasFlag(2097152))
            flags |= 0x2000;
        String geoProv = deviceProfile.getValue(111);
        // Any value other than "-1", an empty one included, sets 0x40000; the clear-cookies reply
        // header sets the setting back to "-1".
        if (!geoProv.equals("-1")) {
            flags |= 0x40000;
        }

        String type = page.webappType;
        // Side effect: a non-empty webapp type marks the page as a webapp request even when flag
        // 16777216 keeps bit 0x80000 off.
        if (type != null && type.length() > 0) {
            page.webappRequest = true;
            if (!page.hasFlag(16777216)) {
                flags |= 0x80000;
            }
        }

        flags |= 0x100000;
        flags |= 0x800000;
        return flags;
    }

    public final byte getDeviceTypeCode() {
        // Record 12: the six known names, compared lower-cased and trimmed, give 0 to 5; any other
        // value is parsed as a byte, so "7" gives 7, and unparsable text or null gives 0.
        // onComplete stores the font hash in this same setting 101.
        byte type = 0;
        String deviceTypeString = deviceProfile.getValue(101);

        if (deviceTypeString != null) {
            deviceTypeString = deviceTypeString.toLowerCase().trim();
            if (deviceTypeString.equals("nokia-s40-native")) {
                type = 0;
            } else if (deviceTypeString.equals("nokia-s40-nokia")) {
                type = 1;
            } else if (deviceTypeString.equals("nokia-s40-native-ft")) {
                type = 2;
            } else if (deviceTypeString.equals("nokia-s40-nokia-ft")) {
                type = 3;
            } else if (deviceTypeString.equals("nokia-s40-native-d5")) {
                type = 4;
            } else if (deviceTypeString.equals("nokia-s40-nokia-d5")) {
                type = 5;
            } else {
                try {
                    type = Byte.parseByte(deviceTypeString);
                } catch (NumberFormatException e) {
                    type = 0;
                }
            }
        }

        return type;
    }

    public static final String readLocationAreaCode() {
        // Keeps the low 16 bits of the property, so "70000" gives 4464; null or empty gives null,
        // and record 28 then carries 0.
        String lac = platformInfo.getSystemProperty("com.nokia.mid.lac");
        if (lac == null || lac.length() == 0) {
            return null;
        }
        int lacNumber = (int) (Long.parseLong(lac) & 0x0000FFFF);
        return Integer.toString(lacNumber);
    }

    public final void handle(HttpRequest request) throws Throwable {
        // Writes the request for a network page: HTTP headers, then a record block built in a
        // fixed order, then writeBody frames and sends it. Cache-priority requests send nothing,
        // as openConnection queued them for the cache.
        if (request.priority == HttpRequest.PRIORITY_CACHE) {
            return;
        }

        PageRequest page = (PageRequest) request;
        ParsedUrl url = page.url;

        String deviceId = deviceProfile.getValue(12);

        // Every request is a POST to the proxy; the target URL travels in a header and again in
        // record 23.
        setMethod("POST");
        setRequestProperty("Connection", "Keep-Alive");
        setRequestProperty("X-NokiaBrowser-Host", StringUtil.encodeHeaderValue(url.url));
        setRequestProperty("X-Device-ID", deviceId);

        // Add cache control directive so that proxy caches
        // don't cache btb responses.
        setRequestProperty("Cache-Control", "no-cache");

        // Request header records, keyed by record type.
        RecordWriter header = new RecordWriter();

        // Records 1 to 12 are written on every network request, in this order; the later ones only
        // when their value exists.
        header.writeShort((byte) 1, getBitDepth());
        byte flags = ClientState.current();
        header.writeByte((byte) 2, flags);
        header.writeString((byte) 3, "2.0");
        header.writeString((byte) 4, buildUserAgent(page));
        header.writeInt((byte) 5, buildCapabilityFlags(page));
        // Width goes in the high 16 bits, height in the low: 240 by 320 gives 0x00F00140.
        header.writeInt((byte) 6,
                ((page.screenWidth & 0xFFFF) << 16) | (page.screenHeight & 0xFFFF));
        header.writeShort((byte) 7, (short) (platformInfo.getMetric(0) & 0xFFFF));
        header.writeString((byte) 8, "1.0");
        // Three platform metrics, one byte each, form record 9.
        byte major = (byte) (platformInfo.getMetric(1) & 0xFF);
        byte middle = (byte) (platformInfo.getMetric(2) & 0xFF);
        byte minor = (byte) (platformInfo.getMetric(3) & 0xFF);
        byte[] osvbytes = new byte[] {
                major, middle, minor
        };
        header.writeBytes((byte) 9, osvbytes);
        header.writeString((byte) 10, "1.1");
        header.writeString((byte) 11, "1.0");
        header.writeByte((byte) 12, getDeviceTypeCode());

        String headerFlags = HeaderRegistry.getInstance().buildParameterString();
        if (headerFlags != null && headerFlags.length() > 0) {
            header.writeString((byte) 0x0D, headerFlags);
        }
        String newUi = platformInfo.getPageName(2);
        if (newUi != null) {
            header.writeString((byte) 0x2B, newUi);
        }
        try {
            // Setting 111 is sent as record 0x2C only when it is numeric and not -1; an empty or
            // non-numeric value is skipped.
            long geoStatus = Long.parseLong(deviceProfile.getValue(111));
            if (geoStatus != -1) {
                header.writeLong((byte) 0x2C, geoStatus);
            }
        } catch (NumberFormatException ignored) {
        }
        String referer = page.refererUrl;
        if (referer != null)
            header.writeString((byte) 22, referer);
        header.writeString((byte) 23, StringUtil.encodeHeaderValue(url.url));
        // The page id goes out for pages that have one, except kind 10 and requests with flag
        // 16777216.
        if (page.pageId != -1 && page.kind != 10
                && !page.hasFlag(16777216)) {
            header.writeInt((byte) 14, page.pageId);
        }

        // Record 41 is sent for method 1 and for both download flags.
        if (page.method == 1 || page.hasFlag(131072)
                || page.hasFlag(524288)) {
            header.writeBytes((byte) 41, encodeRequestFlags(page));
        }

        String mnc = null;
        String mcc = null;
        if (networkCode != null && !networkCode.equals("")) {
            mnc = networkCode;
        } else {
            mnc = platformInfo.getSystemProperty("com.nokia.mid.mnc");
        }
        mcc = platformInfo.getSystemProperty("com.nokia.mid.networkID");
        String lac = readLocationAreaCode();

        String langPack = platformInfo.getDescriptorProperty("Language-Pack");
        if (langPack != null) {
            header.writeString((byte) 45, langPack);
        }
        String oviOrigin = platformInfo.getDescriptorProperty("X-Ovi-Origin");
        if (oviOrigin != null) {
            try {
                header.writeByte((byte) 46, Byte.parseByte(oviOrigin));
            } catch (NumberFormatException ignored) {
            }
        }
        // Record 28: MCC, MNC and location area code as three 4-byte big-endian ints; a value that
        // is missing or fails to parse is sent as 0. Example: MCC 244 gives 00 00 00 F4.
        byte[] payload = new byte[12];

        int mccNumber = 0;
        int mncNumber = 0;
        int lacNumber = 0;

        try {
            if (mcc != null) {
                mccNumber = Integer.parseInt(mcc);
            }
        } catch (Exception ignored) {
            mccNumber = 0;
        }

        try {
            if (mnc != null) {
                mncNumber = Integer.parseInt(mnc);
            }
        } catch (Exception ignored) {
            mncNumber = 0;
        }

        try {
            if (lac != null) {
                lacNumber = Integer.parseInt(lac);
            }
        } catch (Exception ignored) {
            lacNumber = 0;
        }
        payload[0] = (byte) ((mccNumber & 0xFF000000) >> 24);
        payload[1] = (byte) ((mccNumber & 0x00FF0000) >> 16);
        payload[2] = (byte) ((mccNumber & 0x0000FF00) >> 8);
        payload[3] = (byte) ((mccNumber & 0x000000FF));

        payload[4] = (byte) ((mncNumber & 0xFF000000) >> 24);
        payload[5] = (byte) ((mncNumber & 0x00FF0000) >> 16);
        payload[6] = (byte) ((mncNumber & 0x0000FF00) >> 8);
        payload[7] = (byte) ((mncNumber & 0x000000FF));

        payload[8] = (byte) ((lacNumber & 0xFF000000) >> 24);
        payload[9] = (byte) ((lacNumber & 0x00FF0000) >> 16);
        payload[10] = (byte) ((lacNumber & 0x0000FF00) >> 8);
        payload[11] = (byte) ((lacNumber & 0x000000FF));

        header.writeBytes((byte) 28, payload);

        // Resume: when a partial file of N bytes exists, asks for "bytes=N-" and sends the ETag
        // and Last-Modified values onComplete stored for this download as 0x1D and 0x1F; a
        // negative size sends none of them.
        if (page.hasFlag(524288)) {
            DownloadManager manager = DownloadManager.getInstance();
            int downloadId = manager.getRequestId(this);
            long partialBytes = manager.getFileSize(downloadId);
            if (partialBytes >= 0) {
                String description = manager.getDescription(downloadId);
                String title = manager.getTitle(downloadId);
                String rangeDirective = "bytes=" + partialBytes + "-";
                header.writeString((byte) 0x20, rangeDirective);
                if (description != null) {
                    header.writeString((byte) 0x1D, description);
                }
                if (title != null) {
                    header.writeString((byte) 0x1F, title);
                }
            }
        }
        String webappType = page.webappType;
        // App cache lists go only with webapp pages without flag 16777216: the list set from the
        // APP-CACHE-HASH reply header as 0x26, and the locally cached list as 0x27.
        if (webappType != null && !page.hasFlag(16777216)) {
            String hashList = page.appCacheImageList;

            if (hashList != null && hashList.length() > 0) {
                header.writeString((byte) 0x26, hashList);
            }
            String cachedImageList = page.getAppCacheImageList();
            if (cachedImageList != null && cachedImageList.length() > 0) {
                header.writeString((byte) 0x27, cachedImageList);
            }
        }

        writeBody(page, header);
    }

    /**
     * Frames the request as 1 marker byte, a 2-byte header length, the header records, a 4-byte
     * body length and the body, all big-endian. Example: a 100-byte header and a 20-byte body give
     * 127 bytes, with bytes 1 and 2 equal to 00 64 and the body length 00 00 00 14 at offset 103.
     * The header length field holds only 16 bits.
     */
    private void writeBody(PageRequest page, RecordWriter header) throws IOException {
        byte bodyMethod = 0;
        byte[] body = null;
        int bodyLength = 0;
        byte[] payload;
        int len = 0;

        // Chunked upload for app cache pages: record 0x2F carries the current time, also used as
        // the chunk id; the frame declares a zero-length body and ChunkedWriter then streams the
        // fields and files.
        if (page.appCacheEntry != null && page.chunked) {
            byte[] rawBytes = null;
            long now = System.currentTimeMillis();
            String chunkID = String.valueOf(now);

            header.writeLong((byte) 0x2F, now);

            setRequestProperty("Transfer-Encoding", "chunked");
            rawBytes = header.toByteArray();
            len = rawBytes.length;

            // Same frame as below, with marker 0 and body length 0.
            payload = new byte[len + 7];
            payload[0] = 0;
            payload[1] = (byte) ((len & 0x0000FF00) >> 8);
            payload[2] = (byte) ((len & 0x000000FF));
            System.arraycopy(rawBytes, 0, payload, 3, len);
            payload[len + 3] = 0;
            payload[len + 4] = 0;
            payload[len + 5] = 0;
            payload[len + 6] = 0;

            OutputStream sink = openDataOutputStream();
            sink.write(payload);

            ChunkedWriter chunkedWriter = new ChunkedWriter(sink, chunkID, page.chunkLimit,
                    connection);
            chunkedWriter.dialog = page.dialog;

            // Both vectors are drained as they are written, so the entry holds no fields or files
            // afterwards. A file needs elements 0 and 2 to 5 non-null and is skipped otherwise;
            // element 1 is not read.
            Vector[] appCache = page.appCacheEntry.getFieldVectors();
            while (!appCache[0].isEmpty()) {
                String[] data = (String[]) appCache[0].elementAt(0);
                chunkedWriter.writeField(data[0], data[2]);
                appCache[0].removeElementAt(0);
            }
            Object[] image;
            while (!appCache[1].isEmpty()) {
                image = (Object[]) appCache[1].elementAt(0);
                if (image[0] != null && image[0] != null && image[2] != null && image[3] != null
                        && image[4] != null && image[5] != null) {
                    chunkedWriter.writeFile((String) image[0], (String) image[2],
                            (String) image[3], (String) image[4], (Long) image[5]);
                }
                appCache[1].removeElementAt(0);
            }

            // No Content-Length is set in this path; the transfer is chunked.
            chunkedWriter.finish();

            bytesSent = len + 7;
            return;
        }
        byte[] headerBytes = header.toByteArray();
        int headerLength = headerBytes.length;

        // Method 1 sends the page body, or the app cache post data when there is none; method 0
        // sends marker 1 and no body; other methods send marker 0 and no body.
        if (page.method == 1) {
            body = page.body;
            if (body == null && page.appCacheEntry != null) {
                body = page.appCacheEntry.getPostData();
            }
            if (body != null) {
                bodyLength = body.length;
            }
        } else if (page.method == 0) {
            bodyMethod = 1;
        }

        payload = new byte[headerLength + bodyLength + 7];
        payload[0] = bodyMethod;
        payload[1] = (byte) ((headerLength & 0x0000FF00) >> 8);
        payload[2] = (byte) ((headerLength & 0x000000FF));
        System.arraycopy(headerBytes, 0, payload, 3, headerLength);
        payload[headerLength + 3] = (byte) ((bodyLength & 0xFF000000) >> 24);
        payload[headerLength + 4] = (byte) ((bodyLength & 0x00FF0000) >> 16);
        payload[headerLength + 5] = (byte) ((bodyLength & 0x0000FF00) >> 8);
        payload[headerLength + 6] = (byte) ((bodyLength & 0x000000FF));

        if (bodyLength > 0) {
            System.arraycopy(body, 0, payload, headerLength + 7, bodyLength);
        }

        // Content-Length covers the whole frame, 127 in the example above.
        setRequestProperty("Content-Length", Integer.toString(payload.length));

        OutputStream dos = openDataOutputStream();
        dos.write(payload);
        if (dos instanceof SyncOutputStream) {
            dos.flush();
        }
        bytesSent = bodyLength + headerLength + 7;
    }

    /**
     * Reads at most four characters and keeps only the digits. When the loop stops after exactly
     * three characters the result is multiplied by ten, so "1.5" gives 150, "1.25" gives 125 and
     * "1.50" gives 150 too. Shorter values are not scaled: "2" gives 2.
     */
    private static int parseScale(String value) {
        char[] chars = value.toCharArray();
        int i;

        int scale = 0;
        // Only the first four characters are looked at.
        for (i = 0; i < chars.length && i < 4; i++) {
            char c = chars[i];
            if (Character.isDigit(c)) {
                scale = scale * 10 + Character.digit(c, 10);
            }
        }

        if (i == 3) {
            scale = scale * 10;
        }

        return scale;
    }

    public final void onComplete(HttpRequest r) throws Throwable {
        // Runs once the reply has arrived and installs the body stream the page reads. Order
        // matters: the cache wrapper is set up before any header is cached, and the inner header
        // block is read before the values taken from it.
        PageRequest page = (PageRequest) r;
        int code = super.getResponseCode();
        String deviceId = getHeader("Velvavio-Device-Id");

        // A non-null device ID in the reply replaces setting 12 and saves the config.
        storeDeviceId(deviceId);

        if (page != null && code == 200) {
            page.setGeolocationPermission(getHeader("Device-API"));
        }

        fontHash = getHeader("Velvavio-DV-Font-Hash");

        // Cache-priority pages are answered from the cache; only the first network reply sets the
        // shared responded flag.
        cachedResponse = (page.priority == HttpRequest.PRIORITY_CACHE);
        if (!responded && !cachedResponse) {
            responded = true;
        }

        try {
            inputStream2 = openDataInputStream();
        } catch (IOException e) {
            // a platform connection may refuse the body of an error reply (MicroEmulator's does);
            // the 401 needs none: PageLoader asks for the credentials and sends the request again
            if (code != 401) {
                throw e;
            }
            inputStream2 = new java.io.ByteArrayInputStream(new byte[0]);
        }

        statusCode = code;
        // Reset so a later encodeRequestFlags sends -1 unless the argument is set again.
        page.eventArg = -1;

        eventType = getHeader("Velvavio-Event-Type");
        boolean isScript;
        // Compares the raw header against the lower-cased names "jsalert", "jsconfirm" and
        // "jsprompt", and the lower-cased header against "secureclientconnection"; script replies
        // are never switched to passthrough caching below.
        isScript = (eventType != null
                && (eventType.compareTo(eventName(6).toLowerCase()) == 0 ||
                eventType.compareTo(eventName(7).toLowerCase()) == 0 ||
                eventType.compareTo(eventName(8).toLowerCase()) == 0 ||
                eventType.toLowerCase().compareTo("secureclientconnection") == 0));

        boolean isVelvavio = true;
        int retCode = code;

        // Revalidation answered 304: the entry's expiry and etag are refreshed from the reply. The
        // expiry uses every digit in the header, so "max-age=600" gives 600 s and now plus 600000
        // ms; a header without digits keeps the previous cacheExpiry.
        if (page.fromCache && code == 304) {
            maxAge = parseDigits(getHeader("Velvavio-Cache-Control"));
            if (maxAge != 0)
                cacheExpiry = maxAge * 1000 + System.currentTimeMillis();
            etag = getHeader("Velvavio-Etag");

            pageCache.updateEntry(page, cacheExpiry, etag);

            // When the page is the platform's page 0 and history yields a pending page, 1500 is
            // returned instead of a cache answer.
            if (page.baseUrl != null && platformInfo.getPageName(0).equals(page.baseUrl)
                    && PageHistory.instance.takePendingPage() != null) {
                retCode = 1500;
            } else {
                cachedResponse = true;
                page.addFlags(256);
                statusCode = 304;
            }

            isVelvavio = false;
        } else if (code == 200 && page.baseUrl != null
                && page.baseUrl.equals(platformInfo.getPageName(0))) {
            // A fresh 200 for that same page clears the pending page.
            PageHistory.instance.pendingPage = null;
        } else if (page.fromCache && code == 404) {
            // A 404 on revalidation drops the cached entry and stores nothing.
            pageCache.removeCached(page);
            storeInCache = false;
        } else if (page.fromCache && code >= 400) {
            // Other errors fall back to the cached copy when it is still there, reported as 304.
            storeInCache = false;

            if (pageCache.isCached(page)) {
                cachedResponse = true;
                page.addFlags(256);
                isVelvavio = false;
                retCode = 304;
            }
        }

        // Cache outcomes end here with statusCode set; the body stream is not wrapped and no
        // further headers are read.
        if (!isVelvavio) {
            statusCode = retCode;
            return;
        }

        if (!cachedResponse) {
            // Some passthrough URLs may be cached locally.
            String wrapEvent = getHeader("Velvavio-Passthrough");
            // A network 200 marked "savedpage" becomes cacheable when setting 25 is "2" and the
            // reply is not a script event: fromCache and storeInCache are switched on.
            if (!page.fromCache
                    && code == 200
                    && wrapEvent != null
                    && wrapEvent.equals("savedpage")
                    && "2".equals(deviceProfile.getValue(25))
                    && isScript == false) {
                page.fromCache = true;
                cachedResponse = false;
                storeInCache = true;
            }
            // A page that came through the cache but is no longer marked "savedpage" loses its
            // cached entry.
            if (page.fromCache && (wrapEvent == null || !wrapEvent.equals("savedpage"))) {
                storeInCache = false;
                pageCache.removeCached(page);
            }

            // From here the body is copied into the cache as it is read, and the headers cached
            // below are stored against this wrapped stream.
            if (page.fromCache && storeInCache) {
                inputStream2 = pageCache.wrapStream(page, inputStream2);
            }
        }

        // Through getHeaderCaching these four values are also written to the cache while
        // storeInCache is set.
        contentLength = getIntHeaderCaching("Content-Length", -1, true);
        velvavioContentType = getHeaderCaching("X-Velvavio-Content-Type", true);
        contentType = getHeaderCaching("Content-Type", true);
        if (velvavioContentType == null) {
            velvavioContentType = contentType;
        }
        uri = getHeaderCaching("Velvavio-URI", true);
        contentLocation = getHeaderCaching("Content-Location", true);
        setCookie = getHeader("Set-Cookie");
        clearCookiesHeader = getHeader("x-velvavio-clear-cookies");
        pageId = getHeader("Velvavio-Page-Id");
        serverHeader = getHeader("X-Server");

        // Cache answers leave the server flag unchanged; network replies clear it unless X-Server
        // contains the checked substring, in any letter case.
        if (page.fromCache && cachedResponse) {
            // keep the current nokiaServer value
        } else {
            if (serverHeader != null && serverHeader.toLowerCase().indexOf("nokia") >= 0) {
                // keep the current nokiaServer value
            } else {
                nokiaServer = false;
            }
        }

        nokiaStats = getHeader("X-NOKIA-STATS");
        // Keys named in the stats header are removed from HeaderRegistry, whose parameter string
        // handle sends as record 0x0D.
        if (nokiaStats != null) {
            HeaderRegistry.getInstance().removeKeys(nokiaStats);
        }
        contentEncoding = getHeader("Content-Encoding");
        velvavioContentLength = getHeader("Velvavio-Content-Length");

        // Encoding and uncompressed length reach the cache only while the reply is being stored.
        if (page.fromCache && storeInCache) {
            if (contentEncoding != null) {
                pageCache.setHeader("Content-Encoding", contentEncoding, inputStream2);
            }
            if (velvavioContentLength != null && storeInCache) {
                pageCache.setHeader("Velvavio-Content-Length", velvavioContentLength, inputStream2);
            }
        }

        imageScale = getHeader("Velvavio-Image-Scale");
        if (page.fromCache && imageScale != null) {
            if (storeInCache) {
                pageCache.setHeader("Velvavio-Image-Scale", imageScale, inputStream2);
            }
        }

        // Expiry and etag are written for stored replies, the expiry only for network ones; a
        // cache-control header without digits keeps the previous expiry.
        if (page.fromCache && storeInCache) {
            String maxAgeString = getHeader("Velvavio-Cache-Control");
            if (maxAgeString != null) {
                maxAge = parseDigits(maxAgeString);
                if (maxAge != 0)
                    cacheExpiry = maxAge * 1000 + System.currentTimeMillis();

                if (page.fromCache && storeInCache && !cachedResponse) {
                    pageCache.setExpiration(cacheExpiry, inputStream2);
                }
            }

            etag = getHeader("Velvavio-Etag");
            if (etag != null) {
                pageCache.setEtag(etag, inputStream2);
            }
        }

        if (page.webappType == null) {
            page.setWebappTypeFromUrl(getHeader("X-Ovi-Type"));
        }

        // All later reads, the inner header block included, go through this progress wrapper;
        // reporting starts disabled.
        bodyBuffer = new ProgressInputStream(inputStream2, 666);
        bodyBuffer.reportingEnabled = false;
        // Content scale factor

        if (imageScale != null) {
            int scale = parseScale(imageScale);
            if (scale > 100) {
                page.scalePercent = scale;
            }
        }

        // A wrapped text reply carries a second header block at the start of its body; reading it
        // here consumes those bytes, so the page's stream starts at the content. Other types clear
        // page.optimized.
        if (velvavioContentType != null && velvavioContentType.trim().startsWith("text/velvavio")) {
            HttpUtil.readHeaders(bodyBuffer, headers);
            velvavioText = true;
        } else {
            page.optimized = false;
        }

        // URL enclosed in body for Velvavio text responses
        uri = this.velvavioText ? (String) headers.get("Velvavio-URI") : uri;
        // The URL falls back to Content-Location, taken from the same source as the URI.
        if (uri == null) {
            uri = this.velvavioText ? (String) headers.get("Content-Location") : contentLocation;
        }

        // referrer and targetUrl both come from Content-Location; the two download event types
        // then point targetUrl at the location header and set flag 65536 or 262144.
        page.setUrl(uri);
        page.referrer = this.velvavioText ? (String) headers.get("Content-Location") : contentLocation;
        page.targetUrl = this.velvavioText ? (String) headers.get("Content-Location") : contentLocation;
        if (eventType != null) {
            if (eventType.equals("ovi-download")) {
                page.addFlags(65536);
                page.targetUrl = getHeader("X-Nokia-Location");
            } else if (eventType.equals("oss-download")) {
                page.addFlags(262144);
                page.targetUrl = getHeader("X-Nokia-Location");
            }
        }

        // download handling
        if (page.hasFlag(131072) || page.hasFlag(524288)) {
            // A fresh download (200) records whether byte ranges are accepted, the save directory
            // for flag 131072, the length, zero bytes done, and the ETag and Last-Modified values
            // that handle sends back when resuming.
            DownloadManager manager = DownloadManager.getInstance();
            int downloadID = manager.getRequestId(this);

            if (code == 200) {
                String acceptRanges = getHeader("Accept-Ranges");
                boolean resumable = (acceptRanges != null && "bytes".equalsIgnoreCase(acceptRanges));
                manager.setResumable(downloadID, resumable);
                if (page.hasFlag(131072)) {
                    String pathName = getHeader("X-Nokia-Save-Location");
                    manager.setDirectory(downloadID, pathName);
                }
                manager.setPriority(downloadID, getHeaderInt("Content-Length", 0));
                manager.setBytesDone(downloadID, 0);
                manager.setDescription(downloadID, getHeader("ETag"));
                manager.setTitle(downloadID, getHeader("Last-Modified"));
            } else if (code == 206) {
                // A resumed download must answer 206 with a Content-Range whose start equals the
                // stored file size, else an IOException ends it. Example: "bytes
                // 10020-217541/217542" splits at '-' into "bytes 10020", then at the space into
                // 10020, which must match a stored size of 10020.
                String contentRange = getHeader("Content-Range");
                if (contentRange == null) {
                    throw new IOException("Bad response when resuming download");
                }

                // content-range: bytes 10020-217541/217542
                String[] split = StringUtil.split(contentRange, '-');
                int rangeStart = 0;
                try {
                    String[] split2 = StringUtil.split(split[0], ' ');
                    rangeStart = Integer.parseInt(split2[1]);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad response when resuming download");
                }

                if (rangeStart != manager.getFileSize(downloadID)) {
                    throw new IOException("Bad response when resuming download");
                }

            }
        }

        // Cookies come from the inner block for wrapped text replies. The header is split on
        // commas and each piece is given to a new Cookie; the jar is created first if init left it
        // null.
        setCookie = this.velvavioText ? (String) headers.get("Set-Cookie") : setCookie;
        if (setCookie != null) {
            String[] all = StringUtil.split(this.setCookie, ',');
            cookiesDirty = true;
            if (cookieJar == null) {
                cookieJar = new Hashtable(3 * all.length / 4 + 1);
            }
            for (int n = 0; n < all.length; n++) {
                new Cookie(all[n]);
            }
        }

        if (clearCookiesHeader == null) {
            clearCookiesHeader = this.velvavioText ? (String) headers.get("x-velvavio-clear-cookies")
                    : clearCookiesHeader;
        }
        // The clear-cookies header sets setting 111 to "-1", which drops bit 0x40000 and record
        // 0x2C from later requests.
        if (clearCookiesHeader != null) {
            deviceProfile.set(111, "-1");
        }
        // The connection header may move later requests to another scheme and port; see
        // applyServerAddress.
        applyServerAddress(getHeader("X-Nokia-Connection"));
        pageId = this.velvavioText ? (String) headers.get("Velvavio-Page-Id") : pageId;
        // sameAsCurrent is set when the reply's page id equals the page's current id.
        if (pageId != null) {
            page.pageId = Integer.parseInt(pageId);
            if (pageId.equals(Integer.toString(page.currentPageId))) {
                page.sameAsCurrent = true;
            }
        }
        // Event type handling

        eventType = velvavioText ? (String) headers.get("Velvavio-Event-Type") : eventType;
        // A missing event type means "load"; the value is lower-cased for the comparisons below.
        if (eventType == null) {
            eventType = "load";
        }
        eventType = eventType.toLowerCase();
        velvavioContentType = this.velvavioText ? (String) headers.get("Content-Type")
                : velvavioContentType;
        contentLengthHeader = getHeader("Content-Length");
        if (velvavioText) {
            contentLengthHeader = (String) headers.get("Content-Length");
        }
        // The declared length, from the inner block when present, replaces the value read earlier.
        if (contentLengthHeader != null)
            contentLength = Integer.parseInt(this.contentLengthHeader);

        // An inner cache-control value overrides the outer one only when it has digits.
        if (velvavioText) {
            long headerMaxAge = parseDigits((String) headers.get("Velvavio-Cache-Control"));
            if (headerMaxAge != 0) {
                maxAge = headerMaxAge;
                cacheExpiry = maxAge * 1000 + System.currentTimeMillis();
            }
        }

        InflateInputStream unzipped = null;

        page.setContentType(velvavioContentType);

        contentEncoding = this.velvavioText ? (String) headers.get("Content-Encoding")
                : contentEncoding;
        // gzip: an InflateInputStream over the progress buffer becomes the page's backup stream;
        // the buffer keeps the compressed length as its total, and contentLength becomes the
        // uncompressed length header, or -1 if absent.
        if (contentEncoding != null && contentEncoding.toLowerCase().equals("gzip")) {
            unzipped = new InflateInputStream(bodyBuffer, contentLength);
            bodyBuffer.knownTotal = contentLength;
            page.setBackupStream(unzipped, contentLength);
            velvavioContentLength = this.velvavioText ? (String) headers.get("Velvavio-Content-Length")
                    : velvavioContentLength;
            contentLength = parseIntOr(velvavioContentLength, -1);
        }

        // The page reads through the progress buffer with the final contentLength.
        page.setInputStream(bodyBuffer, contentLength);
        statusCode = code;
        // A font hash replaces setting 101, the value getDeviceTypeCode reads for record 12.
        if (fontHash != null) {
            deviceProfile.set(101, fontHash);
        }

        // Image counters from the inner block; unparsable counts become 0.
        if (velvavioText) {
            String imageCount = (String) headers.get("Total-Images");
            if (imageCount != null) {
                page.totalImages = StringUtil.parseIntOrDefault(imageCount, 0);
            }

            String currCount = (String) headers.get("Total-New-Images");
            if (currCount != null) {
                page.newImages = StringUtil.parseIntOrDefault(currCount, 0);
            }

            String currStart = (String) headers.get("Image-Start-Index");
            if (currStart != null) {
                page.imageStartIndex = StringUtil.parseIntOrDefault(currStart, 0);
                page.hasImageStart = true;
            }

            String appCacheImgs = (String) headers.get("APP-CACHE-HASH");
            if (appCacheImgs != null) {
                page.appCacheImageList = appCacheImgs;
            }

            String totalCached = (String) headers.get("Total-Cached-Images");
            if (totalCached != null) {
                page.cachedImages = StringUtil.parseIntOrDefault(totalCached, 0);
            }
        }

        // Determine if SSL is required for onSubmit events
        if (code == 200) {
            // A secure connection keeps later submits secure; a plain one needs the onsubmit
            // header value "ssl".
            page.sslRequired = secure;
            String encbit = this.velvavioText ? (String) headers.get("X-Velvavio-Onsubmit")
                    : getHeader("X-Velvavio-Onsubmit");
            if (encbit != null && encbit.equals("ssl")) {
                page.sslRequired = true;
            }
        }

        // Only these type prefixes allow the event status codes below.
        boolean isDataview = (velvavioContentType != null
                && (velvavioContentType.startsWith("dv") || velvavioContentType.startsWith("text/xml")
                        || velvavioContentType.startsWith("text/whitelist+xml")
                        || velvavioContentType.startsWith("text/javascript")
                        || velvavioContentType.trim().startsWith("text/velvavio")));

        int c = code;

        // A 200 data view from a server with the flag set becomes 2001, 2002 or 2003 for jsalert,
        // jsconfirm or jsprompt, 2004 for secureclientconnection and 2007 for nativebrowser, which
        // also stores Location; other events stay 200. Without the server flag any code becomes
        // 2010. Otherwise 204 and 401 stay, codes of 400 and up become 400, and the rest, such as
        // 302, pass through.
        if (code == 200) {
            if (nokiaServer && isDataview) {
                if (eventType.compareTo(eventName(6).toLowerCase()) == 0) {
                    c = 2001;
                } else if (eventType.compareTo(eventName(7).toLowerCase()) == 0) {
                    c = 2002;
                } else if (eventType.compareTo(eventName(8).toLowerCase()) == 0) {
                    c = 2003;
                } else if (eventType.compareTo("secureclientconnection") == 0) {
                    c = 2004;
                } else if (eventType.equals("nativebrowser")) {
                    page.nativeLocation = getHeader("Location");
                    c = 2007;
                }
            } else if (!nokiaServer) {
                c = 2010;
            } else {
                c = 200;
            }
        } else {
            if (!nokiaServer) {
                c = 2010;
            } else if (code == 204) {
                c = 204; // no content
            } else if (code == 401) {
                c = 401; // authenticate
            } else if (code >= 400) {
                c = 400; // other errors
            }
        }

        statusCode = c;
        // Chunked uploads record their outcome in HeaderRegistry as pair (11, 1) for 200 or (11,
        // 2) for 300 and above.
        if (page.chunked && code == 200) {
            HeaderRegistry.getInstance().recordPair((short) 11, (short) 1);
        } else if (page.chunked && code >= 300) {
            HeaderRegistry.getInstance().recordPair((short) 11, (short) 2);
        }
    }

    /**
     * Returns the header and, when storeInCache and caching are both set, also writes it to the
     * cache against the current body stream.
     */
    public final String getHeaderCaching(String header, boolean caching)
            throws IllegalStateException, IOException {
        String ret = super.getHeader(header);
        if (ret != null && storeInCache && caching) {
            pageCache.setHeader(header, ret, inputStream2);
        }
        return ret;
    }

    public final int getIntHeaderCaching(String header, int defValue, boolean caching)
            throws IllegalStateException, IOException {
        // The string lookup runs only for its caching side effect; the value itself comes from
        // getHeaderInt with the default.
        if (caching) {
            getHeaderCaching(header, caching);
        }
        return super.getHeaderInt(header, defValue);
    }

    private static int parseIntOr(String num, int defaultVal) {
        return StringUtil.parseIntOrDefault(num, defaultVal);
    }

    /**
     * Joins every decimal digit and ignores everything else: "max-age=60, s=5" gives 605, and null
     * or a value without digits gives 0.
     */
    private int parseDigits(String digits) {
        char sym;
        int result = 0;
        if (digits != null) {
            for (int i = 0; i < digits.length(); ++i) {
                sym = digits.charAt(i);
                if ((sym >= '0') && (sym <= '9')) {
                    result = (result * 10) + (sym - '0');
                }
            }
        }
        return result;
    }

    private static void storeDeviceId(String deviceID) {
        // Null leaves setting 12 unchanged; any other value, even an empty one, is stored and
        // saved at once.
        if (deviceID != null) {
            deviceProfile.set(12, deviceID);
            deviceProfile.save();
        }
    }

    public final String buildUrl(HttpRequest request) throws Throwable {
        // The host is always the configured proxy (setting 1). Secure-port requests use https with
        // setting 3, or the announced https port when both announced https parts exist, and reset
        // the timeout; others use http with setting 2 or the announced port. The scheme stays http
        // or https whatever scheme was announced. Only the URL's path and query follow, and the
        // whole string, prefix included, is percent-encoded before the ampersand escapes are
        // undone.
        String prefix = null;
        if (usesSecurePort()) {
            String port = deviceProfile.getValue(3);
            if (httpsScheme != null && httpsPort != null) {
                port = httpsPort;
            }
            prefix = "https://" + deviceProfile.getValue(1) + ":"
                    + port;

            // Override the default connection timeout
            resetTimeout(150000);
        } else {
            String port = deviceProfile.getValue(2);
            if (httpScheme != null && httpPort != null) {
                port = httpPort;
            }
            prefix = "http://" + deviceProfile.getValue(1) + ":" + port;
        }
        ParsedUrl url = request.url;
        String path = url.path;
        String query = url.getQueryString();
        String fullPath = path + query;
        fullPath = prefix + fullPath;

        fullPath = ParsedUrl.percentEncode(fullPath);
        fullPath = ParsedUrl.unescapeAmpersands(fullPath);
        return fullPath;
    }

    public final void onFailure() {
        // A failure in direct mode sends all connections back to the proxy for good, through
        // shutDown.
        if (directMode) {
            shutDown();
        }
    }

    private synchronized void applyServerAddress(String address) {
        // Parses "scheme/port;scheme/port", http part first, e.g. "http/8080;https/8443". A
        // missing separator or a bad port drops the whole value and keeps the previous settings.
        // Direct mode is on when any of the four parts differs from the configured defaults, and
        // the accepted string is remembered so a repeat is skipped.
        if (address != null && !closed
                && (lastServerAddress == null || !lastServerAddress.equals(address))) {
            int semicolon = address.indexOf(';');
            if (semicolon < 0) {
                return;
            }
            String httpPart = address.substring(0, semicolon);
            String httpsPart = address.substring(semicolon + 1);

            int slash = httpPart.indexOf('/');
            int httpsSlash = httpsPart.indexOf('/');
            if (slash < 0 || httpsSlash < 0) {
                return;
            }
            String newHttpPort = httpPart.substring(slash + 1);
            String newHttpsPort = httpsPart.substring(httpsSlash + 1);
            if (!isPortNumber(newHttpPort) || !isPortNumber(newHttpsPort)) {
                return;
            }

            httpScheme = httpPart.substring(0, slash);
            httpPort = newHttpPort;

            httpsScheme = httpsPart.substring(0, httpsSlash);
            httpsPort = newHttpsPort;

            directMode = !httpScheme.equals("http")
                    || !httpPort.equals(deviceProfile.getValue(2))
                    || !httpsScheme.equals("https")
                    || !httpsPort.equals(deviceProfile.getValue(3));

            lastServerAddress = address;
        }
    }

    private static boolean isPortNumber(String port) {
        // Accepts 1 to 5 ASCII digits with a value up to 65535: "8080" passes, "70000" and ""
        // fail. The length check keeps parseInt within int range.
        if (port.length() == 0 || port.length() > 5) {
            return false;
        }
        for (int i = 0; i < port.length(); i++) {
            char c = port.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return Integer.parseInt(port) <= 65535;
    }

    private synchronized void shutDown() {
        // Moves this request to proxy priority and forgets the announced address, so the getters
        // return defaults again; closed keeps any later address out.
        request.priority = HttpRequest.PRIORITY_PROXY;
        closed = true;
        directMode = false;
        lastServerAddress = null;
        httpScheme = httpsScheme = httpPort = httpsPort = null;
    }

    public final boolean shouldRetry() {
        // Only chunked uploads are retried.
        PageRequest page = (PageRequest) request;
        return page.chunked;
    }

}
