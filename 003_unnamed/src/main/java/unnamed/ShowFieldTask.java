/*
 * Runnable that forwards a TransactionEvent and its parameter Hashtable together, unchanged, to
 * the shared listener's onEvent.
 */
package unnamed;

import java.util.Hashtable;

final class ShowFieldTask implements Runnable {
    private final TransactionEvent field;
    private final Hashtable params;

    ShowFieldTask(TransactionEvent transactionEvent, Hashtable hashtable) {
        this.field = transactionEvent;
        this.params = hashtable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onEvent(this.field, this.params);
    }
}
