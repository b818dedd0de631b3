/*
 * Polls a PipedInputStream on a background thread and hands each batch of available bytes to the
 * DataCallback. Every start2 call starts a new thread. stop only sets the volatile flag, which the
 * loop checks between polls; it neither closes the stream nor waits for the thread.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.PipedInputStream;

public class PipedDataReceiver extends InputPump {
	private static final String TAG = PipedDataReceiver.class.getName();
	private DataCallback handler;
	private PipedInputStream inputStream;
	private volatile boolean stopped = false;
	
	protected PipedDataReceiver(DataCallback callback, PipedInputStream inputStream) {
		this.handler = callback;
		this.inputStream = inputStream;
	}
	
	@Override
	protected final void start2() {
		Thread receiveThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				// The loop ends after stop() sets the flag or on an I/O error; other exceptions are
				// logged and polling continues.
				while (!PipedDataReceiver.this.stopped) {
					try {
						int numberOfBytes = inputStream.available();
						if (numberOfBytes > 0) {
							// The buffer is sized from available() and read in one call; when
							// nothing is waiting, the thread sleeps 10 ms before polling again.
							byte[] buffer = new byte[numberOfBytes];
							inputStream.read(buffer);
							log("Receive data : " + HexUtil2.toHex(buffer));
							handler.onDataReceived(buffer);
						}
						else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								log("Receive data exception : " + e.getMessage());
							}
						}
					}
					catch (IOException e) {
						log("Receive data IO exception : " + e.getMessage());
						return;
					}
					catch (Exception e) {
						log("Receive data exception : " + e.getMessage());
					}
				}
			}
		});
		receiveThread.start();
	}

	@Override
	protected final void stop() {
		stopped = true;
	}

	// Diagnostic messages are discarded.
	private void log(String message) {
	}
}
