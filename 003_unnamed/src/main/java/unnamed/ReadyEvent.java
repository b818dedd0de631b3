/*
 * Runnable that calls notifyReady on CardReaderController.listener.
 */
package unnamed;

final class ReadyEvent implements Runnable {
	public void run() {
		CardReaderController.listener.notifyReady();
	}
}
