package com.dalravik.codec;

/** The thread that processes the client command queue. */
final class CommandQueueThread extends Thread {
	
	private DeviceChannel channel;
	boolean stopped = false;
	
	/**
	 * Constructor.
	 * 
	 * @param conn The connection.
	 */
	CommandQueueThread(DeviceChannel conn) {
		channel = conn;
	}
	
	/**
	 * Process commands from the queue when it is not empty.
	 */
	public final void run() {
		// Waits on queueLock while the queue is empty; a notify or stop flag re-checks before
		// taking the next packet.
		while (!stopped) {
			while (!stopped) {
				if (channel.pendingCommands.size() <= 0) {
					synchronized (channel.queueLock) {
						try {
							channel.queueLock.wait();
						} catch (InterruptedException e) {}
					}
					continue;
				}
				break;
			}
			if (!stopped) {
				Packet packet = (Packet) channel.pendingCommands.remove(0);
				// Called on this thread, so a blocking handshake in sendInit stalls the whole
				// queue.
				channel.sendPacket(packet);
			}
		}
	}
}
