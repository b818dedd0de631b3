/*
 * Keeps a message, but its run only reads the listener into a local.
 */
package unnamed;

final class MessageEvent implements Runnable {
	private final String message;
	
	MessageEvent(String message) {
		this.message = message;
	}
	
	public void run() {
		Callback l = CardReaderController.listener;
	}
}
