/*
 * Sends one chunk of CardReaderController.dataBuffer to the reader as a DataPacket with command
 * 0x42. The payload starts with decimalCode, then the total number of chunks, then the shared
 * chunk number, followed by len bytes of data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class SendChunkTask implements Runnable {
	private CardReaderController controller;
	private final int mtu;
	private final byte[] data;
	private final int len;

	SendChunkTask(CardReaderController controller, int mtu, byte[] data, int len) {
		this.controller = controller;
		this.mtu = mtu;
		this.data = data;
		this.len = len;
	}
	public void run() {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		byteOut.write(CardReaderController.decimalCode);
		// The chunk count is rounded up: a 45-byte buffer with mtu 20 gives ceil(2.25) = 3.
		// write(int) keeps only the low 8 bits.
		byteOut.write((int) Math.ceil((double) CardReaderController.dataBuffer.length / (double) mtu));
		// dataOffset is static and is incremented before it is written, so the chunk sent after a
		// zero offset is numbered 1.
		++CardReaderController.dataOffset;
		byteOut.write(CardReaderController.dataOffset);

		byteOut.write(data, 0, len);

		// If sendCommand refuses the packet, the error is reported as DEVICE_BUSY.
		if (!this.controller.sendCommand(new DataPacket((byte) 0x42, byteOut.toByteArray()))) {
			CardReaderController.notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
