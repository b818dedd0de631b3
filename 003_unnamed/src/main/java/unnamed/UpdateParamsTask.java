/*
 * Runnable that hands the Hashtable given at construction to the shared listener's onParamsUpdate
 * when run.
 */
package unnamed;

import java.util.Hashtable;

final class UpdateParamsTask implements Runnable {
    private final Hashtable params;

    UpdateParamsTask(Hashtable hashtable) {
        this.params = hashtable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onParamsUpdate(this.params);
    }
}
