/*
 * Delivers a card result and its detail table to the listener's notifyResultWithData.
 */
package unnamed;

import java.util.Hashtable;

final class ResultDataEvent implements Runnable {
	private final CardDetail cardDetail;
	private final Hashtable details;
	
	ResultDataEvent(CardDetail cardDetail, Hashtable details) {
		this.cardDetail = cardDetail;
		this.details = details;
	}
	
	public void run() {
		// ICC and MCR results both wait 100 ms on the running thread before delivery; any other
		// CardDetail is delivered at once. An interrupt ends the wait early and is ignored.
		if (cardDetail == CardDetail.ICC) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException interruptedexception) {

			}
		} else if (cardDetail == CardDetail.MCR) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException interruptedexception) {

			}
		}
		CardReaderController.listener.notifyResultWithData(cardDetail, details);
	}
}
