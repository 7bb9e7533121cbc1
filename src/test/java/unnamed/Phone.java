package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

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
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		proxy.TranscodingProxy.main(new String[] { Integer.toString(port) });
		File copy = File.createTempFile("nweb", ".jad");
		copy.deleteOnExit();
		String text = new String(Files.readAllBytes(new File(jad).toPath()), "UTF-8");
		Files.write(copy.toPath(), text.replaceFirst(" Port=[0-9]+", " Port=" + port).getBytes("UTF-8"));
		jad = copy.getPath();
		launch("memory");
		return port;
	}

	private static void launch(final String rms) throws Exception {
		// a phone names the MIDlet's private folder (web-app storage, eo); bin/nweb passes the same
		if (System.getProperty("fileconn.dir.private") == null)
			System.setProperty("fileconn.dir.private", "file:///c/private/");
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

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails the test after the timeout. */
	static void waitFor(Condition c, long millis) throws Exception {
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
		throw new AssertionError("condition not met in " + millis + " ms" + (last == null ? "" : ": " + last));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key on the event thread, as the keypad does. */
	static void press(final int keyCode) throws Exception {
		final Object done = new Object();
		final boolean[] ran = { false };
		Display.getDisplay(nWeb.instance).callSerially(new Runnable() {
			public void run() {
				display().keyPressed(keyCode);
				display().keyReleased(keyCode);
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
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
		DisplayScreen top = top();
		if (!(top instanceof TitleBarPage) || ((TitleBarPage) top).currentPage == null)
			return null;
		Element e = ((TitleBarPage) top).currentPage.viewport.getFocusedElement();
		return e == null ? null : e.getString((short) 1, null);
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
		String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", cp, Phone.class.getName(),
				home.getAbsolutePath()).redirectErrorStream(true).redirectOutput(new File(home, "first-start.log"))
				.start();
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
