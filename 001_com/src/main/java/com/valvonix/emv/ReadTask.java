/*
 * Once terminal data is available, resets the external kernel when it is active. Otherwise it
 * clears queued commands and sends command 0x2a with the device mode code, reporting DEVICE_BUSY
 * if the send fails.
 */
package com.valvonix.emv;

final class ReadTask implements Runnable {
    private CipherNameMiddle controller;

    ReadTask(CipherNameMiddle controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        if (CipherNameMiddle.externalMode) {
            CipherNameMiddle.emvKernel.reset();
            return;
        }
        CipherNameMiddle.commandQueue.clear();
        if (!controller.transmit(new RequestFrame((byte) 0x2a, new byte[]{DeviceState.modeCode}))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
