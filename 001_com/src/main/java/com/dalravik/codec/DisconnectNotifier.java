/*
 * Posted by BBDeviceController.notifyCancelled; run calls the controller listener's onCancelled
 * with no arguments.
 */
package com.dalravik.codec;

    final class DisconnectNotifier implements Runnable {
        private BBDeviceController manager;

        DisconnectNotifier(BBDeviceController manager) {
            this.manager = manager;
        }

        @Override
        public final void run() {
            this.manager.listener.onCancelled();
        }
    }
