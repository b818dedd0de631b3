/*
 * Delivers input once terminal data is available. It sends the text to the external kernel when
 * that kernel is active. Otherwise it sends the raw bytes as command 0x80 and reports DEVICE_BUSY
 * if the send fails. The caller supplies the text and byte forms separately.
 */
package com.valvonix.emv;

final class PinEntryTask implements Runnable {
    private CipherNameMiddle controller;
    private final String text;
    private final byte[] data;

    PinEntryTask(CipherNameMiddle controller, String text, byte[] data) {
        this.controller = controller;
        this.text = text;
        this.data = data;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        if (CipherNameMiddle.externalMode) {
            CipherNameMiddle.emvKernel.writeText(this.text);
            return;
        }
        if (!controller.transmit(new RequestFrame((byte) 0x80, this.data))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
