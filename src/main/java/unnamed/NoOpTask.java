/*
 * Does nothing when run.
 */
package unnamed;

final class NoOpTask implements Runnable {
    @Override
    public final void run() {
        // Intentionally empty
    }
}
