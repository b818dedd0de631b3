/*
 * Runnable that sets the enabled state: in driver mode through controller.i, otherwise as a
 * one-byte type 68 DeviceCommand, with DEVICE_BUSY reported when sendFrame returns false.
 */
package unnamed;

final class SetEnabledTask implements Runnable {
    private CipherModeParts terminal;
    private final boolean enabled;

    SetEnabledTask(CipherModeParts cipherModeParts, boolean enabled) {
        this.terminal = cipherModeParts;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.useDriver) {
            CipherModeParts.controller.i(this.enabled);
            return;
        }
        // The byte is inverted: true is sent as 0 and false as 1.
        int value = this.enabled ? 0 : 1;
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 68, new byte[]{(byte) value}))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
