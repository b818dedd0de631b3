/*
 * Once the key is ready, frames one block of a batch and sends it as command 0x68. The frame is
 * the command header, the total block count, the next block index and the first length bytes of
 * data. Block count is the batch length over 240 rounded up, so 500 bytes give 3. blockIndex is
 * pre-incremented even if the send fails. EMV mode reports CMD_NOT_AVAILABLE instead, and a
 * refused send reports DEVICE_BUSY.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class SendDataBlockTask implements Runnable {
    private ReaderController modeParts;

    private final byte[] data;

    private final int length;

    SendDataBlockTask(final ReaderController modeParts, final byte[] data, final int length) {
        this.modeParts = modeParts;
        this.data = data;
        this.length = length;
    }

    @Override
    public final void run() {
        if (!this.modeParts.ensureKeyReady()) {
            return;
        }
        if (ReaderController.usingEmvMode) {
            this.modeParts.notifyFailure(ErrorCode3.CMD_NOT_AVAILABLE, "");
            return;
        }

        final ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bs.write(Settings.commandHeader);
        bs.write((int) Math.ceil(ReaderController.pendingBatch.length / 240D));
        bs.write(++ReaderController.blockIndex);
        bs.write(this.data, 0, this.length);
        ReaderController.frameHandler.reset();

        if (!ReaderController.sendCommand(new CommandPacket((byte) 0x68, bs.toByteArray()))) {
            this.modeParts.notifyFailure(ErrorCode3.DEVICE_BUSY, "");
        }
    }
}
