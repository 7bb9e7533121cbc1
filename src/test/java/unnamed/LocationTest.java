package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 13, location: a page asks for the position (mwl.getCurrentPosition); the user allows it in the privacy
 * prompt (395) and the page gets the phone's position (JSR-179); with the privacy setting (397, in the web app's
 * menu) at "never", the prompt ends in the notice (396) and the page gets no position.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {

	static final String APP = "/webapps/geo/client.html";
	static String site;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("location.latitude", "60.17");
		System.setProperty("location.longitude", "24.94");
		site = Phone.origin(APP, "<html><head><title>Map</title></head><body><div id=\"where\" onclick=\"mwl."
				+ "getCurrentPosition('/webapps/geo/here','true','/webapps/geo/here','lat=latitude&amp;lon=longitude')"
				+ "\">Where am I?</div></body></html>", "/webapps/geo/here", "<html><body>here</body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter(site + APP + "?name=Map&type=webapp");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return (site + APP).equals(Phone.page()) && Phone.top() == nWeb.browser;
			}
		}, 20000);
		Thread.sleep(500);
	}

	static int posts() {
		int n = 0;
		for (int i = 0; i < Phone.originBodies.size(); i++)
			if (Phone.originLog.get(i).startsWith("POST /webapps/geo/here"))
				n++;
		return n;
	}

	/** Where am I? (the pointer is on it), then Yes in the prompt; returns what the page got. */
	static String askAndAllow() throws Exception {
		final int before = posts();
		Phone.press(Phone.RIGHT); // the pointer onto it
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				if (nWeb.browser.currentPage.viewport.navigator.getChild() != null)
					return true;
				Phone.press(Phone.UP);
				return false;
			}
		}, 5000);
		Phone.press(Phone.FIRE);
		DownloadsTest.waitForTop(395);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return posts() > before;
			}
		}, 20000);
		return new String(Phone.originBodies.lastElement(), "UTF-8");
	}

	@Test
	public void a_anAllowedRequestGetsThePosition() throws Exception {
		assertEquals("lat=60.17&lon=24.94", askAndAllow());
	}

	@Test
	public void b_withTheSettingAtNeverThePageGetsNoPosition() throws Exception {
		Phone.press(Phone.LEFT_SOFT); // the web app's menu
		DownloadsTest.waitForTop(411);
		Phone.choose("webapp_location_setting_item");
		DownloadsTest.waitForTop(397);
		Phone.choose("never_allow");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return nWeb.browser.navigator.lastStatusCode == 89;
			}
		}, 10000);
		Phone.press(Phone.LEFT_SOFT); // Exit, on the setting's page (issue 25): the web app's page before
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() == nWeb.browser && (site + APP).equals(Phone.page());
			}
		}, 10000);
		Thread.sleep(500);
		assertEquals("GeoPrivacy=Reject&", askAndAllow());
		assertEquals(396, Phone.top().screenId);
	}

	/** Issue 21: Exit web app goes back to the browser's own pages, and they have their Options key again. */
	@Test
	public void c_exitWebAppGivesThePagesAfterItTheirOptions() throws Exception {
		Phone.key(Phone.FIRE); // OK: the notice of b
		// each Exit goes back a page: from the position's page to the web app's, then to the start page
		for (int i = 0; i < 2; i++) {
			Phone.press(Phone.LEFT_SOFT);
			DownloadsTest.waitForTop(411);
			Phone.choose("exit_webapp");
			Phone.waitForPage(i == 0 ? site + APP : "file://startpage.html");
		}
		Phone.options();
	}
}
