/*
 * Part of the stand-in for the nWeb transcoding proxy server, which cannot be had
 * (see TranscodingProxy). The page itself is passed to the phone unchanged; this
 * class only reads it, to learn what the proxy must know about it:
 *  - the <base href>;
 *  - the <img> tags, in document order: the n-th <img> with a src that is not
 *    file:// is image n (from 1) in the reply's image parts;
 *  - the forms and their controls, so that a form the phone posts back (as
 *    "<field id>=<value>&..." or "<name>=<value>&...") can be sent on to the
 *    form's action the way a desktop browser would. Field ids count, from 1, the
 *    <input>, <select>, <option> and <textarea> tags of the page in document order
 *    (as the phone numbers them, Element.number).
 * It also makes the page's link addresses and the actions of its GET forms absolute,
 * as the proxy's markup gives them: the phone opens those addresses itself
 * (TitleBarPage.handleLinkClick builds a GET form's query on the action as it is);
 * and it gives paragraphs and headings (p, h1-h6) as the block the phone knows (div).
 */
package proxy;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HtmlScan {

    /** One form control: input, select, option or textarea. */
    static final class Control {
        int id;
        String tag;
        String type = "";
        String name;
        String value;
        boolean checked;
        boolean disabled;
        boolean multiple;
        Control owner;
        Form form;
        StringBuilder text;
    }

    static final class Form {
        String action;
        String method = "get";
        final List<Control> controls = new ArrayList<Control>();
    }

    /** What the proxy remembers about a page it sent. */
    static final class Page {
        String url;
        String base;
        final List<String> images = new ArrayList<String>();
        final List<Form> forms = new ArrayList<Form>();
        final List<Control> controls = new ArrayList<Control>();
        /** the page as sent to the phone: absolute link addresses and GET form actions */
        String html;
        /** the address of the page's icon (<link rel="icon">), or null */
        String icon;
    }

    /** A form submission to send on to the origin. */
    static final class Submission {
        String url;
        String method;
        byte[] body;
    }

    private HtmlScan() {
    }

    static Page scan(String html, String pageUrl) {
        Page page = new Page();
        page.url = pageUrl;
        page.base = pageUrl;
        Form form = null;
        Control select = null;
        Control option = null;
        boolean baseSeen = false;
        StringBuilder out = new StringBuilder(html.length() + 256);
        int copied = 0;
        int n = html.length();
        int i = 0;
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) {
                lt = n;
            }
            if (option != null) {
                option.text.append(decode(html.substring(i, lt)));
            }
            if (lt >= n - 1) {
                break;
            }
            if (html.startsWith("<!--", lt)) {
                int end = html.indexOf("-->", lt + 4);
                i = end < 0 ? n : end + 3;
                continue;
            }
            char c1 = html.charAt(lt + 1);
            if (c1 == '!' || c1 == '?') {
                int end = html.indexOf('>', lt);
                i = end < 0 ? n : end + 1;
                continue;
            }
            boolean close = c1 == '/';
            int p = lt + (close ? 2 : 1);
            int nameStart = p;
            while (p < n && (Character.isLetterOrDigit(html.charAt(p)) || html.charAt(p) == '-' || html.charAt(p) == ':')) {
                p++;
            }
            if (p == nameStart) {
                i = lt + 1;
                continue;
            }
            String tag = html.substring(nameStart, p).toLowerCase();
            Map<String, String> attrs = new HashMap<String, String>();
            Map<String, int[]> spans = new HashMap<String, int[]>();
            i = parseAttributes(html, p, attrs, spans);
            int[] span = null;
            String absolute = null;
            if (!close && tag.equals("a") && spans.containsKey("href")) {
                span = spans.get("href");
                absolute = resolve(page.base, attrs.get("href"));
            } else if (!close && tag.equals("form") && "get".equalsIgnoreCase(String.valueOf(attrs.get("method")).trim())) {
                span = spans.containsKey("action") ? spans.get("action") : new int[] { p, p };
                absolute = stripFragment(resolve(page.base, attrs.containsKey("action") ? attrs.get("action") : ""));
                if (absolute.indexOf('?') >= 0) {
                    // a GET form's query replaces the one of its action
                    absolute = absolute.substring(0, absolute.indexOf('?'));
                }
            }
            if (tag.matches("p|h[1-6]")) {
                // the phone's markup knows no paragraph or heading: they go as the block it knows
                out.append(html, copied, nameStart).append("div");
                copied = p;
            }
            if (span != null) {
                out.append(html, copied, span[0]);
                if (span[0] == span[1]) {
                    out.append(" action=");
                }
                out.append('"').append(absolute.replace("&", "&amp;").replace("\"", "&quot;")).append('"');
                copied = span[1];
            }
            if (option != null) {
                // an option's text runs up to the next tag
                option.value = option.text.toString().trim();
                option = null;
            }
            if (close) {
                if (tag.equals("form")) {
                    form = null;
                } else if (tag.equals("select")) {
                    select = null;
                }
                continue;
            }
            if (tag.equals("script") || tag.equals("style") || tag.equals("textarea")) {
                int end = indexOfIgnoreCase(html, "</" + tag, i);
                String content = html.substring(i, end < 0 ? n : end);
                int gt = end < 0 ? -1 : html.indexOf('>', end);
                i = gt < 0 ? n : gt + 1;
                if (tag.equals("textarea")) {
                    Control c = addControl(page, form, tag, attrs);
                    c.value = decode(content.startsWith("\n") ? content.substring(1) : content);
                }
            } else if (tag.equals("base")) {
                String href = attrs.get("href");
                if (href != null && !baseSeen) {
                    page.base = resolve(pageUrl, href);
                    baseSeen = true;
                }
            } else if (tag.equals("link") && attrs.get("rel") != null && attrs.get("href") != null
                    && attrs.get("rel").toLowerCase().indexOf("icon") >= 0 && page.icon == null) {
                page.icon = attrs.get("href").trim();
            } else if (tag.equals("img")) {
                String src = attrs.get("src");
                if (src != null && src.trim().length() > 0 && !src.trim().toLowerCase().startsWith("file:")) {
                    page.images.add(src.trim());
                }
            } else if (tag.equals("form")) {
                form = new Form();
                form.action = attrs.get("action");
                if (attrs.get("method") != null) {
                    form.method = attrs.get("method").trim().toLowerCase();
                }
                page.forms.add(form);
            } else if (tag.equals("input")) {
                Control c = addControl(page, form, tag, attrs);
                c.type = attrs.get("type") == null ? "text" : attrs.get("type").trim().toLowerCase();
                c.value = attrs.get("value");
                c.checked = attrs.containsKey("checked");
            } else if (tag.equals("select")) {
                select = addControl(page, form, tag, attrs);
                select.multiple = attrs.containsKey("multiple");
            } else if (tag.equals("option")) {
                Control c = addControl(page, form, tag, attrs);
                c.owner = select;
                c.checked = attrs.containsKey("selected");
                c.value = attrs.get("value");
                if (c.value == null) {
                    c.text = new StringBuilder();
                    option = c;
                }
            }
        }
        if (option != null) {
            option.value = option.text.toString().trim();
        }
        page.html = out.append(html, copied, n).toString();
        for (int k = 0; k < page.images.size(); k++) {
            page.images.set(k, resolve(page.base, page.images.get(k)));
        }
        if (page.icon != null) {
            page.icon = resolve(page.base, page.icon);
        }
        return page;
    }

    private static Control addControl(Page page, Form form, String tag, Map<String, String> attrs) {
        Control c = new Control();
        c.tag = tag;
        c.id = page.controls.size() + 1;
        c.name = attrs.get("name");
        c.disabled = attrs.containsKey("disabled");
        c.form = form;
        page.controls.add(c);
        if (form != null) {
            form.controls.add(c);
        }
        return c;
    }

    /** Reads attributes from p up to the closing '>'; returns the index after it. */
    private static int parseAttributes(String s, int p, Map<String, String> attrs, Map<String, int[]> spans) {
        int n = s.length();
        while (p < n) {
            char c = s.charAt(p);
            if (c == '>') {
                return p + 1;
            }
            if (Character.isWhitespace(c) || c == '/') {
                p++;
                continue;
            }
            int start = p;
            while (p < n && !Character.isWhitespace(s.charAt(p)) && "=>/".indexOf(s.charAt(p)) < 0) {
                p++;
            }
            String name = s.substring(start, p).toLowerCase();
            while (p < n && Character.isWhitespace(s.charAt(p))) {
                p++;
            }
            String value = "";
            int valueStart = -1;
            if (p < n && s.charAt(p) == '=') {
                p++;
                while (p < n && Character.isWhitespace(s.charAt(p))) {
                    p++;
                }
                valueStart = p;
                if (p < n && (s.charAt(p) == '"' || s.charAt(p) == '\'')) {
                    int end = s.indexOf(s.charAt(p), p + 1);
                    if (end < 0) {
                        end = n;
                    }
                    value = s.substring(p + 1, end);
                    p = Math.min(n, end + 1);
                } else {
                    int vs = p;
                    while (p < n && !Character.isWhitespace(s.charAt(p)) && s.charAt(p) != '>') {
                        p++;
                    }
                    value = s.substring(vs, p);
                }
            }
            if (name.length() > 0 && !attrs.containsKey(name)) {
                attrs.put(name, decode(value));
                if (valueStart >= 0) {
                    spans.put(name, new int[] { valueStart, p });
                }
            }
        }
        return n;
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        int len = what.length();
        for (int i = from; i + len <= s.length(); i++) {
            if (s.regionMatches(true, i, what, 0, len)) {
                return i;
            }
        }
        return -1;
    }

    /** Decodes the character references &amp; &lt; &gt; &quot; &apos; &nbsp; &#N; &#xH;. */
    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int semi;
            if (c == '&' && (semi = s.indexOf(';', i)) > i && semi - i <= 10) {
                String ref = s.substring(i + 1, semi);
                String rep = null;
                try {
                    if (ref.startsWith("#x") || ref.startsWith("#X")) {
                        rep = new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
                    } else if (ref.startsWith("#")) {
                        rep = new String(Character.toChars(Integer.parseInt(ref.substring(1))));
                    }
                } catch (RuntimeException e) {
                    rep = null;
                }
                if (ref.equals("amp")) {
                    rep = "&";
                } else if (ref.equals("lt")) {
                    rep = "<";
                } else if (ref.equals("gt")) {
                    rep = ">";
                } else if (ref.equals("quot")) {
                    rep = "\"";
                } else if (ref.equals("apos")) {
                    rep = "'";
                } else if (ref.equals("nbsp")) {
                    rep = "\u00a0";
                }
                if (rep != null) {
                    out.append(rep);
                    i = semi;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Resolves a reference against a base URL; keeps the reference if that fails. */
    static String resolve(String base, String ref) {
        try {
            return new URL(new URL(base), ref.trim()).toString();
        } catch (Exception e) {
            return ref.trim();
        }
    }

    private static String stripFragment(String url) {
        int hash = url == null ? -1 : url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /**
     * Turns a form body the phone posted back into the submission a desktop browser
     * would make, or returns null if no form of the page fits it.
     *
     * @param target   the URL the phone posted to (record 23)
     * @param body     the phone's urlencoded body
     * @param activator the element id of record 41, or -1
     */
    static Submission submit(Page page, String target, byte[] body, int activator) {
        List<String[]> pairs = parseQuery(body);
        boolean byId = !pairs.isEmpty();
        for (String[] pair : pairs) {
            if (!pair[0].matches("[0-9]+")) {
                byId = false;
            }
        }
        // Choose the form: one whose action is the target (when it is not the page
        // itself), else the one most of the posted fields (and the activator) belong to.
        Form best = null;
        int bestScore = 0;
        String targetKey = stripFragment(target);
        for (Form form : page.forms) {
            int score = 0;
            String action = resolve(page.base, form.action == null ? "" : form.action);
            if (targetKey != null && !targetKey.equals(stripFragment(page.url))
                    && targetKey.equals(stripFragment(action))) {
                score += 1000;
            }
            for (String[] pair : pairs) {
                if (find(page, form, pair[0], byId) != null) {
                    score++;
                }
            }
            if (activator > 0 && activator <= page.controls.size()
                    && page.controls.get(activator - 1).form == form) {
                score++;
            }
            if (score > bestScore) {
                best = form;
                bestScore = score;
            }
        }
        if (best == null) {
            return null;
        }
        // the state of each control: the page's defaults, then what the phone sent
        Map<Control, String> values = new HashMap<Control, String>();
        Map<Control, Boolean> checked = new HashMap<Control, Boolean>();
        for (Control c : best.controls) {
            values.put(c, c.value);
            checked.put(c, Boolean.valueOf(c.checked));
        }
        for (String[] pair : pairs) {
            Control c = find(page, best, pair[0], byId);
            if (c == null) {
                continue;
            }
            String v = pair[1];
            boolean on = !v.equals("0") && v.length() > 0;
            if (c.tag.equals("option")) {
                if (on && c.owner != null && !c.owner.multiple) {
                    for (Control o : best.controls) {
                        if (o.owner == c.owner) {
                            checked.put(o, Boolean.FALSE);
                        }
                    }
                }
                checked.put(c, Boolean.valueOf(on));
            } else if (c.type.equals("checkbox")) {
                checked.put(c, Boolean.valueOf(on));
            } else if (c.type.equals("radio")) {
                if (on) {
                    for (Control o : best.controls) {
                        if (o.type.equals("radio") && o.name != null && o.name.equals(c.name)) {
                            checked.put(o, Boolean.FALSE);
                        }
                    }
                }
                checked.put(c, Boolean.valueOf(on));
            } else if (c.type.equals("hidden")) {
                values.put(c, fromBase64(v));
            } else {
                values.put(c, v);
            }
        }
        Control pressed = activator > 0 && activator <= page.controls.size() ? page.controls.get(activator - 1) : null;
        // the successful controls, in document order
        StringBuilder query = new StringBuilder();
        for (Control c : best.controls) {
            if (c.disabled || c.tag.equals("option")) {
                continue;
            }
            if (c.tag.equals("select")) {
                Control first = null;
                boolean any = false;
                for (Control o : best.controls) {
                    if (o.owner == c && !o.disabled) {
                        if (first == null) {
                            first = o;
                        }
                        if (checked.get(o).booleanValue()) {
                            add(query, c.name, values.get(o));
                            any = true;
                        }
                    }
                }
                if (!any && !c.multiple && first != null) {
                    add(query, c.name, values.get(first));
                }
                continue;
            }
            String t = c.type;
            if (t.equals("submit") || t.equals("image") || t.equals("button") || t.equals("reset") || t.equals("file")) {
                if (c == pressed && (t.equals("submit") || t.equals("image"))) {
                    add(query, c.name, values.get(c) == null ? "Submit" : values.get(c));
                }
                continue;
            }
            if (t.equals("checkbox") || t.equals("radio")) {
                if (checked.get(c).booleanValue()) {
                    add(query, c.name, values.get(c) == null ? "on" : values.get(c));
                }
                continue;
            }
            add(query, c.name, values.get(c));
        }
        Submission s = new Submission();
        s.url = resolve(page.base, best.action == null ? "" : best.action);
        s.url = stripFragment(s.url);
        s.method = best.method.equals("post") ? "POST" : "GET";
        if (s.method.equals("GET")) {
            int q = s.url.indexOf('?');
            s.url = (q < 0 ? s.url : s.url.substring(0, q)) + "?" + query;
        } else {
            try {
                s.body = query.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return s;
    }

    private static Control find(Page page, Form form, String key, boolean byId) {
        if (byId) {
            int id = Integer.parseInt(key.length() > 9 ? "0" : key);
            Control c = id > 0 && id <= page.controls.size() ? page.controls.get(id - 1) : null;
            return c != null && c.form == form ? c : null;
        }
        for (Control c : form.controls) {
            if (key.equals(c.name)) {
                return c;
            }
        }
        return null;
    }

    private static void add(StringBuilder query, String name, String value) {
        if (name == null || name.length() == 0) {
            return;
        }
        try {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone sends hidden fields base64-encoded; decode them if they are. */
    private static String fromBase64(String v) {
        try {
            return new String(Base64.getDecoder().decode(v.trim()), "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    /** Splits an urlencoded body into name/value pairs (the empty pieces between '&&' are skipped). */
    static List<String[]> parseQuery(byte[] body) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (body == null) {
            return pairs;
        }
        String s;
        try {
            s = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        for (String piece : s.split("&")) {
            if (piece.length() == 0) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            try {
                pairs.add(new String[] { URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8") });
            } catch (Exception e) {
                pairs.add(new String[] { name, value });
            }
        }
        return pairs;
    }
}
