/*
 * When run, passes the stored display prompt to the shared listener's onPrompt callback.
 */
package unnamed;

final class NotifyPromptTask implements Runnable {
    private final DisplayMessage2 prompt;

    NotifyPromptTask(final DisplayMessage2 prompt) {
        this.prompt = prompt;
    }

    @Override
    public final void run() {
        ReaderController.listener.onPrompt(this.prompt);
    }
}
