package com.ralnenor.interfaces;

import com.ralnenor.models.ValvoNixError;

/**
 * Vault outcome: success carries no data; failure carries a ValvoNixError.
 */
public interface ValvoNixCardVaultHandler {
    void vaultSuccess();

    void vaultFailed(ValvoNixError valvoNixError);
}
