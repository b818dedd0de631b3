/*
 * Runnable that forwards the stored ErrorType and message to notifyErrorText on
 * CardReaderController.listener; the text variant of ErrorTypeEvent.
 */
package unnamed;

final class ErrorTypeTextEvent implements Runnable {
	private final ErrorType errorType;
	private final String message;

	ErrorTypeTextEvent(ErrorType type, String message) {
		errorType = type;
		this.message = message;
	}

	public void run() {
		CardReaderController.listener.notifyErrorText(errorType, message);
	}
}
