/*
 * Runs Reader events on the given Looper, mapping each Message.what code to a call on
 * reader.deviceHandler or reader.autoConfigHandler. The attach, device-not-supported,
 * auto-config-finished and auto-config-failed codes also post profiles through a ProfileResource
 * that is built for every message. Messages that arrive while deviceHandler is null are dropped,
 * and an unknown code throws an AssertionError on the handler's thread.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Helper handler class for Reader.java to handle reader communication
 * callbacks
 */

final class ReaderMessageHandler extends Handler {

    private Reader reader;

    ReaderMessageHandler(Reader reader, final Looper looper) {
        super(looper);
        this.reader = reader;
    }

    @Override
    public final void handleMessage(Message msg) {

        // Built before the null check below, so it is created even for dropped messages.
        ProfileResource profileResource = new ProfileResource(reader.context);

        // prevents NullPointerException's
        if (reader.deviceHandler == null) {
            a.a.b.a_2.b("Reader valvoNixDeviceHandler = null");
            return;
        }

        a.a.b.a_2.b("handleMessage: " + msg.what + " : " + msg.toString());
        // Cases 9 to 11 need reader.autoConfigHandler to be set.
        switch (msg.what) {

            // Reader events
            case 12:
                a.a.b.a_2.b("Reader calls readerPoweringUp");
                break;
            case 0:
                a.a.b.a_2.b("Reader calls readerIsConnecting");
                reader.deviceHandler.readerIsConnecting(); // I/O Connecting I/O audio jack
                break;
            case 1:
                a.a.b.a_2.b("Reader calls readerIsAttached");
                reader.deviceHandler.readerIsAttached(); // There is reader physically attached
                profileResource.postProfiles();
                reader.resetCardData(false);
                break;
            case 2:
                a.a.b.a_2.b("Reader calls readerIsDisconnected");
                reader.deviceHandler.readerIsDisconnected(); // I/O Disconnected from the auxiliary jack
                break;

            // Swipe events
            case 3:
                a.a.b.a_2.b("Reader calls deviceBeginSwipe");
                reader.deviceHandler.deviceBeginSwipe(); // I/O Starting to read card
                break;
            case 4:
                // msg.obj must hold a Card; any other type throws ClassCastException.
                Card card = (Card) msg.obj;
                a.a.b.a_2.b("Reader calls readerCardResponse");
                reader.deviceHandler.readerCardResponse(card); // I/O receive card information
                break;

            // Error events
            case 5:
                ErrorResult errorResult = new ErrorResult("Swipe error", 483);
                a.a.b.a_2.b(errorResult.getMessage());
                reader.deviceHandler.readerFail(errorResult.getMessage(), errorResult.getCode()); // I/O Error occurs during swipe
                break;
            case 6:
                ErrorResult timeoutResult = new ErrorResult("Swipe timeout", 485);
                a.a.b.a_2.b(timeoutResult.getMessage());
                reader.deviceHandler.readerFail(timeoutResult.getMessage(), timeoutResult.getCode()); // I/O Swipe timeout occurs
                break;

            // AutoConfig events
            case 8:
                // An auto-config timeout also clears card data, but unlike code 7 it does not
                // retry.
                ErrorResult devTimeout = new ErrorResult("Device timeout", 465);
                a.a.b.a_2.b(devTimeout.getMessage());
                reader.deviceHandler.readerFail(devTimeout.getMessage(), devTimeout.getCode()); // I/O Autoconfig timeout
                reader.resetCardData(false);
                break;
            // The failure is reported and card data cleared before attemptCount is raised, so
            // retryConnect() sees the raised count.
            case 7:
                ErrorResult devNotSupErr = new ErrorResult("Device not supported", 464);
                a.a.b.a_2.b(devNotSupErr.getMessage());
                reader.deviceHandler.readerFail(devNotSupErr.getMessage(), devNotSupErr.getCode()); // I/O reader returns device not support error code
                profileResource.postProfiles();
                reader.resetCardData(false);
                reader.attemptCount++;
                reader.retryConnect();
                break;
            case 9:
                a.a.b.a_2.b("Reader calls autoConfigUpdate");
                // msg.obj must be an Integer or null.
                Integer progress = (Integer) msg.obj;
                reader.autoConfigHandler.autoConfigProgressUpdate(progress);
                break;
            case 10:
                a.a.b.a_2.b("Reader calls autoConfigFinished");
                reader.autoConfigHandler.autoConfigFinished();
                profileResource.postProfiles();
                break;
            case 11:
                a.a.b.a_2.b("Reader calls autoConfigFailed");
                reader.autoConfigHandler.autoConfigFailed();
                profileResource.postProfiles();
                break;
            default:
                a.a.b.a_2.b("Reader throws Unknown handler");
                // The error propagates out of the looper's message dispatch.
                throw new AssertionError("Unknown handler message received: " + msg.what);
        }
    }
}
