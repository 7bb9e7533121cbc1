package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.velvavio.j2me.browser.nWeb;

/**
 * Issue 13, web apps (addresses with type=webapp): a web app keeps its images in its app cache under the phone's
 * private folder, and shows them from there on its next start without the proxy sending them again; it has its
 * own menu (91, webapp_settings.html); its Exit, once its cache has grown past the limit (setting 120), shows the
 * clean-up dialog (410) and empties the cache. A page of its folder opened by its link is the app's too (issue 25);
 * back on its page from there, the images show again (issue 21). That page's address is not one the phone keys an
 * app cache by (no "client"): its own image comes as an ordinary page's (issue 28).
 */
public class WebAppTest {

	static final String APP = "/webapps/demo/client.html";

	@Test
	public void aWebAppStartsFromItsCacheHasItsMenuAndCleansUpOnExit() throws Exception {
		File home = Files.createTempDirectory("nweb-home").toFile();
		final String site = Phone.origin(APP, "<html><head><title>Demo</title></head><body><div>demo</div><a href="
				+ "\"two.html\">two</a><img src=\"pic.png\"/></body></html>", "/webapps/demo/two.html",
				"<html><body>two <img src=\"two.png\"/></body></html>");
		Phone.firstStartInNewJvm(home, WebAppTest.class, site + APP + "?name=Demo&type=webapp");
		final File cache = new File(home, ".microemulator/filesystem/c/private/webapps/demo");
		assertTrue(new File(cache, "hashCode.txt").exists());

		// the phone starts the web app itself (a web app's shortcut)
		System.setProperty("com.nokia.mid.impl.isa.launch_URI", site + APP + "?name=Demo&type=webapp");
		Phone.startWithProxy(home);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return (site + APP).equals(Phone.page()) && Phone.top() == nWeb.browser;
			}
		}, 20000);
		Thread.sleep(1000);
		assertEquals(1, Phone.originLog.stream().filter(r -> r.startsWith("GET /webapps/demo/pic.png")).count());
		assertImagesShown();

		// another page of the app by its link (issue 25: the app's page, with its images and menu), then Exit web
		// app back: the images are there again
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForPage(site + "/webapps/demo/two.html");
		Thread.sleep(1000);
		assertImagesShown();
		Phone.press(Phone.LEFT_SOFT);
		DownloadsTest.waitForTop(411);
		Phone.choose("exit_webapp");
		Phone.waitForPage(site + APP);
		Thread.sleep(1000);
		assertImagesShown();

		Config.set(120, "100"); // the limit of the app cache (advanced settings)
		Phone.press(Phone.LEFT_SOFT);
		DownloadsTest.waitForTop(411);
		assertEquals("webapp_location_setting_item", Phone.focused());
		Phone.press(Phone.LEFT_SOFT); // Exit
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top() != null && Phone.top().screenId == 410;
			}
		}, 10000);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !cache.exists();
			}
		}, 10000);
	}

	/** A web app whose page lies in webapps/ itself (no folder of its own between) opens as any other. */
	@Test
	public void aWebAppAtTheTopOfWebappsOpens() throws Exception {
		File home = Files.createTempDirectory("nweb-home").toFile();
		String site = Phone.origin("/webapps/client.html", "<html><body>top</body></html>");
		Phone.firstStartInNewJvm(home, WebAppTest.class, site + "/webapps/client.html?name=Top&type=webapp");
	}

	/** Each image of the web app's page shown has its frames in the page's image cache. */
	static void assertImagesShown() {
		BrowserPage page = nWeb.browser.currentPage;
		for (TreeNode n = page.firstChild; n != null; n = page.getNextDepthFirst(n))
			if (n instanceof Element && ((Element) n).type == 11551) {
				long id = ((Element) n).getImageId();
				assertNotNull(id >= 4294967296000L ? page.imageCache.getFrames(Long.toString(id))
						: page.imageCache.getFrames((int) id));
			}
	}

	/** The first start, in a JVM of its own: the terms, the web app once, then closed. */
	public static void main(String[] args) {
		int status = 1;
		try {
			Phone.startWithProxy(new File(args[0]));
			Phone.acceptTerms();
			Phone.options();
			Phone.choose("urlInput");
			Phone.enter(args[1]);
			final String app = args[1].substring(0, args[1].indexOf('?'));
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return app.equals(Phone.page()) && !nWeb.browser.navigator.isForegroundLoad();
				}
			}, 20000);
			Thread.sleep(2000);
			MIDletBridge.getMIDletAccess().destroyApp(true);
			status = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			System.exit(status);
		}
	}
}
