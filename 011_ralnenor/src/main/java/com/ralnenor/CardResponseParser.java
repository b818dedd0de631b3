/*
 * Splits raw reader responses into frames and pulls card fields out of them. frame checks the
 * buffer's first byte against the ResponseFormat table and takes the frame size from that table,
 * or from the length byte of a KSN reply. It then verifies the trailing CRC-8 and returns either
 * the frame or a one-byte status, which toDecodeError maps to a ReaderEvents result. For a card
 * frame, populateFields fills a map owned by the caller with hex or digit strings cut from fixed
 * offsets chosen by the format code. hasRequiredFields then checks that the keys that format needs
 * are non-null. The card-field helpers all read data[0], so they need a non-empty array.
 */
package com.ralnenor;

import java.util.HashMap;

final class CardResponseParser {

    /**
     * Each constant pairs a response's first byte with the frame's total length in bytes, with the
     * checksum byte as the last of them. All fourteen codes differ, so at most one constant can
     * match a buffer, and frame tries them in declaration order.
     */
    enum ResponseFormat {
        COMMAND_GET_FIRMWARE(0x00, 7),
        COMMAND_GET_BATTERY_VOLTAGE(0x09, 5),
        COMMAND_GET_KSN(0x02, 13),
        COMMAND_ENABLE_SWIPE(0xF1, 5),
        FORMAT_ID_6(0x06, 168),
        FORMAT_ID_8(0x08, 168),
        FORMAT_ID_31(0x31, 176),
        FORMAT_ID_32(0x32, 168),
        FORMAT_ID_36(0x36, 168),
        FORMAT_ID_37(0x37, 168),
        FORMAT_ID_38(0x38, 168),
        FORMAT_ID_45(0x45, 142),
        FORMAT_ID_49(0x49, 168),
        FORMAT_ID_52(0x52, 170);

        private final int code;
        private final int length;

        ResponseFormat(int code, int length) {
            this.code = code;
            this.length = length;
        }

        final int getCode() {
            return this.code;
        }

        final int getLength() {
            return this.length;
        }

        /**
         * Adds 18 to the frame length, multiplies by eight and divides by 2000. For example,
         * FORMAT_ID_6 gives (168 + 18) * 8 = 1488, and 1488 / 2000.0 = 0.744.
         */
        final double getTiming() {
            return ((double) (((this.length + 17) + 1) << 3)) / 2000.0d;
        }
    }

    /**
     * Shared zero-length result, returned only when frame is passed null.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Returns the first complete, checksum-valid frame in the buffer, or a single
     * status byte: 0xF0 / 0xFF when the buffer starts with such a code, 0xFE when a
     * known frame failed its checksum, 0xFD otherwise.
     */
    static byte[] frame(byte[] bytes) {
        // A null buffer gives an empty array rather than a status byte, so callers must handle
        // length 0 separately.
        if (bytes == null) {
            return EMPTY;
        }
        // Set when a format's code and length fit the buffer but its checksum does not. This turns
        // the final status into 0xFE instead of 0xFD.
        boolean seenError = false;
        if (bytes.length > 0) {
            for (ResponseFormat format : ResponseFormat.values()) {
                // A buffer shorter than the expected length does not match. It falls through and
                // ends as 0xFD unless its first byte is 0xF0 or 0xFF.
                if (formatMatches(format, bytes)) {
                    if (checksumMatches(format, bytes)) {
                        // Copies only the frame's own bytes, so anything after it in the buffer is
                        // dropped. For example, a 20-byte buffer holding a 13-byte KSN reply
                        // yields 13 bytes.
                        int len = expectedLength(format, bytes);
                        byte[] out = new byte[len];
                        System.arraycopy(bytes, 0, out, 0, len);
                        return out;
                    }
                    seenError = true;
                }
            }

            // These status codes are tested only after the table loop. Neither 0xF0 nor 0xFF is a
            // format code, so a buffer starting with either always reaches here.
            if (isFrame240(bytes)) {
                return singleByte(0xF0);
            }
            if (isFrame255(bytes)) {
                return singleByte(0xFF);
            }
        }

        // An empty buffer skips every check and also ends here as 0xFD.
        return seenError ? singleByte(0xFE) : singleByte(0xFD);
    }

    /**
     * The length check comes after the code comparison but before any read beyond byte 0. For KSN,
     * expectedLength returns -1 when there are fewer than three bytes, which blocks the match.
     */
    private static boolean formatMatches(ResponseFormat format, byte[] bytes) {
        int expected = expectedLength(format, bytes);
        return expected >= 0 && (bytes[0] & 0xFF) == format.getCode() && bytes.length >= expected;
    }

    private static byte[] singleByte(int value) {
        byte[] out = new byte[1];
        out[0] = (byte) value;
        return out;
    }

    /**
     * For every format except the KSN reply, the fixed table length is used whatever the buffer
     * holds.
     */
    private static int expectedLength(ResponseFormat format, byte[] bytes) {
        if (format.getCode() != ResponseFormat.COMMAND_GET_KSN.getCode()) {
            return format.getLength();
        }
        // KSN responses carry their own length in the second byte
        return bytes.length > 2 ? (bytes[1] & 0xFF) + 3 : -1;
    }

    /**
     * The expected length doubles as the checksum position. The CRC covers bytes 0 to len-2 and is
     * compared with the byte at len-1. For a 168-byte frame, that is 167 bytes checked against
     * data[167].
     */
    private static boolean checksumMatches(ResponseFormat format, byte[] bytes) {
        int checksumIndex = expectedLength(format, bytes);
        if (checksumIndex >= 0 && checksumIndex <= bytes.length) {
            return crc8(bytes, checksumIndex - 1) == bytes[checksumIndex - 1];
        }
        return false;
    }

    static boolean isFrame240(byte[] bytes) {
        return (bytes[0] & 0xFF) == 240;
    }

    private static boolean isFrame255(byte[] bytes) {
        return (bytes[0] & 0xFF) == 255;
    }

    /**
     * Turns the one-byte status from frame into a result. 0xFF means a failed swipe, 0xFE a CRC
     * error and 0xFD a communication error. Any other first byte, 0xF0 included, gives
     * DECODE_UNKNOWN_ERROR. The array must have at least one element.
     */
    static ReaderEvents.ReaderResult toDecodeError(byte[] bytes) {
        if (isFrame255(bytes)) {
            return ReaderEvents.ReaderResult.DECODE_SWIPE_FAIL;
        }
        if ((bytes[0] & 0xFF) == 0xFE) {
            return ReaderEvents.ReaderResult.DECODE_CRC_ERROR;
        }
        return (bytes[0] & 0xFF) == 0xFD ? ReaderEvents.ReaderResult.DECODE_COMM_ERROR : ReaderEvents.ReaderResult.DECODE_UNKNOWN_ERROR;
    }

    /**
     * Map keys shared by populateFields and hasRequiredFields, so the two stay in step only
     * through these names.
     */
    private static String FORMAT_ID_KEY = "formatID";
    private static String KSN_KEY = "ksn";
    private static String ENC_TRACKS_KEY = "encTracks";
    private static String ENC_TRACK1_KEY = "encTrack1";
    private static String ENC_TRACK2_KEY = "encTrack2";
    private static String TRACK1_LENGTH_KEY = "track1Length";
    private static String TRACK2_LENGTH_KEY = "track2Length";
    private static String MASKED_PAN_KEY = "maskedPAN";
    private static String EXPIRY_DATE_KEY = "expiryDate";
    private static String SERVICE_CODE_KEY = "serviceCode";
    private static String CARDHOLDER_NAME_KEY = "cardholderName";

    /**
     * Writes one entry per key for the frame's format code. A value is null when the format lacks
     * that field or the array is too short. Keys this method does not write for a format keep
     * whatever the map already held.
     */
    static void populateFields(byte[] data, HashMap<String, String> fields) {
        // Adding 0x100 before the hex conversion and dropping the first digit gives exactly two
        // lowercase digits. For example, 0x06 becomes "106" and then "06".
        String formatId = new String(Integer.toString((data[0] & 0xFF) + 0x100, 16).substring(1));
        // Codes 0x06 and 0x08 are reported under the IDs "36" and "38". Offsets below still use
        // the raw byte.
        if (formatId.equalsIgnoreCase("06")) {
            formatId = "36";
        } else if (formatId.equalsIgnoreCase("08")) {
            formatId = "38";
        }
        fields.put(FORMAT_ID_KEY, formatId);
        fields.put(KSN_KEY, getKsn(data));
        fields.put(TRACK1_LENGTH_KEY, Integer.toString(getTrack1Length(data)));
        fields.put(TRACK2_LENGTH_KEY, Integer.toString(getTrack2Length(data)));
        fields.put(MASKED_PAN_KEY, getMaskedPan(data));

        String expiry = null;
        int formatId2 = data[0] & 0xFF;
        if (formatId2 == ResponseFormat.FORMAT_ID_6.getCode()
                || formatId2 == ResponseFormat.FORMAT_ID_8.getCode()
                || formatId2 == ResponseFormat.FORMAT_ID_31.getCode()
                || formatId2 == ResponseFormat.FORMAT_ID_32.getCode()
                || formatId2 == ResponseFormat.FORMAT_ID_36.getCode()
                || formatId2 == ResponseFormat.FORMAT_ID_38.getCode()
                || formatId2 == ResponseFormat.FORMAT_ID_49.getCode()
                || formatId2 == ResponseFormat.FORMAT_ID_52.getCode()) {
            // The expiry reads data[8], so at least nine bytes are needed.
            if (9 > data.length) {
                expiry = null;
            } else {
                // expiry is stored as BCD, bytes 8 then 7
                String result = new String();
                // Each nibble becomes one ASCII digit. For example, data[8] = 0x25 and data[7] =
                // 0x12 give "2512".
                result = result.concat("" + (char) (48 + ((data[8] & 240) >> 4)));
                result = result.concat("" + (char) (48 + (data[8] & 15)));
                result = result.concat("" + (char) (48 + ((data[7] & 240) >> 4)));
                expiry = result.concat("" + (char) (48 + (data[7] & 15)));
            }
        }
        fields.put(EXPIRY_DATE_KEY, expiry);
        fields.put(CARDHOLDER_NAME_KEY, getCardholderName(data));

        int formatId3 = data[0] & 0xFF;
        // Format 0x49 carries the two tracks as separate fields. Every other format gets the
        // single ENC_TRACKS_KEY entry instead.
        if (formatId3 == ResponseFormat.FORMAT_ID_49.getCode()) {
            // A length of 0xFF yields null. Otherwise the byte count is the track length rounded
            // up to a multiple of 8. For example, 37 becomes (44 / 8) << 3 = 40 bytes, taken from
            // offset 47 for track 1 and from offset 127 for track 2.
            fields.put(ENC_TRACK1_KEY, (data[0] & 0xFF) != ResponseFormat.FORMAT_ID_49.getCode() || getTrack1Length(data) == 0xFF ? null : hexSlice(data, 47, ((getTrack1Length(data) + 7) / 8) << 3));
            fields.put(ENC_TRACK2_KEY, (data[0] & 0xFF) != ResponseFormat.FORMAT_ID_49.getCode() || getTrack2Length(data) == 0xFF ? null : hexSlice(data, 127, ((getTrack2Length(data) + 7) / 8) << 3));
        } else {
            int formatId4 = data[0] & 0xFF;
            String encTracks = null;
            if (formatId4 == ResponseFormat.FORMAT_ID_6.getCode()
                    || formatId4 == ResponseFormat.FORMAT_ID_8.getCode()
                    || formatId4 == ResponseFormat.FORMAT_ID_32.getCode()
                    || formatId4 == ResponseFormat.FORMAT_ID_36.getCode()
                    || formatId4 == ResponseFormat.FORMAT_ID_38.getCode()
                    || formatId4 == ResponseFormat.FORMAT_ID_52.getCode()) {
                // 47 + 120 = 167 fits in the 168-byte frames. Format 0x31 (176 bytes) and format
                // 0x45 (142 bytes, starting at offset 13) each take 128 bytes. Format 0x37 and the
                // command replies fall through with null.
                encTracks = hexSlice(data, 47, 120);
            } else if (formatId4 == ResponseFormat.FORMAT_ID_31.getCode()) {
                encTracks = hexSlice(data, 47, 128);
            } else if (formatId4 == ResponseFormat.FORMAT_ID_45.getCode()) {
                encTracks = hexSlice(data, 13, 128);
            }
            fields.put(ENC_TRACKS_KEY, encTracks);
        }

        if (formatId3 == ResponseFormat.FORMAT_ID_52.getCode()) {
            String serviceCode = null;
            // Three BCD digits: both nibbles of data[167], then the high nibble of data[168]. This
            // needs at least 169 bytes.
            if ((data[0] & 0xFF) == ResponseFormat.FORMAT_ID_52.getCode() && 169 <= data.length) {
                String result2 = new String();
                serviceCode = (result2 = result2.concat("" + (char) (48 + ((data[167] & 240) >> 4)))).concat("" + (char) (48 + (data[167] & 15))).concat("" + (char) (48 + ((data[168] & 240) >> 4)));
            }
            fields.put(SERVICE_CODE_KEY, serviceCode);
        }
    }

    /**
     * Must run after populateFields on the same data and map, because it reads only the map and
     * the format byte. Codes outside the listed groups give false.
     */
    static boolean hasRequiredFields(byte[] data, HashMap<String, String> fields) {
        String ksn = fields.get(KSN_KEY);
        String encTracks = fields.get(ENC_TRACKS_KEY);
        String encTrack1 = fields.get(ENC_TRACK1_KEY);
        String encTrack2 = fields.get(ENC_TRACK2_KEY);
        String maskedPan = fields.get(MASKED_PAN_KEY);
        String expiry = fields.get(EXPIRY_DATE_KEY);
        String serviceCode = fields.get(SERVICE_CODE_KEY);
        String cardholder = fields.get(CARDHOLDER_NAME_KEY);

        int formatId = data[0] & 0xFF;
        if (formatId == ResponseFormat.FORMAT_ID_6.getCode() || formatId == ResponseFormat.FORMAT_ID_8.getCode() || formatId == ResponseFormat.FORMAT_ID_31.getCode() || formatId == ResponseFormat.FORMAT_ID_32.getCode() || formatId == ResponseFormat.FORMAT_ID_36.getCode() || formatId == ResponseFormat.FORMAT_ID_37.getCode() || formatId == ResponseFormat.FORMAT_ID_38.getCode()) {
            return ksn != null && encTracks != null && maskedPan != null && expiry != null && cardholder != null;
        }
        if (formatId == ResponseFormat.FORMAT_ID_45.getCode()) {
            return ksn != null && encTracks != null;
        }
        if (formatId == ResponseFormat.FORMAT_ID_49.getCode()) {
            return ksn != null && encTrack1 != null && encTrack2 != null && maskedPan != null && expiry != null && cardholder != null;
        }
        if (formatId != ResponseFormat.FORMAT_ID_52.getCode()) {
            return false;
        }
        return ksn != null && encTracks != null && maskedPan != null && expiry != null && cardholder != null && serviceCode != null;
    }

    // table-driven CRC-8, polynomial 0x07
    private static byte crc8(byte[] data, int length) {
        byte[] crcTable = new byte[256];
        crcTable[1] = 7;
        crcTable[2] = 14;
        crcTable[3] = 9;
        crcTable[4] = 28;
        crcTable[5] = 27;
        crcTable[6] = 18;
        crcTable[7] = 21;
        crcTable[8] = 56;
        crcTable[9] = 63;
        crcTable[10] = 54;
        crcTable[11] = 49;
        crcTable[12] = 36;
        crcTable[13] = 35;
        crcTable[14] = 42;
        crcTable[15] = 45;
        crcTable[16] = 112;
        crcTable[17] = 119;
        crcTable[18] = 126;
        crcTable[19] = 121;
        crcTable[20] = 108;
        crcTable[21] = 107;
        crcTable[22] = 98;
        crcTable[23] = 101;
        crcTable[24] = 72;
        crcTable[25] = 79;
        crcTable[26] = 70;
        crcTable[27] = 65;
        crcTable[28] = 84;
        crcTable[29] = 83;
        crcTable[30] = 90;
        crcTable[31] = 93;
        crcTable[32] = -32;
        crcTable[33] = -25;
        crcTable[34] = -18;
        crcTable[35] = -23;
        crcTable[36] = -4;
        crcTable[37] = -5;
        crcTable[38] = -14;
        crcTable[39] = -11;
        crcTable[40] = -40;
        crcTable[41] = -33;
        crcTable[42] = -42;
        crcTable[43] = -47;
        crcTable[44] = -60;
        crcTable[45] = -61;
        crcTable[46] = -54;
        crcTable[47] = -51;
        crcTable[48] = -112;
        crcTable[49] = -105;
        crcTable[50] = -98;
        crcTable[51] = -103;
        crcTable[52] = -116;
        crcTable[53] = -117;
        crcTable[54] = -126;
        crcTable[55] = -123;
        crcTable[56] = -88;
        crcTable[57] = -81;
        crcTable[58] = -90;
        crcTable[59] = -95;
        crcTable[60] = -76;
        crcTable[61] = -77;
        crcTable[62] = -70;
        crcTable[63] = -67;
        crcTable[64] = -57;
        crcTable[65] = -64;
        crcTable[66] = -55;
        crcTable[67] = -50;
        crcTable[68] = -37;
        crcTable[69] = -36;
        crcTable[70] = -43;
        crcTable[71] = -46;
        crcTable[72] = -1;
        crcTable[73] = -8;
        crcTable[74] = -15;
        crcTable[75] = -10;
        crcTable[76] = -29;
        crcTable[77] = -28;
        crcTable[78] = -19;
        crcTable[79] = -22;
        crcTable[80] = -73;
        crcTable[81] = -80;
        crcTable[82] = -71;
        crcTable[83] = -66;
        crcTable[84] = -85;
        crcTable[85] = -84;
        crcTable[86] = -91;
        crcTable[87] = -94;
        crcTable[88] = -113;
        crcTable[89] = -120;
        crcTable[90] = -127;
        crcTable[91] = -122;
        crcTable[92] = -109;
        crcTable[93] = -108;
        crcTable[94] = -99;
        crcTable[95] = -102;
        crcTable[96] = 39;
        crcTable[97] = 32;
        crcTable[98] = 41;
        crcTable[99] = 46;
        crcTable[100] = 59;
        crcTable[101] = 60;
        crcTable[102] = 53;
        crcTable[103] = 50;
        crcTable[104] = 31;
        crcTable[105] = 24;
        crcTable[106] = 17;
        crcTable[107] = 22;
        crcTable[108] = 3;
        crcTable[109] = 4;
        crcTable[110] = 13;
        crcTable[111] = 10;
        crcTable[112] = 87;
        crcTable[113] = 80;
        crcTable[114] = 89;
        crcTable[115] = 94;
        crcTable[116] = 75;
        crcTable[117] = 76;
        crcTable[118] = 69;
        crcTable[119] = 66;
        crcTable[120] = 111;
        crcTable[121] = 104;
        crcTable[122] = 97;
        crcTable[123] = 102;
        crcTable[124] = 115;
        crcTable[125] = 116;
        crcTable[126] = 125;
        crcTable[127] = 122;
        crcTable[128] = -119;
        crcTable[129] = -114;
        crcTable[130] = -121;
        crcTable[131] = -128;
        crcTable[132] = -107;
        crcTable[133] = -110;
        crcTable[134] = -101;
        crcTable[135] = -100;
        crcTable[136] = -79;
        crcTable[137] = -74;
        crcTable[138] = -65;
        crcTable[139] = -72;
        crcTable[140] = -83;
        crcTable[141] = -86;
        crcTable[142] = -93;
        crcTable[143] = -92;
        crcTable[144] = -7;
        crcTable[145] = -2;
        crcTable[146] = -9;
        crcTable[147] = -16;
        crcTable[148] = -27;
        crcTable[149] = -30;
        crcTable[150] = -21;
        crcTable[151] = -20;
        crcTable[152] = -63;
        crcTable[153] = -58;
        crcTable[154] = -49;
        crcTable[155] = -56;
        crcTable[156] = -35;
        crcTable[157] = -38;
        crcTable[158] = -45;
        crcTable[159] = -44;
        crcTable[160] = 105;
        crcTable[161] = 110;
        crcTable[162] = 103;
        crcTable[163] = 96;
        crcTable[164] = 117;
        crcTable[165] = 114;
        crcTable[166] = 123;
        crcTable[167] = 124;
        crcTable[168] = 81;
        crcTable[169] = 86;
        crcTable[170] = 95;
        crcTable[171] = 88;
        crcTable[172] = 77;
        crcTable[173] = 74;
        crcTable[174] = 67;
        crcTable[175] = 68;
        crcTable[176] = 25;
        crcTable[177] = 30;
        crcTable[178] = 23;
        crcTable[179] = 16;
        crcTable[180] = 5;
        crcTable[181] = 2;
        crcTable[182] = 11;
        crcTable[183] = 12;
        crcTable[184] = 33;
        crcTable[185] = 38;
        crcTable[186] = 47;
        crcTable[187] = 40;
        crcTable[188] = 61;
        crcTable[189] = 58;
        crcTable[190] = 51;
        crcTable[191] = 52;
        crcTable[192] = 78;
        crcTable[193] = 73;
        crcTable[194] = 64;
        crcTable[195] = 71;
        crcTable[196] = 82;
        crcTable[197] = 85;
        crcTable[198] = 92;
        crcTable[199] = 91;
        crcTable[200] = 118;
        crcTable[201] = 113;
        crcTable[202] = 120;
        crcTable[203] = 127;
        crcTable[204] = 106;
        crcTable[205] = 109;
        crcTable[206] = 100;
        crcTable[207] = 99;
        crcTable[208] = 62;
        crcTable[209] = 57;
        crcTable[210] = 48;
        crcTable[211] = 55;
        crcTable[212] = 34;
        crcTable[213] = 37;
        crcTable[214] = 44;
        crcTable[215] = 43;
        crcTable[216] = 6;
        crcTable[217] = 1;
        crcTable[218] = 8;
        crcTable[219] = 15;
        crcTable[220] = 26;
        crcTable[221] = 29;
        crcTable[222] = 20;
        crcTable[223] = 19;
        crcTable[224] = -82;
        crcTable[225] = -87;
        crcTable[226] = -96;
        crcTable[227] = -89;
        crcTable[228] = -78;
        crcTable[229] = -75;
        crcTable[230] = -68;
        crcTable[231] = -69;
        crcTable[232] = -106;
        crcTable[233] = -111;
        crcTable[234] = -104;
        crcTable[235] = -97;
        crcTable[236] = -118;
        crcTable[237] = -115;
        crcTable[238] = -124;
        crcTable[239] = -125;
        crcTable[240] = -34;
        crcTable[241] = -39;
        crcTable[242] = -48;
        crcTable[243] = -41;
        crcTable[244] = -62;
        crcTable[245] = -59;
        crcTable[246] = -52;
        crcTable[247] = -53;
        crcTable[248] = -26;
        crcTable[249] = -31;
        crcTable[250] = -24;
        crcTable[251] = -17;
        crcTable[252] = -6;
        crcTable[253] = -3;
        crcTable[254] = -12;
        crcTable[255] = -13;

        byte acc = 0;
        for (int i = 0; i < length; i++) {
            acc = crcTable[(acc ^ data[i]) & 0xFF];
        }
        return acc;
    }

    /**
     * Returns null instead of throwing when start + length runs past the array, and callers store
     * that null as a missing field.
     */
    private static String hexSlice(byte[] data, int start, int length) {
        if (start + length > data.length) {
            return null;
        }
        byte[] buf = new byte[length];
        for (int i = start; i < start + length; i++) {
            buf[i - start] = data[i];
        }
        return toHex(buf);
    }

    /**
     * Returns the KSN as lowercase hex, or null for an unknown format or a short array.
     */
    static String getKsn(byte[] data) {
        int start;
        int length;
        int formatId = data[0] & 0xFF;
        if (formatId == ResponseFormat.COMMAND_GET_KSN.getCode()) {
            int ksnLength = data[1] & 0xFF;
            start = 2;
            // The KSN reply's own length byte sets the slice, except that 16 reads only 8 bytes.
            // For example, a length byte of 10 takes bytes 2 to 11.
            length = ksnLength == 16 ? 8 : ksnLength;
        } else {
            if (formatId != ResponseFormat.FORMAT_ID_6.getCode() && formatId != ResponseFormat.FORMAT_ID_8.getCode() && formatId != ResponseFormat.FORMAT_ID_31.getCode() && formatId != ResponseFormat.FORMAT_ID_32.getCode() && formatId != ResponseFormat.FORMAT_ID_36.getCode() && formatId != ResponseFormat.FORMAT_ID_38.getCode() && formatId != ResponseFormat.FORMAT_ID_49.getCode() && formatId != ResponseFormat.FORMAT_ID_52.getCode()) {
                if (formatId != ResponseFormat.FORMAT_ID_45.getCode()) {
                    return null;
                }
                start = 1;
                length = 10;
            } else {
                // Card formats hold a 10-byte KSN at offset 35. Format 0x45 holds one at offset 1.
                start = 35;
                length = 10;
            }
        }

        if (start + length > data.length) {
            return null;
        }
        byte[] buf = new byte[length];
        for (int i = start; i < start + length; i++) {
            buf[i - start] = data[i];
        }
        return toHex(buf);
    }

    /**
     * Returns the unsigned byte at offset 45 for card formats or 11 for 0x45. It returns 0 for any
     * other code or when that byte is out of range, so 0 also stands for "unknown".
     */
    private static int getTrack1Length(byte[] data) {
        int formatId = data[0] & 0xFF;
        int index;
        if (formatId == ResponseFormat.FORMAT_ID_6.getCode() || formatId == ResponseFormat.FORMAT_ID_8.getCode() || formatId == ResponseFormat.FORMAT_ID_31.getCode() || formatId == ResponseFormat.FORMAT_ID_32.getCode() || formatId == ResponseFormat.FORMAT_ID_36.getCode() || formatId == ResponseFormat.FORMAT_ID_38.getCode() || formatId == ResponseFormat.FORMAT_ID_49.getCode() || formatId == ResponseFormat.FORMAT_ID_52.getCode()) {
            index = 45;
        } else {
            if (formatId != ResponseFormat.FORMAT_ID_45.getCode()) {
                return 0;
            }
            index = 11;
        }
        return index + 1 > data.length ? 0 : data[index] & 0xFF;
    }

    /**
     * Same rules as getTrack1Length, one byte later: offset 46, or 12 for 0x45.
     */
    private static int getTrack2Length(byte[] data) {
        int formatId = data[0] & 0xFF;
        int index;
        if (formatId == ResponseFormat.FORMAT_ID_6.getCode() || formatId == ResponseFormat.FORMAT_ID_8.getCode() || formatId == ResponseFormat.FORMAT_ID_31.getCode() || formatId == ResponseFormat.FORMAT_ID_32.getCode() || formatId == ResponseFormat.FORMAT_ID_36.getCode() || formatId == ResponseFormat.FORMAT_ID_38.getCode() || formatId == ResponseFormat.FORMAT_ID_49.getCode() || formatId == ResponseFormat.FORMAT_ID_52.getCode()) {
            index = 46;
        } else {
            if (formatId != ResponseFormat.FORMAT_ID_45.getCode()) {
                return 0;
            }
            index = 12;
        }
        return index + 1 > data.length ? 0 : data[index] & 0xFF;
    }

    private static String getMaskedPan(byte[] data) {
        int formatId = data[0] & 0xFF;
        if (formatId != ResponseFormat.FORMAT_ID_6.getCode() && formatId != ResponseFormat.FORMAT_ID_8.getCode() && formatId != ResponseFormat.FORMAT_ID_31.getCode() && formatId != ResponseFormat.FORMAT_ID_32.getCode() && formatId != ResponseFormat.FORMAT_ID_36.getCode() && formatId != ResponseFormat.FORMAT_ID_38.getCode() && formatId != ResponseFormat.FORMAT_ID_49.getCode() && formatId != ResponseFormat.FORMAT_ID_52.getCode()) {
            return null;
        }
        // Only the second test matters: data[6] is the last byte read, so seven bytes are needed.
        if (5 <= data.length && 7 <= data.length) {
            // first six digits, 'X' for the hidden middle, last four digits
            String result = new String();
            int panLength = data[1] & 0xFF;
            // The PAN length comes from data[1], minus the six shown leading digits and the four
            // shown trailing digits. For example, 16 gives six 'X' characters and a 16-character
            // result. Lengths below 10 give no 'X' at all.
            int maskLength = (panLength - 6) - 4;
            // Bytes 2 to 4 give the six leading BCD digits, high nibble first.
            for (int i = 0; i < 3; i++) {
                result = result.concat("" + (char) (48 + ((data[i + 2] & 240) >> 4)));
                result = result.concat("" + (char) (48 + (data[i + 2] & 15)));
            }
            for (int i2 = 0; i2 < maskLength; i2++) {
                result = result.concat("X");
            }
            // Bytes 5 and 6 give the last four digits.
            for (int i3 = 0; i3 < 2; i3++) {
                result = result.concat("" + (char) (48 + ((data[i3 + 5] & 240) >> 4)));
                result = result.concat("" + (char) (48 + (data[i3 + 5] & 15)));
            }
            return result;
        }
        return null;
    }

    private static String getCardholderName(byte[] data) {
        int formatId = data[0] & 0xFF;
        if (formatId != ResponseFormat.FORMAT_ID_6.getCode() && formatId != ResponseFormat.FORMAT_ID_8.getCode() && formatId != ResponseFormat.FORMAT_ID_31.getCode() && formatId != ResponseFormat.FORMAT_ID_32.getCode() && formatId != ResponseFormat.FORMAT_ID_36.getCode() && formatId != ResponseFormat.FORMAT_ID_38.getCode() && formatId != ResponseFormat.FORMAT_ID_49.getCode() && formatId != ResponseFormat.FORMAT_ID_52.getCode()) {
            return null;
        }
        // The name field covers bytes 9 to 34, so at least 35 bytes are needed.
        if (35 > data.length) {
            return null;
        }
        String result = new String();
        for (int i = 0; i < 26; i++) {
            // Each byte is cast straight to a char, with no charset decoding.
            result = result.concat("" + ((char) data[i + 9]));
        }
        // The name is cut at the first '^'. Without one, all 26 characters are kept, trailing
        // padding included.
        int caretPos = result.indexOf("^");
        return caretPos != -1 ? result.substring(0, caretPos) : result;
    }

    /**
     * Produces two lowercase hex digits per byte using the same +0x100 trick. For example, 0x0A
     * becomes "10a" and then "0a".
     */
    private static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
