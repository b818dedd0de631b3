/*
 * Keeps the shared SwipeReader's audio flags in step with system broadcasts: a noisy-audio
 * broadcast marks audio unusable and stops recording, and a headset-plug broadcast clears that
 * mark, records whether a headset with microphone is present and, once the reader's
 * headsetConnected flag is set, tells the listener of plug changes.
 */
package swipe.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Intent receiver used to determine whether the headset has been connected or disconnected.
 */
final class HeadsetReceiver extends BroadcastReceiver
{
	private SwipeReader reader;

	HeadsetReceiver(SwipeReader reader)
	{
		super();

		this.reader = reader;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
		{
			reader.audioNoisy = true;
			reader.stopRecording();
		}

		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
		{
			reader.audioNoisy = false;

			int state = intent.getExtras().getInt("state");
			int microphone = intent.getExtras().getInt("microphone");
			// Both extras must be 1, so headphones without a microphone (state 1, microphone 0)
			// count as disconnected.
			boolean connected = (state == 1 && microphone == 1);
			if(connected == reader.microphoneConnected)
			{
				return; // Prevent successive notifications.
			}
			reader.microphoneConnected = connected;

			if (reader.microphoneConnected)
			{
				// Headset plugged in.
				if(reader.headsetConnected)
				{
					reader.listener.onDevicePlugged();
				}
			}
			else
			{
				// User pulled headset out.
				if(reader.headsetConnected)
				{
					reader.listener.onDeviceUnplugged();
				}

				reader.stopRecording();
			}
		}
	}
}
