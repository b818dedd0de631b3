/*
 * Posted by BBDeviceController.notifyTextReceived; run passes the stored text to the listener's
 * onTextReceived on the handler's thread.
 */
package com.dalravik.codec;

    final class StringNotifier implements Runnable {
        private BBDeviceController manager;
        private final String string;

        StringNotifier(BBDeviceController manager, String str) {
            this.manager = manager;
            this.string = str;
        }

        @Override
        public final void run() {
            this.manager.listener.onTextReceived(this.string);
        }
    }
