package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;
import com.ralnenor.models.Charge;

/**
 * Auth outcome: a Charge on success, a ValvoNixError on failure.
 */
public interface ValvoNixAuthHandler {
    void authValid(Charge charge);
    void authFailed(ValvoNixError valvoNixError);
}
