/*
 * Turns headset-plug broadcasts into reader attach and detach handling. Only a plugged headset
 * with a microphone counts as attached. Attaching clears the disconnected state, may restart the
 * audio router, and calls handleDevicePlugged. Detaching ends any direct-mode session, clears the
 * last response, calls handleDeviceUnplugged, and then changes the music stream volume.
 */
package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import com.bbpos.device.AudioPath;

final class HeadsetReceiver extends BroadcastReceiver {
    private DeviceController controller;
    
    /**
     * True only while the latest plug broadcast reported both a nonzero state and a nonzero
     * microphone extra.
     */
    boolean headsetConnected;
    
    /**
     * Becomes true on the first plug broadcast, and nothing here sets it back to false.
     */
    boolean plugEventReceived;
    
    private DeviceController device;
    
    /**
     * owner is stored as device and target as controller, and the two receive different calls
     * below.
     */
    private HeadsetReceiver(DeviceController owner, DeviceController target) {
        headsetConnected = false;
        plugEventReceived = false;
        device = owner;
        controller = target;
    }
    
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            plugEventReceived = true;
            
            int state = intent.getExtras().getInt("state");
            int microphone = intent.getExtras().getInt("microphone");
            // A headset without a microphone counts as detached, so it takes the unplug path.
            headsetConnected = (state != 0 && microphone != 0);
            AudioManager audioManager = (AudioManager)context.getSystemService("audio");
            if (headsetConnected) {

                device.setDisconnected(false);
                if (DeviceController.pauseOnHeadset)
                    controller.onHeadsetPlugged();
                // On these five models, a running audio router is stopped, given 200 ms, and
                // started again. A failed restart is ignored.
                if ((Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("ME525+")) && DeviceController.audioRouter.isRunning()) {
                    DeviceController.audioRouter.stop();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    try {
                        DeviceController.audioRouter.start();
                    } catch (Exception exception) {}
                }
                device.handleDevicePlugged();
                return;
            }
            if (DeviceController.pauseOnHeadset)
                controller.onHeadsetUnplugged();
            if (DeviceController.directMode) {
                
                // The audio path is read before the session is stopped and released, because
                // reconnectAudio depends on it having been AUDIO.
                AudioPath audioPath = DeviceController.deviceLibrary.getAudioPath();
                DeviceController.directMode = false;
                DeviceController.deviceLibrary.stopSession();
                DeviceController.deviceLibrary.release();
                if (audioPath == AudioPath.AUDIO)
                    device.reconnectAudio();
            } 
            DeviceController.lastResponse = null;
            device.handleDeviceUnplugged();
            // Stream 3 is the music stream. With volumeFix it is muted 300 ms later on a new
            // thread. On one model it is set to its maximum. Otherwise it is muted at once with no
            // flags.
            if (CommandCodes.volumeFix) {
                (new Thread(new VolumeMuteRunnable(this, audioManager))).start();
            } else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
                audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3), 0);
            } else {
                audioManager.setStreamVolume(3, 0, 0);
            } 
            if (CommandCodes.unplugResetEnabled)
                CommandCodes.resetAfterUnplug();
        } 
    }
    
    /**
     * The byte argument is ignored, and this constructor only forwards to the private one.
     */
    HeadsetReceiver(DeviceController owner, DeviceController target, byte unused) {
        this(owner, target);
    }
}
