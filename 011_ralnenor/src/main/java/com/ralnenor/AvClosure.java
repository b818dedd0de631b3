/*
 * Plays one buffer of 8-bit stereo PCM through the owner's shared audioTrack while holding the
 * lock from access$800, then blocks about as long as the clip lasts. After the lock is released,
 * it passes a pending AudioChunk back to the owner.
 */
package com.ralnenor;

import android.media.AudioTrack;

final class AvClosure implements Runnable {
    private TonePlayer owner;
    private final byte[] bytes;

    AvClosure(TonePlayer owner, byte[] bytes) {
        this.owner = owner;
        this.bytes = bytes;
    }

    @Override
    public final void run() {
        synchronized (TonePlayer.access$800(owner)) {
            if (!TonePlayer.access$900(owner)) {
                if (owner.audioTrack != null) {
                    try {
                        owner.audioTrack.stop();
                        owner.audioTrack.release();
                        owner.audioTrack = null;
                    } catch (final Exception e) {
                    }
                }
                // Mode 0 is AudioTrack.MODE_STATIC, where the buffer must hold the whole clip, so
                // its size is at least bytes.length. A 100000-byte clip gets a 100000-byte buffer
                // even if the minimum is smaller.
                final int max = Math.max(AudioTrack.getMinBufferSize(44100, 12, 3), bytes.length);
                (owner.audioTrack = new AudioTrack(3, 44100, 12, 3, max, 0)).setStereoVolume(1.0f, 1.0f);
                // In static mode the data is written before play() starts playback.
                owner.audioTrack.write(bytes, 0, bytes.length);
                owner.audioTrack.play();
            } else {
                try {
                    owner.audioTrack.write(bytes, 0, bytes.length);
                }
                catch (final Exception ex2) {
                }
            }
            // Wait until the written 8-bit stereo 44.1 kHz data has played, plus a short margin
            try {
                // 88200 bytes per second is 44100 frames times two one-byte channels. A 44100-byte
                // clip sleeps ceil(500.0) = 500 ms, then 300 ms more.
                Thread.sleep((int) Math.ceil(1000.0 * bytes.length / 88200.0));
                Thread.sleep(300L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // This check runs outside the synchronized block, after the wait, and only an AudioChunk
        // in pending is handed on.
        if (owner.pending != null && owner.pending instanceof AudioChunk) {
            TonePlayer.access$1200(owner, owner.pending);
        }

    }
}
