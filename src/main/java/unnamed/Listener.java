package unnamed;

/**
 * Callback notified with an int code and a task.
 */
public interface Listener
{
	/**
	 * This interface does not define what the int codes mean.
	 */
	public void onEvent(int state, HttpTask task);
}
