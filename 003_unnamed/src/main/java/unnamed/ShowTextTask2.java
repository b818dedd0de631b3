/*
 * Runnable that passes its stored text to the shared listener's onText when run.
 */
package unnamed;

final class ShowTextTask2 implements Runnable {
    private final String text;

    ShowTextTask2(String str) {
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onText(this.text);
    }
}
