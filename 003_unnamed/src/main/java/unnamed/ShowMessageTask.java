/*
 * Runnable that hands a stored RawEvent to the shared listener's onRawEvent when run.
 */
package unnamed;

final class ShowMessageTask implements Runnable {
    private final RawEvent message;

    ShowMessageTask(RawEvent rawEvent) {
        this.message = rawEvent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onRawEvent(this.message);
    }
}
