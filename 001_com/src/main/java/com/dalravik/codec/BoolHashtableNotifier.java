/*
 * Carries a flag and a Hashtable from BBDeviceController.notifyFlagData to the handler thread,
 * where run passes both to the listener's onFlagData; the listener is read when run executes, not
 * when posted.
 */
package com.dalravik.codec;

import java.util.Hashtable;

    final class BoolHashtableNotifier implements Runnable {
        private final boolean flag;
        private final Hashtable hashtable;
        private BBDeviceController manager;

        BoolHashtableNotifier(BBDeviceController manager, boolean z, Hashtable hashtable) {
            this.manager = manager;
            this.flag = z;
            this.hashtable = hashtable;
       }

        @Override
        public final void run() {
            this.manager.listener.onFlagData(this.flag, this.hashtable);
        }
    }
