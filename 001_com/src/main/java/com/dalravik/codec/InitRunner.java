/*
 * Runs sendInit on its own thread, so the caller is not blocked.
 */
package com.dalravik.codec;

final class InitRunner implements Runnable {
	
	private DeviceChannel connection;
	
	InitRunner(DeviceChannel deviceChannel) {
		connection = deviceChannel;
	}
	
	public final void run() {
		connection.sendInit();
	}
}
