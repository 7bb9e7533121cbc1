package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 12: the start page's History and Favourites tabs, and the favourite jobs, run from the started browser
 * with keys and soft keys (the jobs follow each other: each one leaves the state the next one starts from).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FavouritesHistoryTest {

	static String site;

	@BeforeClass
	public static void start() throws Exception {
		site = Phone.origin("/a.html",
				"<html><head><title>Alpha</title><link rel=\"icon\" href=\"/icon.png\"/></head><body>alpha</body></html>",
				"/b.html", "<html><head><title>Beta</title></head><body>beta</body></html>",
				"/c.html", "<html><head><title>Gamma</title></head><body>gamma</body></html>",
				"/q.html", "<html><head><title>Bob's &lt;b&gt;\"page\"&lt;/b&gt;</title></head><body>quotes</body></html>",
				// a page (as the proxy's own start page would be) that lists the favourites with a device:// repeater
				"/device.html", "<html><head><title>Device</title><style>.hidden { display: none; } .row { height: 20px; }"
						+ "</style></head><body><div id=\"tpl\" class=\"hidden\"><div id=\"fav&$stIndex;\" class=\"row\" "
						+ "onclick=\"&$stOnclick;\">&$stName;</div></div>"
						+ "<grid src=\"device://favorites\" template=\"tpl\"></grid></body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();
	}

	static BrowserScreen browser() {
		return nWeb.browser;
	}

	/**
	 * Back to the browser screen, Options, Start page (unless shown), then a tab: 0 History, 1 Featured, 2
	 * Favourites (LEFT and RIGHT on the tab row switch the tabs).
	 */
	static void startPageTab(int tab) throws Exception {
		for (int i = 0; i < 3 && Phone.top() != nWeb.browser; i++)
			Phone.key(Phone.RIGHT_SOFT);
		if (!"file://startpage.html".equals(Phone.page())) {
			Phone.options();
			Phone.choose("start_page_unselected");
			Phone.waitForPage("file://startpage.html");
		}
		for (int i = 0; i < 6 && !"urlInput".equals(Phone.focused()); i++)
			Phone.key(Phone.UP);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		for (int i = 0; i < tab; i++)
			Phone.key(Phone.RIGHT);
		assertEquals(new String[] { "tabHistory", "tabFeatured", "tabFavorites" }[tab], Phone.focused());
	}

	@Test
	public void a_aPageLoadedGoesIntoHistoryWithItsIconAndOpensFromTheHistoryTab() throws Exception {
		Phone.go(site + "/a.html");
		final HistoryStore history = browser().getHistoryStore();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return history.size() == 1;
			}
		}, 10000);
		assertEquals("Alpha", history.getTitle(0));
		assertTrue(history.hasData(0));
		Phone.go(site + "/b.html");
		startPageTab(0);
		Phone.save("history-tab");
		// newest first: b, then a
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitForPage(site + "/a.html");
	}

	@Test
	public void b_star3AddsTheFavouriteOnceAndAnEmptyAddressIsRefused() throws Exception {
		Phone.type("*3");
		Phone.confirm(217, 7);
		assertEquals(1, browser().getFavoritesStore().size());
		assertEquals(site + "/a.html", browser().getFavoritesStore().getUrl(0));
		assertTrue(browser().getFavoritesStore().hasData(0));

		Phone.type("*3");
		Phone.confirm(217, 88);
		assertEquals(1, browser().getFavoritesStore().size());

		Phone.type("*3");
		Phone.waitForDialog(217);
		Phone.choose("nov_favorite_url");
		Phone.enter("");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForDialog(350);
		assertEquals(StringTable.getString(286), ((DialogScreen) Phone.top()).arguments[1]);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(nWeb.browser, Phone.top());
	}

	@Test
	public void c_aFavouriteOpensFromTheFavouritesTab() throws Exception {
		Phone.go(site + "/b.html");
		startPageTab(2);
		Phone.key(Phone.DOWN);
		Phone.save("favourites-tab");
		Phone.key(Phone.FIRE);
		Phone.waitForPage(site + "/a.html");
	}

	@Test
	public void d_theFocusedFavouriteIsEditedFromTheOptionsMenu() throws Exception {
		startPageTab(2);
		Phone.key(Phone.DOWN);
		Phone.options();
		Phone.choose("edit_favorites_unselected");
		Phone.waitForDialog(216);
		Phone.choose("nov_favorite_title");
		Phone.enter("Alpha site");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForToast(24);
		assertEquals("Alpha site", browser().getFavoritesStore().getTitle(0));
	}

	@Test
	public void e_theFocusedFavouriteIsDeletedFromTheOptionsMenu() throws Exception {
		startPageTab(2);
		Phone.key(Phone.DOWN);
		Phone.options();
		Phone.choose("delete_favorites_unselected");
		Phone.confirm(341, 108);
		assertEquals(0, browser().getFavoritesStore().size());
	}

	@Test
	public void f_historyIsClearedFromTheOptionsMenuOfTheHistoryTab() throws Exception {
		startPageTab(0);
		Phone.options();
		Phone.choose("delete_history_unselected");
		Phone.confirm(369, 40);
		assertEquals(0, browser().getHistoryStore().size());
	}

	@Test
	public void g_theStoresKeepTheirRecordsLimitsAndDuplicateRules() throws Exception {
		// history (30 entries): the oldest goes, a page visited again moves up instead of being added twice
		HistoryStore history = new HistoryStore("history-rules", 30, 0);
		for (int i = 0; i < 35; i++)
			history.addWithData("Page " + i, "http://h.example/" + i, 1, null, -1, false);
		history.addWithData("Page 20", "http://h.example/20", 1, new byte[] { 1, 2 }, -1, false);
		assertEquals(30, history.size());
		assertEquals("Page 20", history.getTitle(0));
		assertEquals(1, history.indexOfTitleAndUrl("Page 34", "http://h.example/34"));
		assertEquals(-1, history.indexOfTitleAndUrl("Page 4", "http://h.example/4"));

		// favourites: the same title and address are not added twice; the records read back as written
		HistoryStore favourites = new HistoryStore("favorites-rules", 60, 0);
		favourites.addWithData("Fav", "http://f.example/", 0, new byte[] { 7 }, -1, false);
		favourites.addWithData("Fav", "http://f.example/", 0, null, -1, false);
		favourites.addFullEntry("App", "http://f.example/app?type=webapp", 0, null, -1, false, "web-apps", 0L);
		HistoryStore reopened = new HistoryStore("favorites-rules", 60, 0);
		assertEquals(2, reopened.size());
		int fav = reopened.indexOfTitleAndUrl("Fav", "http://f.example/");
		assertTrue(reopened.hasData(fav) && reopened.isPage(fav));
		assertFalse(reopened.isPage(1 - fav));
		assertEquals("web-apps", reopened.getType(1 - fav));

		// the list the start page shows: a favourite opens with FIRE (48, the first onclick), its index recorded on
		// focus (61); an empty history says so (string 39)
		String list = browser().buildListMarkup(reopened, "favorites", "", "bookmark-favicon");
		assertTrue(list, list.indexOf("onclick=\"mwl.execBrowserCommand('48', '" + fav + "');\"") > 0);
		assertTrue(list.indexOf("onclick=\"mwl.execBrowserCommand('48'") < list.indexOf("'49'"));
		assertTrue(list.indexOf("mwl.execBrowserCommand('61', '" + fav + "')") > 0);
		assertTrue(list.indexOf("<img src=\"file://bookmark-favicon" + fav + "\"") > 0);
		history.clearAll();
		assertTrue(browser().buildListMarkup(history, "history", "", "history-favicon").indexOf("&$39_STR;") > 0);
	}

	@Test
	public void h_aDeviceRepeaterListsTheFavouritesAndOpensOne() throws Exception {
		Phone.go(site + "/b.html");
		Phone.type("*3");
		Phone.confirm(217, 7);
		Phone.go(site + "/device.html");
		Phone.choose("fav0");
		Phone.waitForPage(site + "/b.html");
	}

	/** Issue 19: the Favourites tab is built again after an edit and a delete, so each row opens its own page. */
	@Test
	public void i_anEditedAndADeletedFavouriteOpenTheirOwnPages() throws Exception {
		Phone.go(site + "/a.html");
		Phone.type("*3");
		Phone.confirm(217, 7);
		startPageTab(2);
		downTo("Beta");
		Phone.options();
		Phone.choose("edit_favorites_unselected");
		Phone.waitForDialog(216);
		Phone.choose("nov_favorite_url");
		Phone.enter(site + "/c.html");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForToast(24);
		startPageTab(2);
		downTo("Beta");
		Phone.key(Phone.FIRE);
		Phone.waitForPage(site + "/c.html");

		startPageTab(2);
		downTo("Alpha");
		Phone.options();
		Phone.choose("delete_favorites_unselected");
		Phone.confirm(341, 108);
		startPageTab(2);
		downTo("Beta");
		Phone.key(Phone.FIRE);
		Phone.waitForPage(site + "/c.html");
	}

	/**
	 * A title and an address with quotes and markup: shown as they are in the address field, the History tab and
	 * the new favourite's title.
	 */
	@Test
	public void j_aTitleAndAnAddressWithQuotesAndMarkupShowAndOpenAsTheyAre() throws Exception {
		// (an address of the proxy's host, 127.0.0.1, is not shown in the field)
		final String page = site.replace("127.0.0.1", "localhost") + "/q.html?it's";
		Phone.go(page);
		final String title = "Bob's <b>\"page\"</b>";
		java.lang.reflect.Field bar = BrowserScreen.class.getDeclaredField("addressBar");
		bar.setAccessible(true);
		final MarkupPage address = (MarkupPage) ((PageView) bar.get(browser())).page;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return page.equals(address.lookupElement("urlInput").getValue());
			}
		}, 5000, "the address in its field");
		startPageTab(0);
		downTo(title);
		Phone.key(Phone.FIRE);
		Phone.waitForPage(page);
		Phone.type("*3");
		Phone.waitForDialog(217);
		MarkupPage dialog = (MarkupPage) ((TitleBarPage) Phone.top()).currentPage;
		assertEquals(title, dialog.lookupElement("nov_favorite_title").getValue());
		Phone.key(Phone.RIGHT_SOFT);
	}

	/** DOWN from the tab row until the focused row of the list reads this title. */
	static void downTo(String title) throws Exception {
		for (int i = 0; i < 4 && !focusedText().trim().equals(title); i++)
			Phone.key(Phone.DOWN);
		assertEquals(title, focusedText().trim());
	}

	static String focusedText() {
		Element e = Phone.focusedElement();
		return e == null ? "" : e.getText();
	}
}
