/*
 * Runnable that calls notifyAudioUnavailable on CardReaderController.listener.
 */
package unnamed;

final class AudioUnavailableEvent implements Runnable {
	public void run() {
		CardReaderController.listener.notifyAudioUnavailable();
	}
}
