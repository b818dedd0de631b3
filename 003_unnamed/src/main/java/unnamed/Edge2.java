package unnamed;

/**
 * Represents an edge between two samples in the audio data buffer.
 */
enum Edge2 {
    /**
     * No edge.
     */
    NO_EDGE,
    /**
     * Rising edge.
     */
    RAISING,
    /**
     * Falling edge.
     */
    FALLING
}
