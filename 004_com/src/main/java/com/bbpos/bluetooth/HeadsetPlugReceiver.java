/*
 * Responds to headset plug broadcasts for a reader attached through the audio jack. When a jack
 * device with a microphone appears, it cancels the controller's current operation and sets music
 * volume to the maximum minus a per-model offset. When the device goes away, it stops the device
 * and mutes the music stream. A few models apply the volume through the controller's handler or on
 * a separate thread rather than inline.
 */
package com.bbpos.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

/**
 * The Class HeadsetPlugReceiver.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
	boolean headsetPlugged;

	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
			int state = intent.getExtras().getInt("state");
			int hasMic = intent.getExtras().getInt("microphone");
			// A plug event counts only if its microphone extra is nonzero, so a headset without a
			// microphone is handled as unplugged.
			headsetPlugged = state == 0 || hasMic == 0 ? false : true;

			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (headsetPlugged) {
				// Headset plugged in
				WisePadController.getInstance().notifyCancel();
				// The offset is subtracted from the maximum volume. With a maximum of 15, an HTC
				// One gets 11, and unlisted models get 0, which means full volume.
				int volume = 0;
				if (Build.MODEL.equalsIgnoreCase("HTC One")) {
					volume = 4;
				} else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
					volume = 3;
				} else if (Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("mb860")
								|| Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2")
								|| Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110")
								|| Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-I8250")
								|| Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("ME525+")) {
					volume = 2;
				} else if (Build.MANUFACTURER.equalsIgnoreCase("motorola")
						|| Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
						|| Build.MODEL.equalsIgnoreCase("GT-P7510")
						|| Build.MODEL.equalsIgnoreCase("U9500")
						|| Build.MODEL.equalsIgnoreCase("T9200")
						|| Build.MODEL.equalsIgnoreCase("MT870")
						|| Build.MODEL.equalsIgnoreCase("GT-I9300")
						|| Build.MODEL.equalsIgnoreCase("GT-I9500")
						|| Build.MODEL.equalsIgnoreCase("GT-I9505")
						|| Build.MODEL.equalsIgnoreCase("GT-S7568")
						|| Build.MODEL.equalsIgnoreCase("ZTE N881E")
						|| Build.MODEL.equalsIgnoreCase("XT1058")
						|| Build.MODEL.equalsIgnoreCase("HTC One_M8")
					) {
					// The branches are tested in order, so a Motorola model named in the earlier
					// list, such as "milestone", keeps offset 2 and does not get the
					// manufacturer-wide 1.
					volume = 1;
				}
				final int v = volume;
				// GT-I8250 already has offset 2 from the list above; only the way the volume is
				// applied differs here.
				if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
					WisePadController.handler.post(new SetVolumeRunnable(this, audioManager, v));
				} else if (Build.MODEL.equalsIgnoreCase("SPH-D600")
						|| Build.MODEL.equalsIgnoreCase("SPH-M830")
						|| Build.MODEL.equalsIgnoreCase("SPH-M950")) {
					Thread setVolumeThread = new Thread(new DelayedSetVolumeRunnable(this, audioManager, v));
					setVolumeThread.start();
				} else {
					// set volumes
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
							- v, 0);
				}
				return;
			} else {
				// Headset unplugged
				WisePadController controller = WisePadController.getInstance();
				// The device is stopped before the music stream is muted.
				controller.stopDevice();
				if (Build.MODEL.equalsIgnoreCase("SPH-D600")
						|| Build.MODEL.equalsIgnoreCase("SPH-M830")
						|| Build.MODEL.equalsIgnoreCase("SPH-M950")) {
					Thread setVolumeThread = new Thread(new ResetVolumeRunnable(this, audioManager));
					setVolumeThread.start();
				} else
					// unset volume
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
		}
	}
}
