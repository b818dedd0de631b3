/*
 * Runnable that passes its stored string to the listener's notifyOnlineRequest.
 */
package unnamed;

final class OnlineRequestEvent implements Runnable {
	private final String message;

	OnlineRequestEvent(String string) {
		message = string;
	}

	public void run() {
		CardReaderController.listener.notifyOnlineRequest(message);
	}
}
