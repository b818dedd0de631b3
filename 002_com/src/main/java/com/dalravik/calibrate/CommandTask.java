/*
 * On a worker thread, waits for the CardReader handshake, then sends command 42 with
 * AudioCalibrator.volumeCode, reporting DEVICE_BUSY if the send is refused.
 */
package com.dalravik.calibrate;

final class CommandTask implements Runnable
{
    private CardReader reader;
    
    CommandTask(final CardReader reader) {
        super();
        this.reader = reader;
    }
    
    @Override
    public final void run() {
        if (!this.reader.waitForAck()) {
            return;
        }
        if (!this.reader.sendPacket(new SecretPartD((byte)42, new byte[] { AudioCalibrator.volumeCode }))) {
            this.reader.onError(ErrorCode.DEVICE_BUSY);
        }
    }
}
