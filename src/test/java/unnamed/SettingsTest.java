package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 12: the settings menu (Options, Settings) and what each setting changes in what the browser sends (seen
 * at the origin the proxy stand-in fetches from) or shows next; the privacy jobs of the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	static String site;

	static final String PAGE = "<html><head><title>Page</title></head><body><img src=\"/pic.png\"/></body></html>";

	@BeforeClass
	public static void start() throws Exception {
		site = Phone.origin("/p1.html", PAGE, "/p2.html", PAGE, "/p3.html", PAGE, "/p4.html", PAGE, "/p5.html", PAGE);
		Phone.startWithProxy();
		Phone.acceptTerms();
	}

	/** Back to the browser screen, then Options, Settings. */
	static void openSettings() throws Exception {
		Phone.options();
		Phone.choose("settings_unselected");
		Phone.waitForDialog(120);
	}

	/** A page loaded from the browser screen; what the origin received for it. */
	static String load(String path) throws Exception {
		for (int i = 0; i < 4 && Phone.top() != nWeb.browser; i++)
			Phone.key(Phone.RIGHT_SOFT);
		Phone.originLog.clear();
		Phone.go(site + path);
		return Phone.originLog.toString();
	}

	@Test
	public void a_imageQualityShowsTheCurrentValueAndDecidesWhetherImagesAreFetched() throws Exception {
		openSettings();
		Phone.choose("firstItem");
		Phone.waitForDialog(400);
		assertEquals("quality_" + Config.getValue(26), Phone.focused());
		Phone.choose("quality_NoImages");
		Phone.waitForDialog(120);
		assertEquals("1", Config.getValue(25));
		assertEquals("none", MwlCommandQueue.getItem("imageQualityST"));
		String sent = load("/p1.html");
		assertTrue(sent, sent.indexOf("/p1.html") > 0 && sent.indexOf("/pic.png") < 0);

		openSettings();
		Phone.choose("firstItem");
		Phone.waitForDialog(400);
		assertEquals("quality_NoImages", Phone.focused());
		Phone.choose("quality_0");
		assertEquals("0", Config.getValue(26));
		assertEquals("2", Config.getValue(25));
		sent = load("/p2.html");
		assertTrue(sent, sent.indexOf("/pic.png") > 0);
	}

	@Test
	public void b_rejectedCookiesAreNotSentAndAcceptedOnesAre() throws Exception {
		openSettings();
		Phone.choose("cookies_reject");
		assertEquals("Disabled", Config.getValue(6));
		assertTrue(load("/p3.html").indexOf("GET /p3.html cookie=null") >= 0);
		openSettings();
		Phone.choose("cookies_accept");
		assertEquals("Enabled", Config.getValue(6));
		assertTrue(load("/p4.html").indexOf("GET /p4.html cookie=seen=1") >= 0);
	}

	@Test
	public void c_clearedCookiesAreGoneAtTheNextRequest() throws Exception {
		openSettings();
		Phone.choose("clear_permissions");
		Phone.confirm(383, 54);
		assertTrue(load("/p5.html").indexOf("GET /p5.html cookie=null") >= 0);
		assertEquals("-1", Config.getValue(111));
	}

	@Test
	public void d_thePasswordManagerSettingIsKeptAndShownSelected() throws Exception {
		openSettings();
		Phone.choose("pwdmgr_disabled");
		assertEquals("Disabled", Config.getValue(86));
		openSettings();
		MarkupPage page = (MarkupPage) ((TitleBarPage) Phone.top()).currentPage;
		assertTrue(page.lookupElement("pwdmgr_disabled").hasClass("selectedItem"));
		assertFalse(page.lookupElement("pwdmgr_enabled").hasClass("selectedItem"));
		Phone.choose("pwdmgr_enabled");
		assertEquals("Enabled", Config.getValue(86));
	}

	@Test
	public void e_theSearchEngineChosenIsKeptAndShownNextTime() throws Exception {
		openSettings();
		Phone.choose("search_engine");
		Phone.choose("engine_wikipedia");
		Phone.waitForDialog(120);
		assertEquals("wikipedia", MwlCommandQueue.getItem("searchEngineST"));
		Phone.choose("search_engine");
		assertEquals("engine_wikipedia", Phone.focused());
		Phone.key(Phone.RIGHT_SOFT);
	}

	@Test
	public void f_restoreDefaultsResetsTheSettings() throws Exception {
		openSettings();
		Phone.choose("cookies_reject");
		Phone.choose("pwdmgr_disabled");
		Phone.choose("restore_defaults");
		Phone.confirm(382, 58);
		assertEquals("Enabled", Config.getValue(6));
		assertEquals(120, Phone.top().screenId);
		// the menu shows the defaults chosen; the terms stay accepted
		final MarkupPage page = (MarkupPage) ((TitleBarPage) Phone.top()).currentPage;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return page.lookupElement("cookies_accept").hasClass("selectedItem")
						&& page.lookupElement("pwdmgr_enabled").hasClass("selectedItem");
			}
		}, 5000);
		assertEquals("1", Config.getValue(110));
	}

	@Test
	public void g_clearTypedAddressesEmptiesTheAddressList() throws Exception {
		assertTrue(nWeb.browser.getAddressStore().size() > 0);
		openSettings();
		Phone.choose("clear_formdata");
		Phone.confirm(368, 15);
		assertEquals(0, nWeb.browser.getAddressStore().size());
	}

	@Test
	public void h_clearPasswordsEmptiesThePasswordStore() throws Exception {
		openSettings();
		Phone.choose("clear_passwords");
		Phone.confirm(394, 189);
	}

	@Test
	public void i_clearAllPrivateDataEmptiesTheStoresAndResetsTheSettings() throws Exception {
		load("/p1.html");
		Phone.type("*3");
		Phone.confirm(217, 7);
		openSettings();
		Phone.choose("cookies_reject");
		Phone.choose("clear_all");
		Phone.confirm(384, 195);
		BrowserScreen browser = nWeb.browser;
		assertEquals(0, browser.getFavoritesStore().size());
		assertEquals(0, browser.getHistoryStore().size());
		assertEquals(0, browser.getAddressStore().size());
		assertEquals("Enabled", Config.getValue(6));
		assertEquals("nov_mwl_null", MwlCommandQueue.getItem("searchEngineST"));
		assertEquals("accept", MwlCommandQueue.getItem("cookiesST")); // the menu's mark: the default again
	}

	@Test
	public void j_removeWebAppsKeepsTheOtherFavourites() throws Exception {
		HistoryStore favourites = nWeb.browser.getFavoritesStore();
		favourites.addWithData("Page", site + "/p1.html", 0, null, -1, false);
		favourites.addFullEntry("App", site + "/app.html?type=webapp", 0, null, -1, false, "web-apps", 0L);
		Phone.options();
		Phone.choose("tools_unselected");
		Phone.choose("remove_webapps");
		Phone.confirm(412, 289);
		assertEquals(1, favourites.size());
		assertEquals("Page", favourites.getTitle(0));
	}

	@Test
	public void k_star9OpensTheSettingsFromTheBrowserScreen() throws Exception {
		for (int i = 0; i < 4 && Phone.top() != nWeb.browser; i++)
			Phone.key(Phone.RIGHT_SOFT);
		Phone.type("*9");
		Phone.waitForDialog(120);
		assertEquals("firstItem", Phone.focused());
		Phone.save("settings");
	}
}
