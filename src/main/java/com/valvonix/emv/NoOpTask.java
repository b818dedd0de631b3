/*
 * Runnable whose run method does nothing.
 */
package com.valvonix.emv;

final class NoOpTask implements Runnable {

    NoOpTask() {
    }

    public final void run() {
    }

}
