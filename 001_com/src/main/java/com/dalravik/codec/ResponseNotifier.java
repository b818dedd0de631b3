/*
 * Posted by BBDeviceController.notifyResponse; run forwards the stored Response object to the
 * listener's onResponse, so listener code sees it on the handler's thread.
 */
package com.dalravik.codec;

import com.ralnenor.util.Response;

    final class ResponseNotifier implements Runnable {
        private BBDeviceController manager;
        private final Response response;

        ResponseNotifier(BBDeviceController manager, Response response) {
            this.manager = manager;
            this.response = response;
        }

        @Override
        public final void run() {
            this.manager.listener.onResponse(this.response);
        }
    }
