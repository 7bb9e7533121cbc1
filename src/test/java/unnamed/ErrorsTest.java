package unnamed;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 11: an origin that cannot be reached or that fails gives the error dialog (350) with its message, which
 * Close and Continue both close (issue 18); one that asks for a password (401) gives the credentials prompt, and
 * the request sent again with them gets the page.
 */
public class ErrorsTest {

	@Test
	public void errorDialogAndCredentialsPrompt() throws Exception {
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String path = x.getRequestURI().getPath();
				boolean signedIn = "Basic YW5uOnNlY3JldA==".equals(x.getRequestHeaders().getFirst("Authorization"));
				byte[] body = ("<html><head><title>" + (signedIn ? "Inside" : "No") + "</title></head><body>x</body></html>")
						.getBytes("UTF-8");
				x.getResponseHeaders().add("Content-Type", "text/html");
				if (path.equals("/private.html") && !signedIn)
					x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				x.sendResponseHeaders(path.equals("/broken.html") ? 500 : path.equals("/private.html") && !signedIn ? 401 : 200,
						body.length);
				x.getResponseBody().write(body);
				x.close();
			}
		});
		origin.start();
		String site = "http://127.0.0.1:" + origin.getAddress().getPort();
		Phone.startWithProxy();
		Phone.acceptTerms();

		// nothing listens there: the dialog with its message, closed by its soft key
		open("http://127.0.0.1:1/nothing.html");
		errorDialog(Phone.RIGHT_SOFT);
		// the origin fails (500); Continue closes the note too
		open(site + "/broken.html");
		errorDialog(Phone.LEFT_SOFT);

		// 401: the prompt for user name and password; the request is sent again with them
		open(site + "/private.html");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof Form && ((Form) Phone.current()).size() == 3
						&& ((Form) Phone.current()).get(2) instanceof TextField;
			}
		}, 10000);
		final Form prompt = (Form) Phone.current();
		javax.microedition.lcdui.Display.getDisplay(nWeb.instance).callSerially(new Runnable() {
			public void run() {
				((TextField) prompt.get(1)).setString("ann");
				((TextField) prompt.get(2)).setString("secret");
				Phone.display().commandAction(Commands.acceptCommand, prompt);
			}
		});
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return "Inside".equals(nWeb.browser.titleText);
			}
		}, 10000);
		assertEquals(site + "/private.html", Phone.page());
	}

	private static void open(String url) throws Exception {
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter(url);
	}

	private static void errorDialog(int key) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() instanceof DialogScreen && Phone.top().screenId == 350;
			}
		}, 10000);
		assertEquals("Connection failed (006)", ((DialogScreen) Phone.top()).arguments[1]);
		Phone.press(key);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() == nWeb.browser;
			}
		}, 5000);
	}
}
