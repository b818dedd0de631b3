/*
 * Once terminal data is available, clears queued commands and sends command 0x08 with the device
 * mode code, reporting DEVICE_BUSY if the send fails. A pending abort instead closes the transport
 * and cancels a running device state without sending.
 */
package com.valvonix.emv;

final class SwipeReadTask implements Runnable {
    private CipherNameMiddle controller;

    SwipeReadTask(CipherNameMiddle controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        if (CipherNameMiddle.pendingAbort) {
            if (DeviceState.running) {
                CipherNameMiddle.transport.close();
                DeviceState.cancel();
            }
            return;
        }
        CipherNameMiddle.commandQueue.clear();
        if (!controller.transmit(new RequestFrame((byte) 0x08, new byte[]{DeviceState.modeCode}))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
