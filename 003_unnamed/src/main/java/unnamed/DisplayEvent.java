/*
 * Passes its stored flag to the listener's notifyFlagTwo when run.
 */
package unnamed;

final class DisplayEvent implements Runnable {
	private final boolean flag;
	
	DisplayEvent(boolean flag) {
		this.flag = flag;
	}

	public void run() {
		CardReaderController.listener.notifyFlagTwo(flag);
	}
}
