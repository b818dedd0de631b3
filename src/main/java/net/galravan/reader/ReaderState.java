/*
 * States of AudioSampler frame capture; its setState resets counters on entering each one.
 */
package net.galravan.reader;

enum ReaderState {
    IDLE, PREAMBLE, DATA
}
