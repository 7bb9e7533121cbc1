package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 11, Options > Tools: page info (24), data usage (18) and resetting it (25, confirmed, with a note that
 * closes by itself: dialog 380), data-savings mode (16: the setting turns and the page is loaded again).
 */
public class PageToolsTest {

	@Test
	public void pageInfoDataUsageAndDataSavings() throws Exception {
		String site = Phone.origin("/one.html", "<html><head><title>One</title></head><body>first page</body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();
		Phone.go(site + "/one.html");

		tools();
		Phone.choose("page_info");
		assertEquals(230, Phone.top().screenId);
		assertEquals("One", text("document_name"));
		assertEquals(site + "/one.html", text("document_url"));
		Phone.press(Phone.RIGHT_SOFT);

		Phone.choose("data_usage");
		assertEquals(233, Phone.top().screenId);
		assertFalse("0".equals(Config.getValue(57)));
		Phone.choose("reset_counters");
		assertEquals(381, Phone.top().screenId);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.toast() != null;
			}
		}, 5000);
		assertEquals("0", Config.getValue(56));
		assertEquals("0", Config.getValue(57));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.toast() == null;
			}
		}, 10000);
		while (Phone.top() != nWeb.browser) {
			Phone.press(Phone.RIGHT_SOFT);
			Thread.sleep(300);
		}

		String before = Config.getValue(100);
		tools();
		Phone.choose("Enabled".equals(before) ? "switcher_off" : "switcher_on");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.originLog.size() == 2;
			}
		}, 10000);
		assertFalse(before.equals(Config.getValue(100)));
	}

	private static void tools() throws Exception {
		Phone.options();
		Phone.choose("tools_unselected");
	}

	/** The text in the element of the dialog on top with this id. */
	private static String text(String id) {
		Element e = ((MarkupPage) ((TitleBarPage) Phone.top()).currentPage).lookupElement(id);
		return new String(((TextSink) e.firstChild).chars);
	}
}
