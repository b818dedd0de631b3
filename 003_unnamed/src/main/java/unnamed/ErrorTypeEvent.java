/*
 * Runnable that passes its stored ErrorType to the listener's notifyError.
 */
package unnamed;

final class ErrorTypeEvent implements Runnable {
	private final ErrorType errorType;

	ErrorTypeEvent(ErrorType errorType) {
		this.errorType = errorType;
	}

	public void run() {
		CardReaderController.listener.notifyError(errorType);
	}
}
