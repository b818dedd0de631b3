/*
 * Sends a caller's payload once terminal data is available, as command 0x4a with the device mode
 * code placed before it. A pending abort takes precedence: nothing is sent, and the transport is
 * closed and the device state cancelled if it is running.
 */
package com.valvonix.emv;

import java.io.ByteArrayOutputStream;

final class RawSendTask implements Runnable {
    private CipherNameMiddle controller;
    private final byte[] payload;

    RawSendTask(CipherNameMiddle controller, byte[] payload) {
        this.controller = controller;
        this.payload = payload;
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
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // The frame data is the mode code followed by the payload, so a 3-byte payload gives 4
        // bytes.
        stream.write(DeviceState.modeCode);
        stream.write(this.payload, 0, this.payload.length);
        if (!controller.transmit(new RequestFrame((byte) 0x4a, stream.toByteArray()))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
