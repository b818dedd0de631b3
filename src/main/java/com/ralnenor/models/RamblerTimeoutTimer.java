/*
 * Runs a RamblerReader's custom timeout. Each tick lowers the owner's remainingSeconds so a later
 * restart can resume from it, and finishing stops the reader and sends the Reader a begin-swipe
 * message.
 */
package com.ralnenor.models;

import android.os.CountDownTimer;

import com.ralnenor.util.Logger;

class RamblerTimeoutTimer extends CountDownTimer {

    final RamblerReader owner;

    RamblerTimeoutTimer(RamblerReader owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    public void onTick(long millisUntilFinished) {
        owner.remainingSeconds--;
    }

    public void onFinish() {
        Logger.log("RamblerReader custom timeout");
        owner.stopReader();
        if (owner.reader ==null)
        {
            Logger.log("RamblerReader mReader is null");
        }
        else
        {
            owner.reader.sendBeginSwipeMessage();
        }
    }
}
