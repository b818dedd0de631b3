/*
 * A Runnable whose run returns at once with no effect.
 */
package unnamed;

final class EmptyRunnable implements Runnable {
   public final void run() {}
}
