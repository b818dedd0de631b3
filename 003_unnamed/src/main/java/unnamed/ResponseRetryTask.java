/*
 * Waits about 100 ms, then calls retryRequest on the parts' callback. An interrupt only shortens
 * the wait, and the retry still happens.
 */
package unnamed;

final class ResponseRetryTask implements Runnable {
    private CipherNameParts parts;

    ResponseRetryTask(final CipherNameParts parts) {
        this.parts = parts;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(100);
        } catch (final InterruptedException ignored) {
            // Intentionally ignored
        }
        this.parts.callback.retryRequest();
    }
}
