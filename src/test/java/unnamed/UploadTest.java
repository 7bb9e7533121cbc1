package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 13, uploads: a file input opens the phone's file picker; an image is scaled by the phone's image service
 * before it is sent; a file over 500000 bytes is sent after a confirmation, one over 5 MB not at all; the form
 * reaches its origin through the proxy as multipart/form-data, also while another page keeps its parts (issue 36);
 * the progress of an empty file is painted (issue 33).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {

	static String site;

	static ServerSocket silent;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("nweb-home").toString());
		File docs = new File(Phone.fileRoot(), "c/docs");
		docs.mkdirs();
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(docs, "cat.jpg"));
		Files.write(new File(docs, "big.bin").toPath(), new byte[600000]);
		Files.write(new File(docs, "bad.jpg").toPath(), "not a picture".getBytes("UTF-8"));
		Files.write(new File(docs, "huge.bin").toPath(), new byte[5300000]);
		Files.write(new File(docs, "empty.bin").toPath(), new byte[0]);
		// an origin that takes a form and never answers, so the upload's progress stays on the screen
		silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		site = Phone.origin("/silent.html", "<html><body><form method=\"post\" enctype=\"multipart/form-data\" action="
				+ "\"http://127.0.0.1:" + silent.getLocalPort() + "/up\"><input type=\"file\" name=\"pic\"/><input "
				+ "type=\"submit\" value=\"Send\"/></form></body></html>",
				"/form.html", "<html><head><style>.w { width: 160px; }</style></head><body><form "
				+ "method=\"post\" enctype=\"multipart/form-data\" action=\"/up\"><input class=\"w\" type=\"text\" "
				+ "name=\"who\" value=\"me\"/><input class=\"w\" type=\"file\" name=\"pic\"/><input class=\"w\" "
				+ "type=\"submit\" value=\"Send\"/></form></body></html>", "/up", "<html><body>got it</body></html>", "/more.html",
				"<html><body><a name=\"more\" href=\"http://more.invalid/next\">More</a></body></html>");
		Phone.startWithProxy();
		Phone.acceptTerms();
	}

	/** The page's form, files picked in turn for its file input (the pointer moved onto it), then Send. */
	static void pickAndSend(String page, String... files) throws Exception {
		Phone.go(site + page);
		for (String file : files) {
			System.setProperty("nokia.file-ui.select", "c/docs/" + file);
			pointAt(8);
			Phone.press(Phone.FIRE);
			Thread.sleep(2000); // the picker answers; an image is scaled
		}
		pointAt(5);
		Phone.press(Phone.FIRE);
	}

	/** Moves the pointer off the left edge, then down (or up) until it is on an input of the type. */
	static void pointAt(final int inputType) throws Exception {
		if (((TitleBarPage) Phone.top()).currentPage.viewport.cursorX == 0)
			Phone.press(Phone.RIGHT);
		final int[] moves = { 0 };
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				Element e = (Element) ((TitleBarPage) Phone.top()).currentPage.viewport.navigator.getChild();
				if (e != null && e.getInputType() == inputType)
					return true;
				Phone.press(moves[0]++ < 4 ? Phone.DOWN : Phone.UP);
				Thread.sleep(200);
				return false;
			}
		}, 5000);
	}

	/** The part of the last multipart body the origin received for the file input. */
	static byte[] uploaded(String fileName) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.originLog.lastElement().startsWith("POST /up")
						&& Phone.originBodies.size() == Phone.originLog.size();
			}
		}, 20000);
		String body = new String(Phone.originBodies.lastElement(), "ISO-8859-1");
		assertTrue(body, body.contains("name=\"who\"\r\n\r\nme\r\n"));
		String head = "name=\"pic\"; filename=\"" + fileName + "\"";
		int start = body.indexOf("\r\n\r\n", body.indexOf(head)) + 4;
		return body.substring(start, body.indexOf("\r\n--", start)).getBytes("ISO-8859-1");
	}

	@Test
	public void a_anImageIsScaledAndSent() throws Exception {
		pickAndSend("/form.html", "cat.jpg");
		BufferedImage sent = ImageIO.read(new ByteArrayInputStream(uploaded("cat.jpg")));
		assertEquals(640, sent.getWidth());
		assertEquals(480, sent.getHeight());
	}

	/** The scaler fails on a picture twice (its one retry used); the image picked after it is scaled and sent. */
	@Test
	public void a_anImagePickedAfterOneTheScalerCannotReadIsSent() throws Exception {
		pickAndSend("/form.html", "bad.jpg", "cat.jpg");
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(uploaded("cat.jpg"))).getWidth());
	}

	@Test
	public void b_aFileOver500000BytesIsSentOnceConfirmed() throws Exception {
		pickAndSend("/form.html", "big.bin");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top().screenId == 398;
			}
		}, 10000);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(600000, uploaded("big.bin").length);
	}

	@Test
	public void c_aFileOver5MBIsRefused() throws Exception {
		Phone.go(site + "/form.html");
		System.setProperty("nokia.file-ui.select", "c/docs/huge.bin");
		pointAt(8);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.top().screenId == 350;
			}
		}, 10000);
		assertEquals(StringTable.getFormattedString(96, new String[] { StringUtil.formatSize(5242880L) }),
				((DialogScreen) Phone.top()).arguments[1]);
	}

	@Test
	public void d_aFileIsSentWhileAnotherPageKeepsItsParts() throws Exception {
		// a link to the proxy's further parts of a page ("http://more...") keeps that page's parts (PageHistory)
		Phone.go(site + "/more.html");
		Phone.pointAt("more", null);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return PageHistory.instance.hasCachedPages();
			}
		}, 5000);
		pickAndSend("/form.html", "cat.jpg");
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(uploaded("cat.jpg"))).getWidth());
	}

	/** The progress bar of an empty file is painted (the host prints what a paint throws). */
	@Test
	public void e_theProgressOfAnEmptyFileIsPainted() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(printed, true));
		try {
			pickAndSend("/silent.html", "empty.bin");
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					Element bar = ((MarkupPage) ((TitleBarPage) Phone.top()).currentPage).lookupElement("progress_bar");
					return Phone.top().screenId == 409 && bar != null && !bar.isHidden();
				}
			}, 20000);
			Thread.sleep(1000);
		} finally {
			System.setErr(err);
		}
		assertFalse(printed.toString(), printed.toString().contains("Exception"));
		Phone.key(Phone.RIGHT_SOFT);
		silent.close();
	}
}
