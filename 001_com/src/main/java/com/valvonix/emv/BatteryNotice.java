/*
 * Holds a battery level and reports it through onBatteryStatus on the shared listener when run.
 */
package com.valvonix.emv;

final class BatteryNotice implements Runnable {
    private final BatteryLevel value;

    BatteryNotice(BatteryLevel value) {
        this.value = value;
    }

    public final void run() {
        CipherNameMiddle.config.onBatteryStatus(this.value);
    }

}
