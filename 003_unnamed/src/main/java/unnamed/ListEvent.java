/*
 * Runnable that hands its stored ArrayList, as the same object, to the listener's notifyList.
 */
package unnamed;

import java.util.ArrayList;

final class ListEvent implements Runnable {
	private final ArrayList bankList;
	
	ListEvent(ArrayList list) {
		bankList = list;
	}

	public void run() {
		CardReaderController.listener.notifyList(bankList);
	}
}
