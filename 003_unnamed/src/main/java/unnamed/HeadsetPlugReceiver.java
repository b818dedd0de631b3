/*
 * Reacts to headset plug broadcasts in one of two modes, fixed by the constructor used. With a
 * BBDeviceController, onReceive hands every broadcast to onDeviceReceive. Otherwise it works on
 * the static state of ReaderController through parent and cipher. In both modes a plug counts as
 * connected only when the "state" and "microphone" extras are both nonzero. A connect resumes
 * reader audio. A disconnect tears down the EMV device and session and then resets the music
 * stream volume, either inline or on a background VolumeResetTask.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

/**
 * Follows headset plug broadcasts, starting the reader audio on plug-in and tearing the session
 * down on unplug. Built for a BBDeviceController, it follows that controller instead:
 * headsetEvent becomes true on the first plug broadcast and is never cleared here. micPlugged
 * follows the latest broadcast only.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
    /**
     * Receives resumeAudio, restartAudioMode and cancelAll in the legacy path; null when the
     * controller constructor is used.
     */
    private ReaderController parent;

    /**
     * Used only for notifyRetry on connect, and only while ReaderController.headsetPlugged is set.
     */
    private ReaderController cipher;

    /**
     * True only when the latest legacy broadcast had nonzero state and microphone, so headphones
     * reported with microphone 0 count as unplugged.
     */
    boolean headsetConnected = false;

    /**
     * Set on the first legacy broadcast and never cleared in this class.
     */
    boolean statusReceived = false;

    boolean headsetEvent;
    boolean micPlugged;
    private BBDeviceController controller;

    private HeadsetPlugReceiver(final ReaderController parent, final ReaderController cipher) {
        this.parent = parent;
        this.cipher = cipher;
    }

    HeadsetPlugReceiver(final ReaderController parent, final ReaderController cipher, final byte unused) {
        this(parent, cipher);
    }

    /**
     * Leaves parent and cipher null, so the legacy path must not run; the controller check in
     * onReceive ensures it won't unless a null controller is passed in.
     */
    HeadsetPlugReceiver(BBDeviceController controller) {
        headsetEvent = false;
        micPlugged = false;
        this.controller = controller;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Any non-null controller takes every broadcast, so the legacy branch below is skipped
        // entirely.
        if (this.controller != null) {
            onDeviceReceive(context, intent);
            return;
        }
        // Broadcasts with other actions are ignored in both paths.
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            this.statusReceived = true;
            // Bundle.getInt returns 0 for a missing key, so a broadcast without these extras is
            // treated as an unplug.
            final int state = intent.getExtras().getInt("state");
            final int microphone = intent.getExtras().getInt("microphone");

            this.headsetConnected = state != 0 && microphone != 0;

            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (this.headsetConnected) {
                ReaderController.startAudioMonitor();

                if (ReaderController.headsetPlugged) {
                    this.cipher.notifyRetry();
                }

                // On the listed device models only, an active audio controller is stopped, paused
                // 200 ms and restarted. A failed restart is swallowed so that resumeAudio below
                // still runs.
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
                    // The reader mode is read before disconnect and release, because it comes from
                    // the device being released. The flag is cleared first, and audio mode is
                    // restarted only when the device had been in AUDIO.
                    final ReaderMode readerMode = ReaderController.emvDevice.getReaderMode();

                    ReaderController.usingEmvMode = false;

                    ReaderController.emvDevice.disconnect();
                    ReaderController.emvDevice.release();

                    if (readerMode == ReaderMode.AUDIO) {
                        this.parent.restartAudioMode();
                    }
                }

                // The session key is dropped on every unplug, whether or not EMV mode was active.
                ReaderController.sessionKeyData = null;

                this.parent.cancelAll();

                // With the delayed flag set, the volume change moves to a background thread and
                // the unplug handling returns without waiting for it.
                if (Settings.delayedVolumeReset) {
                    new Thread(new VolumeResetTask(audioManager)).start();
                } else {
                    // Flags 0 change the music stream without showing UI. One model is driven to
                    // its maximum volume and all others to zero.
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

    private void onDeviceReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // Set on every plug broadcast in this path and never cleared here.
            headsetEvent = true;
            int plugState = intent.getExtras().getInt("state");
            int mic = intent.getExtras().getInt("microphone");
            if (plugState != 0 && mic != 0) {
                micPlugged = true;
            } else {
                micPlugged = false;
            }
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (micPlugged) {
                // A mic plug while the controller already reports a headset stops all its modes.
                // Stream volume is then applied only when the controller's mode is AUDIO.
                if (controller.headsetConnected) {
                    controller.stopAllModes();
                }
                if (controller.getMode() != null && controller.getMode() == ReaderMode.AUDIO) {
                    controller.applyStreamVolume();
                }
            } else {
                // Releasing happens only while the controller reports a headset, but the session
                // is stopped on every unplug.
                if (controller.headsetConnected) {
                    controller.releaseAll();
                }
                controller.modeManager.stopSession();
                // This path reads AudioSettings flags, not the Settings flags used by the legacy
                // path, so the two are configured separately.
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
                if (AudioSettings.restoreOnUnplug) {
                    AudioSettings.restore();
                }
            }
        }
    }
}
