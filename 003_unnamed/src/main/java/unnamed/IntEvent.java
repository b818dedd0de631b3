/*
 * Keeps an int, but run only reads the listener into a local when it is an ExtendedDeviceListener.
 */
package unnamed;

final class IntEvent implements Runnable {
	private final int batteryLevel;
	
	IntEvent(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void run() {
		if (CardReaderController.listener instanceof ExtendedDeviceListener) {
			Callback l = CardReaderController.listener;
		}
	}
}
