package com.bbpos.bluetooth;

import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * The Class CommandSender.
 */
final class CommandSender {
	
	/** The audio track. */
	AudioTrack	audioTrack;
	
	/** The Constant initBytes. */
	final protected static byte[] initBytes = new byte[] { 100, 100, 0x69, 110, 0x67, 0 };
	
	/** The current packet. */
	Packet currentPacket;

	/** The send thread. */
	RetryThread sendThread;
	
	/**
	 * Keeps only the last 20 commands; the oldest is dropped first.
	 */
	private ArrayList<QueuedCommand> debug_outgoing = new ArrayList<QueuedCommand>();

	/** The awaiting ack. */
	private boolean							awaitingAck;

	/** The listener. */
	WisePadController	listener;

	/** The retry count. */
	int retryCount;

	/**
	 * Queue command for send.
	 *
	 * @param c the command to queue
	 * @return true, if command was queued successfully
	 */
	protected final boolean send(QueuedCommand c) {
		// if packet, check if there is pending packet yet
		if (currentPacket != null && c instanceof Packet)
			return false;

		// Other commands pass while a Packet is outstanding.
		if (c instanceof Packet)
			awaitingAck = false;
		retryCount = 0;

		queuePacket(c);
		return true;
	}

	/**
	 * Plays the command and keeps it in the debug history.
	 */
	final void queuePacket(QueuedCommand c) {
		// Any pending retry is cancelled; AudioPlayTask starts a new one after playback.
		if (sendThread != null) {
			sendThread.cancel();
			sendThread = null;
		}

		if (c instanceof Packet) {
			currentPacket = (Packet) c;
		}
		
		byte[] command = c.getAudioBytes();
		Thread soundThread = new Thread(new AudioPlayTask(this, command));
		soundThread.start();
		
		// debug history of the last commands
		debug_outgoing.add(c);
		if (debug_outgoing.size() > 20) {
			debug_outgoing.remove(0);
		}
	}
	
	protected final byte currentCommand() {
		if (currentPacket != null)
			return currentPacket.getCommand();
		else
			return -1;
	}

	/**
	 * Reset.
	 */
	protected final void reset() {		
		currentPacket = null;
		if (sendThread != null) {
			sendThread.cancel();
			sendThread = null;
		}		
	}

	/**
	 * On response.
	 *
	 * @param resp the response packet
	 */
	protected final void onResponse(ResponsePacket resp) {
		// && binds tighter than ||, so a 0xF1 code clears the packet whatever its command.
		if (currentPacket != null && resp.getCommand() == currentPacket.getCommand()
				|| resp.getCode() == (byte) 0xF1) {
			reset();
		}
	}

	/**
	 * User to retry packet when failed due to link (bad checksum). 
	 * Subsequent retry handled by response Timeout thread.
	 */
	protected final void retry() {
		if (currentPacket == null)
			return;

		if (sendThread != null) {
			sendThread.cancel();
			sendThread = null;
		}

		// Kept because reset() clears currentPacket; queuePacket sets it again.
		Packet tmpPacket = currentPacket;
		reset();

		// Counts 0 to 3 allow four replays; the next failure reports CRC_ERROR with no packet left
		// pending.
		if (retryCount >= 4) {
			listener.notifyError(CommandError.CRC_ERROR, "");
			return;
		}
		
		retryCount++;
		queuePacket(tmpPacket);
	}
}
