/*
 * Builds and sends the request frame that starts a swipe, but only when ensureTerminalData()
 * returns true. In externalMode it instead tells the EMV kernel it is idle and sends nothing.
 * Otherwise it clears the pending command queue and encodes the payload that
 * CipherNameMiddle.index selects. It then transmits that payload in a RequestFrame and reports
 * DEVICE_BUSY when transmit returns false.
 */
package com.valvonix.emv;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartSwipeTask implements Runnable {
    private CipherNameMiddle owner;

    StartSwipeTask(CipherNameMiddle owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.ensureTerminalData()) {
            if (CipherNameMiddle.externalMode) {
                CipherNameMiddle.emvKernel.notifyIdle((Hashtable) null);
                return;
            }
            CipherNameMiddle.commandQueue.clear();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] convert = CryptoUtil.convert(CipherNameMiddle.getPayloads()[CipherNameMiddle.index]);
            byteArrayOutputStream.write(DeviceState.modeCode);
            byteArrayOutputStream.write(33);
            byteArrayOutputStream.write(255);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(0);
            // payload length, big-endian, followed by the payload itself
            byteArrayOutputStream.write((convert.length >> 8) & 255);
            byteArrayOutputStream.write(convert.length & 255);
            // For a 300-byte payload the two length bytes are 0x01 and 0x2C, which read back as
            // 256 + 44 = 300.
            byteArrayOutputStream.write(convert, 0, convert.length);
            CipherNameMiddle cipherNameMiddle = this.owner;
            if (CipherNameMiddle.transmit(new RequestFrame((byte)118, byteArrayOutputStream.toByteArray()))) {
                return;
            } else {
                this.owner.notifyError(DeviceError.DEVICE_BUSY);
            }
        }
    }
}
