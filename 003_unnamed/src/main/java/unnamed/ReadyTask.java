/*
 * Runnable whose only job is to call ReaderSession.start when executed.
 */
package unnamed;

final class ReadyTask implements Runnable {
	@Override
	public final void run() {
		ReaderSession.start();
	}
}
