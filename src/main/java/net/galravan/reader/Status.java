/*
 * Frame-closing rules for AudioSampler: SILENCE closes on DATA to IDLE, LENGTH on a byte count.
 */
package net.galravan.reader;

enum Status {
     SILENCE,
     LENGTH
}
