/*
 * Parses raw responses from a card reader into verified frames and then into named string fields.
 * extractFrame matches the input against each FrameCode by first byte and length and checks the
 * trailing CRC-8. It returns the verified frame or a one-byte status that toDecodeResult maps to a
 * ReaderController.DecodeResult. For a verified frame, fillFields reads fixed offsets chosen by
 * the first byte (the format ID) into a map, and hasRequiredFields then checks that the entries
 * this format needs are non-null. The field readers return null or 0 when a field would run past
 * the end of the frame.
 */
package net.galravan.reader;

import java.util.HashMap;

final class CardDataParser {

    /**
     * Returned for null input, so a null input gets a zero-length result with no status byte,
     * while an empty array gets the 0xfd status.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Returns either a verified copy of the leading frame or a single status byte: 0xf0 or 0xff
     * echoed from the input, 0xfe after a CRC mismatch, or 0xfd when nothing matched.
     */
    static byte[] extractFrame(byte[] data) {
        if (data == null) return EMPTY_BYTES;
        boolean hasCrcError = false;
        if (data.length > 0) {
            // Codes are tried in FrameCode declaration order, and the first one whose CRC checks
            // out wins; a CRC failure does not stop the scan.
            for (FrameCode frameCode : FrameCode.values()) {
                if (isSupportedFrame(data, frameCode)) {
                    byte[] frame = getCompleteFrame(data, frameCode);
                    // isSupportedFrame has already confirmed the length, so a null here can only
                    // mean the CRC did not match.
                    if (frame == null) {
                        hasCrcError = true;
                    } else return frame;
                }
            }
            // Reached only when no code produced a valid frame; a leading 0xf0 or 0xff is reported
            // as such even if a CRC mismatch was also seen.
            if (isFrame240(data)) return singleByteArray(0xf0);
            if (isFrame255(data)) return singleByteArray(0xff);
        }
        // 0xfe means at least one code matched by first byte and length but failed its CRC; 0xfd
        // covers empty input and input whose first byte matches no code.
        return hasCrcError ? singleByteArray(0xfe) : singleByteArray(0xfd);
    }

    /**
     * Map keys shared by fillFields, which writes them, and hasRequiredFields, which reads them;
     * both must use these same constants.
     */
    private static String FORMAT_ID_KEY      = "formatID";
    private static String KSN_KEY            = "ksn";
    private static String ENC_TRACKS_KEY     = "encTracks";
    private static String ENC_TRACK1_KEY     = "encTrack1";
    private static String ENC_TRACK2_KEY     = "encTrack2";
    private static String TRACK1_LENGTH_KEY  = "track1Length";
    private static String TRACK2_LENGTH_KEY  = "track2Length";
    private static String MASKED_PAN_KEY     = "maskedPAN";
    private static String EXPIRY_DATE_KEY    = "expiryDate";
    private static String SERVICE_CODE_KEY   = "serviceCode";
    private static String CARDHOLDER_NAME_KEY= "cardholderName";

    /**
     * Only adds or overwrites entries and never removes any, so keys left from an earlier frame
     * stay in a reused map. Readers that cannot find their data store null values, which
     * hasRequiredFields treats as missing.
     */
    static void fillFields(byte[] frame, HashMap<String, String> fields) {
        // Two lowercase hex digits of the first byte: 0x06 becomes 0x106, then "106", then "06",
        // which the next step rewrites to "36".
        String formatID = Integer.toString((frame[0] & 0xff) + 0x100, 16).substring(1);
        if (formatID.equalsIgnoreCase("06")) {
            formatID = "36";
        } else if (formatID.equalsIgnoreCase("08")) {
            formatID = "38";
        }
        fields.put(FORMAT_ID_KEY, formatID);
        fields.put(KSN_KEY, getKsn(frame));
        fields.put(TRACK1_LENGTH_KEY, Integer.toString(getTrack1Length(frame)));
        fields.put(TRACK2_LENGTH_KEY, Integer.toString(getTrack2Length(frame)));
        fields.put(MASKED_PAN_KEY, getMaskedPan(frame));
        fields.put(EXPIRY_DATE_KEY, getExpiryDate(frame));
        fields.put(CARDHOLDER_NAME_KEY, getCardholderName(frame));

        // Format 49 stores two separately located encrypted tracks; every other code stores one
        // combined block under ENC_TRACKS_KEY.
        if ((frame[0] & 0xff) == FrameCode.FORMAT_ID_49.code) {
            fields.put(ENC_TRACK1_KEY, get49EncTrack1(frame));
            fields.put(ENC_TRACK2_KEY, get49EncTrack2(frame));
        } else {
            fields.put(ENC_TRACKS_KEY, getEncTracks(frame));
        }

        if ((frame[0] & 0xff) == FrameCode.FORMAT_ID_52.code) {
            fields.put(SERVICE_CODE_KEY, get52ServiceCode(frame));
        }
    }

    /**
     * Reads only the map and takes the format from the frame's first byte; any code not listed
     * below returns false.
     */
    static boolean hasRequiredFields(byte[] frame, HashMap<String, String> fields) {
        String ksn             = fields.get(KSN_KEY);
        String encTracks       = fields.get(ENC_TRACKS_KEY);
        String enc49Track1     = fields.get(ENC_TRACK1_KEY);
        String enc49Track2     = fields.get(ENC_TRACK2_KEY);
        String maskedPan       = fields.get(MASKED_PAN_KEY);
        String expiryDate      = fields.get(EXPIRY_DATE_KEY);
        String serviceCode     = fields.get(SERVICE_CODE_KEY);
        String cardholderName  = fields.get(CARDHOLDER_NAME_KEY);

        // The first branch requires KSN, combined encrypted tracks, masked PAN, expiry and
        // cardholder name. Format 45 needs only KSN and tracks, 49 needs its two tracks instead of
        // the combined one, and 52 also needs the service code.
        int code = frame[0] & 0xff;
        if (code == FrameCode.FORMAT_ID_6.code  || code == FrameCode.FORMAT_ID_8.code  ||
            code == FrameCode.FORMAT_ID_31.code || code == FrameCode.FORMAT_ID_32.code ||
            code == FrameCode.FORMAT_ID_36.code || code == FrameCode.FORMAT_ID_37.code ||
            code == FrameCode.FORMAT_ID_38.code) {
            if (ksn               != null      &&
                encTracks         != null      &&
                maskedPan         != null      &&
                expiryDate        != null      &&
                cardholderName    != null) {
                return true;
            }
        } else if (code == FrameCode.FORMAT_ID_45.code) {
            if (ksn               != null      &&
                encTracks         != null) {
                return true;
            }
        } else if (code == FrameCode.FORMAT_ID_49.code) {
            if (ksn               != null      &&
                enc49Track1       != null      &&
                enc49Track2       != null      &&
                maskedPan         != null      &&
                expiryDate        != null      &&
                cardholderName    != null) {
                return true;
            }
        } else if (code == FrameCode.FORMAT_ID_52.code) {
            if (ksn               != null      &&
                encTracks         != null      &&
                maskedPan         != null      &&
                expiryDate        != null      &&
                cardholderName    != null      &&
                serviceCode       != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * data[0] is read only after frameLength succeeds, and for the KSN command that requires more
     * than two bytes; for other codes extractFrame has already ensured the array is not empty.
     */
    private static boolean isSupportedFrame(byte[] data, FrameCode frameCode) {
        int frameLength;
        return ((frameLength = frameLength(frameCode, data)) >= 0 &&
                ((data[0] & 0xff) == frameCode.getCode() && data.length >= frameLength));
    }

    private static byte[] singleByteArray(int byteValue) {
        byte[] dest = new byte[1];
        dest[0] = (byte) byteValue;
        return dest;
    }

    // The KSN response carries its own length in the second byte; other frames have a fixed length.
    private static int frameLength(FrameCode frameCode, byte[] data) {
        if (frameCode.code == FrameCode.COMMAND_GET_KSN.code) {
            if (data.length > 2) {
                // The KSN reply carries its own payload length in data[1], plus the command byte,
                // the length byte and the trailing CRC. For example, data[1] = 0x0A gives 13
                // bytes. data[1] is signed, so a byte of 0x80 or above gives -1, and callers
                // treat that as unsupported.
                return (data[1] >= 0) ? (data[1] + 3) : -1;
            } else return -1;
        } else {
            return frameCode.getLength();
        }
    }

    static boolean isFrame240(byte[] data) {
        return ((data[0] & 0xff) == 0xf0);
    }

    private static boolean isFrame255(byte[] data) {
        return ((data[0] & 0xff) == 0xff);
    }

    /**
     * 0xfd, 0xfe and 0xff map to named results. Anything else, including the 0xf0 status from
     * extractFrame, maps to DECODE_UNKNOWN_ERROR.
     */
    static ReaderController.DecodeResult toDecodeResult(byte[] data) {
        if (isFrame255(data))        return ReaderController.DecodeResult.DECODE_SWIPE_FAIL;
        if ((data[0] & 0xff) == 0xfe) return ReaderController.DecodeResult.DECODE_CRC_ERROR;
        if ((data[0] & 0xff) == 0xfd) return ReaderController.DecodeResult.DECODE_COMM_ERROR;
        return ReaderController.DecodeResult.DECODE_UNKNOWN_ERROR;
    }

    /**
     * Returns null when the length is unknown, longer than the data, or the CRC fails.
     */
    private static byte[] getCompleteFrame(byte[] data, FrameCode frameCode) {
        int length;
        byte[] frame;
        // Example: a KSN reply with data[1] = 0x0A has a length of 13, so the CRC of bytes 0 to 11
        // is compared with byte 12.
        if ((length = frameLength(frameCode, data)) >= 0 && length <= data.length && isCrcValid(data, length)) {
            frame = new byte[length];
            // Only the first length bytes are copied, so any trailing bytes after the frame are
            // dropped.
            System.arraycopy(data, 0, frame, 0, length);
        } else frame = null;
        return frame;
    }

    // The last byte of a frame is the CRC-8 of all preceding bytes.
    private static boolean isCrcValid(byte[] data, int length) {
        byte crc;
        // length must be at least 1, since the CRC byte sits at index length - 1 and only the
        // bytes before it are summed.
        return ((crc = calculateCRC(data, length - 1)) == data[length - 1]);
    }

    private static byte calculateCRC(byte[] data, int length) {
        // CRC-8 lookup table, polynomial 0x07
        byte[] CRC8TABLE = {
            0x00,(byte)0x07,(byte)0x0e,(byte)0x09,(byte)0x1c,(byte)0x1b,(byte)0x12,(byte)0x15,
            (byte)0x38,(byte)0x3f,(byte)0x36,(byte)0x31,(byte)0x24,(byte)0x23,(byte)0x2a,(byte)0x2d,
            (byte)0x70,(byte)0x77,(byte)0x7e,(byte)0x79,(byte)0x6c,(byte)0x6b,(byte)0x62,(byte)0x65,
            (byte)0x48,(byte)0x4f,(byte)0x46,(byte)0x41,(byte)0x54,(byte)0x53,(byte)0x5a,(byte)0x5d,
            (byte)0xe0,(byte)0xe7,(byte)0xee,(byte)0xe9,(byte)0xfc,(byte)0xfb,(byte)0xf2,(byte)0xf5,
            (byte)0xd8,(byte)0xdf,(byte)0xd6,(byte)0xd1,(byte)0xc4,(byte)0xc3,(byte)0xca,(byte)0xcd,
            (byte)0x90,(byte)0x97,(byte)0x9e,(byte)0x99,(byte)0x8c,(byte)0x8b,(byte)0x82,(byte)0x85,
            (byte)0xa8,(byte)0xaf,(byte)0xa6,(byte)0xa1,(byte)0xb4,(byte)0xb3,(byte)0xba,(byte)0xbd,
            (byte)0xc7,(byte)0xc0,(byte)0xc9,(byte)0xce,(byte)0xdb,(byte)0xdc,(byte)0xd5,(byte)0xd2,
            (byte)0xff,(byte)0xf8,(byte)0xf1,(byte)0xf6,(byte)0xe3,(byte)0xe4,(byte)0xed,(byte)0xea,
            (byte)0xb7,(byte)0xb0,(byte)0xb9,(byte)0xbe,(byte)0xab,(byte)0xac,(byte)0xa5,(byte)0xa2,
            (byte)0x8f,(byte)0x88,(byte)0x81,(byte)0x86,(byte)0x93,(byte)0x94,(byte)0x9d,(byte)0x9a,
            (byte)0x27,(byte)0x20,(byte)0x29,(byte)0x2e,(byte)0x3b,(byte)0x3c,(byte)0x35,(byte)0x32,
            (byte)0x1f,(byte)0x18,(byte)0x11,(byte)0x16,(byte)0x03,(byte)0x04,(byte)0x0d,(byte)0x0a,
            (byte)0x57,(byte)0x50,(byte)0x59,(byte)0x5e,(byte)0x4b,(byte)0x4c,(byte)0x45,(byte)0x42,
            (byte)0x6f,(byte)0x68,(byte)0x61,(byte)0x66,(byte)0x73,(byte)0x74,(byte)0x7d,(byte)0x7a,
            (byte)0x89,(byte)0x8e,(byte)0x87,(byte)0x80,(byte)0x95,(byte)0x92,(byte)0x9b,(byte)0x9c,
            (byte)0xb1,(byte)0xb6,(byte)0xbf,(byte)0xb8,(byte)0xad,(byte)0xaa,(byte)0xa3,(byte)0xa4,
            (byte)0xf9,(byte)0xfe,(byte)0xf7,(byte)0xf0,(byte)0xe5,(byte)0xe2,(byte)0xeb,(byte)0xec,
            (byte)0xc1,(byte)0xc6,(byte)0xcf,(byte)0xc8,(byte)0xdd,(byte)0xda,(byte)0xd3,(byte)0xd4,
            (byte)0x69,(byte)0x6e,(byte)0x67,(byte)0x60,(byte)0x75,(byte)0x72,(byte)0x7b,(byte)0x7c,
            (byte)0x51,(byte)0x56,(byte)0x5f,(byte)0x58,(byte)0x4d,(byte)0x4a,(byte)0x43,(byte)0x44,
            (byte)0x19,(byte)0x1e,(byte)0x17,(byte)0x10,(byte)0x05,(byte)0x02,(byte)0x0b,(byte)0x0c,
            (byte)0x21,(byte)0x26,(byte)0x2f,(byte)0x28,(byte)0x3d,(byte)0x3a,(byte)0x33,(byte)0x34,
            (byte)0x4e,(byte)0x49,(byte)0x40,(byte)0x47,(byte)0x52,(byte)0x55,(byte)0x5c,(byte)0x5b,
            (byte)0x76,(byte)0x71,(byte)0x78,(byte)0x7f,(byte)0x6a,(byte)0x6d,(byte)0x64,(byte)0x63,
            (byte)0x3e,(byte)0x39,(byte)0x30,(byte)0x37,(byte)0x22,(byte)0x25,(byte)0x2c,(byte)0x2b,
            (byte)0x06,(byte)0x01,(byte)0x08,(byte)0x0f,(byte)0x1a,(byte)0x1d,(byte)0x14,(byte)0x13,
            (byte)0xae,(byte)0xa9,(byte)0xa0,(byte)0xa7,(byte)0xb2,(byte)0xb5,(byte)0xbc,(byte)0xbb,
            (byte)0x96,(byte)0x91,(byte)0x98,(byte)0x9f,(byte)0x8a,(byte)0x8d,(byte)0x84,(byte)0x83,
            (byte)0xde,(byte)0xd9,(byte)0xd0,(byte)0xd7,(byte)0xc2,(byte)0xc5,(byte)0xcc,(byte)0xcb,
            (byte)0xe6,(byte)0xe1,(byte)0xe8,(byte)0xef,(byte)0xfa,(byte)0xfd,(byte)0xf4,(byte)0xf3
        };

        // Table-driven CRC starting from zero with no final inversion; for a single byte b the
        // result is the table entry at index b.
        byte crc8 = 0;
        for (int i = 0; i < length; i++) {
            // The mask turns the signed XOR result into an index from 0 to 255.
            crc8 = CRC8TABLE[(crc8 ^ data[i]) & 0xff];
        }
        return crc8;
    }

    /**
     * Returns the KSN as lowercase hex, or null for an unlisted code or a frame too short for the
     * KSN range.
     */
    static String getKsn(byte[] frame) {
        int ksnPosition, ksnLength;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.COMMAND_GET_KSN.code) {
            ksnPosition = 2;
            // The unsigned length byte is used as the byte count, except that 0x10 is read as 8.
            // For example, 0x0A gives 10 bytes from index 2, which is 20 hex characters.
            if ((ksnLength = (frame[1] & 0xff)) == 0x10) {
                ksnLength = 8;
            }
        } else if (formatID == FrameCode.FORMAT_ID_6.code  || formatID == FrameCode.FORMAT_ID_8.code  ||
                   formatID == FrameCode.FORMAT_ID_31.code || formatID == FrameCode.FORMAT_ID_32.code ||
                   formatID == FrameCode.FORMAT_ID_36.code || formatID == FrameCode.FORMAT_ID_38.code ||
                   formatID == FrameCode.FORMAT_ID_49.code || formatID == FrameCode.FORMAT_ID_52.code) {
            // Indices 35 to 44, just before the track-length bytes at 45 and 46.
            ksnPosition = 35;
            ksnLength = 10;
        } else if (formatID == FrameCode.FORMAT_ID_45.code) {
            ksnPosition = 1;
            ksnLength = 10;
        } else {
            return null;
        }
        return toHexRange(frame, ksnPosition, ksnLength);
    }

    /**
     * Copies length bytes starting at position and hex-encodes them; returns null if the range
     * ends past the array.
     */
    private static String toHexRange(byte[] data, int position, int length) {
        if (position + length > data.length) {
            return null;
        } else {
            byte[] dest = new byte[length];
            for (int i = position; i < position + length; i++) {
                dest[i - position] = data[i];
            }
            return toHex(dest);
        }
    }

    /**
     * Returns the unsigned byte at 45, or at 11 for format 45, giving 0 to 255; it returns 0 for
     * other codes or a frame too short to hold it.
     */
    private static int getTrack1Length(byte[] frame) {
        int trackLengthPosition;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_6.code  || formatID == FrameCode.FORMAT_ID_8.code  ||
            formatID == FrameCode.FORMAT_ID_31.code || formatID == FrameCode.FORMAT_ID_32.code ||
            formatID == FrameCode.FORMAT_ID_36.code || formatID == FrameCode.FORMAT_ID_38.code ||
            formatID == FrameCode.FORMAT_ID_49.code || formatID == FrameCode.FORMAT_ID_52.code) {
            trackLengthPosition = 45;
        } else if (formatID == FrameCode.FORMAT_ID_45.code) {
            trackLengthPosition = 11;
        } else {
            return 0;
        }
        if (trackLengthPosition + 1 > frame.length) {
            return 0;
        }
        int track1Length = frame[trackLengthPosition] & 0xff;
        return track1Length;
    }

    /**
     * Same as getTrack1Length, but reads the next byte: 46, or 12 for format 45.
     */
    private static int getTrack2Length(byte[] frame) {
        int trackLengthPosition;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_6.code  || formatID == FrameCode.FORMAT_ID_8.code  ||
            formatID == FrameCode.FORMAT_ID_31.code || formatID == FrameCode.FORMAT_ID_32.code ||
            formatID == FrameCode.FORMAT_ID_36.code || formatID == FrameCode.FORMAT_ID_38.code ||
            formatID == FrameCode.FORMAT_ID_49.code || formatID == FrameCode.FORMAT_ID_52.code) {
            trackLengthPosition = 46;
        } else if (formatID == FrameCode.FORMAT_ID_45.code) {
            trackLengthPosition = 12;
        } else {
            return 0;
        }
        if (trackLengthPosition + 1 > frame.length) {
            return 0;
        }
        int track2Length = frame[trackLengthPosition] & 0xff;
        return track2Length;
    }

    /**
     * Builds the PAN from BCD nibbles: six digits from bytes 2 to 4, then 'X' padding, then four
     * digits from bytes 5 and 6. Each nibble is added to '0', so nibbles above 9 become the
     * characters after '9'.
     */
    private static String getMaskedPan(byte[] frame) {
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_6.code  || formatID == FrameCode.FORMAT_ID_8.code  ||
            formatID == FrameCode.FORMAT_ID_31.code || formatID == FrameCode.FORMAT_ID_32.code ||
            formatID == FrameCode.FORMAT_ID_36.code || formatID == FrameCode.FORMAT_ID_38.code ||
            formatID == FrameCode.FORMAT_ID_49.code || formatID == FrameCode.FORMAT_ID_52.code) {
            // Passes only when the frame has at least 7 bytes, enough for bytes 2 to 6.
            if (5 > frame.length || 7 > frame.length) {
                return null;
            } else {
                String maskedPan;
                maskedPan = new String();
                int first4EndPosition = 5;
                // Unsigned total PAN length. For example, 16 gives 6 digits, then 16 - 10 = 6 X's,
                // then 4 digits, which is 16 characters; a value under 10 gives no X's.
                int tagMPANLength = frame[1] & 0xff;
                int XLength = (tagMPANLength - 6 - 4);
                // Runs for i = 0 to 2, reading frame[2] to frame[4].
                for (int i = 0; i < first4EndPosition - 2; i++) {
                    maskedPan += (char)(0x30 + ((frame[i + 2] & 0xf0) >> 4));
                    maskedPan += (char)(0x30 + (frame[i + 2] & 0x0f));
                }

                for (int i = 0; i < XLength; i++) {
                    maskedPan += 'X';
                }

                // last digits are taken from bytes 5 and 6
                for (int i = first4EndPosition - 2; i < first4EndPosition; i++) {
                    maskedPan += (char)(0x30 + ((frame[i + 2] & 0xf0) >> 4));
                    maskedPan += (char)(0x30 + (frame[i + 2] & 0x0f));
                }
                return maskedPan;
            }
        } else {
            return null;
        }
    }

    /**
     * Needs at least 9 bytes. It writes the two digits of byte 8 before those of byte 7, so 0x12
     * at 7 and 0x25 at 8 give "2512".
     */
    private static String getExpiryDate(byte[] frame) {
        String expiryDate;
        int trackExpirIndex;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_6.code  || formatID == FrameCode.FORMAT_ID_8.code  ||
            formatID == FrameCode.FORMAT_ID_31.code || formatID == FrameCode.FORMAT_ID_32.code ||
            formatID == FrameCode.FORMAT_ID_36.code || formatID == FrameCode.FORMAT_ID_38.code ||
            formatID == FrameCode.FORMAT_ID_49.code || formatID == FrameCode.FORMAT_ID_52.code) {
            trackExpirIndex = 7;
            int trackExpirLength = 2;

            if (trackExpirIndex + trackExpirLength > frame.length) {
                return null;
            } else {
                expiryDate = new String();
                expiryDate += (char)(0x30 + ((frame[8] & 0xf0) >> 4));
                expiryDate += (char)(0x30 + (frame[8] & 0x0f));
                expiryDate += (char)(0x30 + ((frame[7] & 0xf0) >> 4));
                expiryDate += (char)(0x30 + (frame[7] & 0x0f));
                return expiryDate;
            }
        } else {
            return null;
        }
    }

    /**
     * Takes the 26 bytes at indices 9 to 34 and casts each byte straight to a char with no charset
     * decoding.
     */
    private static String getCardholderName(byte[] frame) {
        String cardholderName;
        int trackCardholderIndex;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_6.code  || formatID == FrameCode.FORMAT_ID_8.code  ||
            formatID == FrameCode.FORMAT_ID_31.code || formatID == FrameCode.FORMAT_ID_32.code ||
            formatID == FrameCode.FORMAT_ID_36.code || formatID == FrameCode.FORMAT_ID_38.code ||
            formatID == FrameCode.FORMAT_ID_49.code || formatID == FrameCode.FORMAT_ID_52.code) {
            trackCardholderIndex = 9;
            int trackCardholderLength = 26;

            if (trackCardholderIndex + trackCardholderLength > frame.length) {
                return null;
            } else {
                cardholderName = new String();
                for (int i = 0; i < trackCardholderLength; i++) {
                    cardholderName += (char) frame[i + trackCardholderIndex];
                }

                int position;
                // Cuts the name at the first '^'; without one, all 26 characters are kept,
                // including any padding.
                if ((position = cardholderName.indexOf("^")) != -1) {
                    cardholderName = cardholderName.substring(0, position);
                }
                return cardholderName;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null for any code but 49, for a length byte of 0xff, or when the range runs past the
     * frame.
     */
    private static String get49EncTrack1(byte[] frame) {
        int track1EncIndex;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_49.code) {
            int track1Length;
            if ((track1Length = getTrack1Length(frame)) == 0xff) {
                return null;
            }
            track1EncIndex = 47;
            // Rounds the length up to a multiple of 8: 37 gives (44 / 8) << 3 = 40 bytes from
            // index 47. A length of 0 gives an empty string.
            int track1EncLength = (((track1Length + 7) / 8) << 3);
            return toHexRange(frame, track1EncIndex, track1EncLength);
        } else {
            return null;
        }
    }

    private static String get49EncTrack2(byte[] frame) {
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_49.code) {
            int track2Length;
            if ((track2Length = getTrack2Length(frame)) == 0xff) {
                return null;
            }
            // Track 2 always starts at 127, whatever track 1's length was.
            int track2EncIndex = 127;
            int track2EncLength = (((track2Length + 7) / 8) << 3);
            return toHexRange(frame, track2EncIndex, track2EncLength);
        } else {
            return null;
        }
    }

    /**
     * Fixed-size combined encrypted block: 120 bytes at 47, 128 bytes at 47 for format 31, or 128
     * bytes at 13 for format 45. Any other code, including 49, gives null.
     */
    private static String getEncTracks(byte[] frame) {
        int encTracksIndex, encTracksLength;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_6.code || formatID == FrameCode.FORMAT_ID_8.code  ||
            formatID == FrameCode.FORMAT_ID_32.code|| formatID == FrameCode.FORMAT_ID_36.code ||
            formatID == FrameCode.FORMAT_ID_38.code|| formatID == FrameCode.FORMAT_ID_52.code) {
            encTracksIndex = 47;
            encTracksLength = 120;
        } else if (formatID == FrameCode.FORMAT_ID_31.code) {
            encTracksIndex = 47;
            encTracksLength = 128;
        } else if (formatID == FrameCode.FORMAT_ID_45.code) {
            encTracksIndex = 13;
            encTracksLength = 128;
        } else {
            return null;
        }
        return toHexRange(frame, encTracksIndex, encTracksLength);
    }

    /**
     * Needs at least 169 bytes. Takes three BCD digits: both nibbles of byte 167 and the high
     * nibble of byte 168, so 0x20 0x1F gives "201".
     */
    private static String get52ServiceCode(byte[] frame) {
        int serviceCodeIndex;
        int formatID = frame[0] & 0xff;
        if (formatID == FrameCode.FORMAT_ID_52.code) {
            if (169 > frame.length) return null;
            serviceCodeIndex = 167;
            String serviceCode = new String();
            serviceCode += (char)(0x30 + ((frame[serviceCodeIndex] & 0xf0) >> 4));
            serviceCode += (char)(0x30 + (frame[serviceCodeIndex] & 0x0f));
            serviceCode += (char)(0x30 + ((frame[serviceCodeIndex + 1] & 0xf0) >> 4));
            return serviceCode;
        } else {
            return null;
        }
    }

    /**
     * Two lowercase hex digits per byte. Adding 0x100 forces a three-digit string whose leading
     * '1' is dropped, so 0x0A becomes "10a" and then "0a".
     */
    private static String toHex(byte bytes[]) {
        if (bytes == null) {
            return null;
        } else {
            StringBuilder hex = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();
        }
    }

}
