package net.galravan.reader;

/**
 * Frame pattern that the decoder may be given in LENGTH mode; the reader passes none.
 */
interface DecodeListener {
}
