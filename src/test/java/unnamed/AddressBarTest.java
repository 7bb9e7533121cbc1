package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 11, the address bar: command 10 (the address field of Options) opens the native address Form with the
 * previous addresses and suggestions; an address opens the page; other text is searched with the chosen engine
 * (searchselectorunified.html when none is chosen yet); an empty entry does nothing.
 * Issue 8: the address opened is fetched by the client's own request code (PageLoader, PageConnection, HttpTask)
 * from a local origin through the proxy stand-in.
 */
public class AddressBarTest {

	@Test
	public void addressesOpenPagesAndOtherTextIsSearched() throws Exception {
		final ByteArrayOutputStream proxyLog = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				out.write(b);
				proxyLog.write(b);
			}
		}, true));
		String site = Phone.origin("/one.html", "<html><head><title>One</title></head><body>first</body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();

		// issue 8: the page comes from the origin through the proxy, as PageLoader asks for it; the address typed
		// without its scheme, as users type it
		String typed = site.substring("http://".length()) + "/one.html";
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter(typed);
		Phone.waitForPage(site + "/one.html");
		// and goes into the history as the address it is, which the start page opens again
		final String page = site + "/one.html";
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return page.equals(nWeb.browser.getHistoryStore().getUrl(0));
			}
		}, 10000);
		assertEquals("One", nWeb.browser.titleText);
		assertEquals("GET /one.html cookie=null", Phone.originLog.lastElement());
		assertTrue(proxyLog.toString().indexOf("[proxy] GET " + site + "/one.html -> 200") >= 0);

		// the Form lists the previous addresses, and suggests as the text changes (UrlSuggester, urlExt)
		Phone.options();
		Phone.choose("urlInput");
		final Form form = (Form) Phone.current();
		assertEquals(typed, ((StringItem) form.get(1)).getText());
		javax.microedition.lcdui.Display.getDisplay(nWeb.instance).callSerially(new Runnable() {
			public void run() {
				((TextField) form.get(0)).setString("example.");
				nWeb.browser.inputDialog.itemStateChanged(form.get(0));
			}
		});
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return form.size() == 4 && "example.com".equals(((StringItem) form.get(1)).getText());
			}
		}, 5000);

		// an empty entry: back to the page, nothing asked
		Phone.enter("");
		Thread.sleep(500);
		assertEquals(site + "/one.html", Phone.page());
		assertEquals(1, Phone.originLog.size());

		// text that is no address: no engine chosen yet, so the engines are offered
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter("hello world");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() instanceof MenuScreen
						&& "file://searchselectorunified.html".equals(((MenuScreen) Phone.top()).currentPage.pageUrl);
			}
		}, 5000);
		Phone.choose("engine_wikipedia");
		assertEquals("wikipedia", MwlCommandQueue.getItem("searchEngineST"));
		// the text typed is searched with the engine chosen: its search form sends it
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return proxyLog.toString().indexOf("[proxy] GET http://en.wikipedia.org/w/index.php?search=hello+world") >= 0;
			}
		}, 40000);
		System.setOut(out);
	}
}
