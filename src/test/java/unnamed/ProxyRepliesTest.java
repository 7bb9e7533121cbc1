package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 11: the answers only the real proxy gives, from a proxy the test runs itself (the stand-in does not make
 * them): a page in the paint-command format, the script dialogs (events 2001-2003) whose answer the phone posts
 * back, and a page the proxy marks secure.
 */
public class ProxyRepliesTest {

	/** What the phone posted: "target|event code|body" per envelope (PageConnection.writeBody). */
	static final Vector<String> posted = new Vector<String>();

	@Test
	public void paintPagesScriptDialogsAndSecurePagesAsTheProxySendsThem() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				answer(x);
			}
		});
		proxy.start();
		Phone.startWithProxyAt(proxy.getAddress().getPort());
		Phone.acceptTerms();

		// a paint-command page: PaintPage draws it (PaintList), its title is the page's; *2 zooms out
		Phone.go("http://site.example/paint");
		shown();
		assertTrue(nWeb.browser.currentPage instanceof PaintPage);
		assertEquals("Paint page", nWeb.browser.titleText);
		assertEquals(0xff0000, Phone.screenshot().getRGB(20, 20) & 0xffffff);
		// shown whole (the zoomed-out layer 2); *2 switches between it and the page at its size (layer 1)
		assertEquals(2, ((PaintPage) nWeb.browser.currentPage).getActiveLayerIndex());
		Phone.type("*2*2");
		Thread.sleep(500);
		assertEquals(1, ((PaintPage) nWeb.browser.currentPage).getActiveLayerIndex());
		Phone.type("*2");
		Thread.sleep(500);
		assertEquals(2, ((PaintPage) nWeb.browser.currentPage).getActiveLayerIndex());

		// confirm (2002): OK is posted back as the answer (kind 7, event code 4)
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter("http://site.example/confirm");
		answerDialog(null, true);
		answered("http://site.example/confirm|4|OK");

		// prompt (2003): the text typed is posted back (kind 8, event code 5)
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter("http://site.example/prompt");
		answerDialog("Ann", true);
		answered("http://site.example/prompt|5|OK=Ann");

		// alert (2001): shown, then "Cancel" goes back (kind 6, event code 3)
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter("http://site.example/alert");
		answerDialog(null, true);
		answered("http://site.example/alert|3|Cancel");

		// a page the proxy marks secure gets the padlock
		Phone.go("http://site.example/secure");
		assertTrue(nWeb.browser.currentPage.secure);
		// the status area at the top right, where the padlock is painted (BrowserScreen.paintStatusIcons)
		assertNotEquals(0xffffff, Phone.screenshot().getRGB(ScreenManager.getInstance().getWidth() - 4, 4) & 0xffffff);

		// a page whose first image part is a JPEG cut short before its frame: the image after it still arrives
		Phone.go("http://site.example/photos");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Image[] frames = nWeb.browser.currentPage.imageCache.getFrames(2);
				return frames != null && frames[0].getWidth() == 16;
			}
		}, 10000, "the second image");
	}

	/** Waits until the page shown has replaced the one before (the slide between them is over). */
	private static void shown() throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return PageHistory.instance.getActivePage() == nWeb.browser.currentPage;
			}
		}, 10000);
	}

	/** Waits until the answer was posted back and the page the proxy gave for it shows. */
	private static void answered(final String post) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return post.equals(posted.lastElement()) && "http://site.example/answered".equals(Phone.page())
						&& !nWeb.browser.navigator.isForegroundLoad();
			}
		}, 20000);
	}

	/** The native dialog of PromptDialog: fills its text field if given, then accepts (or goes back). */
	private static void answerDialog(final String text, final boolean ok) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof Form && ((Form) Phone.current()).size() == (text == null ? 1 : 2)
						&& ((Form) Phone.current()).get(0) instanceof javax.microedition.lcdui.StringItem;
			}
		}, 20000);
		final Form form = (Form) Phone.current();
		javax.microedition.lcdui.Display.getDisplay(nWeb.instance).callSerially(new Runnable() {
			public void run() {
				if (text != null)
					((TextField) form.get(1)).setString(text);
				Phone.display().commandAction(ok ? Commands.acceptCommand : Commands.backCommand, form);
			}
		});
	}

	static void answer(HttpExchange x) throws java.io.IOException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		InputStream is = x.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;)
			in.write(buf, 0, n);
		byte[] b = in.toByteArray();
		// u8 op, u16 header length, records (u8 key, u16 length, value), u32 body length, body
		int end = 3 + ((b[1] & 0xff) << 8 | b[2] & 0xff);
		String target = null;
		int event = -1;
		for (int p = 3; p < end;) {
			int key = b[p] & 0xff, len = (b[p + 1] & 0xff) << 8 | b[p + 2] & 0xff;
			if (key == 23)
				target = new String(b, p + 3, len, "UTF-8");
			if (key == 41)
				event = b[p + 3];
			p += 3 + len;
		}
		String body = new String(b, end + 4, b.length - end - 4, "UTF-8");
		posted.add(target + "|" + event + "|" + body);
		String type = "text/html; charset=utf-8", uri = target, eventType = null;
		byte[] reply;
		if (target.endsWith("/photos")) {
			type = "text/velvavio";
			reply = photosPage(uri);
		} else if (target.endsWith("/paint")) {
			type = "dv/paint";
			reply = paintPage();
		} else if (event >= 3 && event <= 5) {
			uri = "http://site.example/answered";
			reply = "<html><head><title>Answered</title></head><body>answered</body></html>".getBytes("UTF-8");
		} else if (target.endsWith("/confirm") || target.endsWith("/prompt") || target.endsWith("/alert")) {
			type = "text/xml";
			eventType = "js" + target.substring(target.lastIndexOf('/') + 1);
			reply = "Go on?".getBytes("UTF-8");
		} else {
			reply = "<html><head><title>Secure</title></head><body>secure</body></html>".getBytes("UTF-8");
			x.getResponseHeaders().add("X-Velvavio-Onsubmit", "ssl");
		}
		x.getResponseHeaders().add("X-Server", "nokia test proxy");
		x.getResponseHeaders().add("Content-Type", type);
		x.getResponseHeaders().add("Velvavio-URI", uri);
		x.getResponseHeaders().add("Content-Location", uri);
		if (eventType != null)
			x.getResponseHeaders().add("Velvavio-Event-Type", eventType);
		x.sendResponseHeaders(200, reply.length);
		x.getResponseBody().write(reply);
		x.close();
	}

	/**
	 * A page and its two image parts as the proxy sends them (text/velvavio: a header block, the page, a header block
	 * and the bytes of each image, a closing block): a JPEG cut short after its tables, then a 16x16 PNG.
	 */
	static byte[] photosPage(String uri) throws java.io.IOException {
		byte[] html = "<html><body><img src=\"/cut.jpg\"/><img src=\"/red.png\"/></body></html>".getBytes("UTF-8");
		byte[] jpeg = new byte[120];
		byte[] head = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0,
				1, 0, 0, (byte) 0xff, (byte) 0xdb, 0, 67 };
		System.arraycopy(head, 0, jpeg, 0, head.length);
		java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(red, "png", png);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("Content-Type:text/html; charset=utf-8\r\nVelvavio-URI:" + uri + "\r\nContent-Location:" + uri
				+ "\r\nContent-Length:" + html.length + "\r\nTotal-Images:2\r\nImage-Start-Index:1\r\n\r\n").getBytes("UTF-8"));
		out.write(html);
		out.write(("Content-Type:image/jpeg\r\nContent-Length:120\r\nVelvavio-URI:http://site.example/cut.jpg\r\n"
				+ "Velvavio-Image-Index:1\r\n\r\n").getBytes("UTF-8"));
		out.write(jpeg);
		out.write(("Content-Type:image/png\r\nContent-Length:" + png.size() + "\r\nVelvavio-URI:http://site.example/red.png"
				+ "\r\nVelvavio-Image-Index:2\r\n\r\n").getBytes("UTF-8"));
		out.write(png.toByteArray());
		out.write("Content-Type:Done\r\n\r\n".getBytes("UTF-8"));
		return out.toByteArray();
	}

	/**
	 * A paint-command page as PaintPage.loadStream reads it: section 1 (page size, counts, title, background),
	 * section 3 (opcodes: 0 colour, 1 filled rectangle, 13 text, 12 end).
	 */
	static byte[] paintPage() throws java.io.IOException {
		ByteArrayOutputStream global = new ByteArrayOutputStream();
		DataOutputStream g = new DataOutputStream(global);
		short[] numbers = { 1, 4, 176, 300, 3, 2, 4, 4, 2, 0, 5, 2, 0 };
		for (int i = 0; i < numbers.length; i++)
			g.writeShort(numbers[i]);
		byte[] title = "Paint page".getBytes("UTF-8");
		g.writeShort(7);
		g.writeShort(title.length);
		g.write(title);
		g.writeShort(8);
		g.writeShort(4);
		g.writeInt(0xffffff);
		ByteArrayOutputStream ops = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(ops);
		o.write(new byte[] { 0, 0, (byte) 255, 0, 0, 1, 0, 10, 0, 10, 0, 60, 0, 30, 0, 0, 0, 0, 0 });
		byte[] text = "Painted text".getBytes("UTF-8");
		o.write(new byte[] { 13, 0, 10, 0, 50, 0, (byte) 150, 0, 14 });
		o.writeShort(text.length);
		o.write(text);
		o.writeByte(12);
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(page);
		p.writeShort(1);
		p.writeInt(global.size());
		p.write(global.toByteArray());
		p.writeShort(3);
		p.writeInt(ops.size());
		p.write(ops.toByteArray());
		return page.toByteArray();
	}
}
