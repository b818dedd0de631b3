package com.ralnenor.util;

import android.os.Handler;
import android.os.Looper;

/** Runs scheduled steps on the main thread after a delay in seconds, until cancelled. */
public class TaskQueue {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void schedule(int seconds, final ReaderListener listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        }, seconds * 1000L);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
