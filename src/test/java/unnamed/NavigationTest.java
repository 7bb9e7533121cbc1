package unnamed;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 11: following links (FIRE), mail and message links handed to the phone, back, forward, reload and stop by
 * soft key, command and * shortcut, the pages kept in the history (PageHistory: back shows the kept page).
 */
public class NavigationTest {

	@Test
	public void linksBackForwardReloadAndStop() throws Exception {
		final Vector<String> handedOver = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				if (text != null && text.indexOf("handle the following URL: ") >= 0)
					handedOver.add(text.substring(text.indexOf("URL: ") + 5));
			}
		});
		final boolean[] asked = { false };
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				asked[0] = true;
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
				}
				x.sendResponseHeaders(200, 0);
				x.getResponseBody().write("<html><body>late</body></html>".getBytes());
				x.close();
			}
		});
		slow.start();
		// links on the lines of the text: each DOWN (UP) moves the pointer (ScrollPane.moveFocus) to the next line's link
		String firstLine = "</head><body>Links<br>";
		String site = Phone.origin("/one.html", "<html><head><title>One</title>" + firstLine
				+ "<a href=\"/two.html\">Second page</a><br><a href=\"mailto:ann@site.example\">Write a mail</a><br>"
				+ "<a href=\"sms:12345\">Send a message</a></body></html>", "/two.html", "<html><head><title>Two</title>"
						+ firstLine + "<a href=\"http://127.0.0.1:" + slow.getAddress().getPort() + "/slow\">A slow page</a></body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();
		Phone.go(site + "/one.html");
		shown(site + "/one.html", 1);

		// FIRE on a focused link opens it
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		shown(site + "/two.html", 2);
		// back (the right soft key) shows the page kept in the history, not fetched again
		Phone.press(Phone.RIGHT_SOFT);
		shown(site + "/one.html", 2);
		// forward: *7, then back again and forward by the Options command (14)
		Phone.type("*7");
		shown(site + "/two.html", 2);
		Phone.press(Phone.RIGHT_SOFT);
		shown(site + "/one.html", 2);
		Phone.options();
		Phone.choose("forward_unselected");
		shown(site + "/two.html", 2);
		// reload: *1, and the Options command (13), fetch the page again
		Phone.type("*1");
		shown(site + "/two.html", 3);
		Phone.options();
		Phone.choose("reload");
		shown(site + "/two.html", 4);

		// stop (the right soft key while loading): the page stays
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return asked[0];
			}
		}, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Thread.sleep(5000);
		assertEquals(site + "/two.html", Phone.page());

		// mail and message links go to the phone (platformRequest)
		Phone.press(Phone.RIGHT_SOFT);
		shown(site + "/one.html", 4);
		for (int i = 0; i < 2; i++) {
			Phone.press(Phone.DOWN);
			Thread.sleep(100);
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.UP);
		Thread.sleep(100);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return handedOver.size() == 3;
			}
		}, 5000);
		assertEquals("mailto:ann@site.example", handedOver.get(0));
		assertEquals("localapp://sms/compose?to=12345", handedOver.get(1));
		assertEquals("mailto:ann@site.example", handedOver.get(2));
	}

	/**
	 * Waits until the page shows and the slide to it is over (it is then in the history: PageLoader.flushQueuedPage),
	 * and checks that the origin was asked for pages this many times.
	 */
	private static void shown(final String url, final int requests) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return url.equals(Phone.page()) && PageHistory.instance.getActivePage() == nWeb.browser.currentPage
						&& Phone.top() == nWeb.browser;
			}
		}, 10000);
		Thread.sleep(300);
		assertEquals(requests, Phone.originLog.size());
	}
}
