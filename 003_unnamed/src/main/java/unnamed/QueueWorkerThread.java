/*
 * Drains the owner Connection's frame queue in order, waiting on queueLock while it is empty. Each
 * removed frame goes to Connection.transmit, with prepareQueue called once a non-empty queue is
 * seen. Setting stopped ends the loop, checked before and after each wait.
 */
package unnamed;

final class QueueWorkerThread extends Thread {
	boolean				stopped	= false;
	private Connection	owner;

	QueueWorkerThread(final Connection owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		ApduFrame curr = null;
		loop: while (true) {
			while (true) {
				if (this.stopped) break loop;
				if (this.owner.queue.size() > 0) {
					Connection.prepareQueue();
					break;
				}
				synchronized (this.owner.queueLock) {
					try {
						if (this.owner.queue.size() == 0) this.owner.queueLock.wait();
					} catch (final InterruptedException e) {
					}
				}
			}

			if (this.stopped) break loop;

			curr = this.owner.queue.remove(0);
			Connection.transmit(this.owner, curr);
		}

	}
}
