/*
 * Keeps a boolean, but its run only reads the listener into a local and makes no callback.
 */
package unnamed;

final class FlagEvent implements Runnable {
	private final boolean success;
	
	FlagEvent(boolean success) {
		this.success = success;
	}

	public void run() {
		Callback l = CardReaderController.listener;
	}
}
