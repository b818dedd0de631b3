/*
 * Keeps a string, but its run only reads the listener into a local.
 */
package unnamed;

final class TextEvent implements Runnable {
	private final String text;
	
	TextEvent(String text) {
		this.text = text;
	}
	
	public void run() {
		Callback l = CardReaderController.listener;
	}
}
