/*
 * Runnable that hands its stored Hashtable to the listener's notifyTableAlt, the alternate table
 * callback.
 */
package unnamed;

import java.util.Hashtable;

final class TableTwoEvent implements Runnable {
	private final Hashtable details;
	
	TableTwoEvent(Hashtable details) {
		this.details = details;
	}

	public void run() {
		CardReaderController.listener.notifyTableAlt(details);
	}
}
