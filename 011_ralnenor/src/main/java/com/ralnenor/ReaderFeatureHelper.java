/*
 * Wraps an R object. enableFeature and disableFeature call a(14, 1) and a(14, 0) and return false
 * only when the result is -1. getReaderStatus returns a() unchanged.
 */
package com.ralnenor;

import android.os.Handler;

import com.bbpos.z.R;

final class ReaderFeatureHelper {
    private R cardReader;

    static {
        ReaderFeatureHelper.class.getName();
        "0123456789ABCDEF".toCharArray();
    }

    protected ReaderFeatureHelper(ReaderConfig3 config) {
        // The Handler constructor throws on a thread without a Looper, so this class must be built
        // on one. The Handler is then discarded, and applyMode does nothing.
        new Handler();
        this.applyMode(0);
        this.cardReader = new R();
    }

    private synchronized void applyMode(int read_mode) {
    }

    protected final boolean enableFeature() {
        int n = n = this.cardReader.a(14, 1);
        if (n == -1) {
            return false;
        }
        return true;
    }

    protected final boolean disableFeature() {
        int n = n = this.cardReader.a(14, 0);
        if (n == -1) {
            return false;
        }
        return true;
    }

    protected final int getReaderStatus() {
        return this.cardReader.a();
    }
}
