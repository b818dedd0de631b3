/*
 * Turns numbered reader messages into calls on BluetoothReader.deviceHandler. The reader is held
 * through a WeakReference, so this Handler does not keep it alive. A message that arrives after
 * the reader is collected has no effect. Each handled msg.what code maps to one deviceHandler
 * method. Codes without a case, such as 3, 9, 10 or 11, throw AssertionError out of handleMessage.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import com.ralnenor.util.Logger;

class ReaderEventHandler extends Handler
{

    private final WeakReference readerRef;

    public ReaderEventHandler(BluetoothReader reader) {

        // The implicit no-argument Handler constructor binds this handler to the Looper of the
        // thread that creates it, so messages are handled on that thread.
        readerRef = new WeakReference(reader);
    }

    public void handleMessage(Message msg) {

        BluetoothReader reader = (BluetoothReader) readerRef.get();

        if (reader != null) {

            Logger.log("handleMessage: " + msg.what + " : " + msg.toString());
            switch (msg.what) {
                case 0: {

                    Logger.log("Reader calls readerIsConnecting");
                    reader.deviceHandler.readerIsConnecting();
                    break;

                }
                case 1: {

                    Logger.log("Reader calls readerIsAttached");
                    reader.deviceHandler.readerIsConnected();
                    break;

                }
                case 2: {

                    Logger.log("Reader calls readerIsDisconnected");
                    reader.deviceHandler.readerIsDisconnected();
                    // serialNumber is static, so a disconnect clears it for every BluetoothReader
                    // instance.
                    BluetoothReader.serialNumber = "";
                    break;

                }
                case 4: {

                    // Code 4 requires msg.obj to be a Card; any other object fails this cast with
                    // ClassCastException.
                    Card cdata = (Card) msg.obj;

                    Logger.log("Reader calls readerCardResponse");
                    reader.deviceHandler.readerCardResponse(cdata);
                    break;

                }
                case 5: {

                    Logger.log("Reader calls deviceSwipeFailed");
                    reader.deviceHandler.deviceSwipeFailed();
                    break;

                }
                case 6: {

                    Logger.log("Reader calls deviceSwipeTimeout");
                    reader.deviceHandler.deviceSwipeTimeout();
                    break;

                }
                case 7: {

                    Logger.log("Reader calls deviceNotSupported");
                    reader.deviceHandler.deviceNotSupported();
                    break;

                }
                case 8: {

                    Logger.log("Reader calls readerTimeout");
                    reader.deviceHandler.readerTimeout();
                    break;

                }
                case 12: {

                    Logger.log("Reader calls readerConnectionError");
                    reader.deviceHandler.readerConnectionError();
                    break;

                }
                case 13: {

                    Logger.log("Reader calls deviceNotFound");
                    reader.deviceHandler.deviceNotFound();
                    break;

                }
                case 14: {

                    Logger.log("Reader calls readerReset");
                    reader.deviceHandler.readerReset();
                    break;

                }
                default: {

                    Logger.log("Reader throws Unknown handler");
                    throw new AssertionError("Unknown handler message received: " + msg.what);

                }
            }
        }
    }
}
