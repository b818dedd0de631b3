/*
 * Runnable that holds the String array given at construction for use when it runs.
 */
package unnamed;

final class ValueArrayTask implements Runnable {
    private final String[] values;

    ValueArrayTask(String[] values) {
        this.values = values;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Listener listener = CipherModeParts.listener;
        String[] values = this.values;
    }
}
