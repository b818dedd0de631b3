package com.evlalio.bluetooth;

/**
 * Check byte of the reader's frames: the XOR of every byte before it.
 */
public final class Checksum {

    private static byte running = 0;

    private Checksum() {
    }

    public static byte calculate(byte[] data) {
        byte check = 0;
        for (byte b : data) {
            check ^= b;
        }
        return check;
    }

    /**
     * Folds data into a running check byte kept across calls and returns it.
     */
    public static synchronized byte update(byte[] data) {
        running ^= calculate(data);
        return running;
    }
}
