/*
 * Runs at most one timeout countdown at a time for the owner.
 */
package com.ralnenor.util;

import android.os.CountDownTimer;

public class TimeoutTimer {

    private CountDownTimer timer;


    public void startTimer(int timeout, final Callback callback) {
        cancelTimer();
        // timeout is in seconds: 30 becomes 30000 ms, ticking each second.
        timer = new TimeoutCountDown(this, timeout * 1000, 1000, callback).start();
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
