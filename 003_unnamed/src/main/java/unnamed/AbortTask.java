/*
 * Runnable that, once the terminal is ready, either calls the driver controller's x or resets the
 * shared timer and sends a type 42 DeviceCommand holding only the device address, reporting
 * DEVICE_BUSY when sendFrame returns false.
 */
package unnamed;

final class AbortTask implements Runnable {
    private CipherModeParts terminal;

    AbortTask(CipherModeParts cipherModeParts) {
        this.terminal = cipherModeParts;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.useDriver) {
            CipherModeParts.controller.x();
            return;
        }
        CipherModeParts.timer.reset();
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 42, new byte[]{Settings.deviceAddress}))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
