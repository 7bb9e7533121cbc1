package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.velvavio.j2me.browser.nWeb;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, in this JVM (one start per JVM: surefire forks
 * a JVM per test class), with the JAD's properties, and drives it by keys as the phone's keypad does.
 */
final class Phone {

	/** Raw key codes of MicroEmulator's default device. */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42,
			POUND = 35;

	private Phone() {
	}

	/** Starts the browser as the host does and waits until its first screen shows. */
	static void start() throws Exception {
		launch("memory");
	}

	/**
	 * Starts the browser with its record stores kept as files under home/.microemulator, as the phone window keeps
	 * them, so that a later start on the same home sees what this one stored.
	 */
	static void start(File home) throws Exception {
		System.setProperty("user.home", home.getAbsolutePath());
		launch("file");
	}

	/** The JAD the host starts the MIDlet with. */
	private static String jad = "src/main/jad/nweb.jad";

	/**
	 * Starts the stand-in of the proxy on a free port of this machine, and the browser pointed at it by the JAD's
	 * setting (Velvavio-Configuration Port=), with its record stores in memory. Returns the port.
	 */
	static int startWithProxy() throws Exception {
		return startWithProxy("memory");
	}

	/**
	 * As startWithProxy(), with the record stores kept as files under home/.microemulator (see start(File)). The
	 * settings kept there name the proxy's port: a later start on the same home has its proxy on the same port.
	 */
	static int startWithProxy(File home) throws Exception {
		System.setProperty("user.home", home.getAbsolutePath());
		File kept = new File(home, "proxy.port");
		if (!kept.exists())
			Files.write(kept.toPath(), Integer.toString(freePort()).getBytes("UTF-8"));
		return startWithProxy("file", Integer.parseInt(new String(Files.readAllBytes(kept.toPath()), "UTF-8")));
	}

	private static int freePort() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	private static int startWithProxy(String rms) throws Exception {
		return startWithProxy(rms, freePort());
	}

	private static int startWithProxy(String rms, int port) throws Exception {
		proxy.TranscodingProxy.main(new String[] { Integer.toString(port) });
		useProxyPort(port);
		launch(rms);
		return port;
	}

	/**
	 * Starts the browser (record stores in memory) pointed at a proxy the test runs itself on this port, to
	 * give the answers only the real proxy makes (paint-command pages, script dialogs).
	 */
	static void startWithProxyAt(int port) throws Exception {
		useProxyPort(port);
		launch("memory");
	}

	/** JAD properties a test gives other values (set before the start; the JAD names them all). */
	static final java.util.Hashtable<String, String> jadProperties = new java.util.Hashtable<String, String>();

	private static void useProxyPort(int port) throws Exception {
		File copy = File.createTempFile("nweb", ".jad");
		copy.deleteOnExit();
		String text = new String(Files.readAllBytes(new File(jad).toPath()), "UTF-8");
		for (java.util.Enumeration<String> e = jadProperties.keys(); e.hasMoreElements();) {
			String name = e.nextElement();
			text = text.replaceFirst("(?m)^" + name + ":.*$", java.util.regex.Matcher.quoteReplacement(name + ": " + jadProperties.get(name)));
		}
		Files.write(copy.toPath(), text.replaceFirst(" Port=[0-9]+", " Port=" + port).getBytes("UTF-8"));
		jad = copy.getPath();
	}

	private static void launch(final String rms) throws Exception {
		// a phone names the MIDlet's private folder (web-app storage, WebAppCache); bin/nweb passes the same
		if (System.getProperty("fileconn.dir.private") == null)
			System.setProperty("fileconn.dir.private", "file:///c/private/");
		// and its folder for received files, the first folder downloads go to (DownloadManager); both folders exist
		// on a phone: they are made in MicroEmulator's file root (user.home/.microemulator/filesystem, root c/)
		if (System.getProperty("fileconn.dir.received") == null)
			System.setProperty("fileconn.dir.received", "file:///c/received/");
		new File(fileRoot(), "c/private").mkdirs();
		new File(fileRoot(), "c/received").mkdirs();
		new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--impl",
						"org.microemu.cldc.file.FileSystem", "--propertiesjad", jad,
						"com.velvavio.j2me.browser.nWeb" });
			}
		}, "host").start();
		waitFor(new Condition() {
			public boolean holds() {
				return nWeb.instance != null && ScreenManager.getInstance().getScreen(0) != null;
			}
		}, 20000);
	}

	/** MicroEmulator's file root (FileConnection), where file:///c/... is c/... */
	static File fileRoot() {
		return new File(System.getProperty("user.home"), ".microemulator/filesystem");
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails the test after the timeout. */
	static void waitFor(Condition c, long millis) throws Exception {
		waitFor(c, millis, "condition");
	}

	/** As waitFor(c, millis); the failure names what was awaited and what the phone shows. */
	static void waitFor(Condition c, long millis, String what) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (c.holds())
					return;
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(50);
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			System.err.println("DUMP " + t.getKey());
			for (StackTraceElement e : t.getValue())
				System.err.println("DUMP   " + e);
		}
		throw new AssertionError(what + " not met in " + millis + " ms (page " + page() + ", top " + top() + ", loading "
				+ (nWeb.browser != null && nWeb.browser.navigator.isForegroundLoad()) + ")"
				+ (last == null ? "" : ": " + last));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key on the event thread, as the keypad does. */
	static void press(final int keyCode) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				display().keyPressed(keyCode);
				display().keyReleased(keyCode);
			}
		});
	}

	/** Runs the action on the event thread, as the host runs key and command events, and waits until it ran. */
	static void onEventThread(final Runnable action) throws Exception {
		final Object done = new Object();
		final boolean[] ran = { false };
		Display.getDisplay(nWeb.instance).callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} finally {
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			if (!ran[0])
				done.wait(5000);
		}
	}

	/** Types digits and '*' / '#' as key presses. */
	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	/** The address of the page the browser's main screen shows, or null. */
	static String page() {
		BrowserScreen browser = nWeb.browser;
		return browser == null || browser.currentPage == null ? null : browser.currentPage.pageUrl;
	}

	/** The soft-key bar page of a screen. */
	static String bar(DisplayScreen screen) {
		return screen == null || screen.content == null ? null : ((PageView) screen.content).page.baseUrl;
	}

	/** The id of the element focused on the top screen's page, or null. */
	static String focused() {
		Element e = focusedElement();
		return e == null ? null : e.getString((short) 1, null);
	}

	/** The element focused on the top screen's page, or null. */
	static Element focusedElement() {
		DisplayScreen top = top();
		if (!(top instanceof TitleBarPage) || ((TitleBarPage) top).currentPage == null)
			return null;
		return ((TitleBarPage) top).currentPage.viewport.getFocusedElement();
	}

	/** Waits for the terms, moves down to Accept and presses FIRE on it, as a user does; waits for the start page. */
	static void acceptTerms() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return "file://menuterms.html".equals(page()) && top() == nWeb.browser;
			}
		}, 20000);
		for (int i = 0; i < 10 && !"accept".equals(focused()); i++)
			press(DOWN);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return "file://startpage.html".equals(page());
			}
		}, 20000);
	}

	/** A first start in a new JVM on the record stores under home: the terms are accepted, then the host closes it. */
	static void firstStartInNewJvm(File home) throws Exception {
		firstStartInNewJvm(home, Phone.class);
	}

	/** A first start in a new JVM on the record stores under home, run by entry's main (home, then more, its arguments). */
	static void firstStartInNewJvm(File home, Class<?> entry, String... more) throws Exception {
		String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<String>(Arrays.asList(java,
				"-Djava.awt.headless=true", "-cp", cp, entry.getName(), home.getAbsolutePath()));
		command.addAll(Arrays.asList(more));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "first-start.log")).start();
		if (p.waitFor() != 0)
			throw new AssertionError("first start failed, see " + new File(home, "first-start.log"));
	}

	/** Entry of firstStartInNewJvm. */
	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		acceptTerms();
		// the host ends the MIDlet as when its window is closed
		MIDletBridge.getMIDletAccess().destroyApp(true);
		System.exit(0);
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/**
	 * Moves the focus with DOWN (else UP) until the element with this id has it, then presses FIRE on it; waits
	 * a little after each key, as the page's own scripts (onshow, onfocus) run after it on their queue.
	 */
	static void choose(String id) throws Exception {
		Thread.sleep(300);
		for (int i = 0; i < 40 && !id.equals(focused()); i++) {
			press(i < 20 ? DOWN : UP);
			Thread.sleep(150);
		}
		if (!id.equals(focused()))
			throw new AssertionError("cannot move the focus to #" + id + " on " + top());
		press(FIRE);
		Thread.sleep(300);
	}

	/**
	 * On a web page, where the arrow keys move a pointer (ScrollPane.moveFocus): moves it with them onto the form
	 * control with this name (and value, if given) until that has the focus.
	 */
	static void pointAt(String name, String value) throws Exception {
		BrowserPage page = ((TitleBarPage) top()).currentPage;
		Element target = named(page, name, value);
		for (int i = 0; i < 60 && target != null && page.viewport.getFocusedElement() != target; i++) {
			// into the target's column first, then along it
			int left = target.clampX(0), x = page.viewport.cursorX;
			int dy = target.clampY(target.contentHeight() / 2) - page.viewport.cursorY;
			if (x < left || x >= left + target.contentWidth())
				press(x < left ? RIGHT : LEFT);
			else
				press(dy > 0 ? DOWN : UP);
			Thread.sleep(80);
		}
		if (target == null || page.viewport.getFocusedElement() != target)
			throw new AssertionError("cannot point at " + name + " on " + page.pageUrl);
	}

	private static Element named(TreeNode node, String name, String value) {
		if (node instanceof Element && name.equals(((Element) node).getName())
				&& (value == null || value.equals(((Element) node).getString((short) 28, null))))
			return (Element) node;
		for (TreeNode child = node.firstChild; child != null; child = child.nextSibling) {
			Element found = named(child, name, value);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Writes text into the native editor shown (the first TextField of a Form, or a TextBox) and accepts it with
	 * its OK command, as the phone's keys do.
	 */
	static void enter(final String text) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return current() instanceof javax.microedition.lcdui.Form
						|| current() instanceof javax.microedition.lcdui.TextBox;
			}
		}, 5000);
		final Displayable editor = current();
		onEventThread(new Runnable() {
			public void run() {
				if (editor instanceof javax.microedition.lcdui.TextBox)
					((javax.microedition.lcdui.TextBox) editor).setString(text);
				else
					((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) editor).get(0)).setString(text);
				display().commandAction(Commands.acceptCommand, editor);
			}
		});
	}

	/** Other answers of the origin of origin(...): path to {content type, body, header name, value, ...}. */
	static final java.util.Hashtable<String, Object[]> files = new java.util.Hashtable<String, Object[]>();

	/** The bodies of the requests the origin of origin(...) received, in the order of originLog. */
	static final java.util.Vector<byte[]> originBodies = new java.util.Vector<byte[]>();

	/** What the origin of origin(...) received: "GET /path cookie=..." per request. */
	static final java.util.Vector<String> originLog = new java.util.Vector<String>();

	/**
	 * Starts a web site on 127.0.0.1 (a free port) with the given pages, pairs of path and HTML; every page also
	 * sets the cookie "seen=1", and a path ending in ".png" gets a red 16x16 PNG. Returns "http://127.0.0.1:port".
	 */
	static String origin(final String... pages) throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer
				.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange x) throws java.io.IOException {
				String path = x.getRequestURI().getPath();
				originLog.add(x.getRequestMethod() + " " + path + " cookie=" + x.getRequestHeaders().getFirst("Cookie"));
				byte[] body = null;
				if (path.endsWith(".png")) {
					BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
					for (int i = 0; i < 256; i++)
						icon.setRGB(i % 16, i / 16, 0xff0000);
					java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
					ImageIO.write(icon, "png", png);
					body = png.toByteArray();
					x.getResponseHeaders().add("Content-Type", "image/png");
				}
				java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = x.getRequestBody().read(buffer)) > 0;)
					sent.write(buffer, 0, n);
				originBodies.add(sent.toByteArray());
				Object[] file = (Object[]) files.get(path);
				if (file != null) {
					body = (byte[]) file[1];
					x.getResponseHeaders().add("Content-Type", (String) file[0]);
					for (int i = 2; i + 1 < file.length; i += 2)
						x.getResponseHeaders().add((String) file[i], (String) file[i + 1]);
				}
				for (int i = 0; i + 1 < pages.length; i += 2)
					if (pages[i].equals(path)) {
						body = pages[i + 1].getBytes("UTF-8");
						x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
						x.getResponseHeaders().add("Set-Cookie", "seen=1");
					}
				if (body == null) {
					x.sendResponseHeaders(404, -1);
				} else {
					x.sendResponseHeaders(200, body.length);
					x.getResponseBody().write(body);
				}
				x.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The message of the note shown for a while (dialog 380, TitleBarPage.showNote), or null. */
	static String toast() {
		DisplayScreen t = top();
		return t instanceof DialogScreen && t.screenId == 380 ? (String) ((DialogScreen) t).arguments[0] : null;
	}

	/**
	 * Back to the browser screen (right soft key), then its Options menu (left soft key; pressed again when the
	 * soft-key bar, rewritten after a load, had not taken the first press).
	 */
	static void options() throws Exception {
		for (int i = 0; i < 4 && top() != nWeb.browser; i++)
			key(RIGHT_SOFT);
		for (int i = 0; i < 3 && !(top() instanceof MenuScreen); i++) {
			key(LEFT_SOFT);
			for (int w = 0; w < 20 && !(top() instanceof MenuScreen); w++)
				Thread.sleep(100);
		}
		waitForDialog(283);
	}

	/** Waits until the browser screen is on top and shows this page, loaded. */
	static void waitForPage(final String url) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return url.equals(page()) && top() == nWeb.browser && !nWeb.browser.navigator.isForegroundLoad();
			}
		}, 20000, "page " + url);
		Thread.sleep(1000);
	}

	/** Waits for the confirmation dialog of this type, answers Yes (left soft key), waits for its note and until it has gone. */
	static void confirm(int dialog, int noteStringId) throws Exception {
		waitForDialog(dialog);
		key(LEFT_SOFT);
		waitForToast(noteStringId);
	}

	/** Waits for the note with this string (StringTable id) and until it has gone. */
	static void waitForToast(final int stringId) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return StringTable.getString(stringId).equals(toast());
			}
		}, 10000);
		waitFor(new Condition() {
			public boolean holds() {
				return toast() == null;
			}
		}, 10000);
	}

	/** Waits until the screen on top is the dialog or menu of this type (screenId), and its scripts ran. */
	static void waitForDialog(final int type) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return top().screenId == type;
			}
		}, 5000);
		Thread.sleep(300);
	}

	/** A key, and time for the scripts it starts (focus, tab and menu scripts run on the page's queue). */
	static void key(int code) throws Exception {
		press(code);
		Thread.sleep(500);
	}

	/** Options, the address field, the address typed and accepted: waits until the page shows. */
	static void go(String url) throws Exception {
		options();
		choose("urlInput");
		enter(url);
		waitForPage(url);
	}

	/** A long press: the key held past the phone's repeat delay, as the keypad repeats it, then let go. */
	static void hold(final int keyCode) throws Exception {
		for (int i = 0; i < 3; i++) {
			if (i == 1)
				Thread.sleep(700);
			final int n = i;
			onEventThread(new Runnable() {
				public void run() {
					if (n == 0)
						display().keyPressed(keyCode);
					else if (n == 1)
						display().keyRepeated(keyCode);
					else
						display().keyReleased(keyCode);
				}
			});
		}
	}

	/** The screen on top of the browser's stack. */
	static DisplayScreen top() {
		return ScreenManager.getInstance().getScreen(0);
	}

	/** Paints the canvas as the display shows it. */
	static BufferedImage screenshot() {
		ScreenManager canvas = ScreenManager.getInstance();
		Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
		synchronized (canvas) {
			display().paint(img.getGraphics());
		}
		int w = img.getWidth(), h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, w, h, rgb, 0, w);
		return out;
	}

	static void save(String name) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		ImageIO.write(screenshot(), "png", new File(dir, name + ".png"));
	}
}
