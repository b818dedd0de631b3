package unnamed;

/** Result of decoding a KSN or a card swipe.
 */
public enum DecodeStatus {
    /** Decoding succeeded.
     */
    DECODE_SUCCESS,
    /** The swipe could not be decoded.
     */
    DECODE_SWIPE_FAIL,
    /** The decoded data did not pass the crc check.
     */
    DECODE_CRC_ERROR,
    /** A communication error occurred.
     */
    DECODE_COMM_ERROR,
    /** Decoding failed for unknown reasons.
     */
    DECODE_UNKNOWN_ERROR
}
