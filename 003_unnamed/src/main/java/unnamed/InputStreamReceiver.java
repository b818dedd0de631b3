package unnamed;

import java.io.InputStream;

/**
 * Reads a plain input stream on its own thread and passes every chunk to the listener.
 */
final class InputStreamReceiver extends ControllableTask {
	InputStream stream;
	DataListener listener;
	/**
	 * Written by stop and read by the poller thread, so it is volatile; the poller may make one
	 * more pass before it sees the change.
	 */
	volatile boolean stopped = false;
	
	protected InputStreamReceiver(DataListener listener, InputStream stream){
		this.listener = listener;
		this.stream = stream;
	}
	
	@Override
	protected final void start() {
		(new Thread(new InputStreamPoller(this))).start();
	}
	
	@Override
	protected final void stop() {
		stopped = true;
	}
}
