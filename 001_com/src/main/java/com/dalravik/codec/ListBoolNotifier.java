/*
 * Posted by BBDeviceController.notifyItems; when the handler runs it, the stored list goes to the
 * controller listener's onItems by reference, not as a copy.
 */
package com.dalravik.codec;

import java.util.List;

    final class ListBoolNotifier implements Runnable {
        private final boolean flag;
        private final List list;
        private BBDeviceController manager;

        ListBoolNotifier(BBDeviceController manager, List list, boolean z) {
            this.manager = manager;
            this.list = list;
            this.flag = z;
        }

        @Override
        public final void run() {
            this.manager.listener.onItems(this.list);
        }
    }
