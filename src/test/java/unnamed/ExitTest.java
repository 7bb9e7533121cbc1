package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Issue 10: Exit (the right soft key, command 9) runs destroyApp: the settings are saved, downloads paused. */
public class ExitTest {

	@Test
	public void exitSavesTheSettingsAndPausesDownloads() throws Exception {
		final File home = Files.createTempDirectory("nweb-rms").toFile();
		Phone.start(home);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return "file://menuterms.html".equals(Phone.page());
			}
		}, 20000);

		// a download that stays in progress: the proxy named by the settings accepts and never answers
		final ServerSocket silentProxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final List<Socket> held = new ArrayList<Socket>();
		Thread acceptor = new Thread() {
			public void run() {
				try {
					while (true)
						held.add(silentProxy.accept());
				} catch (Exception e) {
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		final String port = Integer.toString(silentProxy.getLocalPort());
		Config.set(2, port);
		final int download = PageConnection.openByUrl("http://example.com/file.bin");
		final DownloadManager downloads = DownloadManager.getInstance();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return downloads.getState(download) == 3; // connected, in progress
			}
		}, 10000);
		assertTrue(Config.hasChanges());

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return downloads.getState(download) == 5;
			}
		}, 10000);
		assertFalse(Config.hasChanges());
		File store = new File(home, ".microemulator/suite-null/config.rs");
		assertTrue(new String(Files.readAllBytes(store.toPath()), "ISO-8859-1").contains(port));
		silentProxy.close();
	}
}
