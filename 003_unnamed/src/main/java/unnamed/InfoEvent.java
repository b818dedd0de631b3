/*
 * Runnable that passes its stored string to the listener's notifyInfo.
 */
package unnamed;

final class InfoEvent implements Runnable {
	private final String emvDetail;
	
	InfoEvent(String emvDetail) {
		this.emvDetail = emvDetail;
	}
	
	public void run() {
		CardReaderController.listener.notifyInfo(emvDetail);
	}
}
