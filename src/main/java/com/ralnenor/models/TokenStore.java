/*
 * Mutable holder for the API token and account token. Both are null until their setters are
 * called.
 */
package com.ralnenor.models;

public final class TokenStore {

    private String apiToken;

    private String accountToken;

    public final String getApiToken() {
        return this.apiToken;
    }

    public final String getAccountToken() {
        return this.accountToken;
    }

    public final void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    public final void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }
}
