/*
 * Three decoder states, with ordinals zero to two in declared order.
 */
package unnamed;

enum DecoderState {
    IDLE,
    PREAMBLE,
    DATA
}
