/*
 * Runnable that passes its stored DisplayType to the listener's notifyDisplayType when it runs.
 */
package unnamed;

final class DisplayTypeEvent implements Runnable {
	private final DisplayType displayType;
	
	DisplayTypeEvent(DisplayType displayType) {
		this.displayType = displayType;
	}

	public void run() {
		CardReaderController.listener.notifyDisplayType(displayType);
	}
}
