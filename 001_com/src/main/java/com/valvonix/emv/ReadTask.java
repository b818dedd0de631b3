package com.valvonix.emv;

final class ReadTask implements Runnable {
    private ReaderController controller;

    ReadTask(ReaderController controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        if (ReaderController.externalMode) {
            ReaderController.emvKernel.reset();
            return;
        }
        ReaderController.commandQueue.clear();
        if (!controller.transmit(new RequestFrame((byte) 0x2a, new byte[]{DeviceState.modeCode}))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
