/*
 * Part of the stand-in for the nWeb transcoding proxy server, which cannot be had (see TranscodingProxy): the
 * two file transfers the browser leaves to the proxy.
 *  - The download offer: an origin's answer that is a file rather than a page (Content-Disposition: attachment,
 *    or a type the phone does not show: not text, not an image) is not passed on; the phone gets a small page
 *    naming the file, with Velvavio-Event-Type "ovi-download" and the file's address in X-Nokia-Location
 *    (PageConnection.onComplete), which it shows in its download dialog (203; Yes downloads it in the browser).
 *    A Java application (JAD or JAR) gets "oss-download" instead: the phone hands it to its installer
 *    (MIDlet.platformRequest).
 *  - The upload: a form with files comes with Transfer-Encoding: chunked and record 0x2F (the upload's id); after
 *    the envelope follow the chunks of unnamed.ChunkedWriter: per chunk the upload id (u16 length + UTF-8), its
 *    sequence number (u16), the length of its data (u32) and the data. The data of all chunks is one stream of
 *    records: u8 kind (1 field, 2 file, 0 end), u16 count, the values (u16 length + UTF-8, 0xFFFF none; a long is
 *    u16 8 + 8 bytes); a file's record (id, name, MIME type, size) is followed by that many bytes of the file.
 *    A form with an enctype of multipart/form-data names its controls, with their values as they are (the
 *    successful controls of the form, MarkupPage.getFieldVectors); another form posted with files gives the
 *    page's field ids (HtmlScan) and urlencoded values, and the form is found as for other posts. Either way the
 *    form goes on to its action as multipart/form-data.
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Transfers {

    private Transfers() {
    }

    /** Whether an origin's answer is a file to offer for download rather than a page to show. */
    static boolean isFile(TranscodingProxy.Fetched page, String mime) {
        String disposition = page.header("Content-Disposition");
        if (disposition != null && disposition.trim().toLowerCase(Locale.ROOT).startsWith("attachment")) {
            return true;
        }
        return !mime.startsWith("text/") && !mime.startsWith("image/") && !mime.equals("application/xhtml+xml");
    }

    /** The download offer for a file: a page naming it, and the event that makes the phone offer it. */
    static TranscodingProxy.Reply offer(TranscodingProxy.Reply reply, TranscodingProxy.Fetched page, String mime)
            throws IOException {
        String name = fileName(page);
        boolean application = mime.equals("text/vnd.sun.j2me.app-descriptor") || mime.equals("application/java-archive")
                || name.toLowerCase(Locale.ROOT).endsWith(".jad") || name.toLowerCase(Locale.ROOT).endsWith(".jar");
        String length = page.header("Content-Length");
        long size = length != null && length.trim().matches("[0-9]+") ? Long.parseLong(length.trim()) : page.body.length;
        reply.status = 200;
        reply.headers.put("Content-Type", "text/html; charset=utf-8");
        reply.headers.put("Velvavio-Event-Type", application ? "oss-download" : "ovi-download");
        reply.headers.put("X-Nokia-Location", TranscodingProxy.asciiUrl(page.url));
        reply.headers.put("Velvavio-URI", TranscodingProxy.asciiUrl(page.url));
        reply.headers.put("Content-Location", TranscodingProxy.asciiUrl(page.url));
        reply.body = ("<html><head><title>Download</title></head><body><div>" + TranscodingProxy.escape(name)
                + "</div><div>" + (mime.length() == 0 ? "" : TranscodingProxy.escape(mime) + ", ") + size
                + " bytes</div></body></html>").getBytes("UTF-8");
        reply.log += " [offered for download: " + name + "]";
        return reply;
    }

    /** The file's name: Content-Disposition filename, else the last segment of its address. */
    private static String fileName(TranscodingProxy.Fetched page) {
        String disposition = page.header("Content-Disposition");
        String name = disposition == null ? null : TranscodingProxy.param(disposition, "filename");
        if (name == null || name.length() == 0) {
            String path = page.url;
            int q = path.indexOf('?');
            path = q < 0 ? path : path.substring(0, q);
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        return name.length() == 0 ? page.url : name;
    }

    /** One field or file of an upload. */
    static final class Part {
        String key;
        String value;
        String fileName;
        String type;
        byte[] data;
    }

    /**
     * The records of an upload that follow the envelope in the phone's request, or null when the request is no
     * upload (no chunks after the envelope).
     */
    static List<Part> parts(byte[] request) throws IOException {
        int headerLength = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
        int p = 3 + headerLength;
        int bodyLength = readInt(request, p);
        p += 4 + bodyLength;
        if (p >= request.length) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (p < request.length) {
            p += 2 + readShort(request, p); // the upload id
            p += 2; // the sequence number
            int length = readInt(request, p);
            p += 4;
            if (length < 0 || p + length > request.length) {
                throw new IOException("upload chunk past the end of the request");
            }
            stream.write(request, p, length);
            p += length;
        }
        byte[] data = stream.toByteArray();
        List<Part> parts = new ArrayList<Part>();
        int q = 0;
        while (q < data.length && data[q] != 0) {
            int kind = data[q];
            int count = readShort(data, q + 1);
            q += 3;
            String[] values = new String[count];
            long size = 0;
            for (int i = 0; i < count; i++) {
                int length = readShort(data, q);
                q += 2;
                if (kind == 2 && i == 3) {
                    for (int k = 0; k < 8; k++) {
                        size = (size << 8) | (data[q + k] & 0xFF);
                    }
                } else if (length != 0xFFFF) {
                    values[i] = new String(data, q, length, "UTF-8");
                }
                q += length == 0xFFFF ? 0 : length;
            }
            Part part = new Part();
            part.key = values[0];
            if (kind == 1) {
                part.value = values[1];
            } else if (kind == 2) {
                part.fileName = values[1];
                part.type = values[2];
                if (q + size > data.length) {
                    throw new IOException("upload file past the end of the request");
                }
                part.data = new byte[(int) size];
                System.arraycopy(data, q, part.data, 0, (int) size);
                q += (int) size;
            } else {
                throw new IOException("unknown upload record " + kind);
            }
            parts.add(part);
        }
        return parts;
    }

    /**
     * Makes the request to the origin of an upload: the page's form the parts belong to, with its other
     * controls as the page has them, posted to its action as multipart/form-data.
     */
    static void upload(TranscodingProxy.Request request, HtmlScan.Page page, String target, List<Part> parts,
            int activator) throws IOException {
        boolean byId = true;
        for (Part part : parts) {
            byId &= part.key != null && part.key.matches("[0-9]{1,9}") && Integer.parseInt(part.key) > 0
                    && Integer.parseInt(part.key) <= page.controls.size();
        }
        HtmlScan.Submission submission = null;
        List<String[]> pairs = new ArrayList<String[]>();
        if (byId) {
            StringBuilder fields = new StringBuilder();
            for (Part part : parts) {
                if (part.data == null) {
                    fields.append(part.key).append('=').append(part.value == null ? "" : part.value).append('&');
                }
            }
            for (Part part : parts) {
                if (part.data != null && fields.length() == 0) {
                    fields.append(part.key).append("=&"); // only files: still names the form they belong to
                }
            }
            submission = HtmlScan.submit(page, target, fields.toString().getBytes("UTF-8"), activator);
            if (submission != null) {
                pairs = HtmlScan.parseQuery(submission.body != null ? submission.body
                        : submission.url.substring(submission.url.indexOf('?') + 1).getBytes("UTF-8"));
            }
        } else {
            for (Part part : parts) {
                if (part.data == null) {
                    pairs.add(new String[] { part.key, part.value == null ? "" : part.value });
                }
            }
        }
        String boundary = "----nWebStandInProxy" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] pair : pairs) {
            head(body, boundary, "form-data; name=\"" + quote(pair[0]) + "\"", null);
            body.write(pair[1].getBytes("UTF-8"));
            body.write("\r\n".getBytes("ISO-8859-1"));
        }
        for (Part part : parts) {
            if (part.data == null) {
                continue;
            }
            String name = part.key;
            if (byId) {
                HtmlScan.Control control = page.controls.get(Integer.parseInt(part.key) - 1);
                name = control.name != null ? control.name : "file";
            }
            head(body, boundary, "form-data; name=\"" + quote(name) + "\"; filename=\"" + quote(part.fileName) + "\"",
                    part.type == null || part.type.length() == 0 ? "application/octet-stream" : part.type);
            body.write(part.data);
            body.write("\r\n".getBytes("ISO-8859-1"));
        }
        body.write(("--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
        String url = submission != null ? submission.url : target;
        int q = url.indexOf('?');
        request.url = submission != null && submission.body == null && q >= 0 ? url.substring(0, q) : url;
        request.method = "POST";
        request.body = body.toByteArray();
        request.contentType = "multipart/form-data; boundary=" + boundary;
        request.referer = page.url;
    }

    private static void head(ByteArrayOutputStream body, String boundary, String disposition, String type)
            throws IOException {
        String head = "--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\n"
                + (type != null ? "Content-Type: " + type + "\r\n" : "") + "\r\n";
        body.write(head.getBytes("UTF-8"));
    }

    private static String quote(String s) {
        return s == null ? "" : s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static int readShort(byte[] b, int p) throws IOException {
        if (p + 2 > b.length) {
            throw new IOException("upload ends early");
        }
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    private static int readInt(byte[] b, int p) throws IOException {
        if (p + 4 > b.length) {
            throw new IOException("upload ends early");
        }
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }
}
