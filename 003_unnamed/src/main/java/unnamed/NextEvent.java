/*
 * Runnable that calls notifyNext on CardReaderController.listener.
 */
package unnamed;

final class NextEvent implements Runnable {
	public void run() {
		CardReaderController.listener.notifyNext();
	}
}
