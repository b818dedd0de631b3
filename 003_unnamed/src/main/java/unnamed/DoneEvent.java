/*
 * Runnable that calls notifyDone on CardReaderController.listener.
 */
package unnamed;

final class DoneEvent implements Runnable {
	public void run() {
		CardReaderController.listener.notifyDone();
	}
}
