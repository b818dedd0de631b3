package unnamed;

/**
 * Filter mode.
 */
enum FilterMode {
    /**
     * Silence based filter.
     */
    SILENCE,
    /**
     * Length based filter.
     */
    LENGTH
}
