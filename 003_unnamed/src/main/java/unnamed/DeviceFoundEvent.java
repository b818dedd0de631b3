/*
 * Keeps a BluetoothDevice but only calls the listener's notifyConnected, which takes no device
 * argument.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

final class DeviceFoundEvent implements Runnable {
	private final BluetoothDevice device;
	
	DeviceFoundEvent(BluetoothDevice device) {
		this.device = device;
	}

	public void run() {
		CardReaderController.listener.notifyConnected();
	}
}
