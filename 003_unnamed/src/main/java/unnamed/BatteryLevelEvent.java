/*
 * Runnable that delivers its stored BatteryLevel to the listener's notifyBatteryLevel.
 */
package unnamed;

final class BatteryLevelEvent implements Runnable {
	private final BatteryLevel batteryLevel;
	
	BatteryLevelEvent(BatteryLevel batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
	public void run() {
		CardReaderController.listener.notifyBatteryLevel(batteryLevel);
	}
}
