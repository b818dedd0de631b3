/*
 * Receiver that TimeoutCountDown notifies when a countdown finishes.
 */
package com.ralnenor.util;

public interface Callback {
    void onTimeout();
}
