/*
 * Base type for protocol blocks that carry a fixed code byte and a changeable param byte;
 * subclasses supply copy() and encode(), and clone() returns copy(), so each subclass decides how
 * it is cloned.
 */
package com.valvonix.emv;

abstract class ByteBlock {
    protected static final byte[] HEADER_BYTES = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    protected static final byte[] FOOTER_BYTES = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
    private byte code;
    private byte param;

    protected abstract ByteBlock copy();

    protected abstract byte[] encode();

    protected ByteBlock(byte code, byte param) {
        this.code = code;
        this.param = param;
    }

    protected final byte getCode() {
        return this.code;
    }

    protected final byte getParam() {
        return this.param;
    }

    protected final void setParam(byte param) {
        this.param = param;
    }

    @Override
    protected Object clone() {
        return copy();
    }
}
