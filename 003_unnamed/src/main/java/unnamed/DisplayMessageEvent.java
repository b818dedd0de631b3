/*
 * Runnable that passes its stored DisplayMessage to the listener's notifyKey, the Callback method
 * that takes a DisplayMessage.
 */
package unnamed;

final class DisplayMessageEvent implements Runnable {
	private final DisplayMessage displayMessage;
	
	DisplayMessageEvent(DisplayMessage displayMessage) {
		this.displayMessage = displayMessage;
	}

	public void run() {
		CardReaderController.listener.notifyKey(displayMessage);
	}
}
