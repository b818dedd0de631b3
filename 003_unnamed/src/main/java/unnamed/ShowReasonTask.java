/*
 * Runnable that forwards its boolean and reason string to the shared listener's onReason, so the
 * listener receives both in one call.
 */
package unnamed;

final class ShowReasonTask implements Runnable {
    private final boolean enabled;
    private final String reason;

    ShowReasonTask(boolean enabled, String str) {
        this.enabled = enabled;
        this.reason = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onReason(this.enabled, this.reason);
    }
}
