package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Issue 13, downloads: a long press on an image and the server's download offer start one, into the phone's
 * received folder; the list (Options, Downloads) opens, deletes, pauses, resumes, stops and clears them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadsTest {

	static String site;
	static String slow;
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static final byte[] zip = new byte[30000];
	static final byte[] big = new byte[400000];

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("nweb-home").toString());
		// what the Launcher stand-in prints, as well as the log
		final PrintStream log = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true));
		Arrays.fill(zip, (byte) 7);
		Arrays.fill(big, (byte) 3);
		site = Phone.origin("/page.html", "<html><body><img src=\"/cat.png\"/><div>a cat</div></body></html>");
		Phone.files.put("/file.zip", new Object[] { "application/zip", zip });
		slow = slowSite();
		Phone.startWithProxy();
		Phone.acceptTerms();
	}

	/** Serves big files slowly: /resumable.bin (with ranges) and /once.bin (without). */
	static String slowSite() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) {
				try {
					boolean ranges = x.getRequestURI().getPath().equals("/resumable.bin");
					String range = x.getRequestHeaders().getFirst("Range");
					int from = ranges && range != null ? Integer.parseInt(range.replaceAll("[^0-9]", "")) : 0;
					if (ranges)
						x.getResponseHeaders().add("Accept-Ranges", "bytes");
					if (from > 0)
						x.getResponseHeaders().add("Content-Range",
								"bytes " + from + "-" + (big.length - 1) + "/" + big.length);
					x.getResponseHeaders().add("Content-Type", "application/octet-stream");
					x.sendResponseHeaders(from > 0 ? 206 : 200, big.length - from);
					for (int i = from; i < big.length; i += 20000) {
						x.getResponseBody().write(big, i, Math.min(20000, big.length - i));
						x.getResponseBody().flush();
						Thread.sleep(from > 0 ? 0 : 150);
					}
				} catch (Exception e) {
				}
				x.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static DownloadManager downloads() {
		return DownloadManager.getInstance();
	}

	static void waitForTop(final int dialog) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top().screenId == dialog;
			}
		}, 10000);
		Thread.sleep(300);
	}

	static void waitForState(final int id, final int state) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return downloads().getState(id) == state;
			}
		}, 20000);
	}

	/** The download the last Yes or Download started. */
	static int last(final int count) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return downloads().getCount() == count;
			}
		}, 10000);
		int newest = -1;
		for (int id : downloads().getRecordIds())
			newest = Math.max(newest, id);
		return newest;
	}

	/** Back to the browser, then Options, the address field, the address typed and accepted. */
	static void address(String url) throws Exception {
		for (int i = 0; i < 5 && Phone.top() != com.velvavio.j2me.browser.nWeb.browser; i++) {
			Phone.press(Phone.RIGHT_SOFT);
			Thread.sleep(300);
		}
		Phone.options();
		Phone.choose("urlInput");
		Phone.enter(url);
	}

	/** In the list (204), the Options of its one download, then a choice of its menu. */
	static void itemMenu(int menu, String choice) throws Exception {
		waitForTop(204);
		Thread.sleep(1000); // the list refreshes its rows
		for (int i = 0; i < 8; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		waitForTop(menu);
		Phone.choose(choice);
	}

	@Test
	public void a_aLongPressOnAnImageDownloadsItAndTheListOpensAndDeletesIt() throws Exception {
		Phone.go(site + "/page.html");
		Phone.hold(Phone.FIRE); // the pointer is on the image
		waitForTop(206);
		assertEquals("download", Phone.focused());
		Phone.press(Phone.FIRE);
		waitForTop(204);
		final int id = last(1);
		waitForState(id, 6);
		final File saved = new File(Phone.fileRoot(), "c/received/cat.png");
		assertEquals(16, javax.imageio.ImageIO.read(saved).getWidth());

		itemMenu(405, "downloadOpenDelete_view");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return out.toString("UTF-8").contains("Launcher: open " + saved.getAbsolutePath());
			}
		}, 10000);

		itemMenu(405, "downloadOpenDelete_delete");
		waitForTop(342);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !saved.exists() && downloads().getCount() == 0;
			}
		}, 10000);
	}

	@Test
	public void b_theServersOfferIsTakenAndTheListCleared() throws Exception {
		address(site + "/file.zip");
		waitForTop(203);
		Phone.press(Phone.LEFT_SOFT); // Yes
		waitForTop(204);
		waitForState(last(1), 6);
		assertArrayEquals(zip, Files.readAllBytes(new File(Phone.fileRoot(), "c/received/file.zip").toPath()));

		Phone.press(Phone.LEFT_SOFT); // Options
		waitForTop(205);
		Phone.choose("clearDownloadsActive");
		waitForTop(201);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return downloads().getCount() == 0;
			}
		}, 10000);
	}

	@Test
	public void c_aDownloadIsPausedResumedAndAnotherStopped() throws Exception {
		address(slow + "/resumable.bin");
		waitForTop(203);
		Phone.press(Phone.LEFT_SOFT);
		final int resumable = last(1);
		waitForState(resumable, 4);
		itemMenu(404, "downloadPauseDelete_pause");
		waitForState(resumable, 5);
		int done = downloads().getBytesDone(resumable);
		assertTrue(done > 0 && done < big.length);
		itemMenu(406, "downloadContinueDelete_resume");
		waitForState(resumable, 6);
		assertArrayEquals(big, Files.readAllBytes(new File(Phone.fileRoot(), "c/received/resumable.bin").toPath()));

		address(slow + "/once.bin");
		waitForTop(203);
		Phone.press(Phone.LEFT_SOFT);
		final int once = last(2);
		waitForState(once, 4);
		// the list shows it first, among the current downloads: its name stops it
		waitForTop(204);
		Thread.sleep(1000);
		for (int i = 0; i < 8; i++)
			Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		waitForState(once, 8);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !new File(Phone.fileRoot(), "c/received/once.bin").exists();
			}
		}, 10000);
	}
}
