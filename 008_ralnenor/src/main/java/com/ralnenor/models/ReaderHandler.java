/*
 * Runs on the looper Reader passes in and maps each message code Reader posts to one
 * device-handler callback, skipping that callback when no device handler is set.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler used by Reader for its own management
 */
final class ReaderHandler extends Handler {
	
	private Reader reader;
	
	ReaderHandler(Reader reader, Looper loop) {
		super(loop);
		this.reader = reader;
	}
	
	public final void handleMessage(Message msg) {
		switch (msg.what) {
        case 0: {
        	if (this.reader.deviceHandler != null) 
        		this.reader.deviceHandler.readerIsConnecting();
			break;
        }
        case 1: {
        	if (this.reader.deviceHandler != null) 
        		this.reader.deviceHandler.readerIsAttached();
            // Only the attach message calls back into the driver, after notifying the device
            // handler.
            this.reader.readerDriver.e();
            break;
        }
        case 2: {
        	if (this.reader.deviceHandler != null) 
        		this.reader.deviceHandler.readerIsDisconnected();
        	// Clears the static serial number that Charge.getSerialNumber returns.
        	this.reader.serialNumber = "";
            break;
        }
        case 3: {
        	if (this.reader.deviceHandler != null) 
        		this.reader.deviceHandler.deviceBeginSwipe();
        	break;
        }
        case 4: {
        	// obj is the Card built in Reader's swipe callback.
        	Card card = (Card)msg.obj;
        	if (this.reader.deviceHandler != null)
        		this.reader.deviceHandler.deviceSwipeCompleted(card);
        	break;
        }
        case 5: {
        	if (this.reader.deviceHandler != null)
        		this.reader.deviceHandler.deviceSwipeFailed();
        	break;
        }
        case 6: {
        	if (this.reader.deviceHandler != null)
        		this.reader.deviceHandler.deviceSwipeTimeout();
        	break;
        }
        case 7: {
        	if (this.reader.deviceHandler != null)
        		this.reader.deviceHandler.deviceNotSupported();
        	break;
        }
        default:
            // A code outside 0 to 7 throws on the looper thread.
            throw new AssertionError(new StringBuilder("Unknown handler message received: ").append(msg.what).toString());
		}
	}
}
