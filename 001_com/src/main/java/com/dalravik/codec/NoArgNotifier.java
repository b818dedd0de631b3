/*
 * Holds the controller reference for the Runnable that BBDeviceController.notifyReady posts to its
 * handler.
 */
package com.dalravik.codec;

    final class NoArgNotifier implements Runnable {
        private BBDeviceController manager;

        NoArgNotifier(BBDeviceController manager) {
            this.manager = manager;
        }

        @Override
        public final void run() {
        }
    }
