package com.ralnenor.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayDeque;

/**
 * Stand-in for the Rambler audio-jack card reader (a device, not rebuilt). Under Robolectric it
 * plugs into the headset jack (sticky ACTION_HEADSET_PLUG with a microphone, wired headset on) and
 * is heard through AudioRecord (the shadow's audio source) at 44.1 kHz and in real time: the
 * frames it is told to send, then silence. It modulates the bytes it is given and nothing more: a
 * square-wave preamble, a start bit, then each bit at 2000 bit/s (a bit equal to the last one is
 * two half-bit runs, a bit that differs is one whole-bit run), a short tail and a flat line.
 */
public final class RamblerDevice {
    private static final double BIT = 44100.0 / 2000.0;
    private static final short LEVEL = 12000;

    private final ArrayDeque<short[]> line = new ArrayDeque<>();
    private short[] sending = new short[0];
    private int sent;

    /** Plugs the reader into the jack: the headset is on and its plug broadcast stays sticky. */
    public void plugIn(Context context) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long started;
            private long samples;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = next();
                }
                pace(size);
                return size;
            }

            /** A recording takes as long as the sound it holds. */
            private void pace(int size) {
                if (started == 0) {
                    started = System.nanoTime();
                }
                samples += size;
                long due = started + samples * 1_000_000_000L / 44100 - System.nanoTime();
                if (due > 0) {
                    try {
                        Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        headset(context, 1);
    }

    public void unplug(Context context) {
        headset(context, 0);
    }

    /** Plugs (1) or unplugs (0) a headset with a microphone; the Walker stand-in plugs in the same way. */
    public static void headset(Context context, int state) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setWiredHeadsetOn(state == 1);
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        plug.putExtra("state", state);
        plug.putExtra("microphone", state);
        context.sendStickyBroadcast(plug);
    }

    /** The device sends this frame next, right after what it is sending now. */
    public synchronized void send(byte[] frame) {
        line.add(modulate(frame));
    }

    private synchronized short next() {
        while (sent == sending.length) {
            if (line.isEmpty()) {
                return 0;
            }
            sending = line.poll();
            sent = 0;
        }
        return sending[sent++];
    }

    /** KSN reply: 0x02, length, KSN, CRC. */
    public static byte[] ksnFrame(byte[] ksn) {
        byte[] frame = new byte[ksn.length + 3];
        frame[0] = 0x02;
        frame[1] = (byte) ksn.length;
        System.arraycopy(ksn, 0, frame, 2, ksn.length);
        return withCrc(frame);
    }

    /**
     * Swipe frame of format 0x36 (168 bytes): PAN length, first six and last four digits of the
     * card number in BCD, expiry (year then month, BCD), name (26 bytes, '^' ends it), KSN (10
     * bytes), track lengths, encrypted block (120 bytes), CRC.
     */
    public static byte[] swipeFrame(String pan, String name, String yymm, byte[] ksn, byte[] encrypted) {
        byte[] frame = new byte[168];
        frame[0] = 0x36;
        frame[1] = (byte) pan.length();
        bcd(pan.substring(0, 6), frame, 2);
        bcd(pan.substring(pan.length() - 4), frame, 5);
        bcd(yymm, frame, 7);
        byte[] text = (name + "^").getBytes();
        for (int i = 0; i < 26; i++) {
            frame[9 + i] = i < text.length ? text[i] : (byte) ' ';
        }
        System.arraycopy(ksn, 0, frame, 35, 10);
        frame[45] = 60;
        frame[46] = 40;
        System.arraycopy(encrypted, 0, frame, 47, 120);
        return withCrc(frame);
    }

    private static void bcd(String digits, byte[] out, int at) {
        for (int i = 0; i < digits.length(); i += 2) {
            out[at + i / 2] = (byte) (((digits.charAt(i) - '0') << 4) | (digits.charAt(i + 1) - '0'));
        }
    }

    /** Sets the last byte to the CRC-8 (polynomial 0x07, start 0) of the bytes before it. */
    private static byte[] withCrc(byte[] frame) {
        int crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** The samples of one frame. */
    public static short[] modulate(byte[] frame) {
        Signal signal = new Signal();
        signal.flat(200);
        for (int i = 0; i < 120; i++) {
            signal.run(BIT / 2);
            signal.run(BIT / 2);
        }
        signal.run(BIT / 2);
        signal.run(BIT);
        int last = 1;
        for (byte b : frame) {
            for (int mask = 0x80; mask != 0; mask >>= 1) {
                int bit = (b & mask) != 0 ? 1 : 0;
                if (bit == last) {
                    signal.run(BIT / 2);
                    signal.run(BIT / 2);
                } else {
                    signal.run(BIT);
                    last = bit;
                }
            }
        }
        for (int i = 0; i < 6; i++) {
            signal.run(BIT / 2);
        }
        signal.flat(20 * BIT);
        return signal.samples();
    }

    private static final class Signal {
        private short[] out = new short[4096];
        private int length;
        private double time;
        private short level = LEVEL;

        void run(double samples) {
            fill(samples, level);
            level = (short) -level;
        }

        void flat(double samples) {
            fill(samples, (short) 0);
        }

        private void fill(double samples, short value) {
            time += samples;
            int end = (int) Math.round(time);
            if (end > out.length) {
                out = java.util.Arrays.copyOf(out, Math.max(end, out.length * 2));
            }
            while (length < end) {
                out[length++] = value;
            }
        }

        short[] samples() {
            return java.util.Arrays.copyOf(out, length);
        }
    }
}
