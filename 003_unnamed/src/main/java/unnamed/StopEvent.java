/*
 * When the listener is an ExtendedDeviceListener, run only reads it into a local.
 */
package unnamed;

final class StopEvent implements Runnable {
	public void run() {
		if (CardReaderController.listener instanceof ExtendedDeviceListener) {
			Callback l = CardReaderController.listener;
		}
	}
}
