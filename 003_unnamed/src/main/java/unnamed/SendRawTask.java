/*
 * Runnable that, once the terminal is ready, resets the timer and sends the caller's bytes,
 * prefixed with the device address, as a type 74 DeviceCommand. In serial mode it sends nothing,
 * and only when debugMode is set does it release cipherState and shut Settings down.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class SendRawTask implements Runnable {
    private CipherModeParts terminal;
    private final byte[] data;

    SendRawTask(CipherModeParts cipherModeParts, byte[] data) {
        this.terminal = cipherModeParts;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.serialMode) {
            if (Settings.debugMode) {
                CipherModeParts.cipherState.release();
                Settings.shutdown();
                return;
            }
            return;
        }
        CipherModeParts.timer.reset();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Settings.deviceAddress);
        // data must be non-null, or this write throws NullPointerException.
        b.write(this.data, 0, this.data.length);
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 74, b.toByteArray()))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
