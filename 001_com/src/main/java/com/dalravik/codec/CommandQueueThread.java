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
			Packet packet = null;
			synchronized (channel.queueLock) {
				while (!stopped && channel.pendingCommands.size() <= 0) {
					try {
						channel.queueLock.wait();
					} catch (InterruptedException e) {}
				}
				if (!stopped) {
					packet = (Packet) channel.pendingCommands.remove(0);
				}
			}
			if (packet != null) {
				// Called on this thread, so a blocking handshake in sendInit stalls the whole
				// queue.
				channel.sendPacket(packet);
			}
		}
	}
}
