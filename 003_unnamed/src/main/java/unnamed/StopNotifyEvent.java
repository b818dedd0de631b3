/*
 * Runnable that calls notifyStop on CardReaderController.listener.
 */
package unnamed;

final class StopNotifyEvent implements Runnable {
	public void run() {
		CardReaderController.listener.notifyStop();
	}
}
