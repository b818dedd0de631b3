package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reads when headsets have been plugged / unplugged.
 *
 * Only a headset plug event that reports a microphone counts as the reader being plugged in.
 * When audio becomes noisy or the reader is unplugged, the reader is stopped.
 */

public final class HeadsetReceiver extends BroadcastReceiver {
    private AudioReader controller;

    private HeadsetReceiver(AudioReader controller) {
        this.controller = controller;
    }

    public final void onReceive(Context context, Intent intent) {
        // Noisy audio stops the reader at once; the flag is cleared by the next plug event.
        if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            controller.becomingNoisy = true;
            controller.stop();
        }

        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            controller.becomingNoisy = false;
            int state = intent.getExtras().getInt("state");
            int microphone = intent.getExtras().getInt("microphone");
            // A headset without a microphone counts as unplugged.
            boolean pluggedIn = state == 1 && microphone == 1;
            // A repeated broadcast with an unchanged state is ignored, so the delegate sees only
            // changes.
            if (pluggedIn == controller.headsetPlugged) {
                return;
            }

            boolean connected = (state == 1 && microphone == 1);
            controller.headsetPlugged = connected;
            if (connected) {
                // The delegate hears of plug changes only while running; unplugging stops the
                // reader in either case.
                if (controller.running) {
                    controller.delegate.onDevicePlugged();
                }
            } else {
                if (controller.running) {
                    controller.delegate.onDeviceUnplugged();
                }
                controller.stop();
            }
        }
    }

    /**
     * The marker is ignored; only the reader is kept.
     */
    HeadsetReceiver(AudioReader controller, byte marker) {
        this(controller);
    }
}
