/*
 * Runnable that, when the terminal is ready, requests the SWIPE_OR_INSERT card mode: in driver
 * mode as a one-entry map passed to controller.g, otherwise as a type 122 DeviceCommand holding
 * only the device address after a timer reset, with DEVICE_BUSY reported when sendFrame returns
 * false.
 */
package unnamed;

import java.util.Hashtable;

final class CardModeTask implements Runnable {
    private CipherModeParts terminal;

    CardModeTask(CipherModeParts cipherModeParts) {
        this.terminal = cipherModeParts;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.useDriver) {
            Hashtable<String, Object> hashMap = new Hashtable<>();
            hashMap.put("checkCardMode", CardEntryMode.SWIPE_OR_INSERT);
            CipherModeParts.controller.g(hashMap);
            return;
        }
        CipherModeParts.timer.reset();
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 122, new byte[]{Settings.deviceAddress}))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
