/*
 * Pairs each reader command or card format code with a length. getDuration turns a length into
 * seconds as (length + 18) * 8 / 2000. AudioSwipeReader uses the GET_KSN duration for its timeout
 * and the FORMAT_ID_6 to FORMAT_ID_52 codes as a range.
 */
package net.galravan.reader;

enum FrameCode {
    COMMAND_GET_FIRMWARE(0x00, 7),
    COMMAND_GET_BATTERY_VOLTAGE(0x09, 5),
    COMMAND_GET_KSN(0x02, 13),
    COMMAND_ENABLE_SWIPE(0xf1, 0x05),
    FORMAT_ID_6(0x06, 0xa8),
    FORMAT_ID_8(0x08, 0xa8),
    FORMAT_ID_31(0x31, 0xb0),
    FORMAT_ID_32(0x32, 0xa8),
    FORMAT_ID_36(0x36, 0xa8),
    FORMAT_ID_37(0x37, 0xa8),
    FORMAT_ID_38(0x38, 0xa8),
    FORMAT_ID_45(0x45, 0x8e),
    FORMAT_ID_49(0x49, 0xa8),
    FORMAT_ID_52(0x52, 0xaa);

    final int code;
    private final int length;

    final int getCode() {
        return this.code;
    }

    final int getLength() {
        return this.length;
    }

    final double getDuration() {
        // For GET_KSN this is (13 + 18) * 8 / 2000 = 0.124 s.
        return (double) ((this.length + 17 + 1) << 3) / 2000.0D;
    }

    private FrameCode(int code, int length) {
        this.code = code;
        this.length = length;
    }
}
