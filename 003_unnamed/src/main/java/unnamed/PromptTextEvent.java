/*
 * Keeps a PromptType and a message, but its run only reads the listener into a local and makes no
 * callback.
 */
package unnamed;

final class PromptTextEvent implements Runnable {
	private final PromptType promptType;
	private final String result;
	
	PromptTextEvent(PromptType promptType, String message) {
		this.promptType = promptType;
		result = message;
	}

	public void run() {
		Callback l = CardReaderController.listener;
	}
}
