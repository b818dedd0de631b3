/*
 * Rewrites a payload after its delay unless the channel cancelled it first. Each run that resends
 * starts a replacement in pendingSend, and the channel's retryCount caps the chain. When the cap
 * is hit, it reports TIMEOUT and wakes the threads waiting on responseLock and queueLock.
 */
package com.dalravik.codec;

final class ResendThread extends Thread {

	private DeviceChannel channel;
	byte[] payload;
	int retryDelay, extraDelay = 0;
	boolean cancelled = false;

	public ResendThread(DeviceChannel connection, byte[] data, int delay) {
		channel = connection;
		payload = data;
		retryDelay = delay;
	}

	public final void run() {
		// A zero delay, as set for NONE, reports UNKNOWN and does not resend.
		if (retryDelay == 0) {
			channel.callback.notifyFailureCode(ErrorCode.UNKNOWN);
			return;
		}
		try {
			sleep(retryDelay);
		} catch (InterruptedException e) {
		}
		if (extraDelay > 0) {
			try {
				sleep(extraDelay);
			} catch (InterruptedException e) {
			}
		}
		if (!cancelled) {
			// While the calibrator is running, no resend happens; the calibrator waiter is told it
			// failed.
			if (DeviceCalibrator.running) {
				if (!channel.handshakeDone) {
					synchronized (channel.responseLock) {
						channel.responseLock.notify();
					}
				}
				DeviceCalibrator.notifyWaiter(false);
			} else {
				// With the AUDIO delay of 1000 ms and a count starting at 0, resends go out at
				// about 1, 2, 3 and 4 seconds, and the run at 5 seconds reports TIMEOUT.
				if (channel.retryCount < 4) {
					if (channel.type == ConnectionType.AUDIO) {
						AudioPlayer audioPlayer = (AudioPlayer) channel.transmitter;
						audioPlayer.toggleBoost();
					}
					channel.retryCount++;
					channel.pendingSend = new ResendThread(channel, payload, retryDelay);
					channel.pendingSend.start();
					channel.write(payload);
				} else {
					// The message text is built but not passed on
					new StringBuilder("timeout data: ").append(ByteEncoder.toHex(payload)).toString();
					channel.callback.notifyPong();
					if (channel.type == ConnectionType.AUDIO) {
						channel.reset();
					}
					channel.callback.notifyFailureCode(ErrorCode.TIMEOUT);
					// This ends the wait in sendInit. The queueLock notify then lets a thread
					// waiting on that lock re-check.
					if (!channel.handshakeDone) {
						synchronized (channel.responseLock) {
							channel.responseLock.notify();
						}
					}
					synchronized (channel.queueLock) {
						channel.queueLock.notify();
					}
				}
			}
		}
	}
}
