/*
 * Runnable that forwards the stored ErrorCode and message, unchanged, to notifyErrorCode on
 * CardReaderController.listener.
 */
package unnamed;

final class ErrorEvent implements Runnable {
	private final ErrorCode errorCode;
	private final String message;
	
	ErrorEvent(ErrorCode errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}
	
	public void run() {
		CardReaderController.listener.notifyErrorCode(errorCode, message);
	}
}
