package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/** Issue 10: the first start shows the terms; accepting them opens the start page, whose soft keys work. */
public class StartWithTermsTest {

	@Test
	public void firstStartShowsTheTermsAndAcceptingOpensTheStartPage() throws Exception {
		Phone.start();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return "file://menuterms.html".equals(Phone.page()) && Phone.top() == nWeb.browser;
			}
		}, 20000);
		assertEquals("/menubarbackexit.html", Phone.bar(nWeb.browser));
		assertFalse("1".equals(Config.getValue(110)));
		Phone.save("terms");

		Phone.acceptTerms();
		assertEquals("1", Config.getValue(110));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return "/menubar.html".equals(Phone.bar(Phone.top())) && Phone.top() == nWeb.browser;
			}
		}, 10000);
		Phone.save("startpage");

		// left soft key: Options; right soft key there: Back
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() instanceof MenuScreen
						&& "file://menubrowserscreen.html".equals(((MenuScreen) Phone.top()).currentPage.pageUrl);
			}
		}, 10000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() == nWeb.browser;
			}
		}, 10000);
		assertEquals("file://startpage.html", Phone.page());
	}
}
