/*
 * Runnable that, when the terminal is ready, passes the key string to controller.k in driver mode.
 * Otherwise it sends the byte payload as a type -128 (0x80) DeviceCommand without resetting the
 * timer, and a false sendFrame result becomes DEVICE_BUSY.
 */
package unnamed;

final class SendKeyTask implements Runnable {
    private CipherModeParts terminal;
    private final String key;
    private final byte[] payload;

    SendKeyTask(CipherModeParts cipherModeParts, String str, byte[] data) {
        this.terminal = cipherModeParts;
        this.key = str;
        this.payload = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.useDriver) {
            CipherModeParts.controller.k(this.key);
            return;
        }
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) -128, this.payload))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
