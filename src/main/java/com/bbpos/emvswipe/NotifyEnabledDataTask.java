/*
 * Passes the captured flag and tag table together to the listener's onApduCommand when run; the
 * listener is read from DeviceController at that moment.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class NotifyEnabledDataTask implements Runnable {

    private final boolean enabled;
    private final Hashtable tags;

    NotifyEnabledDataTask(DeviceController controller, boolean enabled,
                       Hashtable tags) {
        this.enabled = enabled;
        this.tags = tags;
    }

    @Override
    public final void run() {
        DeviceController.listener.onApduCommand(enabled, tags);
    }
}
