package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;

/**
 * Signature outcome: success carries no data; failure carries a ValvoNixError.
 */
public interface ValvoNixSignatureHandler {
    void signatureSuccessful();
    void signatureFailed(ValvoNixError valvoNixError);
}
