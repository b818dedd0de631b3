package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;
import com.ralnenor.models.Charge;

/**
 * Capture outcome: a Charge on success, a ValvoNixError on failure.
 */
public interface ValvoNixCaptureHandler {
    void captureSuccessful(Charge charge);
    void captureFailed(ValvoNixError valvoNixError);
}
