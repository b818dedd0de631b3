/*
 * Plays one command as audio, then arms a retry for the sender's pending packet. run replaces the
 * sender's shared AudioTrack with a new static-mode track that holds the command bytes and starts
 * playback. It then sleeps for about the playing time, so the retry thread starts only after the
 * sound has finished.
 */
package com.bbpos.bluetooth;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlayTask implements Runnable
{
	private final byte[] command;
	private CommandSender sender;
	private static boolean	stopped = false;
	AudioPlayTask(CommandSender parent,
			byte[] packet) {
		sender = parent;
		command = packet;
	}
	
	@Override
	public void run() {
		synchronized (this) {
			int sampleDelay = 0;
			if (!stopped) {				
				if (sender.audioTrack != null) {
					try {
						sender.audioTrack.stop();
						sender.audioTrack.release();
						sender.audioTrack = null;
					} catch (Exception e) {}
				}

				int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, 
						AudioFormat.ENCODING_PCM_8BIT);

				// A static-mode track plays only what fits in its buffer, so the buffer holds the
				// whole command and is never smaller than the platform minimum.
				int buffSize = Math.max(bufferSize, command.length);
				sender.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
									AudioFormat.ENCODING_PCM_8BIT, buffSize, AudioTrack.MODE_STATIC);
				sender.audioTrack.setStereoVolume(1.0f, 1.0f);
				sender.audioTrack.write(command, 0, command.length);
				sender.audioTrack.play();
			} else {
				try {
					sender.audioTrack.write(command, 0, command.length);
				} catch (Exception e) {}
			}

			int sampleLength = command.length;
			try {
				// Stereo 8-bit audio at 44100 Hz uses 88200 bytes per second, so 4410 bytes gives
				// 50 ms and the thread sleeps 350 ms.
				sampleDelay = (int)Math.ceil((1000.0 * (double)sampleLength)/88200.0);
				Thread.sleep(sampleDelay + 300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// start packet retry thread after playback has completed
		if (sender.currentPacket != null && sender.currentPacket instanceof Packet) {
			if (sender.sendThread != null) {
				sender.sendThread.cancel();
				sender.sendThread = null;
			}
			// The retry thread gets a copy of the packet marked with flag 1.
			Packet sentPacket = (Packet) ((Packet) sender.currentPacket).copy();
			sentPacket.setFlag((byte) 1);
			sender.sendThread = new RetryThread(sender, sentPacket);
			sender.sendThread.start();
		}
	}
}
