package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 12: the language is the phone's locale, read at the start and again on a resume, when the strings are
 * loaded anew; a language whose string 0 is "1" is written right to left and switches the browser's RTL layout.
 * Only English is bundled, so the test adds a right-to-left table to its class path: the English strings with
 * string 0 = "1" and string 7 marked, under the private-use code "x-rtl".
 */
public class LanguageTest {

	@Test
	public void theLocaleAtStartAndOnResumeChoosesTheStringsAndTheTextDirection() throws Exception {
		File classes = new File(LanguageTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String en = new String(Files.readAllBytes(new File(StringTable.class.getResource("/lang/en.txt").toURI()).toPath()), "UTF-8");
		new File(classes, "lang").mkdirs();
		Files.write(new File(classes, "lang/x-rtl.txt").toPath(),
				en.replaceFirst("(?m)^0=0$", "0=1").replaceFirst("(?m)^7=.*$", "7=(rtl) Added").getBytes("UTF-8"));

		System.setProperty("microedition.locale", "x-rtl");
		Phone.start();
		Phone.acceptTerms();
		assertEquals("(rtl) Added", StringTable.getString(7));
		assertTrue(BrowserScreen.isRightToLeft());
		Phone.options();
		Phone.choose("settings_unselected_rtl");
		Phone.waitForDialog(120);
		Phone.save("rtl-settings");

		// the phone's language changed while the browser was in the background
		System.setProperty("microedition.locale", "en-GB");
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals("Added to favourites", StringTable.getString(7));
		assertFalse(BrowserScreen.isRightToLeft());
		assertEquals("en-GB", Config.getValue(20));
		Phone.options();
		Phone.choose("settings_unselected");
		Phone.waitForDialog(120);
	}
}
