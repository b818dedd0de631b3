/*
 * Switches the controller into reader-session mode. After updateFirmware runs with connecting set,
 * it marks the session active, builds a ReaderSession from the app context and the event
 * forwarder, activates it and loads the tags into it.
 */
package com.bbpos.emvswipe;

import com.bbpos.reader.ReaderSession;

import java.util.Hashtable;

final class StartSessionTask implements Runnable {

    private final EmvReaderEventForwarder config;
    private final Hashtable tags;
    private DeviceController controller;

    StartSessionTask(DeviceController controller, EmvReaderEventForwarder config, Hashtable tags) {
        this.controller = controller;
        this.config = config;
        this.tags = tags;
    }

    @Override
    public final void run() {
        if (CommandCodes.queueMode) {
            DeviceController.deferred = true;
        }
        DeviceController.connecting = true;
        controller.updateFirmware();
        DeviceController.connecting = false;
        // From this point the other tasks route their work to session instead of sending device
        // commands.
        DeviceController.sessionActive = true;
        DeviceController.session = new ReaderSession(
                DeviceController.appContext, config);
        DeviceController.session.setActive(true);
        DeviceController.session.loadConfig(tags);
        // Extra config is applied only when it is non-empty; extraConfig must not be null, because
        // equals is called on it.
        if (!CommandCodes.extraConfig.equals("")) {
            DeviceController.session.setExtraConfig(CommandCodes.extraConfig);
        }
    }
}
