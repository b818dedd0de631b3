/*
 * Runnable that passes its stored flag to the listener's notifyDisplay when run.
 */
package unnamed;

final class PinPromptEvent implements Runnable {
	private final boolean flag;
	
	PinPromptEvent(boolean flag) {
		this.flag = flag;
	}

	public void run() {
		CardReaderController.listener.notifyDisplay(flag);
	}
}
