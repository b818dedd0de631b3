/*
 * Teardown after a read failure. disconnect must come before disconnectGatt, because
 * disconnectGatt's state 0 would make disconnect return at once.
 */
package unnamed;

final class ResetTask implements Runnable {
    private ReadThread reader;

    ResetTask(ReadThread reader) {
        this.reader = reader;
    }

    public final void run() {
        this.reader.link.disconnect();
        this.reader.link.disconnectGatt();
    }
}
