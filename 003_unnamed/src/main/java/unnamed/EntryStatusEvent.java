/*
 * Runnable that passes its stored entry-completion flag to the listener's notifyEntryStatus.
 */
package unnamed;

final class EntryStatusEvent implements Runnable {
	private final boolean isEntryDone;
	
	EntryStatusEvent(boolean isEntryDone) {
		this.isEntryDone = isEntryDone;
	}

	public void run() {
		CardReaderController.listener.notifyEntryStatus(isEntryDone);
	}
}
