/*
 * Runnable whose only job is to call ReaderSession.cleanup when executed.
 */
package unnamed;

final class CleanupTask implements Runnable {
	@Override
	public final void run() {
		ReaderSession.cleanup();
	}
}
