/*
 * Writes each byte array in full to the wrapped OutputStream and flushes at once, so buffered
 * streams pass on every message immediately; IOExceptions are printed, not rethrown.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.OutputStream;

final class OutputStreamSender extends DataSender {
	private OutputStream sendStream;

	protected OutputStreamSender(OutputStream stream) {
		super();
		this.sendStream = stream;
	}

	@Override
	protected final void send(byte[] data) {
		try {
			this.sendStream.write(data, 0, data.length);
			this.sendStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected final void reset() {
		// nothing to reset
	}
}
