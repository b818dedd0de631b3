/*
 * Handles the headset-plug broadcast and sets the music stream volume to match. The headset counts
 * as plugged only when both the state extra and the microphone extra are nonzero, and
 * headsetPlugged keeps that result from the last broadcast. On plug it calls
 * CardReaderController.onHeadsetPlugged, picks a per-model offset below the maximum volume, and
 * applies it in one of three ways: by posting a VolumeRestoreTask to CardReaderController.handler,
 * by starting a SpeakerVolumeTask thread, or directly after a 50 ms sleep. On unplug it calls
 * CardReaderController.stopOnline and sets the volume to zero, through a VolumeResetTask thread
 * for three listed models.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class AudioAccess extends BroadcastReceiver {
	boolean headsetPlugged;

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			int state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");
			// Bundle.getInt returns 0 for a missing extra, so a broadcast without the microphone
			// extra, or a headset with no microphone, counts as unplugged.
			headsetPlugged = !(state == 0 || microphone == 0);

			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (headsetPlugged) {
				CardReaderController.onHeadsetPlugged();

				// volumeRestore is the number of steps below getStreamMaxVolume(3). For example, a
				// maximum of 15 with offset 2 gives a volume of 13. The branches are tested in
				// order and the first match wins, so the manufacturer test only applies to models
				// not listed earlier.
				int 
				volumeRestore = 0;
				
				if (Build.MODEL.equalsIgnoreCase("HTC One")) {
					volumeRestore = 4;
				} else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
					volumeRestore = 3;
				} else if (Build.MODEL.equalsIgnoreCase("milestone") ||
							Build.MODEL.equalsIgnoreCase("mb860") ||
							Build.MODEL.equalsIgnoreCase("DROID RAZR") ||
							Build.MODEL.equalsIgnoreCase("droid2") ||
							Build.MODEL.equalsIgnoreCase("GT-P3100") ||
							Build.MODEL.equalsIgnoreCase("GT-P3110") ||
							Build.MODEL.equalsIgnoreCase("GT-P3113") ||
							Build.MODEL.equalsIgnoreCase("GT-I8250") ||
							Build.MODEL.equalsIgnoreCase("GT-S5570I") ||
							Build.MODEL.equalsIgnoreCase("ME525+")) {
					volumeRestore = 2;
				} else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") ||
							Build.MODEL.equalsIgnoreCase("Galaxy Nexus"))
					volumeRestore = 1;
				else if (Build.MODEL.equalsIgnoreCase("GT-P7510") ||
							Build.MODEL.equalsIgnoreCase("U9500") ||
							Build.MODEL.equalsIgnoreCase("T9200") ||
							Build.MODEL.equalsIgnoreCase("MT870") ||
							Build.MODEL.equalsIgnoreCase("GT-I9300") ||
							Build.MODEL.equalsIgnoreCase("GT-I9500") ||
							Build.MODEL.equalsIgnoreCase("GT-I9505") ||
							Build.MODEL.equalsIgnoreCase("GT-S7568") || 
							Build.MODEL.equalsIgnoreCase("ZTE N881E") || 
							Build.MODEL.equalsIgnoreCase("XT1058") || 
							Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
					volumeRestore = 1;
				} else {
					volumeRestore = 0;
				}

				// For this one model the volume is set on CardReaderController.handler by
				// VolumeRestoreTask, which applies the same maximum-minus-offset value after its
				// own 50 ms pause.
				if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
					CardReaderController.handler.post(new VolumeRestoreTask(audioManager, volumeRestore));
				} else {
					if (Build.MODEL.equalsIgnoreCase("SPH-D600") ||
							Build.MODEL.equalsIgnoreCase("SPH-M830") ||
							Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						(new Thread(new SpeakerVolumeTask(audioManager, volumeRestore))).start();
					} else {
						// Blocks the receiving thread for 50 ms before setting the volume. An
						// interrupt is printed and the volume is still set.
						try {
							Thread.sleep(50L);
						} catch (InterruptedException interruptedexception) {
							interruptedexception.printStackTrace();
						}

						// Stream 3 is AudioManager.STREAM_MUSIC, and flags 0 set the level without
						// showing volume UI.
						audioManager.setStreamVolume(3, audioManager
						.getStreamMaxVolume(3) - volumeRestore, 0);
					}
				}
			} else {
				// On unplug the stream is dropped to zero rather than restored to an earlier
				// level.
				CardReaderController.stopOnline();
				if (Build.MODEL.equalsIgnoreCase("SPH-D600") ||
						Build.MODEL.equalsIgnoreCase("SPH-M830") ||
						Build.MODEL.equalsIgnoreCase("SPH-M950")) {
					(new Thread(new VolumeResetTask(audioManager))).start();
				} else {
					audioManager.setStreamVolume(3, 0, 0);
				}
			}
		}
	}
}
