/*
 * Runnable that passes the Hashtable given at construction to the shared listener's onParams, as
 * the same object.
 */
package unnamed;

import java.util.Hashtable;

final class ShowParamsTask implements Runnable {
    private final Hashtable params;

    ShowParamsTask(Hashtable hashtable) {
        this.params = hashtable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onParams(this.params);
    }
}
