/*
 * Writes each outgoing byte array to a PipedOutputStream for the connected reader; as with any
 * pipe, a write can block while the pipe's buffer is full, and IOExceptions are printed, not
 * rethrown.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.PipedOutputStream;

public final class PipedStreamSender extends DataSender {
	private static final String TAG = LoggingStreamSender.class.getName();
	private PipedOutputStream pipe;

	protected PipedStreamSender(DataCallback callback, PipedOutputStream pipe) {
		this.pipe = pipe;
	}

	@Override
	protected final void send(byte[] data) {
		try {
			// The hex dump is built but not output.
			new StringBuilder("send data : ").append(HexUtil2.toHex(data)).toString();
			pipe.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void reset() {
		// nothing to reset
	}
}
