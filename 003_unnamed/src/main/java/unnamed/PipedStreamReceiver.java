package unnamed;

import java.io.PipedInputStream;

/**
 * Same as the plain stream receiver, but for a piped stream.
 */
final class PipedStreamReceiver extends ControllableTask {
	PipedInputStream stream;
	DataListener listener;
	/**
	 * Volatile, so the poller sees the stop on a later pass.
	 */
	volatile boolean stopped = false;
	
	protected PipedStreamReceiver(DataListener listener, PipedInputStream stream){
		this.listener = listener;
		this.stream = stream;
	}
	
	@Override
	protected final void start() {
		(new Thread(new PipedStreamPoller(this))).start();
	}
	
	@Override
	protected final void stop() {
		stopped = true;
	}
}
