/*
 * Runnable that passes its stored text to the shared listener's onUpdateText.
 */
package unnamed;

final class UpdateTextTask implements Runnable {
    private final String text;

    UpdateTextTask(String str) {
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onUpdateText(this.text);
    }
}
