/*
 * Holds a device error type and reports it through onDeviceError on the shared listener.
 */
package com.valvonix.emv;

final class ErrorNotice implements Runnable {
    private final DeviceError type;

    ErrorNotice(DeviceError type) {
        this.type = type;
    }

    public final void run() {
        CipherNameMiddle.config.onDeviceError(this.type);
    }

}
