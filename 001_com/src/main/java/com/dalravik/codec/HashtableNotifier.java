/*
 * Holds the controller and Hashtable that BBDeviceController.notifyDataReceived posts to its
 * handler; the table is kept by reference, not copied.
 */
package com.dalravik.codec;

import java.util.Hashtable;

    final class HashtableNotifier implements Runnable {
        private BBDeviceController manager;
        private final Hashtable hashtable;

        HashtableNotifier(BBDeviceController manager, Hashtable hashtable) {
            this.manager = manager;
            this.hashtable = hashtable;
        }

        @Override
        public final void run() {
        }
    }
