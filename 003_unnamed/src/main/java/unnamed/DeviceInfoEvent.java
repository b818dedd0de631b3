/*
 * Runnable that passes its stored DeviceInfoType to notifyDeviceInfo on
 * CardReaderController.listener.
 */
package unnamed;

final class DeviceInfoEvent implements Runnable {
	private final DeviceInfoType deviceInfoType;
	
	DeviceInfoEvent(DeviceInfoType deviceinfotype) {
		deviceInfoType = deviceinfotype;
	}

	public void run() {
		CardReaderController.listener.notifyDeviceInfo(deviceInfoType);
	}
}
