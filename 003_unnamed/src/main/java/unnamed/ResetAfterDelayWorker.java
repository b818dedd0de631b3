/*
 * Waits about 500 ms, then resets the owner's reader unless stopped was set meanwhile; an
 * interrupt only shortens the wait.
 */
package unnamed;

final class ResetAfterDelayWorker extends Thread {
	boolean				stopped	= false;
	private Connection	owner;

	ResetAfterDelayWorker(final Connection owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			this.sleep(500);
		} catch (final InterruptedException e) {
		}
		if (!this.stopped) this.owner.reader.reset();
	}
}
