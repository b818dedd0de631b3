/*
 * A Runnable whose run does nothing; the controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class NoOpTask implements Runnable {

    NoOpTask(DeviceController controller) {}

    @Override
    public final void run() {}
}
