/*
 * Runnable that passes the status string from construction to the shared listener's onStatus.
 */
package unnamed;

final class ShowStatusTask2 implements Runnable {
    private final String status;

    ShowStatusTask2(String str) {
        this.status = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onStatus(this.status);
    }
}
