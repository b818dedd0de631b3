/*
 * Runs CommandCodes.init() when executed; the controller argument is ignored and no connection
 * check is made.
 */
package com.bbpos.emvswipe;

final class InitUtilTask implements Runnable {

    InitUtilTask(DeviceController controller) {}

    @Override
    public final void run() {
        CommandCodes.init();
    }
}
