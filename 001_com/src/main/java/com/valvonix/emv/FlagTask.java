/*
 * Switches the reader's power state once terminal data is available. It uses the external kernel's
 * setPowerState when that kernel is active. Otherwise it sends command 0x44 with a one-byte flag
 * and reports DEVICE_BUSY if the send fails.
 */
package com.valvonix.emv;

final class FlagTask implements Runnable {
    private CipherNameMiddle controller;
    private final boolean enable;

    FlagTask(CipherNameMiddle controller, boolean enable) {
        this.controller = controller;
        this.enable = enable;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        int flagByte;

        if (CipherNameMiddle.externalMode) {
            CipherNameMiddle.emvKernel.setPowerState(this.enable);
            return;
        }
        // The byte is the inverse of the flag: enable sends 0 and disable sends 1.
        if (this.enable) {
            flagByte = 0;
        } else {
            flagByte = 1;
        }
        if (!controller.transmit(new RequestFrame((byte) 0x44, new byte[]{(byte) flagByte}))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
