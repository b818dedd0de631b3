package com.bbpos.emvswipe;

import android.media.AudioManager;

/**
 * Sets the music stream (stream 3) to its maximum minus volumeOffset, without showing any UI.
 */
final class VolumeAdjustRunnable implements Runnable
{
	// Volume Adjust Runnable Class: Runnable implementation for adjusting the audio volume.
	
	private final AudioManager volumeMgr;
	
	VolumeAdjustRunnable(DeviceController controller, AudioManager audioManager)
	{
		// Constructor: Initializes the runnable with the provided controller and audio manager.
		
		this.volumeMgr = audioManager;
	}
	
	public final void run()
	{
		// Run: Sets the music stream volume; if it did not take effect, posts a second attempt that shows the volume UI.
		
        this.volumeMgr.setStreamVolume(3, this.volumeMgr.getStreamMaxVolume(3) - CommandCodes.volumeOffset, 0);
        // Some devices do not apply a silent volume change, so a second attempt is posted that
        // uses the UI-showing flag.
        if (this.volumeMgr.getStreamVolume(3) != this.volumeMgr.getStreamMaxVolume(3) - CommandCodes.volumeOffset)
        {
            DeviceController.handler.post(new VolumeShowRunnable(this, this.volumeMgr));
        }
	}
}
