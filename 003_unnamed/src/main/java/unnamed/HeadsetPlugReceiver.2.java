package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

/**
 * headsetEvent becomes true on the first plug broadcast and is never cleared here. micPlugged
 * follows the latest broadcast only.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
	
	boolean headsetEvent;
	boolean micPlugged;
	private BBDeviceController controller;
	
	HeadsetPlugReceiver(BBDeviceController controller) {
		headsetEvent = false;
		micPlugged = false;
		this.controller = controller;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			headsetEvent = true;
			int plugState = intent.getExtras().getInt("state");
			int mic = intent.getExtras().getInt("microphone");
			// A headset counts as plugged only when both extras are nonzero. A plugged headphone
			// without a microphone takes the unplugged branch.
			if (plugState != 0 && mic != 0) {
				micPlugged = true;
			} else {
				micPlugged = false;
			}
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (micPlugged) {
				if (controller.headsetConnected) {
					controller.stopAllModes();
				}
				if (controller.getMode() != null && controller.getMode() == ReaderMode.AUDIO) {
					controller.applyStreamVolume();
				}
			} else {
				if (controller.headsetConnected) {
					controller.releaseAll();
				}
				// The session stops on every unplug, even when controller.headsetConnected is
				// false.
				controller.modeManager.stopSession();
				if (AudioSettings.resetInBackground) {
		            final Thread t = new Thread(new VolumeResetTask(am));
		            t.start();
				} else {
					// vivo S11t gets the music stream at maximum, other models at zero
		            if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
		            	am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
					} else {
						am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					}
	            }
				// This runs after the stream volume is set above. When the reset runs on a thread,
				// the two may happen in either order.
				if (AudioSettings.restoreOnUnplug) {
					AudioSettings.restore();
				}
			}
		}
	}
}
