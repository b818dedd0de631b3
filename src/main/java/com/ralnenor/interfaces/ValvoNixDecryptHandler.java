/*
 * Reports a decryption outcome: the card as a map of String fields on success, or a ValvoNixError
 * on failure.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;

import java.util.HashMap;

public interface ValvoNixDecryptHandler {
    void decryptSuccess(HashMap<String, String> card);

    void decryptFailed(ValvoNixError valvoNixError);
}
