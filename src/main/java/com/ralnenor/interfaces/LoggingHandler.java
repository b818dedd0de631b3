/*
 * A callback with one method that receives a log message as a String.
 */
package com.ralnenor.interfaces;

public interface LoggingHandler {
    void Log(String message);
}
