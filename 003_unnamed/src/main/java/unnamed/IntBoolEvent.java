/*
 * Runnable that passes its stored int and boolean, in that order, to notifyIntBool on
 * CardReaderController.listener.
 */
package unnamed;

final class IntBoolEvent implements Runnable {
	private final int amount;
	private final boolean isConnected;
	
	IntBoolEvent(int amount, boolean isConnected) {
		this.amount = amount;
		this.isConnected = isConnected;
	}

	public void run() {
		CardReaderController.listener.notifyIntBool(amount, isConnected);
	}
}
