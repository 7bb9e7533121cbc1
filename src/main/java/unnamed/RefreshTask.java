package unnamed;

import java.util.TimerTask;

/*
 * Timer task class for refreshing current screen.
 */
public final class RefreshTask extends TimerTask {

	/*
	 * Our ScreenManager.
	 */
	private ScreenManager screenManager;
	
	public RefreshTask(ScreenManager screenManager){
		/*
		 * Init data member
		 */
		this.screenManager = screenManager;
	}		
	
	/**
	 * Runs on the Timer's background thread; the current screen is shown again before refresh().
	 */
	public final void run() {
		screenManager.showScreen(screenManager.getCurrentScreen());
		screenManager.refresh();				
	}
}
