/*
 * Reports a tokenization outcome: a token String on success, or a ValvoNixError on failure.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;

public interface ValvoNixTokenizationHandler {
    void tokenizationSuccessful(String token);
    void tokenizationFailed(ValvoNixError valvoNixError);
}
