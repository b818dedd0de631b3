/*
 * Runnable that holds one String given at construction for use when it runs.
 */
package unnamed;

final class ValueHolderTask implements Runnable {
    private final String value;

    ValueHolderTask(String str) {
        this.value = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Listener listener = CipherModeParts.listener;
        String value = this.value;
    }
}
