/*
 * Runnable that calls clearTransaction on CardReaderController.listener.
 */
package unnamed;

final class RequestDataEvent implements Runnable {
	public void run() {
		CardReaderController.listener.clearTransaction();
	}
}
