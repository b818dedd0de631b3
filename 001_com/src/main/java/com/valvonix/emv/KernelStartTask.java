package com.valvonix.emv;

import com.dalravik.codec.EmvKernel;
import java.util.Hashtable;

final class KernelStartTask implements Runnable {
    private ReaderController controller;
    private final CallbackBridge request;
    private final Hashtable params;

    KernelStartTask(ReaderController controller, CallbackBridge request, Hashtable params) {
        this.controller = controller;
        this.request = request;
        this.params = params;
    }

    public final void run() {
        if (DeviceState.running) {
            ReaderController.pendingAbort = true;
        }
        controller.stopTransaction();
        ReaderController.externalMode = true;
        ReaderController.emvKernel = new EmvKernel(ReaderController.context, request);
        ReaderController.emvKernel.setHeadsetPlugged(true);
        ReaderController.emvKernel.startAudioWithData(params);
        if (!DeviceState.resultData.equals("")) {
            ReaderController.emvKernel.writeCommandText(DeviceState.resultData);
        }
    }

}
