/*
 * Command frame sent to the reader: it keeps a type, a sub type and a payload, and turns them into
 * bytes through FrameBuilder.buildFrame.
 */
package unnamed;

final class DeviceCommand extends BaseFrame {
    protected static final byte[] HEADER = {0x53, 0x01, -37, -56};
    protected static final byte[] FOOTER = {0x0F, 0x60, 0x35, 0x4B, 0x5D, -108, -36, -70};
    private byte[] payload;

    protected DeviceCommand(byte type, byte[] data) {
        super(type, (byte) 0);
        // With this constructor the sub type defaults to 0, except for type 0x50, which gets -128
        // (0x80).
        if (type == 0x50) {
            this.subType = -128;
        }
        this.payload = data;
    }

    protected DeviceCommand(byte type, byte subType, byte[] data) {
        super(type, subType);
        this.payload = data;
    }

    protected final byte[] getPayload() {
        return this.payload;
    }

    @Override // unnamed.BaseFrame
    protected final byte[] encode() {
        byte[] frame = FrameBuilder.buildFrame(this.type, this.subType, this.payload);
        return frame;
    }

    @Override // unnamed.BaseFrame
    protected final BaseFrame copy() {
        DeviceCommand duplicate;
        // The copy shares the same payload array, so later changes to its contents show in both
        // objects.
        duplicate = new DeviceCommand(this.type, this.subType, this.payload);
        return duplicate;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality compares only type and payload bytes; subType is not checked, so two commands
        // that differ only in sub type are equal.
        if (!(o instanceof DeviceCommand)) {
            return false;
        }
        DeviceCommand other = (DeviceCommand) o;
        if (other.type != this.type) {
            return false;
        }
        if (other.payload == null && this.payload == null) {
            return true;
        }
        // When exactly one payload is null, reading its length throws NullPointerException, and
        // the catch turns that into false.
        try {
            if (other.payload.length != this.payload.length) {
                return false;
            }
            for (int i = 0; i < this.payload.length; i++) {
                if (other.payload[i] != this.payload[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
