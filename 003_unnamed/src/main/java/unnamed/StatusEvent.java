/*
 * Keeps a success flag, status text and amount, but its run only reads the listener into a local
 * and makes no callback.
 */
package unnamed;

final class StatusEvent implements Runnable {
	private final boolean success;
	private final String statusInfo;
	private final int amount;
	
	StatusEvent(boolean success, String statusInfo, int amount) {
		this.success = success;
		this.statusInfo = statusInfo;
		this.amount = amount;
	}

	public void run() {
		Callback l = CardReaderController.listener;
	}
}
