package com.valvonix.emv;

final class SwipeReadTask implements Runnable {
    private ReaderController controller;

    SwipeReadTask(ReaderController controller) {
        this.controller = controller;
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
        if (!controller.transmit(new RequestFrame((byte) 0x08, new byte[]{DeviceState.modeCode}))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
