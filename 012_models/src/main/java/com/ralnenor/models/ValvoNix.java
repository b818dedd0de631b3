/*
 * Holds process-wide SDK settings in a lazily created single instance: the API and account tokens,
 * kept in a TokenStore, and a logging switch, alongside static debug and version values.
 */
package com.ralnenor.models;

import com.session.storage.TokenStore;

import sdk.util.logging.Logger;

public class ValvoNix {
    private static ValvoNix instance = null;
    public boolean logging = true;
    public static boolean debugMode = true;
    private TokenStore tokenStore = new TokenStore();

    private ValvoNix() {}

    /**
     * Created on the first call; later calls return the same object.
     */
    public static ValvoNix getInstance() {
        if (instance == null) instance = new ValvoNix();
        return instance;
    }

    public String getApiToken() { return tokenStore.getApiToken(); }

    public String getAccountToken() { return tokenStore.getAccountToken(); }

    /**
     * Only masked text is logged, so the token value never reaches the log.
     */
    public void setApiToken(String apiToken) {
        Logger.log("setApiToken - API Key: ***");
        tokenStore.setApiToken(apiToken);
    }

    public void setAccountToken(String accountToken) {
        Logger.log("setAccountToken - Account Token: ***");
        tokenStore.setAccountToken(accountToken);
    }

    public void setApiTokenAndAccountToken(String apiToken, String accountToken) { setApiToken(apiToken); setAccountToken(accountToken); }

    public void setLogging(Boolean on) { logging = on; }

    public static String getVersion() { return "2.16"; }
}
