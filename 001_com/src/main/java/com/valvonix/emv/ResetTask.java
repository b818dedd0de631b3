/*
 * Runs DeviceState.runCalibration when executed.
 */
package com.valvonix.emv;

final class ResetTask implements Runnable {

    ResetTask() {
    }

    public final void run() {
        DeviceState.runCalibration();
    }

}
