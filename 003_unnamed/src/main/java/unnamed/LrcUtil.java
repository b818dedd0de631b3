/*
 * Converts a hex string to bytes two characters at a time and XORs them into one byte, returned
 * via HexEncoder. The buffer is sized to the full string length, so its upper half stays zero and
 * leaves the XOR unchanged. For example, "0a0b" gives 0x0a ^ 0x0b = 0x01. An odd last character is
 * ignored, non-hex characters count as 0xf, and an empty string fails on data[0].
 */
package unnamed;

/**
 * Computes the longitudinal redundancy check (XOR of all bytes) of a hex string.
 */
public final class LrcUtil {
    public static String lrcHex(String hexString) {

        if (hexString == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }

        hexString = hexString.toLowerCase();
        byte[] tmp = new byte[hexString.length()];
        for (int i = 0; i < tmp.length / 2; i++) {
            byte higher = (byte) ((byte) (Character.digit(hexString.charAt(2 * i), 16) & 0xf) << 4 & 0xf0);
            byte lower = (byte) (Character.digit(hexString.charAt(2 * i + 1), 16) & 0xf & 0xf);
            tmp[i] = (byte) (higher | lower);
        }

        byte[] data = tmp;
        byte[] lrc = new byte[1];
        lrc[0] = data[0];

        for (int i = 1; i < data.length; ++i) {
            lrc[0] = (byte) (lrc[0] ^ data[i]);
        }


        return HexEncoder.encode(lrc);
    }


}
