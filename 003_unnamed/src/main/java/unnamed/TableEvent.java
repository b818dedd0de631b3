/*
 * Runnable that hands its stored Hashtable, as the same object, to the listener's notifyTable.
 */
package unnamed;

import java.util.Hashtable;

final class TableEvent implements Runnable {
	private final Hashtable details;
	
	TableEvent(Hashtable details) {
		this.details = details;
	}
	
	public void run() {
		CardReaderController.listener.notifyTable(details);
	}
}
