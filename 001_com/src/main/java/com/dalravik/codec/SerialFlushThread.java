package com.dalravik.codec;

/**
 * Discards the buffered input after 500 ms unless the thread has been
 * cancelled in the meantime.
 */
final class SerialFlushThread extends Thread {
	
	private DeviceChannel channel;
	boolean cancelled = false;
	
	/**
	 * Determines the thread's owner.
	 * 
	 * @param conn The connection.
	 */
	SerialFlushThread(DeviceChannel conn) {
		channel = conn;
	}
	
	/**
	 * Waits for 500 ms and resets the input buffer.
	 */
	public final void run() {
		try {
			sleep(500L);
		} catch (InterruptedException e) {}
		if (!cancelled) {
			channel.inputBuffer.reset();
		}
	}
}
