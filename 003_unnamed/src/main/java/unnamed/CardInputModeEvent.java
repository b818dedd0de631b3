/*
 * Runnable that passes its stored CardInputMode to the listener's notifyStatusType.
 */
package unnamed;

final class CardInputModeEvent implements Runnable {
	private final CardInputMode s;
	
	CardInputModeEvent(CardInputMode s) {
		this.s = s;
	}

	public void run() {
		CardReaderController.listener.notifyStatusType(s);
	}
}
