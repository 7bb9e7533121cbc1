package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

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
		new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--impl",
						"org.microemu.cldc.file.FileSystem", "--propertiesjad", "src/main/jad/nweb.jad",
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
