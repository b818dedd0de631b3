/*
 * Writes each payload whole to an output stream and flushes at once; an IOException is printed and
 * swallowed.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class StreamSender extends DataSender {
	private OutputStream stream;
	
	protected StreamSender(OutputStream stream) {
		this.stream = stream;
	}
	
	@Override
	protected final void send(byte[] data) {
		try {
			stream.write(data, 0, data.length);
			stream.flush();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
