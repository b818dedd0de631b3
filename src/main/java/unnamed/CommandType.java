package unnamed;

/** Commands sent to the reader as a tone.
 */
public enum CommandType {
    /** Requests the KSN.
     */
    GET_KSN,
    /** Enables swiping.
     */
    ENABLE_SWIPE
}
