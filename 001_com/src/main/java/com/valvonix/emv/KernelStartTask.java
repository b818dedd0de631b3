/*
 * Hands control to an external kernel. It marks a pending abort if the device state is running,
 * stops the current transaction and switches to external mode. It then builds a kernel on the
 * shared context with the given bridge and starts its audio with the given parameters.
 */
package com.valvonix.emv;

import com.dalravik.codec.EmvKernel;
import java.util.Hashtable;

final class KernelStartTask implements Runnable {
    private CipherNameMiddle controller;
    private final CallbackBridge request;
    private final Hashtable params;

    KernelStartTask(CipherNameMiddle controller, CallbackBridge request, Hashtable params) {
        this.controller = controller;
        this.request = request;
        this.params = params;
    }

    public final void run() {
        if (DeviceState.running) {
            CipherNameMiddle.pendingAbort = true;
        }
        controller.stopTransaction();
        CipherNameMiddle.externalMode = true;
        CipherNameMiddle.emvKernel = new EmvKernel(CipherNameMiddle.context, request);
        CipherNameMiddle.emvKernel.setHeadsetPlugged(true);
        CipherNameMiddle.emvKernel.startAudioWithData(params);
        // Stored result data is written to the new kernel only when it holds text.
        if (!DeviceState.resultData.equals("")) {
            CipherNameMiddle.emvKernel.writeCommandText(DeviceState.resultData);
        }
    }

}
