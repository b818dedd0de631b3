/*
 * Runnable that sends its flag as a one-byte type 12 DeviceCommand when the terminal is ready.
 * Driver mode has no such command, so there it reports CMD_NOT_AVAILABLE.
 */
package unnamed;

final class SetLockTask implements Runnable {
    private CipherModeParts terminal;
    private final boolean enabled;

    SetLockTask(CipherModeParts cipherModeParts, boolean enabled) {
        this.terminal = cipherModeParts;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.useDriver) {
            CipherModeParts cipherModeParts = this.terminal;
            CipherModeParts.sendError(CommandError2.CMD_NOT_AVAILABLE, "");
            return;
        }
        // As with the enabled setting, true is sent as 0 and false as 1.
        int value = this.enabled ? 0 : 1;
        CipherModeParts cipherModeParts2 = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 12, new byte[]{(byte) value}))) {
            CipherModeParts cipherModeParts3 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
