/*
 * Writes each outgoing byte array unchanged to the OutputStream given at construction; write
 * errors are printed and not passed on, and reset does nothing.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.OutputStream;

class LoggingStreamSender extends DataSender {
	private static final String TAG = LoggingStreamSender.class.getName();
	private OutputStream stream;

	protected LoggingStreamSender(DataCallback callback, OutputStream stream) {
		this.stream = stream;
	}

	@Override
	protected final void send(byte[] data) {
		try {
			// The hex dump is built but not output.
			new StringBuilder("send data : ").append(HexFormatter.toHexString(data)).toString();
			this.stream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void reset() {
		// nothing to reset
	}
}
