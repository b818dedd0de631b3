package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Once the key is ready, encrypts data either through the EMV device or as a framed block sent as
 * command 0x42. In EMV mode with a tag table, four legacy enum entries are converted in place in
 * the held table before encryptData. A wrong type causes a ClassCastException, and that or any
 * failure in encryptData is reported as INPUT_INVALID. Entries converted before a failure stay
 * converted. In EMV mode without tags, only the pending data is sent under "data". Outside EMV
 * mode the tags are not used. The block count comes from the pending data length over 240 rounded
 * up, and blockIndex is pre-incremented. A refused send reports DEVICE_BUSY.
 */
final class SendEncryptedDataTask implements Runnable {
    private ReaderController modeParts;

    private final Hashtable tags;

    private final byte[] data;

    private final int length;

    SendEncryptedDataTask(final ReaderController modeParts, final Hashtable tags, final byte[] data, final int length) {
        this.modeParts = modeParts;
        this.tags = tags;
        this.data = data;
        this.length = length;
    }

    @Override
    public final void run() {
        if (!this.modeParts.ensureKeyReady()) {
            return;
        }
        if (ReaderController.usingEmvMode) {
            if (this.tags != null) {
                try {
                    if (this.tags.containsKey("encryptionMethod")) {
                        this.tags.put("encryptionMethod", EnumConverter.convertCryptoMethod((LegacyCryptoMethod) this.tags.get("encryptionMethod")));
                    }
                    if (this.tags.containsKey("encryptionKeySource")) {
                        this.tags.put("encryptionKeySource", EnumConverter.convertKeyDerivation((KeyDerivationMethod) this.tags.get("encryptionKeySource")));
                    }
                    if (this.tags.containsKey("encryptionPaddingMethod")) {
                        this.tags.put("encryptionPaddingMethod", EnumConverter.convertPaddingMode((LegacyPaddingMode) this.tags.get("encryptionPaddingMethod")));
                    }
                    if (this.tags.containsKey("keyUsage")) {
                        this.tags.put("keyUsage", EnumConverter.convertKeyType((LegacyKeyType) this.tags.get("keyUsage")));
                    }
                    ReaderController.emvDevice.encryptData(this.tags);
                } catch (final Exception e) {
                    e.printStackTrace();
                    this.modeParts.notifyFailure(ErrorCode3.INPUT_INVALID, "");
                }
                return;
            }

            final Hashtable table = new Hashtable();
            table.put("data", ReaderController.pendingData);
            ReaderController.emvDevice.encryptData(table);
            return;
        }

        final ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bs.write(Settings.commandHeader);
        bs.write((int) Math.ceil(ReaderController.pendingData.length / 240D));
        bs.write(++ReaderController.blockIndex);
        bs.write(this.data, 0, this.length);
        ReaderController.frameHandler.reset();

        if (!ReaderController.sendCommand(new CommandPacket((byte) 0x42, bs.toByteArray()))) {
            this.modeParts.notifyFailure(ErrorCode3.DEVICE_BUSY, "");
        }
    }
}
