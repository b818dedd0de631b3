/*
 * Runs AudioCalibrator.runCalibration on the thread that startReversal starts.
 */
package com.dalravik.calibrate;

final class InitTask2 implements Runnable
{
    @Override
    public final void run() {
        AudioCalibrator.runCalibration();
    }
}
