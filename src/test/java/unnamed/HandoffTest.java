package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 13, hand-offs: mail and stream links and whitelisted addresses go to the phone (MIDlet.platformRequest,
 * which MicroEmulator reports as a message), as do the proxy's answers that send a page to the phone's own browser:
 * "nativebrowser" (status 2007, which may bring a whitelist) and an answer from a server that is not the proxy
 * (2010). The proxy's answers come from a server the test runs in the proxy's place.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandoffTest {

	static final Vector<String> handedOff = new Vector<String>();
	static String site;
	static String proxyPort;

	@BeforeClass
	public static void start() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				String prefix = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(prefix))
					handedOff.add(text.substring(prefix.length()));
			}
		});
		site = Phone.origin("/links.html", "<html><body><a href=\"mailto:bob@example.com\">mail Bob</a></body></html>");
		proxyPort = Integer.toString(Phone.startWithProxy());
		Phone.acceptTerms();
	}

	static void handedOff(final String url) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return handedOff.contains(url);
			}
		}, 10000);
	}

	static void address(String url) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() == nWeb.browser && !nWeb.browser.navigator.isForegroundLoad();
			}
		}, 10000);
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter(url);
	}

	/** A server in the proxy's place that answers every request with these headers and body. */
	static String answering(final String body, final String... headers) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				InputStream in = x.getRequestBody();
				while (in.read() >= 0) {
				}
				for (int i = 0; i + 1 < headers.length; i += 2)
					x.getResponseHeaders().add(headers[i], headers[i + 1]);
				byte[] bytes = body.getBytes("UTF-8");
				x.sendResponseHeaders(200, bytes.length);
				x.getResponseBody().write(bytes);
				x.close();
			}
		});
		server.start();
		return Integer.toString(server.getAddress().getPort());
	}

	@Test
	public void a_mailAndStreamLinksGoToThePhone() throws Exception {
		Phone.go(site + "/links.html");
		Phone.press(Phone.RIGHT); // the pointer onto the link
		Phone.press(Phone.FIRE);
		handedOff("mailto:bob@example.com");
		address("rtsp://media.example/stream");
		handedOff("rtsp://media.example/stream");
		assertEquals(site + "/links.html", Phone.page());
	}

	@Test
	public void b_theProxysNativeBrowserAnswerHandsThePageOnAndBringsAWhitelist() throws Exception {
		Config.set(2, answering("<whitelist><filter action=\"add\" value=\"*white.example*\"/></whitelist>", "X-Server",
				"nokia", "Content-Type", "text/whitelist+xml", "Velvavio-Event-Type", "nativebrowser", "Location",
				"http://native.example/page"));
		address("http://native.example/page");
		handedOff("http://native.example/page");
		Config.set(2, proxyPort);
		address("http://www.white.example/news");
		handedOff("http://www.white.example/news");
	}

	@Test
	public void c_anAnswerNotFromTheProxyHandsThePageOn() throws Exception {
		Config.set(2, answering("<html><body>elsewhere</body></html>", "Content-Type", "text/html"));
		address("http://other.example/page");
		handedOff("http://other.example/page");
		Config.set(2, proxyPort);
		assertEquals(nWeb.browser, Phone.top());
	}
}
