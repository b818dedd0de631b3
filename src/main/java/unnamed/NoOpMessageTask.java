/*
 * Holds a message and does nothing when run.
 */
package unnamed;

final class NoOpMessageTask implements Runnable {
    private final String message;

    NoOpMessageTask(final String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        // Intentionally empty
    }
}
