/*
 * Holds the controller reference for the Runnable that BBDeviceController.notifyReset posts to its
 * handler.
 */
package com.dalravik.codec;

    final class ResetNotifier implements Runnable {
        private BBDeviceController manager;

        ResetNotifier(BBDeviceController manager) {
            this.manager = manager;
        }

        @Override
        public final void run() {
        }
    }
