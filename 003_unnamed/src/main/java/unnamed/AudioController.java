/*
 * Tracks one outstanding DataPacket on the audio link and resends it on request. enqueue cancels
 * any running SendThread, records a DataPacket as lastPacket, and starts a SendRunnable thread
 * carrying the bytes from deriveFirstKey. onResponse clears the pending packet when a response has
 * the same command id or status -15. retry resends lastPacket until retryCount reaches four, then
 * reports CRC_ERROR through CardReaderController.
 */
package unnamed;

import android.media.AudioTrack;

import java.util.ArrayList;

final class AudioController {
	AudioTrack audioTrack;
	SendThread sendThread;
	DataPacket lastPacket;
	int retryCount;
	private boolean ackPending;
	
	protected static final byte[] header;
	static {
		// Six bytes: five ASCII letters followed by a zero byte.
		header = new byte[] { (byte) 'd', (byte) 'd', (byte) 'i', (byte) 'n', (byte) 'g', 0 };
		byte[] reset = {
			(byte) 0xc4, (byte) 0x4b, (byte) 0x86, (byte) 0x6e
		};
	}
	
	/**
	 * Refuses a new DataPacket while lastPacket is still set and returns false; other packet types
	 * return true. retryCount is reset to zero so that each fresh send starts with the full retry
	 * budget.
	 */
	protected static boolean send(CipherState packet) {
		if (((AudioController) null).lastPacket != null && packet instanceof DataPacket) {
			return false;
		}
		
		if (packet instanceof DataPacket) {
			((AudioController) null).ackPending = false;
		}
		((AudioController) null).retryCount = 0;
		((AudioController) null).enqueue(packet);
		return true;
	}

	/**
	 * The running SendThread is cancelled first, so only the newest send proceeds. lastPacket
	 * changes only for a DataPacket, so any other packet type leaves the pending one in place.
	 */
	final void enqueue(CipherState packet) {
		if (sendThread != null) {
			SendThread.cancel(sendThread);
			sendThread = null;
		}
		if (packet instanceof DataPacket)
			lastPacket = (DataPacket) packet;

		byte[] tmp = packet.deriveFirstKey();

		new Thread(new SendRunnable(this, tmp)).start();
		ArrayList tmpList = new ArrayList();
		tmpList.add(packet);
		if (tmpList.size() > 20) {
			tmpList.remove(0);
		}
	}

	/**
	 * Returns -1 when no packet is pending, so callers can tell "none" from a real id.
	 */
	protected static byte getCommandId() {
		if (((AudioController) null).lastPacket != null)
			return ((AudioController) null).lastPacket.getCommandId();

		return -1;
	}

	protected final void reset() {
		lastPacket = null;
		if (sendThread != null) {
			SendThread.cancel(sendThread);
			sendThread = null;
		}
	}

	/**
	 * A status of -15 clears the pending packet whatever its command id; otherwise the ids must
	 * match.
	 */
	protected static void onResponse(CipherStateImpl response) {
		if ((((AudioController) null).lastPacket != null && response
				.getCommandId() == ((AudioController) null).lastPacket
				.getCommandId())
				|| response.getStatus() == -15)
			((AudioController) null).reset();
	}

	protected static void retry() {
		if (((AudioController) null).lastPacket != null) {
			if (((AudioController) null).sendThread != null) {
				SendThread.cancel(((AudioController) null).sendThread);
				((AudioController) null).sendThread = null;
			}
			DataPacket dataPacket = ((AudioController) null).lastPacket;
			((AudioController) null).reset();
			// retryCount survives reset, so it counts 0, 1, 2, 3 over four resends; the fifth call
			// reports CRC_ERROR and leaves nothing pending.
			if (((AudioController) null).retryCount >= 4) {
				CardReaderController.notifyErrorCode(ErrorCode.CRC_ERROR, "");
				return;
			}
			++((AudioController) null).retryCount;
			((AudioController) null).enqueue(dataPacket);
		}
	}

	// Replaces any running send thread with one that sends a copy of the packet flagged with 1.
	static void startSendThread(AudioController controller, DataPacket packet) {
		if (controller.sendThread != null) {
			SendThread.cancel(controller.sendThread);
			controller.sendThread = null;
		}
		DataPacket copy = (DataPacket) packet.copy();
		copy.setFlag((byte) 1);
		controller.sendThread = new SendThread(controller, copy);
		controller.sendThread.start();
	}
}
