package com.valvonix.emv;

import java.io.ByteArrayOutputStream;

final class RawSendTask implements Runnable {
    private ReaderController controller;
    private final byte[] payload;

    RawSendTask(ReaderController controller, byte[] payload) {
        this.controller = controller;
        this.payload = payload;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        if (ReaderController.pendingAbort) {
            if (DeviceState.running) {
                ReaderController.transport.close();
                DeviceState.cancel();
            }
            return;
        }
        ReaderController.commandQueue.clear();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        stream.write(DeviceState.modeCode);
        stream.write(this.payload, 0, this.payload.length);
        if (!controller.transmit(new RequestFrame((byte) 0x4a, stream.toByteArray()))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
