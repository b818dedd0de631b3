/*
 * Runs on the looper it is given and turns each message code from the Bluetooth reader into one
 * call on that reader's bluetoothHandler, logging it first. The handler is read from the reader on
 * every message, so it can be set or replaced after this object is built.
 */
package com.ralnenor.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import sdk.util.log.Logger;

final class BluetoothMessageHandler extends Handler {
	private BluetoothReader reader;

	BluetoothMessageHandler(
			BluetoothReader reader,
			Looper looper) {
		super(looper);

		this.reader = reader;
	}

	@Override
	public final void handleMessage(Message message) {
		// With no handler set, the message is dropped after logging, before its code is checked,
		// so even an unknown code does not throw.
		if (this.reader.bluetoothHandler == null) {
			Logger.log("Reader valvoNixBluetoothHandler = null");

			return;
		}

		Logger.log("handleMessage: " + message.what + " : " + message.toString());

		switch (message.what) {
		case 0:
			Logger.log("Reader calls readerIsConnecting");
			this.reader.bluetoothHandler.readerIsConnecting();

			break;
		case 1:
			Logger.log("Reader calls readerIsAttached");
			this.reader.bluetoothHandler.readerIsConnected();

			break;
		case 2:
			Logger.log("Reader calls readerIsDisconnected");
			this.reader.bluetoothHandler.readerIsDisconnected();
			// A disconnect also sets the static serial number shared through BluetoothReader to an
			// empty string.
			BluetoothReader.serialNumber = "";

			break;
		case 4:
			// Code 4 carries the swiped card in obj, and the cast throws ClassCastException if obj
			// holds anything else.
			Card card = (Card) message.obj;

			Logger.log("Reader calls readerCardResponse");
			this.reader.bluetoothHandler.readerCardResponse(card);

			break;
		case 5:
			Logger.log("Reader calls deviceSwipeFailed");
			this.reader.bluetoothHandler.deviceSwipeFailed();

			break;
		case 6:
			Logger.log("Reader calls deviceSwipeTimeout");
			this.reader.bluetoothHandler.deviceSwipeTimeout();

			break;
		case 7:
			Logger.log("Reader calls deviceNotSupported");
			this.reader.bluetoothHandler.deviceNotSupported();

			break;
		case 8:
			Logger.log("Reader calls readerTimeout");
			this.reader.bluetoothHandler.readerTimeout();

			break;
		case 12:
			Logger.log("Reader calls readerConnectionError");
			this.reader.bluetoothHandler.readerConnectionError();

			break;
		case 13:
			Logger.log("Reader calls deviceNotFound");
			this.reader.bluetoothHandler.deviceNotFound();

			break;
		case 14:
			Logger.log("Reader calls readerReset");
			this.reader.bluetoothHandler.readerReset();

			break;
		// Codes with no case, such as 3 or 9 through 11, end in an AssertionError thrown on the
		// looper's thread.
		default:
			Logger.log("Reader throws Unknown handler");

			throw new AssertionError(
					"Unknown handler message received: "
							+ message.what);
		}
	}
}
