/*
 * Runnable that shows the masked card number from a parameter string through listener.showText, or
 * empty text when disabled; a missing maskedPAN entry also shows as empty.
 */
package unnamed;

final class ShowMaskedPanTask implements Runnable {
    private final boolean enabled;
    private final String maskedPan;

    ShowMaskedPanTask(boolean enabled, String str) {
        this.enabled = enabled;
        this.maskedPan = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.enabled) {
            CipherModeParts.listener.showText("");
            return;
        }
        String pan = (String) CipherModeParts.parseParams(this.maskedPan).get("maskedPAN");
        if (pan == null) {
            pan = "";
        }
        // show padding digits as X and drop the trailing ones
        while (pan.contains("f")) {
            pan = pan.replace("f", "X");
        }
        while (pan.contains("F")) {
            pan = pan.replace("F", "X");
        }
        // For example "1234FFFF5678FFFF" becomes "1234XXXX5678": inner padding stays as X and only
        // the trailing X are removed.
        while (pan.endsWith("X")) {
            pan = pan.substring(0, pan.length() - 1);
        }
        CipherModeParts.listener.showText(pan);
    }
}
