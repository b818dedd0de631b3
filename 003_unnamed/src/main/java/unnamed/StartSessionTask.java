/*
 * Runnable that starts a session. It sets serialMode when debugMode is on and runs
 * CipherModeParts.prepare while starting is true. It then sets useDriver and builds a new ju
 * controller from the shared context and the given forwarder, before passing the parameters to it.
 */
package unnamed;

import java.util.Hashtable;

final class StartSessionTask implements Runnable {
    private CipherModeParts terminal;
    private final ReaderEventForwarder mode;
    private final Hashtable params;

    StartSessionTask(CipherModeParts cipherModeParts, ReaderEventForwarder readerEventForwarder, Hashtable hashtable) {
        this.terminal = cipherModeParts;
        this.mode = readerEventForwarder;
        this.params = hashtable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (Settings.debugMode) {
            CipherModeParts.serialMode = true;
        }
        CipherModeParts.starting = true;
        CipherModeParts cipherModeParts = this.terminal;
        CipherModeParts.prepare();
        CipherModeParts.starting = false;
        CipherModeParts.useDriver = true;
        CipherModeParts.controller = new ju(CipherModeParts.context, this.mode);
        CipherModeParts.controller.j(true);
        CipherModeParts.controller.k(this.params);
        // controller.l is called only for a non-empty Settings.rawCommand, which must not be null
        // because equals is called on it.
        if (!Settings.rawCommand.equals("")) {
            CipherModeParts.controller.l(Settings.rawCommand);
        }
    }
}
