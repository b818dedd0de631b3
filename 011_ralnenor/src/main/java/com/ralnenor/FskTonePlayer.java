/*
 * Turns a byte array into an 8-bit stereo PCM signal and loads it into a static AudioTrack.
 * buildBuffer writes a 2000 Hz lead-in, then a sync pattern and the data as two-bit symbols, then
 * a long 2000 Hz trailer. Each symbol plays one of four tone frequencies, repeated ten times. The
 * four repeated tones are cached in static fields and rebuilt only when sampleRate or period
 * changes.
 */
package com.ralnenor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class FskTonePlayer implements AudioChannel.TrackFactory {
    /**
     * Indexed by dibit value 0 to 3, so dibit 2 plays 3400 Hz.
     */
    private static final int[] FREQUENCIES = { 2400, 3000, 3400, 4000 };

    /**
     * The cached tones are reused only while both values match those they were built with.
     */
    private static int cachedPeriod;
    private static int cachedSampleRate;
    private static byte[][] toneCache;

    public AudioTrack createTrack(byte[] data, int sampleRate, int period, int audioSource) {
        int[] countRef = new int[2]; // [0] = samples up to end of data, [1] = total samples

        byte[] buffer = buildBuffer(data, sampleRate, period, countRef);
        byte[] debugHead = new byte[2000];
        System.arraycopy(buffer, 35000, debugHead, 0, 2000);
        // The buffer size equals the whole signal, which MODE_STATIC needs so that one write holds
        // all of it.
        AudioTrack track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT,
                buffer.length,
                AudioTrack.MODE_STATIC);
        // A short write releases the track before throwing, so a half-filled track is never
        // returned.
        if (track.write(buffer, 0, buffer.length) != buffer.length) {
            track.release();
            throw new RuntimeException();
        }
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new RuntimeException();
        }
        return track;
    }

    private static byte[] buildBuffer(byte[] data, int sampleRate, int period, int[] countRef) {
        // Sync pattern bytes
        byte[] syncWord = new byte[] { (byte) 0xFF, 0 };
        // Three repeats give six sync bytes, 0xFF 0x00 three times, which split into 24 dibits:
        // 3,3,3,3,0,0,0,0 repeated.
        int syncRepeats = 3;

        // Prepend sync word: repeat it syncRepeats times
        byte[] syncData = new byte[syncWord.length * syncRepeats];
        for (int i = 0; i < syncRepeats; i++) {
            System.arraycopy(syncWord, 0, syncData, i * syncWord.length, syncWord.length);
        }

        // Split sync + data into dibits
        byte[] syncDibits = splitIntoDibits(syncData);
        byte[] dataDibits = splitIntoDibits(data);

        // Number of lead tone periods
        int leadTrials = 720;
        // Number of trailing tone periods
        int trailTrials = 12000;
        // Symbol repeat count
        int trials = 10;

        // 2000 Hz tone used for the lead-in and the trailer
        byte[] leadTone = ToneSynth.generate(2000, sampleRate, period);

        // Initialize tracking counters
        int pb = 0;
        int pl = 0;

        // Check cache
        byte[][] toneLookup;
        if (toneCache != null && cachedSampleRate == sampleRate && cachedPeriod == period) {
            toneLookup = toneCache;
        } else {
            // Lazy-init: build toneLookup[4] with each tone repeated `trials` times
            toneLookup = new byte[4][];
            for (int i = 0; i < 4; i++) {
                byte[] tone = ToneSynth.generate(FREQUENCIES[i], sampleRate, period);
                byte[] repeated = new byte[tone.length * trials];
                for (int j = 0; j < trials; j++) {
                    System.arraycopy(tone, 0, repeated, j * tone.length, tone.length);
                }
                toneLookup[i] = repeated;
            }
            // Save cache
            toneCache = toneLookup;
            cachedSampleRate = sampleRate;
            cachedPeriod = period;
        }

        // Compute total buffer size
        int totalSymbolSamples = countSymbolSamples(syncDibits, sampleRate)
                + countSymbolSamples(dataDibits, sampleRate);
        // Each symbol counts as round(sampleRate / frequency) frames times trials, at two bytes
        // per frame; at 44100 Hz that is 18, 15, 13 and 11 frames for 2400, 3000, 3400 and 4000
        // Hz. The copy loops fit this size only when ToneSynth.generate returns that many frames.
        int bytesize = (leadTone.length / 2 * (leadTrials + trailTrials) + totalSymbolSamples * trials) * 2;

        byte[] buffer = new byte[bytesize];
        int offset = 0;

        // Write lead tone
        for (int i = 0; i < leadTrials; i++) {
            System.arraycopy(leadTone, 0, buffer, offset, leadTone.length);
            offset += leadTone.length;
        }

        // Write data symbols
        for (int i = 0; i < syncDibits.length; i++) {
            // Each dibit selects its repeated tone from toneLookup, and offset advances by that
            // tone's full length.
            int idx = syncDibits[i];
            System.arraycopy(toneLookup[idx], 0, buffer, offset, toneLookup[idx].length);
            offset += toneLookup[idx].length;
        }
        for (int i = 0; i < dataDibits.length; i++) {
            int idx = dataDibits[i];
            System.arraycopy(toneLookup[idx], 0, buffer, offset, toneLookup[idx].length);
            offset += toneLookup[idx].length;
        }

        // Dividing by two turns a byte count into stereo frames; pl is the frame count at the end
        // of the data, and pb below is the total.
        pl = offset / 2;

        // Write trailing tone
        for (int i = 0; i < trailTrials; i++) {
            System.arraycopy(leadTone, 0, buffer, offset, leadTone.length);
            offset += leadTone.length;
        }

        pb = offset / 2;

        countRef[0] = pl;
        countRef[1] = pb;

        return buffer;
    }

    /**
     * Sums the rounded per-tone frame counts used for sizing, counting one tone period per dibit.
     */
    private static int countSymbolSamples(byte[] dibits, int sampleRate) {
        int[] dibitSamples = new int[4];
        for (int i = 0; i < 4; i++) {
            dibitSamples[i] = (int) Math.round((double) sampleRate / FREQUENCIES[i]);
        }
        int total = 0;
        for (int i = 0; i < dibits.length; i++) {
            total += dibitSamples[dibits[i]];
        }
        return total;
    }

    /**
     * Produces four dibits per byte, least significant pair first, so 0x1B becomes 3, 2, 1, 0.
     */
    private static byte[] splitIntoDibits(byte[] bytes) {
        byte[] result = new byte[bytes.length * 4];
        int pos = 0;
        for (int i = 0; i < bytes.length; i++) {
            for (int shift = 0; shift < 4; shift++) {
                // The & 0x3 drops the sign-extended bits that >> leaves on negative bytes.
                result[pos++] = (byte) ((bytes[i] >> (shift * 2)) & 0x3);
            }
        }
        return result;
    }
}
