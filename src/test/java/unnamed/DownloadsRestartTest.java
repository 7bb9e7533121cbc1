package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Issue 13, downloads: a download under way when the browser exits is paused; the next start lists it again, and
 * it resumes where it stopped.
 */
public class DownloadsRestartTest {

	@Test
	public void aDownloadPausedOnExitIsListedAndResumedOnTheNextStart() throws Exception {
		File home = Files.createTempDirectory("nweb-home").toFile();
		String slow = DownloadsTest.slowSite();
		String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process first = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", cp,
				DownloadsRestartTest.class.getName(), home.getAbsolutePath(), slow + "/resumable.bin")
						.redirectErrorStream(true).redirectOutput(new File(home, "first-start.log")).start();
		assertEquals("first start, see " + home + "/first-start.log", 0, first.waitFor());

		Phone.startWithProxy(home);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return "file://startpage.html".equals(Phone.page());
			}
		}, 20000);
		Phone.options();
		Phone.choose("downloads");
		DownloadsTest.waitForTop(204);
		final DownloadManager downloads = DownloadManager.getInstance();
		final int id = downloads.getRecordIds()[0];
		assertEquals(5, downloads.getState(id));
		DownloadsTest.itemMenu(406, "downloadContinueDelete_resume");
		DownloadsTest.waitForState(id, 6);
		assertArrayEquals(DownloadsTest.big,
				Files.readAllBytes(new File(Phone.fileRoot(), "c/received/resumable.bin").toPath()));
	}

	/** The first start, in a JVM of its own: a download under way, then Exit. */
	public static void main(String[] args) {
		int status = 1;
		try {
			Phone.startWithProxy(new File(args[0]));
			Phone.acceptTerms();
			DownloadsTest.address(args[1]);
			DownloadsTest.waitForTop(203);
			Phone.press(Phone.LEFT_SOFT);
			final int id = DownloadsTest.last(1);
			DownloadsTest.waitForState(id, 4);
			for (int i = 0; i < 5 && Phone.top() != com.velvavio.j2me.browser.nWeb.browser; i++)
				Phone.press(Phone.RIGHT_SOFT);
			Phone.options();
			Phone.choose("exit");
			DownloadsTest.waitForState(id, 5);
			Thread.sleep(1000);
			status = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			System.exit(status);
		}
	}
}
