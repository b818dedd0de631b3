/*
 * Runs a single timeout: startTimer cancels any running countdown, then waits the given seconds
 * and calls listener.onTimeout; cancelTimer stops it before the listener is called.
 */
package com.ralnenor;

import android.os.CountDownTimer;

public class CallbackScheduler
{
    private CountDownTimer timer;

    public void startTimer(int timeoutInSeconds, final TimeoutListener listener)
    {
        cancelTimer();

        timer = new CountDownTimer(timeoutInSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                listener.onTimeout();
            }
        };
        timer.start();
    }

    public void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }

    public interface TimeoutListener
    {
        void onTimeout();
    }
}
