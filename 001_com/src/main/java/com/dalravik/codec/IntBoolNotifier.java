/*
 * Holds the controller, number and flag that the public BBDeviceController.notifyProgress posts to
 * its handler, captured at post time.
 */
package com.dalravik.codec;

    final class IntBoolNotifier implements Runnable {
        private final boolean flag;
        private final int value;
        private BBDeviceController manager;

        IntBoolNotifier(BBDeviceController manager, int i, boolean z) {
            this.manager = manager;
            this.value = i;
            this.flag = z;
        }

        @Override
        public final void run() {
        }
    }
