/*
 * Holds no state: the constructor accepts a reader and ignores it.
 */
package com.ralnenor;

class ReaderConfig3 {
    ReaderConfig3(reader r) {
    }
}
