package unnamed;

import com.velvavio.j2me.browser.nWeb;

/**
 * The startup sequence, run on its own thread by nWeb.startApp() while the
 * canvas shows the splash: settings first, then the browser screen and its
 * network side, the shared title bar, the stored defaults, and at last the
 * terms page on the first run or the start page.
 */
public final class StartupTask implements Runnable
{
    public StartupTask()
    {
    }

    public final void run()
    {
        try
        {
            // settings, read from the record store; everything below needs them
            Config.getInstance();

            nWeb.browser = BrowserScreen.getInstance();
            BrowserScreen.instantiated = true;
            nWeb.browser.initialize();

            TitleBarPage.createTitleBar();

            nWeb midlet = nWeb.getInstance();
            midlet.applySettings();

            if (!"1".equals(Config.getValue(110)))
            {
                // first run: the terms must be accepted (command 36 goes on with initialize)
                midlet.showTermsMenu();
            }
            else
            {
                midlet.initialize(true);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
