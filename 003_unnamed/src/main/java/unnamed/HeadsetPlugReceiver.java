package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

/**
 * Follows headset plug broadcasts, starting the reader audio on plug-in and tearing the session
 * down on unplug.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
    private ReaderController parent;

    private ReaderController cipher;

    boolean headsetConnected = false;

    boolean statusReceived = false;

    private HeadsetPlugReceiver(final ReaderController parent, final ReaderController cipher) {
        this.parent = parent;
        this.cipher = cipher;
    }

    HeadsetPlugReceiver(final ReaderController parent, final ReaderController cipher, final byte unused) {
        this(parent, cipher);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // Set on every headset-plug broadcast, whether the headset was plugged in or removed.
            this.statusReceived = true;
            final int state = intent.getExtras().getInt("state");
            final int microphone = intent.getExtras().getInt("microphone");

            // Counts as connected only when plugged in with a microphone; a headset without one
            // takes the unplug path.
            this.headsetConnected = state != 0 && microphone != 0;

            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (this.headsetConnected) {
                ReaderController.startAudioMonitor();

                if (ReaderController.headsetPlugged) {
                    this.cipher.notifyRetry();
                }

                // On the listed models, an already active audio controller is stopped, paused for
                // 200 ms and restarted; a failed restart is ignored.
                if ((Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("ME525+")) && ReaderController.audioController.isActive()) {
                    ReaderController.audioController.stop();

                    try {
                        Thread.sleep(200);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        ReaderController.audioController.start();
                    } catch (final Exception ignored) {
                        // Intentionally ignored
                    }

                }

                ReaderController.resumeAudio(this.parent);
            } else {
                if (ReaderController.headsetPlugged) {
                    ReaderController.forceOtaReset();
                }

                if (ReaderController.usingEmvMode) {
                    // The mode is read before disconnect and release so that audio mode can still
                    // be restarted afterwards.
                    final ReaderMode readerMode = ReaderController.emvDevice.getReaderMode();

                    ReaderController.usingEmvMode = false;

                    ReaderController.emvDevice.disconnect();
                    ReaderController.emvDevice.release();

                    if (readerMode == ReaderMode.AUDIO) {
                        this.parent.restartAudioMode();
                    }
                }

                // Session key data is dropped on every unplug, whether EMV mode was in use or not.
                ReaderController.sessionKeyData = null;

                this.parent.cancelAll();

                // Music volume is reset on unplug: on a separate thread when delayed, otherwise to
                // zero, or to maximum on one listed model.
                if (Settings.delayedVolumeReset) {
                    new Thread(new VolumeResetTask(audioManager)).start();
                } else {
                    if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                }

                if (Settings.unplugResetEnabled) {
                    Settings.resetOnUnplug();
                }
            }
        }
    }
}
