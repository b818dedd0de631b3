/*
 * A countdown that calls the callback once it runs out and does nothing on each tick.
 */
package com.ralnenor.util;

import android.os.CountDownTimer;

class TimeoutCountDown extends CountDownTimer {

    final Callback callback;
    final TimeoutTimer owner;

    TimeoutCountDown(TimeoutTimer owner, long timeout, long step, Callback callback) {
        super(timeout, step);
        this.owner = owner;
        this.callback = callback;
    }

    public void onTick(long millisUntilFinished) {

    }

    public void onFinish() {
        // CountDownTimer does not call onFinish after a cancel, so a cancelled countdown never
        // reports a timeout.
        callback.onTimeout();
    }
}
