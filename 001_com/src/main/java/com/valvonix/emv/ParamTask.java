/*
 * Hands a settings text to DeviceState.restoreSettings when run.
 */
package com.valvonix.emv;

final class ParamTask implements Runnable {
    private final  String text;

    ParamTask(String text) {
        this.text = text;
    }

    public final void run() {
        DeviceState.restoreSettings(this.text);
    }

}
