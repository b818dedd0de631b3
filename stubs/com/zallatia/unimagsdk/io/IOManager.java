/*
 * Stand-in (stubs/): the audio input/output of the reader library part that UniMagManager (007)
 * belongs to (missing from every folder). Commands go out and answers and card data come in
 * through the device stand-in ReaderDevice, under the settings the manager hands it.
 */
package com.zallatia.unimagsdk.io;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

public class IOManager {
    private final TonePlayer tonePlayer = new TonePlayer();
    private volatile StructConfigParameters config = null;

    public IOManager(Context context) {
    }

    public void setConfig(StructConfigParameters config) {
        this.config = config;
    }

    public TonePlayer getTonePlayer() {
        return tonePlayer;
    }

    /** Sends a command and returns the reader's answer, or null when none came. */
    public byte[] sendCommand(byte[] command) {
        return ReaderDevice.answer(command, config);
    }

    /** Waits up to timeoutMs for data from the reader; null when none came. */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        return config == null ? null : ReaderDevice.nextSwipe(timeoutMs);
    }

    public static boolean isAck(byte[] answer) {
        return answer != null && answer.length == 1 && answer[0] == ReaderDevice.ACK;
    }

    public void setSaveLog(boolean enable) {
    }

    public int deleteLogs() {
        return 0;
    }

    public void release() {
        tonePlayer.setPlayingTone(null);
    }

    public static class TonePlayer {
        private volatile ToneType playing = null;

        public void setPlayingTone(ToneType tone) {
            playing = tone;
        }
    }
}
