package unnamed;

/**
 * Represents the current frame type.
 */
enum FrameType {
    /**
     * Idle frame.
     */
    IDLE,
    /**
     * Preamble frame.
     */
    PREAMBLE,
    /**
     * Data frame.
     */
    DATA
}
