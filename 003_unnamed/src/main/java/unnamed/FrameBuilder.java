/*
 * Builds the byte frames sent to the reader and supplies the hex helpers the tasks use. buildFrame
 * and buildShortFrame each assemble a header and body, append Checksum2's checksum, log the frame
 * as hex and call CipherModeParts.onFrameSent. They return the body after scaleForDevice has
 * passed it through AudioEncoder.resample.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class FrameBuilder {
    protected static final byte[] MAGIC_BYTES = {-51, -47, -51, 31};
    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    protected static CipherModeParts terminal;

    /**
     * Width and height come from Settings; only at a sample rate of exactly 11025.0 are both
     * multiplied by 3.675 and rounded up, so 10 becomes 37.
     */
    private static byte[] scaleForDevice(byte[] audio) {
        int w = Settings.imageWidth;
        int h = Settings.imageHeight;
        if (Settings.sampleRate == 11025.0d) {
            w = (int) Math.ceil(w * 3.675d);
            h = (int) Math.ceil(h * 3.675d);
        }
        byte[] resampled = AudioEncoder.resample(audio, Settings.sampleRate, w, h, Settings.quality);
        return resampled;
    }

    // frame layout: type, sub type, 16-bit length, data, checksum
    protected static byte[] buildFrame(byte type, byte subType, byte[] data) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(type);
        content.write(subType);
        // The length is a big-endian 16-bit field: a 300-byte payload gives 0x01 then 0x2C, a null
        // payload gives length 0 and no data, and larger lengths keep only their low 16 bits.
        content.write(data == null ? 0 : data.length >> 8);
        content.write(data == null ? 0 : data.length);
        if (data != null) {
            content.write(data, 0, data.length);
        }
        ByteArrayOutputStream withCrc = new ByteArrayOutputStream();
        withCrc.write(type);
        withCrc.write(subType);
        withCrc.write(data == null ? 0 : data.length >> 8);
        withCrc.write(data == null ? 0 : data.length);
        if (data != null) {
            withCrc.write(data, 0, data.length);
        }
        // The checksum covers type, sub type, length and data, and it is appended after them.
        content.write(Checksum2.checksum(withCrc.toByteArray()));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(withCrc.toByteArray(), 0, withCrc.size());
        frame.write(Checksum2.checksum(withCrc.toByteArray()));
        // The logged hex is the frame before scaleForDevice changes it.
        Logger.log("out:" + toHex(frame.toByteArray()));
        CipherModeParts cipherModeParts = terminal;
        StringBuilder sb = new StringBuilder();
        sb.append("out:").append(toHex(frame.toByteArray()));
        sb.toString();
        CipherModeParts.onFrameSent();
        byte[] encoded = scaleForDevice(content.toByteArray());
        return encoded;
    }

    /**
     * Short frame: the fixed byte 241 (0xF1), then type and sub type, then the checksum of those
     * three bytes, with no length or data.
     */
    protected static byte[] buildShortFrame(byte type, byte subType) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(241);
        content.write(type);
        content.write(subType);
        ByteArrayOutputStream withCrc = new ByteArrayOutputStream();
        withCrc.write(241);
        withCrc.write(type);
        withCrc.write(subType);
        content.write(Checksum2.checksum(withCrc.toByteArray()));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(withCrc.toByteArray(), 0, withCrc.size());
        frame.write(Checksum2.checksum(withCrc.toByteArray()));
        Logger.log("out:" + toHex(frame.toByteArray()));
        CipherModeParts cipherModeParts = terminal;
        StringBuilder sb = new StringBuilder();
        sb.append("out:").append(toHex(frame.toByteArray()));
        sb.toString();
        CipherModeParts.onFrameSent();
        byte[] encoded = scaleForDevice(content.toByteArray());
        return encoded;
    }

    protected static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] bytes = new byte[len / 2];
        // Two hex characters form one byte, high nibble first, so "3f" gives 0x3F; an odd-length
        // string throws on its last character.
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    protected static String toHex(byte[] bytes) {
        // Each byte is masked to 0..255 first, so -1 prints as FF, and the digits are always upper
        // case.
        char[] hex = new char[bytes.length << 1];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 255;
            hex[j << 1] = HEX_DIGITS[v >>> 4];
            hex[(j << 1) + 1] = HEX_DIGITS[v & 15];
        }
        String str = new String(hex);
        return str;
    }

    protected static String byteToHex(byte v) {
        char[] hex = new char[2];
        int iv = v & 255;
        hex[0] = HEX_DIGITS[iv >>> 4];
        hex[1] = HEX_DIGITS[iv & 15];
        return new String(hex);
    }
}
