package com.velvavio.j2me.browser;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DialogScreen;
import unnamed.BrowserScreen;
import unnamed.Config;
import unnamed.DisplayScreen;
import unnamed.DownloadManager;
import unnamed.ErrorReporter;
import unnamed.HttpCache;
import unnamed.ImageScaler;
import unnamed.Locale;
import unnamed.MwlCommandQueue;
import unnamed.PageConnection;
import unnamed.PageHistory;
import unnamed.ScreenManager;
import unnamed.StartupTask;
import unnamed.StringTable;
import unnamed.StringUtil;
import unnamed.TitleBarPage;
import unnamed.UiConstants;
import unnamed.WebAppCache;

/**
 * MIDlet entry class. The constructor sets instance, and startApp fills display and canvas. Static
 * helpers such as getConfig and setChunkSize read instance, so they need the constructor to have
 * run first.
 */
public class nWeb extends MIDlet implements UiConstants
{
	/** A reference to the MIDlet's singleton instance. */
	public static nWeb instance = null;
	/** A reference to the MIDlet's Display instance. */
	public static Display display = null;
	/** A reference to the MIDlet's BrowserScreen instance. */
	public static BrowserScreen browser = null;
	/** A reference to the MIDlet's ScreenManager instance. */
	public static ScreenManager canvas = null;
	
	/** Heap budget in bytes, used to size page chunks. */
	public int heapBudget = 0;
	
	/**
	 * Set only by setChunkSize and returned by getMetric(0).
	 */
	public int chunkSize = 0;
	
	/** Set while the app is paused, so startApp() resumes instead of starting again. */
	private static boolean paused = false;
	
	/** Used for locale switches. */	
	private static String locale = "en";

	/**
	 * Tracks state of page Open operation
	 */
	public int state = 0;
	
	/**
	 * Whether the web app storage size is checked on exit.
	 */
	private boolean promptOnExit = true;

	/** Cache for the misc config settings. */
	private static Hashtable config = null;
	/** Lock for the misc config settings. */
	private static final Object configLock = new Object();

	/**
	 * Lookup service for settings from the configuration app property
	 */
	public static final String getConfig(String key, String defaultValue)
	{
		// The descriptor property is parsed once and kept. If the property is absent, config stays
		// null, so every call takes the lock, asks again and returns the default.
		if (nWeb.config == null)
		{
			// Get the config lock.
			synchronized (nWeb.configLock)
			{
				String properties;

				// Checked again under the lock so that only one thread parses and assigns the
				// table.
				if (nWeb.config == null)
				{
					// StringUtil.parseProperties is given ' ' and '=' as the two delimiters.
					if ((properties = instance.getAppProperty("Velvavio-Configuration")) != null)
						nWeb.config = StringUtil.parseProperties(properties, ' ', '=');
				}
			}
		}
		
		Object o;
		// A missing table or missing key yields defaultValue. Stored values are cast to String.
		return (nWeb.config == null || (o = nWeb.config.get(key)) == null) ? defaultValue : (String) o;
	}
	
	/**
	 * Lookup service for user configuration settings
	 */
	public final String getConfigValue(String key, String defaultValue)
	{
		return nWeb.getConfig(key, defaultValue);
	}
	
	/**
	 * Lookup service for application descriptor settings
	 */
	public final String getDescriptorProperty(String key)
	{
		return instance.getAppProperty(key);
	}
	
	/**
	 * Lookup service for the chunk size and font heights.
	 */
	public final int getMetric(int i)
	{
		int j = 0;

		// Index 0 is the chunk size and 1 to 3 are font heights. Any other index throws
		// IllegalArgumentException.
		if (i == 0)
			j = chunkSize;
		else if (i == 1)
			j = BrowserScreen.fontPlain.getHeight();
		else if (i == 2)
			j = BrowserScreen.fontBold.getHeight();
		else if (i == 3)
			j = BrowserScreen.fontUnderline.getHeight();
		else
			throw new IllegalArgumentException();

		return j;
	}

	/**
	 * Lookup service for browser flags.
	 */
	public final boolean getFlag(int i)
	{
		boolean flag = false;

		// Index 0 is the busy flag and 1 is the alternate icon flag. Any other index throws.
		if (i == 0)
			flag = BrowserScreen.busy;
		else if (i == 1)
			flag = BrowserScreen.useAltIcon;
		else
			throw new IllegalArgumentException();

		return flag;
	}
	
	/**
	 * Lookup service for browser strings.
	 */
	public final String getPageName(int i)
	{
		String s = null;

		// Index 0 is the start page URL, 1 the version and 2 the device info. Any other index
		// throws.
		if (i == 1)
			s = BrowserScreen.versionString;
		else if (i == 0)
			s = BrowserScreen.startPageUrl;
		else if (i == 2)
			s = BrowserScreen.deviceInfoString;
		else
			throw new IllegalArgumentException();

		return s;
	}

	/**
	 * Lookup service for MIDP System Properties
	 */
	public final String getSystemProperty(String s)
	{
		return System.getProperty(s);
	}


	public nWeb()
	{
		// The static getters and getConfig go through instance, so it must be set before startApp
		// runs.
		instance = this;
	}


	/**
	 * Exits the application.
	 */
	public final void exit(boolean doPrompting)
	{
		this.promptOnExit = doPrompting;
		// destroyApp reads promptOnExit, so the flag is stored before the call.
		destroyApp(true);
	}
	
	public static final nWeb getInstance()
	{
		return instance;
	}

	
	/**
	 * Applies the text direction of the current language to the browser.
	 */
	public final void applyTextDirection()
	{
		// Only the exact string "1" turns on right-to-left. A null or any other value gives
		// left-to-right.
		String s = StringTable.getString(0);
		boolean flag = ((null != s) && (s.compareTo("1") == 0));

		browser.setRightToLeft(flag);
		return;
	}

	/**
	 * Application entry point.  On a resume it only refreshes the locale;
	 * otherwise it shows the canvas and starts the startup thread.
	 */
	public final void startApp()
	{
		// Ensure we are not simply resuming after Application Manager appears.
		if (nWeb.paused)
		{
			// A resume skips creating the canvas and starting a second startup thread.
			onResume();
		}
		else
		{
			// Capture the display that we are associated with for canvas manipulation.
			nWeb.display = Display.getDisplay(this);
			
			nWeb.canvas = ScreenManager.getInstance();
			
			// If the title is not set, then the MIDlet name will be used.  We will avoid
			// this by setting the title to a blank string.
			if (nWeb.canvas.getTitle() == null)
				nWeb.canvas.setTitle(" ");
			nWeb.display.setCurrent(nWeb.canvas);

			// Create a thread to perform the startup sequence.
			Thread startupThread = new Thread(new StartupTask());
			// The startup sequence runs on its own thread so that startApp returns promptly to the
			// application manager.
			startupThread.start();
		}
	}

	/**
	 * Cancels all outstanding downloads.
	 */
	public final void cancelAll()
	{
		try
		{
			// Any exception is swallowed, so cancelAll never throws into destroyApp.
			PageHistory.instance.releaseAllExcept(-1);
		}
		catch (Exception e1)
		{
		}

	}

	/**
	 * Shows the terms page with a back/exit menu.
	 */
	public final void showTermsMenu()
	{
		// The dialog is shown first, then the menu is loaded and shown, and the dialog is updated
		// last.
		TitleBarPage splash = new DialogScreen(280, null);
		splash.show();
		DisplayScreen menu = nWeb.browser;
		menu.loadFromResource("/menubarbackexit.html");
		nWeb.browser.openUrlWithFlags("file://menuterms.html", 2);

		// Attach newest menu
		menu.show();
		splash.onUpdate();
		return;
	}


	/**
	 * Defaults are stored only for keys that are still missing, so existing user choices are never
	 * overwritten.
	 */
	public final void applySettings()
	{
		// Store default values for settings that have not been set yet.
		int val;

		// Setup Image mode ST
		if (MwlCommandQueue.isMissingItem("imageQualityST"))
		{
			// Any value other than "2", including null, gives "none".
			if ("2".equals(Config.getValue(25)) == false)
			{
				MwlCommandQueue.storeItem("imageQualityST", "none");
			}
			else
			{
				// A value of 1 maps to "med", 2 to "high" and anything else to "low". A
				// non-numeric value throws NumberFormatException.
				if ((val = Integer.parseInt(Config.getValue(26))) == 1)
					MwlCommandQueue.storeItem("imageQualityST", "med");
				else if(val == 2)
					MwlCommandQueue.storeItem("imageQualityST", "high");
				else
					MwlCommandQueue.storeItem("imageQualityST", "low");
			}
		}

		if (MwlCommandQueue.isMissingItem("cookiesST"))
		{
			// Only the exact value "Enabled" accepts cookies.
			if(Config.getValue(6).equals("Enabled"))
				MwlCommandQueue.storeItem("cookiesST", "accept");
			else
				MwlCommandQueue.storeItem("cookiesST", "reject");
		}

		if (MwlCommandQueue.isMissingItem("pwdMgrST"))
		{
			if(Config.getValue(86).equals("Enabled"))
				MwlCommandQueue.storeItem("pwdMgrST", "enabled");
			else
				MwlCommandQueue.storeItem("pwdMgrST", "disabled");
		}
	}

	public final void initialize(boolean showingSplash)
	{
		// 1331200 bytes is 1300 KB. For example, 4194304 bytes of total memory gives a budget of
		// 2863104. Below 1300 KB the budget is negative.
		heapBudget = (int) Runtime.getRuntime().totalMemory() - 1331200;
		setChunkSize(0);

		// State 1 skips opening the start page. openStartPage sets state to 2.
		if (state != 1)
			openStartPage(showingSplash);
	}
	
	public final void openStartPage(boolean showingSplash)
	{
		state = 2;

		int imageMode = Integer.parseInt(Config.getValue(24));

		if(canvas == null)
			canvas = ScreenManager.getInstance();

		canvas.showSplash();

		browser.getPageHistory().reset();
		// With no launch URI, or "DefaultStartPage", the menu and start page load. Otherwise the
		// given URL is opened.
		String url = System.getProperty("com.nokia.mid.impl.isa.launch_URI");
		locale = System.getProperty("microedition.locale");

		Locale.languageCodes[0] = locale;
		applyTextDirection();
		
		String splashUrl = "file://splash.html";
		if (url == null || url.equals("DefaultStartPage"))
		{
			// Load the menu
			browser.loadFromResource("/menubar.html");

			// Only image mode 3 opens the configured start page. Other modes refresh the current
			// page.
			if (imageMode == 3)
			{
				if (showingSplash)
					new DialogScreen(280, null).show();
				String resourceUrl = instance.getAppProperty("Velvavio-Start-PageUrl");

				// Saved start pages are rewritten to the configured subdomain.
				if (resourceUrl.startsWith("http://novsaved/"))
				{
					String resourceSubDomain = null;
					if ( (resourceSubDomain = Config.getValue(1)) != null)
					{
						StringBuffer sb = new StringBuffer("http://");
						sb.append(resourceSubDomain);
						sb.append('/');
						sb.append(resourceUrl.substring(7));
						resourceUrl = sb.toString();
					}

				}
				HttpCache cache = HttpCache.getInstance();

				boolean loadStartPage = false;
				// An uncached start page is reported and replaced by the bundled page. An expired
				// one is reported but still opened.
				if (cache.hasEntry(resourceUrl) == false)
				{
					loadStartPage = true;
				}
				else
				{
					if (cache.isExpired(resourceUrl))
					{
						ErrorReporter.getInstance().report(resourceUrl, 0x8010);
					}
				}

				if (loadStartPage)
				{
					ErrorReporter.getInstance().report(resourceUrl, 0x8010);
					resourceUrl = "file://startpage.html";
				}

				canvas.setScreen(browser);
				browser.openUrlWithFlags(resourceUrl, 2);
			}
			else
			{
				browser.refresh();
				browser.show();
			}
		}
		else
		{
			// The check uses > 0, so a match at index 0 keeps the default splash.
			if (url.indexOf("type=webapp") > 0)
			{
				splashUrl = "file://splash_webapps.html";

			}
			if (showingSplash)
			{
				browser.openUrlWithFlags(splashUrl + "?bar_visibility=invisible", 2);
			}
			// Load the menu
			browser.show();
			browser.loadFromResource("/menubar.html");

			browser.openUrlWithFlags(url, 0);
		}
	}


	/**
	 * This method is called when the handset is sent to the background.
	 */
	public final void pauseApp()
	{
		// pauseApp can come before startup has set browser.
		if (browser == null)
			browser = BrowserScreen.getInstance();

		browser.navigator.stop();

		// Mark flag that we've been paused
		nWeb.paused = true;
	}

	/**
	 * Method perform on resume of application
	 */
	public final void onResume()
	{
		nWeb.paused = false;
		
		String s = null;
		
		// Strings and language slot 0 are reset only when the device locale differs from the
		// stored one.
		if ((s = System.getProperty("microedition.locale")).equals(nWeb.locale) == false)
		{
			// The locale has changed, so cached strings are cleared and the
			// language settings are reset.
			nWeb.locale = s;
			StringTable.clearCache();

			Locale.languageCodes[0] = nWeb.locale;
			Locale.languageNames[0] = "English";
			Locale.textDirections[0] = "LTR";
			Locale.characterRanges[0] = "[0020-00FF]";

			Config.set(20, Locale.languageCodes[0], true);
		}

		// Runs on every resume, even when the locale is unchanged.
		applyTextDirection();
	}


	/**
	 * This method is called after the application manager notifies us that the
	 * application is being closed.
	 */
	public final void destroyApp(boolean unconditional)
	{
		// Catch anything, so that no error leaks out while exiting.
		try
		{
			// destroyApp can be called before startApp has set canvas.
			if(nWeb.canvas == null)
				nWeb.canvas = ScreenManager.getInstance();

			nWeb.canvas.release();

			// A failure here skips the remaining steps, but the string cache is still cleared and
			// notifyDestroyed still runs.
			try
			{

				HttpCache.getInstance().shutdown();
				
				// Save current sessions
				PageConnection.saveCookies();
				// Cancel all requests
				instance.cancelAll();

				// Try saving persisted items
				if (Config.hasChanges())
					Config.save();

				if (promptOnExit)
				{
					// Check the storage used by web apps
					long size = 0;
					String param = null;
					long rmsSizeLimit = 0;

					param = Config.getValue(120);
					// When the web app storage reaches this limit, a warning is shown and every
					// entry is removed.
					rmsSizeLimit = Integer.parseInt(param);

					WebAppCache wac = WebAppCache.getInstance();
					size = wac.getCacheSize();

					if (size >= rmsSizeLimit)
					{
						
						// Show a warning dialog
						TitleBarPage m = new DialogScreen(410,
								(TitleBarPage) nWeb.browser.getParentScreen(), 
								-1, null, null);
						// serviceRepaints makes sure the dialog is painted before the removal
						// runs.
						m.show();
											
						// Need to flush the graphics 
						ScreenManager.getInstance().serviceRepaints();

										
						WebAppCache.getInstance().removeKey("All");
					}
				}

				if ((nWeb.browser != null) && (nWeb.browser.currentPage != null))
					nWeb.browser.currentPage.onPause();
				
				DownloadManager.pauseAllDownloads();
				
				// Only on devices that provide the local message protocol
				try {
					// Temp files are deleted only when this class exists on the device.
					Class.forName("com.nokia.mid.s40.io.LocalMessageProtocolConnection");
					ImageScaler.deleteTempFiles();
				} catch ( java.lang.ClassNotFoundException e ){}
			}
			catch(Exception e){}
			
			// Clear any cached string table items
			StringTable.clearCache();

			notifyDestroyed();
		}
		catch (Throwable x)
		{
			// Do nothing, but we don't want an error to leak out.
		}
	}

	public final void setChunkSize(int chunkOverload)
	{
		// Without an overload, the chunk size is derived from the heap
		// budget and optionally scaled by the descriptor settings.
		if (chunkOverload <= 0)
		{
			// With a 2863104-byte budget this gives 2796 - 125 = 2671.
			chunkSize = (heapBudget / 1024) - 125;
			int chunkScale = StringUtil.parseIntOrDefault(nWeb.instance.
					getAppProperty("Velvavio-Chunk-Scale"), 100);
			int chunkId = StringUtil.parseIntOrDefault( nWeb.instance.
					getAppProperty("Velvavio-Chunk-ID"), 0);
			// The scale applies only when the chunk ID is 0. Multiplying before dividing keeps
			// precision, so 2671 * 75 / 100 = 2003. The defaults passed are 100 and 0.
			if (chunkId == 0)
			{
				chunkSize *= chunkScale;
				chunkSize /= 100;
			}
		}
		else
		{
			// A positive overload is used as given, with no scaling.
			chunkSize = chunkOverload;
		}
	}

}
