package unnamed;

/**
 * Represents the phase of a command tone signal.
 */
enum PhaseType {
    /**
     * Both channels switch together.
     */
    IN_PHASE,
    /**
     * The channels switch opposite to each other.
     */
    ANTI_PHASE
}
