/*
 * Holds the controller and the flag that BBDeviceController.notifyFlag posts to its handler.
 */
package com.dalravik.codec;

    final class BoolNotifier implements Runnable {
        private final boolean flag;
        private BBDeviceController manager;

        BoolNotifier(BBDeviceController manager, boolean z) {
            this.manager = manager;
            this.flag = z;
        }

        @Override
        public final void run() {
        }
    }
