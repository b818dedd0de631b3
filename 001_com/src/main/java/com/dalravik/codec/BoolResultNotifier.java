/*
 * Posted by BBDeviceController.notifyBoolResult; when the handler runs it, the stored result goes
 * to the controller listener's onBoolResult.
 */
package com.dalravik.codec;

    final class BoolResultNotifier implements Runnable {
        private final boolean result;
        private BBDeviceController manager;

        BoolResultNotifier(BBDeviceController manager, boolean bool) {
            this.manager = manager;
            this.result = bool;
        }

        @Override
        public final void run() {
            this.manager.listener.onBoolResult(this.result);
        }
    }
