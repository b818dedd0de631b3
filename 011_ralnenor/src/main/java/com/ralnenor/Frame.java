/*
 * Models a framed packet laid out as a two-byte header, then a byte holding a 2-bit type in bits
 * 6–7 and a 4-bit code in bits 0–3, then a big-endian 16-bit payload length, then the payload. The
 * byte-array constructor parses that layout. toBytes writes it back and appends a checksum from
 * FrameChecksum computed over everything before it; parsing does not read or verify that checksum.
 * copy gives an independent frame, while the getters hand out the internal arrays.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

 final class Frame {
    private byte[] header;
    private byte type;
    private byte code;
    private byte[] payload;
    private boolean oddFlag;


    protected Frame(byte[] header, byte type, byte code, byte[] payload) {
        this.header = header;
        this.type = type;
        this.code = code;
        this.payload = payload;
        // header[1] is a signed byte, so its low bit is tested directly; every odd value sets
        // oddFlag, negative ones included.
        if ((this.header[1] & 1) == 1) {
            this.oddFlag = true;
        }
    }


    protected Frame(byte[] packet) {
        if (packet == null || packet.length < 5) {
            throw new IllegalArgumentException("Packet too short");
        }
        // Example: bytes 3–4 of 0x01 0x02 give a length of 258; any bytes past offset 5 + length
        // are ignored.
        int payloadLength = ((packet[3] & 0xFF) << 8) | (packet[4] & 0xFF);
        if (payloadLength > packet.length - 5) {
            throw new IllegalArgumentException("Payload length exceeds packet size");
        }
        this.header = new byte[2];
        System.arraycopy(packet, 0, this.header, 0, this.header.length);
        // For byte 2 = 0xC5, type = 3 and code = 5. Bits 4–5 are not kept, so toBytes always
        // writes them as zero.
        this.type = (byte) ((packet[2] >> 6) & 0x03);
        this.code = (byte) (packet[2] & 0x0F);
        this.payload = new byte[payloadLength];
        System.arraycopy(packet, 5, this.payload, 0, this.payload.length);
        if ((this.header[1] & 1) == 1) {
            this.oddFlag = true;
        }
    }


    protected final byte[] getHeader() {
        return this.header;
    }


    protected final byte getType() {
        return this.type;
    }


    protected final byte getCode() {
        return this.code;
    }


    protected final byte[] getPayload() {
        return this.payload;
    }


    protected final boolean isOddFlag() {
        return this.oddFlag;
    }


    protected final void setCode(byte code) {
        this.code = code;
    }


    protected final byte[] toBytes() {


        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();


        outputStream.write(this.header, 0, this.header.length);


        outputStream.write((this.type & 0x03) << 6 | this.code & 0x0F);


        if (this.payload != null) {
            // The length goes out high byte first, the order the packet constructor reads it in; a
            // null payload is written as length zero.
            outputStream.write(this.payload.length >> 8 & 0xFF);
            outputStream.write(this.payload.length & 0xFF);
            outputStream.write(this.payload, 0, this.payload.length);
        } else {
            outputStream.write(0);
            outputStream.write(0);
        }


        outputStream.write(FrameChecksum.calculate(outputStream.toByteArray()));

        return outputStream.toByteArray();
    }


    protected final Frame copy() {
        byte[] newHeader = new byte[this.header.length];
        System.arraycopy(this.header, 0, newHeader, 0, newHeader.length);

        byte[] newPayload = null;
        if (this.payload != null) {
            newPayload = new byte[this.payload.length];
            System.arraycopy(this.payload, 0, newPayload, 0, newPayload.length);
        }

        // Arrays are copied element by element, so the copy shares no storage; oddFlag is
        // recomputed from the copied header.
        return new Frame(newHeader, this.type, this.code, newPayload);
    }


    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
