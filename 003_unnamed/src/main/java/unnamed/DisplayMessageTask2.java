/*
 * Runnable that hands the message given at construction to the shared listener's showText.
 */
package unnamed;

final class DisplayMessageTask2 implements Runnable {
    private final String message;

    DisplayMessageTask2(String str) {
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.showText(this.message);
    }
}
