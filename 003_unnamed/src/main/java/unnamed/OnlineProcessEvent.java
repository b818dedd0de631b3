/*
 * Runnable that passes its stored message to the listener's notifyMessageText when run.
 */
package unnamed;

final class OnlineProcessEvent implements Runnable {
	private final String message;
	
	OnlineProcessEvent(String message) {
		this.message = message;
	}

	public void run() {
		CardReaderController.listener.notifyMessageText(message);
	}
}
