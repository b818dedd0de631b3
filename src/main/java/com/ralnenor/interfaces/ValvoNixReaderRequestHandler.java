/*
 * Receives the result of a reader request as a single String.
 */
package com.ralnenor.interfaces;

public interface ValvoNixReaderRequestHandler {
    void onRequestResult(String requestString);
}
