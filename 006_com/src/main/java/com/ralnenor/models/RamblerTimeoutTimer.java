/*
 * Countdown timer for the controller's custom swipe timeout. Each tick decrements the controller's
 * remainingSeconds, and at the end it aborts the device and reports a swipe timeout to the reader
 * unless that reader is null.
 */
package com.ralnenor.models;

import android.os.CountDownTimer;

import com.ralnenor.util.Logger;

class RamblerTimeoutTimer extends CountDownTimer {
    RamblerTimeoutTimer(final RamblerReaderController owner, final long millisInFuture, final long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }
    final RamblerReaderController owner;

    @Override
    public void onTick(long l) {
        --this.owner.remainingSeconds;
    }

    @Override
    public void onFinish() {
        Logger.log("RamblerReader custom timeout");

        this.owner.abortReader();
        if (this.owner.mReader == null) {
            Logger.log("RamblerReader mReader is null");
            return;
        }

        this.owner.mReader.swipeTimedOut();
    }
}
