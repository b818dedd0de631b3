/*
 * Runnable that delivers one stored InputEvent to the shared listener's onInputEvent when run.
 */
package unnamed;

final class InputEventTask implements Runnable {
    private final InputEvent event;

    InputEventTask(InputEvent inputEvent) {
        this.event = inputEvent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onInputEvent(this.event);
    }
}
