/*
 * Passes the captured flag and name together to the static listener's onEnabledChanged. The
 * controller argument is ignored.
 */
package com.bbpos.emvswipe;

final class FlagNameRunnable implements Runnable {
    private final boolean enabled;

    private final String name;

    FlagNameRunnable(DeviceController controller, boolean flag, String text) {
        enabled = flag;
        name = text;
    }

    public final void run() {
        DeviceController.listener.onEnabledChanged(enabled, name);
    }
}
