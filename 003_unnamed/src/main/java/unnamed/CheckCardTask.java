/*
 * Starts a card check with the options captured at construction, once the terminal reports ready.
 * In driver mode every non-null option is copied under a fixed key into a Hashtable and handed to
 * controller.g. Otherwise only the device address, the command code, the order id and the random
 * number are packed into a binary payload and sent as a type 122 DeviceCommand. The entry mode,
 * timeout, keys and amount reach the controller only through the driver path. A false return from
 * sendFrame becomes a DEVICE_BUSY error.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CheckCardTask implements Runnable {
    private CipherModeParts terminal;
    private final CardEntryMode mode;
    private final String checkCardTimeout;
    private final String orderId;
    private final String randomNumber;
    private final String encPinKey;
    private final String encDataKey;
    private final String encMacKey;
    private final String amount;
    private final int commandCode;

    CheckCardTask(CipherModeParts cipherModeParts, CardEntryMode cardEntryMode, String checkCardTimeout, String orderID, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int cmd) {
        this.terminal = cipherModeParts;
        this.mode = cardEntryMode;
        this.checkCardTimeout = checkCardTimeout;
        this.orderId = orderID;
        this.randomNumber = randomNumber;
        this.encPinKey = encPinKey;
        this.encDataKey = encDataKey;
        this.encMacKey = encMacKey;
        this.amount = amount;
        this.commandCode = cmd;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.terminal.isReady()) {
            return;
        }
        if (CipherModeParts.useDriver) {
            Hashtable<String, Object> data = new Hashtable<>();
            CardEntryMode cardEntryMode = this.mode;
            // Each option is added only when non-null because Hashtable throws
            // NullPointerException on a null value, so a missing key means the option was not
            // supplied.
            if (cardEntryMode != null) {
                data.put("checkCardMode", cardEntryMode);
            }
            String timeout = this.checkCardTimeout;
            if (timeout != null) {
                data.put("checkCardTimeout", timeout);
            }
            String order = this.orderId;
            if (order != null) {
                data.put("orderID", order);
            }
            String random = this.randomNumber;
            if (random != null) {
                data.put("randomNumber", random);
            }
            String pinKey = this.encPinKey;
            if (pinKey != null) {
                data.put("encPinKey", pinKey);
            }
            String dataKey = this.encDataKey;
            if (dataKey != null) {
                data.put("encDataKey", dataKey);
            }
            String macKey = this.encMacKey;
            if (macKey != null) {
                data.put("encMacKey", macKey);
            }
            String total = this.amount;
            if (total != null) {
                data.put("amount", total);
            }
            CipherModeParts.controller.g(data);
            return;
        }
        CipherModeParts.timer.reset();
        // payload: device address, command code, then length-prefixed order id and random number
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Settings.deviceAddress);
        // The command code is written as two bytes, high byte first; ByteArrayOutputStream.write
        // keeps only the low 8 bits of each value, so 0x1234 goes out as 0x12 then 0x34 and any
        // bits above 16 are dropped.
        b.write((byte) (this.commandCode >> 8));
        b.write((byte) this.commandCode);
        // For example an order id of "A1B2" is written as 02 A1 B2, and a null field is a single
        // zero length byte; the length byte keeps only the low 8 bits of the byte count. fromHex
        // runs only on the non-null branch.
        if (this.orderId != null) {
            byte[] id = FrameBuilder.fromHex(this.orderId);
            b.write(id.length);
            b.write(id, 0, id.length);
        } else {
            b.write(0);
        }
        if (this.randomNumber != null) {
            byte[] nonce = FrameBuilder.fromHex(this.randomNumber);
            b.write(nonce.length);
            b.write(nonce, 0, nonce.length);
        } else {
            b.write(0);
        }
        CipherModeParts cipherModeParts = this.terminal;
        if (!CipherModeParts.sendFrame(new DeviceCommand((byte) 122, b.toByteArray()))) {
            CipherModeParts cipherModeParts2 = this.terminal;
            CipherModeParts.sendError(CommandError2.DEVICE_BUSY, "");
        }
    }
}
