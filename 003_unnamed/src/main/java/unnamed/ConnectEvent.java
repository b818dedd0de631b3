/*
 * When the listener is an ExtendedDeviceListener, run only reads it into a local and makes no
 * callback.
 */
package unnamed;

final class ConnectEvent implements Runnable {
	public void run() {
		if (CardReaderController.listener instanceof ExtendedDeviceListener) {
			Callback l = CardReaderController.listener;
		}
	}
}
