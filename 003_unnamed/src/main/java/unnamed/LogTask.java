/*
 * Runnable that writes the message given at construction through Settings.log.
 */
package unnamed;

final class LogTask implements Runnable {
    private final String message;

    LogTask(String str) {
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Settings.log(this.message);
    }
}
