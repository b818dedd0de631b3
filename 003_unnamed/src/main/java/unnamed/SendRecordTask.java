/*
 * Runnable that sends the next hex record from CipherModeParts.records as a type 118
 * DeviceCommand, advancing the shared recordIndex on each run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class SendRecordTask implements Runnable {
    private CipherModeParts terminal;

    SendRecordTask(CipherModeParts cipherModeParts) {
        this.terminal = cipherModeParts;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        CipherModeParts.timer.reset();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The index advances before sendFrame runs, so even after a failed send the next task
        // sends the following record; once the index is past the end of records, this lookup
        // throws ArrayIndexOutOfBoundsException.
        byte[] record = FrameBuilder.fromHex(CipherModeParts.records[CipherModeParts.recordIndex]);
        CipherModeParts.recordIndex++;
        payload.write(Settings.deviceAddress);
        payload.write(27);
        payload.write(255);
        payload.write(0);
        payload.write(0);
        // The record length follows as two bytes, high byte first, so a 260-byte record gives 0x01
        // 0x04.
        payload.write((record.length >> 8) & 255);
        payload.write(record.length & 255);
        payload.write(record, 0, record.length);
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 118, payload.toByteArray()))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
