/*
 * Runnable that calls notifyOnline on CardReaderController.listener.
 */
package unnamed;

final class OnlineEvent implements Runnable {
	public void run() {
		CardReaderController.listener.notifyOnline();
	}
}
