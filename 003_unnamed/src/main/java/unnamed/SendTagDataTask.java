/*
 * Once the key is ready, asks the reader for the value of the current tag. In EMV mode the whole
 * tag table goes to readTagValues instead. Otherwise the frame handler is reset and the name at
 * tagNames[tagIndex] is hex-decoded. A frame is built from the command header, four fixed bytes, a
 * 2-byte big-endian length and the tag bytes, then sent as command 0x76. A refused send reports
 * DEVICE_BUSY.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class SendTagDataTask implements Runnable {
    private ReaderController modeParts;

    SendTagDataTask(final ReaderController modeParts) {
        this.modeParts = modeParts;
    }

    @Override
    public final void run() {
        if (!this.modeParts.ensureKeyReady()) {
            return;
        }
        if (ReaderController.usingEmvMode) {
            ReaderController.emvDevice.readTagValues(ReaderController.tagTable);
            return;
        }

        ReaderController.frameHandler.reset();

        final ByteArrayOutputStream bs = new ByteArrayOutputStream();
        final byte[] tagHex = HexUtil2.fromHex(ReaderController.tagNames[ReaderController.tagIndex]);
        bs.write(Settings.commandHeader);
        bs.write(0x21);
        bs.write(0xFF);
        bs.write(0x00);
        bs.write(0x00);
        // Tag data length, big-endian
        bs.write(tagHex.length >> 8 & 0xFF);
        bs.write(tagHex.length & 0xFF);
        bs.write(tagHex, 0, tagHex.length);

        if (!ReaderController.sendCommand(new CommandPacket((byte) 0x76, bs.toByteArray()))) {
            this.modeParts.notifyFailure(ErrorCode3.DEVICE_BUSY, "");
        }
    }
}
