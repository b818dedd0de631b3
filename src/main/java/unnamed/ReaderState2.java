package unnamed;

/** Main state of the audio reader.
 */
public enum ReaderState2 {
    /** The reader is not running.
     */
    STATE_IDLE,
    /** Waiting for a KSN or a card swipe.
     */
    STATE_WAITING_FOR_DEVICE,
    /** The reader is recording.
     */
    STATE_RECORDING,
    /** The reader is decoding recorded data.
     */
    STATE_DECODING
}
