/*
 * Routes numbered messages posted for a Reader to that reader's device and auto-config handlers,
 * turning each message code into a callback, an error report or a retry decision. The Reader is
 * held only through a weak reference. Messages that arrive after the Reader is gone, or while its
 * deviceHandler is null, are logged or dropped. Several cases also update shared Reader state
 * (awaitingConnection, restartSwipePending, notSupportedCount) and mark the profile fetch complete
 * through a new ProfileResource.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Message;

import com.ralnenor.util.Logger;

import java.lang.ref.WeakReference;

class ReaderHandler extends Handler {
    /**
     * Weak, so a pending message does not keep the Reader alive; get() returns null once the
     * Reader has been collected.
     */
    private final WeakReference readerRef;

    public ReaderHandler(Reader reader) {
        readerRef = new WeakReference(reader);
    }

    @Override
    public void handleMessage(Message message) {
        final Reader reader = ((Reader) readerRef.get());
        if (reader != null) {
            // Built for every message, though only cases 1, 7, 10 and 11 call onFetchComplete on
            // it.
            ProfileResource profileResource = new ProfileResource(reader.context);
            // While deviceHandler is null every message is only logged, including auto-config
            // cases 9 to 11, which do not use deviceHandler.
            if (reader.deviceHandler == null) {
                Logger.log("Reader valvoNixDeviceHandler = null");
            } else {
                Logger.log("handleMessage: " + message.what + " : " + message.toString());
                switch (message.what) {
                    case 0:
                        Logger.log("Reader calls readerIsConnecting");
                        reader.deviceHandler.readerIsConnecting();
                        break;

                    case 1:
                        Logger.log("Reader calls readerIsAttached");
                        profileResource.onFetchComplete();
                        // Cases 1, 7 and 8 each clear awaitingConnection, ending the wait for a
                        // connection.
                        reader.awaitingConnection = false;
                        reader.deviceHandler.readerIsAttached();
                        break;

                    case 2:
                        Logger.log("Reader calls readerIsDisconnected");
                        reader.deviceHandler.readerIsDisconnected();
                        break;

                    case 3:
                        // With a device present and a restart pending, the flag is cleared first
                        // so the restart runs once. The swipe is then stopped and begun again, and
                        // no connected callback is sent.
                        if (reader.readerDevice != null && reader.restartSwipePending) {
                            reader.restartSwipePending = false;
                            reader.StopSwipe();
                            reader.beginSwipe();
                            Logger.log("workaround bug");
                        } else {
                            Logger.log("Reader calls deviceBeginSwipe");
                            reader.deviceHandler.readerIsConnected(true, null);
                        }
                        break;

                    case 4:
                        // obj must be a Card; any other type throws ClassCastException.
                        Card card = (Card) message.obj;
                        Logger.log("Reader calls readerCardResponse");
                        reader.deviceHandler.readerCardResponse(card, null);
                        break;

                    case 5: {
                        ValvoNixError error = ValvoNixErrors.SWIPE_ERROR.getError();
                        Logger.log(error.getMessage());
                        reader.deviceHandler.readerCardResponse(null, error);
                        break;
                    }
                    case 6: {
                        ValvoNixError error = ValvoNixErrors.SWIPE_TIMEOUT.getError();
                        Logger.log(error.getMessage());
                        reader.deviceHandler.readerCardResponse(null, error);
                        break;
                    }

                    case 7: {
                        // The count is raised before shouldRetryConnection is consulted; if no
                        // retry is made, the failure is reported as an unsuccessful connection.
                        ++reader.notSupportedCount;
                        ValvoNixError error = ValvoNixErrors.DEVICE_NOT_SUPPORTED.getError();
                        Logger.log(error.getMessage());
                        profileResource.onFetchComplete();
                        reader.awaitingConnection = false;
                        if (reader.shouldRetryConnection()) {
                            reader.retryConnection();
                        } else {
                            reader.deviceHandler.readerIsConnected(false, error);
                        }
                        break;
                    }

                    case 8: {
                        ValvoNixError error = ValvoNixErrors.DEVICE_TIMEOUT.getError();
                        Logger.log(error.getMessage());
                        reader.deviceHandler.readerCardResponse(null, error);
                        reader.awaitingConnection = false;
                        break;
                    }
                    case 9: {
                        Logger.log("Reader calls autoConfigUpdate");
                        // obj carries the progress as an Integer.
                        Integer progress = (Integer) message.obj;
                        reader.autoConfigHandler.autoConfigProgressUpdate(progress);
                        break;
                    }
                    case 10:
                        Logger.log("Reader calls autoConfigFinished");
                        reader.autoConfigHandler.autoConfigFinished();
                        profileResource.onFetchComplete();
                        break;
                    case 11:
                        Logger.log("Reader calls autoConfigFailed");
                        reader.autoConfigHandler.autoConfigFailed();
                        profileResource.onFetchComplete();
                        break;

                    case 12:
                        Logger.log("Reader calls readerPoweringUp");
                        break;
                    default:
                        Logger.log("Reader throws Unknown handler");
                        // Any code outside 0 to 12 throws out of handleMessage instead of being
                        // ignored.
                        throw new AssertionError((new StringBuilder())
                                .append("Unknown handler message received: ").append(message.what).toString());
                }
            }
        }
    }
}
