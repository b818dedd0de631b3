package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;

/**
 * Outcome callbacks; a failure carries a ValvoNixError describing the cause.
 */
public interface ValvoNixApiKeyAccountTokenHandler {
    void onSuccess();
    void onFailed(ValvoNixError valvoNixError);
}
