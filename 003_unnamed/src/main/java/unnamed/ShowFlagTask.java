/*
 * Runnable that passes one boolean to the shared listener's onFlag when run.
 */
package unnamed;

final class ShowFlagTask implements Runnable {
    private final boolean flag;

    ShowFlagTask(boolean flag) {
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CipherModeParts.listener.onFlag(this.flag);
    }
}
