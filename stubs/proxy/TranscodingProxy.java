/*
 * TranscodingProxy: a stand-in for the nWeb transcoding proxy server, which cannot be had.
 *
 * nWeb does not fetch web pages itself: it POSTs a small binary envelope to this proxy
 * (unnamed.PageConnection.handle/writeBody), which fetches the page named in the
 * envelope from its origin and answers in the form PageConnection.onComplete and
 * PageConnection.readResponse read. This stand-in does not transcode: it passes the
 * origin's HTML on (re-encoded as UTF-8) and, when the phone shows images, sends the
 * page's images after it as the parts of a "text/velvavio" reply.
 *
 * Run on the desktop (not on the phone):
 *   java -cp OUT proxy.TranscodingProxy PORT [SECURE_PORT --keystore FILE --storepass PW] [--bind ADDR]
 * PORT is the phone's Config key 2 (plain HTTP), SECURE_PORT its Config key 3 (the
 * client speaks TLS there, so a key store is needed for it); the address (default
 * 127.0.0.1) is Config key 1.
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TranscodingProxy {

    /** PageConnection.onComplete:936 turns a reply into status 2010 (leave for the platform browser) unless X-Server contains "nokia". */
    static final String X_SERVER = "nokia-compatible nWeb stand-in proxy";
    static final int MAX_PAGE = 4 << 20;
    static final int MAX_IMAGE = 2 << 20;
    static final int MAX_IMAGES = 100;

    static final Map<String, Device> devices = new HashMap<String, Device>();
    static final AtomicInteger deviceCount = new AtomicInteger();
    /** Velvavio-Page-Id values (must be numeric, PageConnection:1088); start from the clock so a restart does not reuse them. */
    static final AtomicInteger pageIds = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000000L));
    static final ExecutorService imageFetchers = Executors.newFixedThreadPool(6, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image-fetch");
            t.setDaemon(true);
            return t;
        }
    });

    /** What the proxy keeps per phone (X-Device-ID): origin cookies, credentials, the pages it sent. */
    static final class Device {
        final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        final Map<String, String> credentials = new HashMap<String, String>();
        final Map<Integer, HtmlScan.Page> pages = new LinkedHashMap<Integer, HtmlScan.Page>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Integer, HtmlScan.Page> e) {
                return size() > 20;
            }
        };
        /** the folders of the web apps this phone opened (WebApps.folder) */
        final Set<String> webApps = new HashSet<String>();
        /** the last request the origin answered with 401, replayed once credentials come */
        Request unauthorized;
    }

    /** The envelope PageConnection.writeBody (:764-796) builds. */
    static final class Envelope {
        boolean get;
        final Map<Integer, byte[]> records = new HashMap<Integer, byte[]>();
        byte[] body;

        String string(int key) {
            byte[] v = records.get(key);
            return v == null ? null : text(v);
        }

        long number(int key, long def) {
            byte[] v = records.get(key);
            if (v == null || v.length == 0 || v.length > 8) {
                return def;
            }
            long n = 0;
            for (byte b : v) {
                n = (n << 8) | (b & 0xFF);
            }
            return n;
        }
    }

    /** A request to an origin. */
    static final class Request {
        String url;
        String method = "GET";
        byte[] body;
        String referer;
        String userAgent;
        String range;
        /** the type of a POST body; null: a urlencoded form */
        String contentType;
    }

    /** An origin's answer. */
    static final class Fetched {
        int status;
        String url;
        String contentType = "";
        byte[] body = new byte[0];
        Map<String, List<String>> headers = Collections.emptyMap();
        /** the body still to be read, when fetched with maxBytes < 0 (a download), and its length or -1 */
        InputStream stream;
        long length = -1;

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** The reply to the phone. */
    static final class Reply {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
        String log = "";
        /** a download passed on as the origin sends it (instead of body), and its length or -1 */
        InputStream stream;
        long length = -1;
    }

    public static void main(String[] args) throws Exception {
        int port = -1;
        int securePort = -1;
        String keystore = null;
        String storepass = "";
        String bind = "127.0.0.1";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--keystore") && i + 1 < args.length) {
                keystore = args[++i];
            } else if (args[i].equals("--storepass") && i + 1 < args.length) {
                storepass = args[++i];
            } else if (args[i].equals("--bind") && i + 1 < args.length) {
                bind = args[++i];
            } else if (args[i].matches("[0-9]+") && port < 0) {
                port = Integer.parseInt(args[i]);
            } else if (args[i].matches("[0-9]+") && securePort < 0) {
                securePort = Integer.parseInt(args[i]);
            } else {
                port = -1;
                break;
            }
        }
        if (port < 0 || (securePort >= 0 && keystore == null)) {
            System.err.println("usage: java proxy.TranscodingProxy PORT [SECURE_PORT --keystore FILE --storepass PW] [--bind ADDR]");
            System.err.println("  PORT        = the phone's Config key 2 (plain HTTP)");
            System.err.println("  SECURE_PORT = the phone's Config key 3 (TLS; needs a key store, e.g. made with keytool -genkeypair)");
            System.exit(2);
        }
        InetAddress address = InetAddress.getByName(bind);
        listen(new ServerSocket(port, 50, address), "http");
        if (securePort >= 0) {
            KeyStore ks = KeyStore.getInstance(keystore.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
            FileInputStream in = new FileInputStream(keystore);
            try {
                ks.load(in, storepass.toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            listen(tls.getServerSocketFactory().createServerSocket(securePort, 50, address), "https");
        }
    }

    static void listen(final ServerSocket server, final String scheme) {
        System.out.println("[proxy] listening on " + scheme + "://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }, "proxy-conn");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        System.out.println("[proxy] accept failed: " + e);
                    }
                }
            }
        }, "proxy-" + scheme);
        t.start();
    }

    // ------------------------------------------------------------------ HTTP/1.1 towards the phone

    /**
     * Serves one connection: the phone's Connector HttpConnection or its raw socket
     * (SocketHttpConnection, Config 118), which may keep the connection alive.
     */
    static void serve(Socket socket) {
        try {
            socket.setSoTimeout(120000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                String head = readHead(in);
                if (head == null) {
                    break;
                }
                String[] lines = head.split("\r?\n");
                String[] requestLine = lines[0].split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) {
                        headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                    }
                }
                String version = requestLine.length > 2 ? requestLine[2] : "HTTP/1.0";
                String connection = headers.containsKey("connection") ? headers.get("connection").toLowerCase(Locale.ROOT) : "";
                boolean keepAlive = version.equals("HTTP/1.1") ? connection.indexOf("close") < 0 : connection.indexOf("keep-alive") >= 0;
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                Reply reply;
                try {
                    reply = handle(requestLine[0], requestLine.length > 1 ? requestLine[1] : "/", headers, body);
                } catch (Exception e) {
                    reply = new Reply();
                    reply.status = 500;
                    reply.headers.put("X-Server", X_SERVER);
                    reply.headers.put("Content-Type", "text/plain");
                    reply.body = ("proxy error: " + e).getBytes("UTF-8");
                    reply.log = "error " + e;
                    e.printStackTrace();
                }
                writeReply(out, reply, keepAlive &= reply.stream == null || reply.length >= 0);
                System.out.println("[proxy] " + reply.log + " -> " + reply.status + " (" + reply.body.length + " bytes)");
                if (!keepAlive) {
                    break;
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Reads the request line and headers up to the empty line; null at the end of the connection. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int newlines = 0;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                if (head.size() == 0) {
                    continue; // stray line end between requests
                }
                if (++newlines == 2) {
                    return head.toString("ISO-8859-1");
                }
            } else if (c != '\r') {
                newlines = 0;
            }
            head.write(c);
            if (head.size() > 65536) {
                throw new IOException("request head too long");
            }
        }
        return null;
    }

    static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).indexOf("chunked") >= 0) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String line = readLine(in).trim();
                int semi = line.indexOf(';');
                int size = Integer.parseInt(semi < 0 ? line : line.substring(0, semi).trim(), 16);
                if (size == 0) {
                    while (readLine(in).length() > 0) {
                        // trailers
                    }
                    return body.toByteArray();
                }
                body.write(readFully(in, size));
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : readFully(in, Integer.parseInt(length.trim()));
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        if (c == -1 && line.length() == 0) {
            throw new EOFException();
        }
        return line.toString();
    }

    static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] b = new byte[size];
        int off = 0;
        while (off < size) {
            int n = in.read(b, off, size - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        return b;
    }

    static void writeReply(OutputStream out, Reply reply, boolean keepAlive) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (reply.stream == null || reply.length >= 0) {
            head.append("Content-Length: ").append(reply.stream == null ? reply.body.length : reply.length).append("\r\n");
        }
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (reply.stream == null) {
            out.write(reply.body);
        } else {
            // a download: as the origin sends it (the phone pauses it by no longer reading)
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = reply.stream.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } finally {
                reply.stream.close();
            }
        }
        out.flush();
    }

    static String reason(int status) {
        switch (status) {
        case 200: return "OK";
        case 204: return "No Content";
        case 206: return "Partial Content";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 500: return "Internal Server Error";
        case 502: return "Bad Gateway";
        default: return "Status";
        }
    }

    // ------------------------------------------------------------------ the envelope

    /**
     * u8 op (1 = GET, 0 = POST), u16 header length, records (u8 key, u16 length, value),
     * u32 body length, body (PageConnection.writeBody:779-791; RecordWriter).
     */
    static Envelope parseEnvelope(byte[] b) throws IOException {
        if (b.length < 7) {
            throw new IOException("envelope too short");
        }
        Envelope env = new Envelope();
        env.get = b[0] == 1;
        int headerLength = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
        int end = 3 + headerLength;
        if (end + 4 > b.length) {
            throw new IOException("bad envelope header length");
        }
        int p = 3;
        while (p < end) {
            if (p + 3 > end) {
                throw new IOException("bad record at " + p);
            }
            int key = b[p] & 0xFF;
            int length = ((b[p + 1] & 0xFF) << 8) | (b[p + 2] & 0xFF);
            p += 3;
            if (p + length > end) {
                throw new IOException("bad record " + key);
            }
            byte[] value = new byte[length];
            System.arraycopy(b, p, value, 0, length);
            env.records.put(Integer.valueOf(key), value);
            p += length;
        }
        int bodyLength = ((b[end] & 0xFF) << 24) | ((b[end + 1] & 0xFF) << 16) | ((b[end + 2] & 0xFF) << 8) | (b[end + 3] & 0xFF);
        if (bodyLength < 0 || end + 4 + bodyLength > b.length) {
            throw new IOException("bad envelope body length");
        }
        env.body = new byte[bodyLength];
        System.arraycopy(b, end + 4, env.body, 0, bodyLength);
        return env;
    }

    /** Record strings come from String.getBytes() on the phone: UTF-8, else Latin-1. */
    static String text(byte[] v) {
        CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return utf8.decode(ByteBuffer.wrap(v)).toString();
        } catch (Exception e) {
            return new String(v, Charset.forName("ISO-8859-1"));
        }
    }

    // ------------------------------------------------------------------ one request

    static Reply handle(String method, String path, Map<String, String> httpHeaders, byte[] body) throws Exception {
        Reply reply = new Reply();
        reply.headers.put("X-Server", X_SERVER);
        if (!method.equals("POST") || body.length == 0) {
            reply.status = 400;
            reply.headers.put("Content-Type", "text/plain");
            reply.body = "This is the nWeb stand-in proxy: it answers the browser's POSTed envelopes only.\n".getBytes("UTF-8");
            reply.log = method + " " + path + " (no envelope)";
            return reply;
        }
        Envelope env = parseEnvelope(body);

        // the phone; one without an id gets one (PageConnection:826-828 stores Velvavio-Device-Id)
        String deviceId = httpHeaders.get("x-device-id");
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = "standin-" + System.currentTimeMillis() + "-" + deviceCount.incrementAndGet();
            reply.headers.put("Velvavio-Device-Id", deviceId);
        }
        Device device;
        synchronized (devices) {
            device = devices.get(deviceId);
            if (device == null) {
                device = new Device();
                devices.put(deviceId, device);
            }
        }

        // the target: record 23, else X-NokiaBrowser-Host, else Host + path (PageConnection:548, 597, 1285-1289)
        String target = env.string(23);
        if (target == null) {
            target = httpHeaders.get("x-nokiabrowser-host");
        }
        if (target == null) {
            target = "http://" + httpHeaders.get("host") + path;
        }
        target = target.trim();
        // the phone's location privacy setting (Geo)
        if (Geo.isSetting(target)) {
            return Geo.set(reply, deviceId, target);
        }
        reply.headers.put("Device-API", Geo.header(deviceId));

        long caps = env.number(5, 0);
        boolean cookiesOn = (caps & 0x4) != 0;
        boolean images = (caps & 0x180) != 0;
        int screenWidth = (int) (env.number(6, 0) >>> 16);
        long pageId = env.number(14, -1);
        byte[] event = env.records.get(Integer.valueOf(41));
        int eventCode = event != null && event.length == 5 ? event[0] & 0xFF : -1;
        int eventArg = event != null && event.length == 5
                ? ((event[1] & 0xFF) << 24) | ((event[2] & 0xFF) << 16) | ((event[3] & 0xFF) << 8) | (event[4] & 0xFF) : -1;
        boolean download = eventCode == 8;
        // a web app's page (asked for with type=webapp), or a page of its folder reached from one of its pages (a
        // link there is not asked for as the app's: X-Ovi-Type below makes it one, PageConnection.onComplete)
        String appFolder = WebApps.folder(target);
        boolean webApp = (caps & 0x80000) != 0;
        synchronized (device) {
            if (webApp && appFolder != null) {
                device.webApps.add(appFolder);
            } else if (device.webApps.contains(appFolder) && appFolder.equals(WebApps.folder(env.string(22)))) {
                webApp = true;
            }
        }

        // cookies cleared on the phone (record 0x2C, Config 111 = the time): drop this phone's origin cookies
        synchronized (device) {
            if (env.records.containsKey(Integer.valueOf(0x2C))) {
                device.cookies.getCookieStore().removeAll();
                reply.headers.put("x-velvavio-clear-cookies", "1");
            }
        }

        Request request = new Request();
        request.url = target;
        request.referer = env.string(22);
        request.userAgent = env.string(4);
        request.range = env.string(0x20);
        String what = env.get ? "GET" : "POST";
        if (!env.get && eventCode == 6) {
            // credentials for the last 401 (PageLoader:293-297, kind 5 = event code 6): "user:password"
            String credentials = text(env.body);
            synchronized (device) {
                device.credentials.put(authority(target), credentials);
                if (device.unauthorized != null && target.equals(device.unauthorized.url)) {
                    request = device.unauthorized;
                }
            }
            what = "AUTH";
        } else if (!env.get) {
            HtmlScan.Page page = null;
            synchronized (device) {
                if (pageId >= 0) {
                    page = device.pages.get(Integer.valueOf((int) pageId));
                }
                for (HtmlScan.Page p : device.pages.values()) {
                    if (page == null && (p.url.equals(target) || p.url.equals(request.referer))) {
                        page = p;
                    }
                }
            }
            if (page != null && eventCode == 1) {
                // a click (kind 14) on a control with a script (onclick, onchange: BrowserPage.commitText), which
                // the proxy runs and this stand-in does not: nothing changes (PageLoader shows nothing for 204)
                reply.status = 204;
                reply.log = "CLICK " + target + " (no script run)";
                return reply;
            }
            HtmlScan.Submission submission = page == null ? null : HtmlScan.submit(page, target, env.body, eventArg);
            if (submission != null) {
                request.url = submission.url;
                request.method = submission.method;
                request.body = submission.body;
                request.referer = page.url;
                what = "FORM " + submission.method;
            } else if (env.body.length > 0) {
                request.method = "POST";
                request.body = env.body;
            }
            List<Transfers.Part> upload = page == null ? null : Transfers.parts(body);
            if (upload != null) {
                // a form with files, in the chunks after the envelope (PageLoader.submitForm, ChunkedWriter)
                Transfers.upload(request, page, target, upload, eventArg);
                what = "UPLOAD";
            }
        }
        reply.log = what + " " + target + (request.url.equals(target) ? "" : " => " + request.url);

        if (!Handoffs.isFetched(request.url)) {
            return Handoffs.reply(reply, request.url);
        }
        Fetched page;
        try {
            page = fetch(device, request, cookiesOn, download ? -1 : MAX_PAGE);
        } catch (IOException e) {
            // unreachable origin: an error status (>= 400 becomes 400 and is shown as a page, PageConnection:1211,
            // PageLoader:329; over MicroEmulator's Connector it becomes the error dialog, see the report)
            reply.status = 502;
            reply.headers.put("Content-Type", "text/html; charset=utf-8");
            reply.headers.put("Velvavio-URI", asciiUrl(target));
            reply.headers.put("Content-Location", asciiUrl(target));
            reply.body = ("<html><head><title>Cannot reach the page</title></head><body><div>"
                    + escape(target) + "</div><div>" + escape(e.toString()) + "</div></body></html>").getBytes("UTF-8");
            return reply;
        }
        synchronized (device) {
            device.unauthorized = page.status == 401 ? request : null;
        }
        reply.status = page.status;
        String mime = page.contentType.toLowerCase(Locale.ROOT);
        int semi = mime.indexOf(';');
        mime = (semi < 0 ? mime : mime.substring(0, semi)).trim();

        if (download) {
            for (String h : new String[] { "Accept-Ranges", "Content-Range", "ETag", "Last-Modified" }) {
                if (page.header(h) != null) {
                    reply.headers.put(h, page.header(h));
                }
            }
        }
        Map<String, String> pageHeaders = new LinkedHashMap<String, String>();
        pageHeaders.put("Velvavio-URI", asciiUrl(page.url));
        pageHeaders.put("Content-Location", asciiUrl(page.url));
        if (page.url.startsWith("https:")) {
            // the origin's page came over TLS: the phone shows its padlock (PageConnection.onComplete:1170)
            pageHeaders.put("X-Velvavio-Onsubmit", "ssl");
        }

        if (!download && page.status == 200 && Transfers.isFile(page, mime)) {
            return Transfers.offer(reply, page, mime);
        }
        byte[] document = page.body;
        List<String> imageUrls = new ArrayList<String>();
        List<String> imageIds = null;
        List<byte[]> prefetched = new ArrayList<byte[]>();
        if (!download && (mime.equals("text/html") || mime.equals("application/xhtml+xml"))) {
            String html = decodeText(page.body, page.contentType, true);
            document = html.getBytes("UTF-8");
            mime = "text/html; charset=utf-8";
            HtmlScan.Page scanned = HtmlScan.scan(html, page.url);
            document = scanned.html.getBytes("UTF-8");
            int id = pageIds.incrementAndGet();
            synchronized (device) {
                device.pages.put(Integer.valueOf(id), scanned);
            }
            pageHeaders.put("Velvavio-Page-Id", Integer.toString(id));
            if (page.status != 401) {
                imageUrls = scanned.images;
            }
            if (page.status != 401 && scanned.icon != null && !webApp) {
                // the page's icon goes first, as image 0: the phone keeps it as the page's favicon
                // (MarkupPage.onLoaded -> setImage), stored with its history entry and favourite
                imageUrls = new ArrayList<String>(imageUrls);
                imageUrls.add(0, scanned.icon);
                imageIds = new ArrayList<String>();
                for (int i = 0; i < imageUrls.size(); i++) {
                    imageIds.add(Integer.toString(i));
                }
            }
            if (page.status != 401 && webApp) {
                // a web app: its images go to the phone's app cache (WebApps), if the phone keys one by its address
                if ((caps & 0x80000) == 0) {
                    reply.headers.put("X-Ovi-Type", "webapp");
                }
                if (WebApps.keyed(target)) {
                    WebApps.Marked marked = WebApps.mark(scanned, env.string(0x27));
                    document = marked.html.getBytes("UTF-8");
                    imageUrls = marked.urls;
                    imageIds = marked.ids;
                    pageHeaders.put("APP-CACHE-HASH", marked.hash);
                }
            }
        } else if (!download && mime.startsWith("text/")) {
            document = decodeText(page.body, page.contentType, false).getBytes("UTF-8");
            mime = mime + "; charset=utf-8";
        } else if (!download && mime.startsWith("image/")) {
            // an image URL: a one-image page shows it (the phone renders markup, not a bare image)
            String name = page.url.substring(page.url.lastIndexOf('/') + 1);
            document = ("<html><head><title>" + escape(name) + "</title></head><body><img src=\""
                    + escape(page.url) + "\"/></body></html>").getBytes("UTF-8");
            mime = "text/html; charset=utf-8";
            imageUrls = Collections.singletonList(page.url);
            prefetched.add(page.body);
        } else if (mime.length() == 0) {
            mime = "application/octet-stream";
        }

        if (!images || imageUrls.isEmpty() || download) {
            reply.headers.put("Content-Type", mime);
            reply.headers.putAll(pageHeaders);
            reply.body = document;
            reply.stream = page.stream;
            reply.length = page.length;
            return reply;
        }

        // a page and its images: "text/velvavio", an inner header block, the document, then one part per image
        // (PageConnection:1000-1001 and :175-255, PageLoader:350-356, MarkupPage.onLoaded:994)
        int count = Math.min(imageUrls.size(), MAX_IMAGES);
        List<Future<byte[][]>> parts = new ArrayList<Future<byte[][]>>();
        for (int i = 0; i < count; i++) {
            final Device d = device;
            final String url = imageUrls.get(i);
            final String referer = page.url;
            final boolean cookies = cookiesOn;
            final int width = screenWidth;
            final byte[] have = i < prefetched.size() ? prefetched.get(i) : null;
            parts.add(imageFetchers.submit(new java.util.concurrent.Callable<byte[][]>() {
                public byte[][] call() {
                    return fetchImage(d, url, referer, cookies, width, have);
                }
            }));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pageHeaders.put("Content-Type", mime);
        pageHeaders.put("Content-Length", Integer.toString(document.length));
        pageHeaders.put("Total-Images", Integer.toString(count));
        if (imageIds == null) {
            // the parts are numbered from 1, as the phone numbers a page's images (the cache's ids start there)
            pageHeaders.put("Image-Start-Index", "1");
        }
        writeBlock(out, pageHeaders);
        out.write(document);
        int sent = 0;
        for (int i = 0; i < count; i++) {
            byte[][] image;
            try {
                image = parts.get(i).get();
            } catch (Exception e) {
                image = null;
            }
            if (image == null) {
                continue;
            }
            Map<String, String> part = new LinkedHashMap<String, String>();
            part.put("Content-Type", new String(image[0], "ISO-8859-1"));
            part.put("Content-Length", Integer.toString(image[1].length));
            part.put("Velvavio-URI", asciiUrl(imageUrls.get(i)));
            part.put("Velvavio-Image-Index", imageIds != null ? imageIds.get(i) : Integer.toString(i + 1));
            writeBlock(out, part);
            out.write(image[1]);
            sent++;
        }
        Map<String, String> done = new LinkedHashMap<String, String>();
        done.put("Content-Type", "Done");
        writeBlock(out, done);
        reply.headers.put("Content-Type", "text/velvavio");
        reply.body = out.toByteArray();
        reply.log += " [" + sent + "/" + count + " images]";
        return reply;
    }

    /** "Name:value" lines ending in CRLF and an empty line (read by HttpUtil.readHeaders). */
    static void writeBlock(ByteArrayOutputStream out, Map<String, String> headers) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            b.append(h.getKey()).append(':').append(h.getValue()).append("\r\n");
        }
        b.append("\r\n");
        out.write(b.toString().getBytes("ISO-8859-1"));
    }

    // ------------------------------------------------------------------ the origin

    static String authority(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() + ":" + (u.getPort() < 0 ? u.getDefaultPort() : u.getPort());
        } catch (Exception e) {
            return url;
        }
    }

    /** Fetches a URL from its origin, following redirects, with this phone's cookies and credentials. */
    static Fetched fetch(Device device, Request request, boolean cookiesOn, int maxBytes) throws IOException {
        String url = request.url;
        String method = request.method;
        byte[] body = request.body;
        for (int hop = 0; ; hop++) {
            URL u = new URL(url);
            if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
                throw new IOException("not an http(s) URL: " + url);
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Accept-Encoding", "gzip, identity");
            if (request.userAgent != null) {
                c.setRequestProperty("User-Agent", request.userAgent);
            }
            if (request.referer != null && request.referer.startsWith("http")) {
                c.setRequestProperty("Referer", request.referer);
            }
            if (request.range != null) {
                c.setRequestProperty("Range", request.range);
            }
            URI uri = toUri(url);
            synchronized (device) {
                String credentials = device.credentials.get(authority(url));
                if (credentials != null) {
                    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
                }
                if (cookiesOn && uri != null) {
                    for (Map.Entry<String, List<String>> h : device.cookies.get(uri, new HashMap<String, List<String>>()).entrySet()) {
                        for (String v : h.getValue()) {
                            c.addRequestProperty(h.getKey(), v);
                        }
                    }
                }
            }
            if (body != null && method.equals("POST")) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", request.contentType != null ? request.contentType : "application/x-www-form-urlencoded");
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            }
            int status = c.getResponseCode();
            if (cookiesOn && uri != null) {
                synchronized (device) {
                    device.cookies.put(uri, c.getHeaderFields());
                }
            }
            String location = c.getHeaderField("Location");
            if (status >= 300 && status < 400 && status != 304 && location != null && hop < 10) {
                c.disconnect();
                url = HtmlScan.resolve(url, location);
                if (status == 303 || ((status == 301 || status == 302) && method.equals("POST"))) {
                    method = "GET";
                    body = null;
                }
                continue;
            }
            Fetched f = new Fetched();
            f.status = status;
            f.url = url;
            f.headers = c.getHeaderFields();
            f.contentType = c.getContentType() == null ? "" : c.getContentType();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                String encoding = c.getContentEncoding();
                if ("gzip".equalsIgnoreCase(encoding)) {
                    in = new GZIPInputStream(in);
                } else if ("deflate".equalsIgnoreCase(encoding)) {
                    in = new InflaterInputStream(in);
                }
                if (maxBytes < 0) {
                    f.stream = in;
                    f.length = encoding == null || encoding.equalsIgnoreCase("identity") ? c.getContentLengthLong() : -1;
                    return f;
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    b.write(buf, 0, n);
                    if (b.size() > maxBytes) {
                        break;
                    }
                }
                in.close();
                f.body = b.toByteArray();
            }
            return f;
        }
    }

    static URI toUri(String url) {
        try {
            URL u = new URL(url);
            return new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches one image and returns {content type, bytes} as the phone's image parts carry
     * them: PNG or JPEG bytes (PageRequest.setContentType knows png, jpg/jpeg and mng;
     * any other type would leave the part unread and the stream out of step), scaled down
     * to the screen width (record 6). Null if it cannot be had.
     */
    static byte[][] fetchImage(Device device, String url, String referer, boolean cookiesOn, int screenWidth, byte[] have) {
        try {
            byte[] data = have;
            if (data == null) {
                Request r = new Request();
                r.url = url;
                r.referer = referer;
                Fetched f = fetch(device, r, cookiesOn, MAX_IMAGE);
                if (f.status != 200 || f.body.length == 0 || f.body.length > MAX_IMAGE) {
                    return null;
                }
                data = f.body;
            }
            boolean png = data.length > 4 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
            boolean jpeg = data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
            boolean mng = data.length > 4 && (data[0] & 0xFF) == 0x8A && data[1] == 'M' && data[2] == 'N' && data[3] == 'G';
            if (mng) {
                return new byte[][] { "image/mng".getBytes("ISO-8859-1"), data };
            }
            java.awt.image.BufferedImage image = null;
            if (!png && !jpeg || screenWidth > 0) {
                image = ImageIO.read(new java.io.ByteArrayInputStream(data));
                if (image == null) {
                    return null;
                }
            }
            if (image != null && (!png && !jpeg || image.getWidth() > screenWidth && screenWidth > 0)) {
                int w = image.getWidth();
                int h = image.getHeight();
                if (screenWidth > 0 && w > screenWidth) {
                    h = Math.max(1, h * screenWidth / w);
                    w = screenWidth;
                }
                java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(w, h,
                        jpeg ? java.awt.image.BufferedImage.TYPE_INT_RGB : java.awt.image.BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(scaled, jpeg ? "jpeg" : "png", out);
                data = out.toByteArray();
            }
            return new byte[][] { (jpeg ? "image/jpeg" : "image/png").getBytes("ISO-8859-1"), data };
        } catch (Exception e) {
            System.out.println("[proxy]   image " + url + ": " + e);
            return null;
        }
    }

    /**
     * The page text in the origin's charset (Content-Type, else for HTML a <meta> charset,
     * else UTF-8 if it decodes, else Latin-1); the phone's parser reads UTF-8 (Utf8Reader).
     */
    static String decodeText(byte[] body, String contentType, boolean html) {
        String charset = param(contentType, "charset");
        if (charset == null && html) {
            String head = new String(body, 0, Math.min(body.length, 2048), Charset.forName("ISO-8859-1")).toLowerCase(Locale.ROOT);
            int i = head.indexOf("charset=");
            if (i >= 0) {
                int s = i + 8;
                while (s < head.length() && (head.charAt(s) == '"' || head.charAt(s) == '\'')) {
                    s++;
                }
                int e = s;
                while (e < head.length() && (Character.isLetterOrDigit(head.charAt(e)) || head.charAt(e) == '-' || head.charAt(e) == '_')) {
                    e++;
                }
                charset = head.substring(s, e);
            }
        }
        try {
            if (charset != null && Charset.isSupported(charset)) {
                return new String(body, Charset.forName(charset));
            }
        } catch (Exception e) {
            // fall through
        }
        return text(body);
    }

    static String param(String contentType, String name) {
        for (String piece : contentType.split(";")) {
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return piece.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    /** Header values are read byte by byte as Latin-1 (HttpUtil.readHeaders): percent-encode the rest. */
    static String asciiUrl(String url) {
        StringBuilder b = new StringBuilder();
        byte[] bytes;
        try {
            bytes = url.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (byte x : bytes) {
            int c = x & 0xFF;
            if (c <= 0x20 || c >= 0x7F) {
                b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
