package unnamed;

import java.io.ByteArrayOutputStream;

final class ApduFrame {
	byte[]	header;
	byte	type;
	byte	code;
	byte[]	data;
	boolean	flagged;

	protected ApduFrame(final byte[] header, final byte type, final byte code,
			final byte[] data) {
		this.header = header;
		this.type = type;
		this.code = code;
		this.data = data;
		// The frame is flagged when the second header byte is odd; the header must have at least
		// two bytes.
		if ((header[1] & 1) == 1) this.flagged = true;
	}

	/**
	 * Parses a raw frame: two header bytes, one type/code byte, a two-byte big-endian length, then
	 * data.
	 */
	protected ApduFrame(final byte[] raw) {
		this.header = new byte[2];
		System.arraycopy(raw, 0, this.header, 0,
				Math.min(raw.length, this.header.length));

		//bitmask with bitfield - get the code and type
		if (raw.length > 2) {
			// Type is the top two bits and code the low four bits of the third byte, e.g. 0xC5
			// gives type 3, code 5.
			this.type = (byte) ((raw[2] >> 6) & 0x3);
			this.code = (byte) (raw[2] & 0xf);
		}

		//combine the length bytes to get unsigned data length, limited to
		// the bytes actually present in the frame
		int length = 0;
		if (raw.length >= 5)
			length = ((raw[3] & 0xff) << 8) | (raw[4] & 0xff);
		// Data is cut to the bytes present, e.g. a declared length of 10 in a 9-byte frame gives 4
		// bytes; shorter frames give empty data.
		this.data = new byte[Math.min(length, Math.max(0, raw.length - 5))];
		System.arraycopy(raw, Math.min(5, raw.length), this.data, 0, this.data.length);

		if ((this.header[1] & 1) == 1) this.flagged = true;
	}

	protected final byte[] getHeader() {
		return this.header;
	}

	protected final byte[] getData() {
		return this.data;
	}

	protected final byte[] encode() {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		//write the header bytes
		stream.write(this.header, 0, this.header.length);
		//set bitfields of the code and type and write the byte
		stream.write(((this.type & 0x03) << 6) | (this.code & 0x0f));
		// Null data encodes as length zero, so it reads back as an empty array, not null.
		if (this.data != null) {
			stream.write((this.data.length >> 8) & 0xff);
			stream.write(this.data.length & 0xff);
			stream.write(this.data, 0, this.data.length);
		} else {
			stream.write(0);
			stream.write(0);
		}

		//compute checksum and add it to the stream before converting to a
		// byte[]
		stream.write(Checksum.compute(stream.toByteArray()));

		return stream.toByteArray();
	}

	/**
	 * Deep copy of header and data; flagged is recomputed from the copied header.
	 */
	protected final ApduFrame copy() {
		final byte[] copiedheader = new byte[this.header.length];
		System.arraycopy(this.header, 0, copiedheader, 0,
				copiedheader.length);

		byte[] copieddata = null;
		if (this.data != null) {
			copieddata = new byte[this.data.length];
			System.arraycopy(this.data, 0, copieddata, 0, copieddata.length);
		}

		return new ApduFrame(copiedheader, this.type, this.code,
				copieddata);
	}

	@Override
	protected final Object clone() {
		return this.copy();
	}
}
