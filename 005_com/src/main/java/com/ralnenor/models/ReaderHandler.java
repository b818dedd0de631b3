package com.ralnenor.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//Allow safe handling of UI operations
final class ReaderHandler extends Handler {
	
	/**
	 * Events are read back through the controller's deviceHandler and reader fields.
	 */
	private ValvoNixReader controller;
	
	ReaderHandler(ValvoNixReader controller, Looper loop) {
		super(loop);
		this.controller = controller;
	}

	@Override
	public final void handleMessage(Message message) {
		// Codes must match those sent by ValvoNixReader; any other code throws an AssertionError
		// on the main thread.
		switch (message.what) {
		// Swipe events and reader connections
		case 0: // reader connecting
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.readerIsConnecting();
			}
			break;
		case 1: // reader attached
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.readerIsAttached();
			}
			// Once attached, the reader is told to proceed through e() on the main thread.
			controller.reader.e();
			break;
		case 2: // reader disconnected
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.readerIsDisconnected();
			}
			// The stored serial number is cleared on disconnect, so it is only meaningful while a
			// reader is attached.
			ValvoNixReader.serialNumber = "";
			break;
		case 4: // swipe completed
			Card card = (Card)message.obj;
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.deviceSwipeCompleted(card);
			}
			break;
		case 5: // swipe failed
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.deviceSwipeFailed();
			}
			break;
		case 7: // reader not supported
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.deviceNotSupported();
			}
			break;
		case 3: // swipe started
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.deviceBeginSwipe();
			}
			break;
		case 6: // swipe timeout
			if (this.controller.deviceHandler != null) {
				this.controller.deviceHandler.deviceSwipeTimeout();
			}
			break;
		default:
			throw new AssertionError("Unknown handler message received: " + message.what);
		}
	}
}
