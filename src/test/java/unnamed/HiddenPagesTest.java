package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 12: the terms, tips, feedback and report-issue links (their addresses from the JAD), About, and the
 * pages typed into the address bar: advanced settings (#6307730000) and phone info (showphoneinfo).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HiddenPagesTest {

	static String site;

	@BeforeClass
	public static void start() throws Exception {
		String page = "<html><head><title>Linked</title></head><body>linked</body></html>";
		site = Phone.origin("/terms.html", page, "/tips.html", page, "/feedback.html", page, "/report.html", page);
		System.setProperty("microedition.locale", "en-GB");
		Phone.jadProperties.put("Velvavio-TermsUrl", site + "/terms.html");
		Phone.jadProperties.put("Velvavio-Tips-PageUrl", site + "/tips.html");
		Phone.jadProperties.put("Velvavio-Beta-FeedbackUrl", site + "/feedback.html");
		Phone.jadProperties.put("Velvavio-Beta-ReportIssueUrl", site + "/report.html");
		Phone.startWithProxy();
	}

	/** Options, then an item of the Options menu, or of its Tools menu. */
	static void options(boolean tools, String id) throws Exception {
		Phone.options();
		if (tools)
			Phone.choose("tools_unselected");
		Phone.choose(id);
	}

	/** The text of an element of the page on top. */
	static String text(String id) {
		return ((MarkupPage) ((TitleBarPage) Phone.top()).currentPage).lookupElement(id).getText();
	}

	/** Options, the address field: a hidden page's name typed as the address. */
	static void typeAddress(String text) throws Exception {
		options(false, "urlInput");
		Phone.enter(text);
	}

	@Test
	public void a_theTermsLinkOpensTheTermsOfTheJad() throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return "file://menuterms.html".equals(Phone.page());
			}
		}, 20000);
		Phone.choose("terms");
		Phone.waitForPage(site + "/terms.html");
		// the terms' bar: Back on the left soft key, Exit on the right (pressed again when the bar, rewritten after
		// the load, had not taken the first press)
		for (int i = 0; i < 3 && !"file://menuterms.html".equals(Phone.page()); i++) {
			Phone.press(Phone.LEFT_SOFT);
			for (int w = 0; w < 20 && !"file://menuterms.html".equals(Phone.page()); w++)
				Thread.sleep(100);
		}
		Phone.acceptTerms();
	}

	@Test
	public void b_tipsReportAndFeedbackOpenTheirPages() throws Exception {
		options(true, "tips");
		Phone.waitForPage(site + "/tips.html");
		options(true, "report_issue");
		Phone.waitForPage(site + "/report.html");
		options(false, "feedback_unselected");
		Phone.waitForPage(site + "/feedback.html");
	}

	@Test
	public void c_aboutShowsTheVersion() throws Exception {
		options(true, "about");
		Phone.waitForDialog(234);
		assertEquals("Version 2.0.23", text("version"));
	}

	@Test
	public void d_phoneInfoShowsThePhonesProperties() throws Exception {
		typeAddress("showphoneinfo");
		Phone.waitForDialog(370);
		assertEquals("Locale: " + System.getProperty("microedition.locale"), text("locale"));
		Phone.save("phone-info");
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(nWeb.browser, Phone.top());
	}

	@Test
	public void e_advancedSettingsShowEditAndSaveTheirValues() throws Exception {
		WhitelistFilter.getInstance().loadConfig("<whitelist><filter action=\"add\" value=\"wl.example\"></whitelist>".getBytes());
		assertTrue(WhitelistFilter.isWhitelisted("wl.example"));
		String app = "http://127.0.0.1/client/webapps/app1/index.html";
		WebAppCache.getInstance().saveText(app, "hash1");
		assertEquals("hash1", WebAppCache.getInstance().loadText(app));

		String agent = Config.getValue(109);
		typeAddress("#" + "6307730000");
		Phone.waitForDialog(121);
		MarkupPage page = (MarkupPage) ((TitleBarPage) Phone.top()).currentPage;
		assertEquals(Config.getValue(119), page.lookupElement("nov_timeOut").getValue());
		assertEquals("256", page.lookupElement("nov_cacheSize").getValue());
		Phone.choose("nov_timeOut");
		Phone.enter("30000");
		Phone.choose("nov_cacheRecordSize");
		Phone.enter("16");
		Phone.choose("nov_clearWhiteListSelection");
		Phone.choose("nov_clearAppCache");
		Phone.save("advanced-settings");
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(nWeb.browser, Phone.top());

		assertEquals("30000", Config.getValue(119));
		assertEquals("16384", Config.getValue(97));
		assertEquals(16384, HttpCache.getInstance().bufferSize);
		assertFalse(WhitelistFilter.isWhitelisted("wl.example"));
		assertNull(WebAppCache.getInstance().loadText(app));
		// the user-agent drop-down's choice is kept, and the page opens again with the saved values
		assertEquals(agent, Config.getValue(109));
		typeAddress("#" + "6307730000");
		Phone.waitForDialog(121);
		assertEquals("30000", text("nov_timeOut"));
		Phone.key(Phone.RIGHT_SOFT);
	}
}
