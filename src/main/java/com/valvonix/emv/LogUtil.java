/*
 * Logging hooks whose init and reset bodies are empty, so calling them does nothing.
 */
package com.valvonix.emv;

final class LogUtil {
    protected static final byte[] pattern = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};

    public static void init() {
    }

    protected static void reset() {
    }
}
