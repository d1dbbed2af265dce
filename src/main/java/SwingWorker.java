/**
 * Runs construct() on a new thread, away from the event dispatch thread.
 */
abstract class SwingWorker {

    public abstract Object construct();

    public void start() {
	// Each call starts a new thread; construct()'s return value is discarded.
	new Thread(new Runnable() {
		public void run() {
		    construct();
		}
	    }).start();
    }
}
