/*
 * Runnable that, once the terminal is ready, sends a type 8 DeviceCommand holding just the device
 * address after a timer reset. In serial mode nothing is sent: with debugMode on it releases
 * cipherState and shuts Settings down, and otherwise it returns at once.
 */
package unnamed;

final class ResetTask3 implements Runnable {
    private CipherModeParts terminal;

    ResetTask3(CipherModeParts cipherModeParts) {
        this.terminal = cipherModeParts;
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
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 8, new byte[]{Settings.deviceAddress}))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
