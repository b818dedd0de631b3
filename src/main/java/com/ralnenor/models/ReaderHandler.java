/*
 * Handler that turns numbered messages from the reader into calls on its device and auto-config
 * handlers, holding the reader only weakly. Each message first checks that the reader is still
 * alive and has a device handler, then dispatches on msg.what from 0 to 12; any other value
 * throws. Several cases also post profiles and clear the reader's connecting flag, which
 * AuxiliaryReceiver reads before starting a new connection.
 */
package com.ralnenor.models;

import android.os.Message;

import com.ralnenor.util.Logger;

import java.lang.ref.WeakReference;

class ReaderHandler extends android.os.Handler {
    public ReaderHandler(Reader reader) {
        // Weak reference so the handler does not keep the reader alive.
        this.readerRef = new WeakReference<>(reader);
    }

    private final WeakReference readerRef;

    @Override
    public void handleMessage(Message msg) {
        // A reader that has been collected turns the message into a no-op.
        Reader activity = (Reader) this.readerRef.get();
        if (activity != null) {
            // Built for every message but used only by cases 1, 7, 10 and 11.
            ProfileResource profileResource = new ProfileResource(activity.context);
            if (activity.deviceHandler == null) {
                Logger.log("Reader valvoNixDeviceHandler = null");
                return;
            }
            Logger.log("handleMessage: " + msg.what + " : " + msg.toString());
            switch (msg.what) {
                case 0:
                    Logger.log("Reader calls readerIsConnecting");
                    activity.deviceHandler.readerIsConnecting();
                    break;
                case 1:
                    Logger.log("Reader calls readerIsAttached");
                    profileResource.postProfiles();
                    activity.connecting = false;
                    activity.deviceHandler.readerIsAttached();
                    break;
                case 2:
                    Logger.log("Reader calls readerIsDisconnected");
                    activity.deviceHandler.readerIsDisconnected();
                    break;
                case 3:
                    // Restarts the swipe when ramblerReader is set and restartSwipe is true. The
                    // flag is cleared first, so the restarted swipe's own message reaches the
                    // device handler normally.
                    if ((activity.ramblerReader != null) && (activity.restartSwipe)) {
                        activity.restartSwipe = false;
                        activity.StopSwipe();
                        activity.beginSwipe();
                        Logger.log("workaround bug");
                    } else {
                        Logger.log("Reader calls deviceBeginSwipe");
                        activity.deviceHandler.readerIsConnected(true, null);
                    }
                    break;
                case 4:
                    // msg.obj must hold a Card for case 4 and an Integer for case 9; any other
                    // type throws ClassCastException.
                    Card card = (Card) msg.obj;
                    Logger.log("Reader calls readerCardResponse");
                    activity.deviceHandler.readerCardResponse(card, null);
                    break;
                case 5:
                    ValvoNixError error5 = ValvoNixErrors.SWIPE_ERROR.getError();
                    Logger.log(error5.getMessage());
                    activity.deviceHandler.readerCardResponse(null, error5);
                    break;
                case 6:
                    ValvoNixError error6 = ValvoNixErrors.SWIPE_TIMEOUT.getError();
                    Logger.log(error6.getMessage());
                    activity.deviceHandler.readerCardResponse(null, error6);
                    break;
                case 7:
                    // Every unsupported-device message adds to attempts before
                    // isHeadsetReady is checked. The error reaches the handler only once
                    // retries are exhausted.
                    activity.attempts++;

                    ValvoNixError error7 = ValvoNixErrors.DEVICE_NOT_SUPPORTED.getError();

                    Logger.log(error7.getMessage());
                    profileResource.postProfiles();
                    activity.connecting = false;

                    // While isHeadsetReady holds, the reader is restarted and the device handler
                    // hears nothing.
                    if (activity.isHeadsetReady()) {
                        activity.restartReader();
                        return;
                    }

                    activity.deviceHandler.readerIsConnected(false, error7);
                    break;
                case 8:
                    // Unlike case 7, this timeout goes through readerCardResponse and posts no
                    // profiles.
                    ValvoNixError error8 = ValvoNixErrors.DEVICE_TIMEOUT.getError();

                    Logger.log(error8.getMessage());
                    activity.deviceHandler.readerCardResponse(null, error8);
                    activity.connecting = false;
                    break;
                case 9:
                    Logger.log("Reader calls autoConfigUpdate");
                    Integer ints = (Integer) msg.obj;
                    // autoConfigHandler is not null-checked here, unlike deviceHandler
                    // above.
                    activity.autoConfigHandler.autoConfigProgressUpdate(ints);
                    break;
                case 10:
                    Logger.log("Reader calls autoConfigFinished");
                    activity.autoConfigHandler.autoConfigFinished();
                    profileResource.postProfiles();
                    break;
                case 11:
                    Logger.log("Reader calls autoConfigFailed");
                    activity.autoConfigHandler.autoConfigFailed();
                    profileResource.postProfiles();
                    break;
                case 12:
                    Logger.log("Reader calls readerPoweringUp");
                    break;
                // An unknown message number throws AssertionError on the handler's thread.
                default:
                    Logger.log("Reader throws Unknown handler");
                    throw new AssertionError("Unknown handler message received: " + msg.what);
            }
        }
    }
}
