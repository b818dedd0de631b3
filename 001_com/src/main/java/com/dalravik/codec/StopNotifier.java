/*
 * Posted by BBDeviceController.notifyCompleted; run calls the controller listener's onCompleted
 * with no arguments, on the handler's thread.
 */
package com.dalravik.codec;

    final class StopNotifier implements Runnable {
        private BBDeviceController manager;

        StopNotifier(BBDeviceController manager) {
            this.manager = manager;
        }

        @Override
        public final void run() {
            this.manager.listener.onCompleted();
        }
    }
