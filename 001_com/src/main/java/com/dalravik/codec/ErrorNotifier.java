/*
 * Posted by BBDeviceController.notifyError; run hands the stored message to the listener's onError
 * on the handler's thread.
 */
package com.dalravik.codec;

    final class ErrorNotifier implements Runnable {
        private BBDeviceController manager;
        private final String string;

        ErrorNotifier(BBDeviceController manager, String str) {
            this.manager = manager;
            this.string = str;
        }

        @Override
        public final void run() {
            this.manager.listener.onError(this.string);
        }
    }
