/*
 * Starts a card read once terminal data is available. With the external kernel active, it sets the
 * kernel's check mode to swipe or insert. Otherwise it clears queued commands and sends command
 * 0x7a carrying the device mode code, reporting DEVICE_BUSY if the send fails.
 */
package com.valvonix.emv;

import com.dalravik.codec.EntryModeType;
import java.util.Hashtable;

final class CardReadTask implements Runnable {
    private CipherNameMiddle controller;

    CardReadTask(CipherNameMiddle controller) {
        this.controller = controller;
    }

    public final void run() {
        if (!this.controller.ensureTerminalData()) {
            return;
        }
        if (CipherNameMiddle.externalMode) {
            Hashtable hashtable = new Hashtable();

            hashtable.put("checkCardMode", EntryModeType.SWIPE_OR_INSERT);
            CipherNameMiddle.emvKernel.setConfig(hashtable);
            return;
        }
        CipherNameMiddle.commandQueue.clear();
        if (!controller.transmit(new RequestFrame((byte) 0x7a, new byte[]{DeviceState.modeCode}))) {
            this.controller.notifyError(DeviceError.DEVICE_BUSY);
        }
    }

}
