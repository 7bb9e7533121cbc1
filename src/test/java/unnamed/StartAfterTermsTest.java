package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.velvavio.j2me.browser.nWeb;

/** Issue 10: once the terms were accepted, a later start goes to the start page (settings kept in the RMS). */
public class StartAfterTermsTest {

	@Test
	public void aStartAfterTheTermsWereAcceptedShowsNoTerms() throws Exception {
		File home = Files.createTempDirectory("nweb-rms").toFile();
		Phone.firstStartInNewJvm(home);

		Phone.start(home);
		assertEquals("1", Config.getValue(110));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				assertNotEquals("file://menuterms.html", Phone.page());
				return "file://startpage.html".equals(Phone.page()) && Phone.top() == nWeb.browser;
			}
		}, 20000);
		assertEquals("/menubar.html", Phone.bar(nWeb.browser));
		Phone.save("second-start");
	}
}
