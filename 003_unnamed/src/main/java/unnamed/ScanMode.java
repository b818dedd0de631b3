/*
 * Two scan mode constants: SILENCE at ordinal zero and LENGTH at one.
 */
package unnamed;

enum ScanMode {
    SILENCE,
    LENGTH
}
