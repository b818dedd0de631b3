/*
 * Two-byte block whose encoded form comes from CryptoUtil.encode over its first and second bytes;
 * copy and clone both return a new EncodedBlock with the same two bytes, so clones keep this
 * subclass.
 */
package com.valvonix.emv;

final class EncodedBlock extends ByteBlock {

     protected EncodedBlock(byte first, byte second)
    {
        super(first, second);
    }

     @Override
     protected final byte[] encodeBlock()
    {
        return CryptoUtil.encode(firstByte(), secondByte());
    }

     @Override
     protected final ByteBlock copy()
    {
        return new EncodedBlock(firstByte(), secondByte());
    }

    @Override
    protected final Object clone()
    {
        return copy();
    }

    protected static final byte headerBytes[] = {
        -30, 43, 84, -32
    };
    protected static final byte footerBytes[] = {
        -31, 65, -90, 27, -18, -4, 29, 23
    };

}
