/*
 * Sends data as sound: each send starts a new thread running AudioPlaybackTask, which reads track,
 * listener, host and boosted from this object.
 */
package unnamed;

import android.media.AudioTrack;

final class AudioSender extends DataSender {
	AudioTrack track;
	DataListener listener;
	BBDeviceController host;
	boolean boosted;

	protected AudioSender(BBDeviceController host, DataListener listener) {
		this.host = host;
		this.listener = listener;
	}
	
	@Override
	protected final void send(byte[] data) {
		(new Thread(new AudioPlaybackTask(this, data))).start();
	}
	
	protected final void toggleBoost() {
		boosted = !boosted;
	}
	
	protected final void resetBoost() {
		boosted = false;
	}

    /**
     * Static, so playbacks from all senders take turns.
     */
    static final Object lock = new Object();
}
