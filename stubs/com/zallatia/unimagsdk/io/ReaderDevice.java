/*
 * Device stand-in (stubs/): the card reader at the other end of the audio jack. It answers the
 * phone only when the phone's settings use the baud rate it speaks, and it gives the track data a
 * test swipes. IOManager reads it where the library reads the audio input.
 */
package com.zallatia.unimagsdk.io;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ReaderDevice {
    static final byte ACK = 0x06;

    private static volatile String baudRate = "9600";
    private static final BlockingQueue<byte[]> swipes = new LinkedBlockingQueue<>();

    private ReaderDevice() {
    }

    /** A fresh device that speaks the given baud rate. */
    public static void reset(String speaksBaudRate) {
        baudRate = speaksBaudRate;
        swipes.clear();
    }

    /** A card swiped through the reader: its track data as the reader sends them. */
    public static void swipe(String trackData) {
        swipes.add(trackData.getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] answer(byte[] command, StructConfigParameters settings) {
        if (command == null || settings == null || !baudRate.equals(String.valueOf(settings.get("baud_rate"))))
            return null;
        return new byte[]{ACK};
    }

    static byte[] nextSwipe(long timeoutMs) throws InterruptedException {
        return swipes.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
