/*
 * Runnable whose only action is loading the shared Settings through Settings.load.
 */
package unnamed;

final class InitTask2 implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        Settings.load();
    }
}
