/*
 * Sets the music stream (3) to its maximum minus level after a 50 ms pause; AudioAccess posts it
 * to CardReaderController.handler. For example, a maximum of 15 with level 4 gives 11.
 */
package unnamed;

import android.media.AudioManager;

final class VolumeRestoreTask implements Runnable {
	private final AudioManager audioManager;
	private final int level;
	
	VolumeRestoreTask(AudioManager audioManager, int level) {
		this.audioManager = audioManager;
		this.level = level;
	}
	
	public void run() {
		try {
			Thread.sleep(50L);
		} catch (InterruptedException interruptedexception) {
			// An interrupted pause is printed, and the volume is still set.
			interruptedexception.printStackTrace();
		}
		audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3) - level, 0);
	}
}
