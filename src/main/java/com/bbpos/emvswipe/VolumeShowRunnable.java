package com.bbpos.emvswipe;

import android.media.AudioManager;

/**
 * Retries the volume setting with flag 1 so that the volume panel is shown.
 */
final class VolumeShowRunnable implements Runnable
{
	// VolumeShowRunnable class: Runnable implementation for displaying volume adjustment.
	
	private final AudioManager volumeMgr;

	VolumeShowRunnable(VolumeAdjustRunnable volumeAdjustRunnable, AudioManager audioManager) {
		// Constructor: Initializes the runnable with the provided volume adjust runnable and audio manager.
		
		this.volumeMgr = audioManager;
	}

	public final void run()
	{
		// Run: Executes the volume display action.
		
		this.volumeMgr.setStreamVolume(3, this.volumeMgr.getStreamMaxVolume(3) - CommandCodes.volumeOffset, 1);
	}
}
