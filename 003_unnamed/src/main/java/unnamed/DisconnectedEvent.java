/*
 * Runnable that calls notifyDisconnect on CardReaderController.listener.
 */
package unnamed;

final class DisconnectedEvent implements Runnable {
	public void run() {
		CardReaderController.listener.notifyDisconnect();
	}
}
