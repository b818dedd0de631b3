/*
 * Keeps one lazily created shared instance that stores the API and account tokens in a TokenStore
 * and carries the logging flags. Callers reach it through getInstance, which builds it on the
 * first call and returns the same object afterwards. Each token setter logs a fixed message and
 * then stores the value. setLoggingHandler replaces the static handler that ValvoNixLogger uses.
 */
package com.ralnenor.models;

import com.ralnenor.interfaces.LoggingHandler;

import unnamed.ValvoNixLogger;
import unnamed.TokenStore;

public class ValvoNix {

    private static ValvoNix instance = null;
    public boolean loggingEnabled = true;
    public static boolean debugLogging = true;

    private TokenStore tokenStore = new TokenStore();

    private ValvoNix() {
    }

    public static ValvoNix getInstance() {

        if (instance == null) {
            instance = new ValvoNix();
        }

        return instance;

    }

    public String getApiToken() {

        return tokenStore.apiToken;

    }

    public String getAccountToken() {

        return tokenStore.accountToken;

    }

    public void setApiToken(String apiToken) {
        // The logged text is a constant, so the token value itself never reaches the log.
        ValvoNixLogger.log("setApiToken - API Key: [hidden]");
        tokenStore.apiToken = apiToken;
    }

    public void setAccountToken(String accountToken) {
        ValvoNixLogger.log("setAccountToken - Account Token: [hidden]");
        tokenStore.accountToken = accountToken;
    }

    public void setApiTokenAndAccountToken(String apiToken, String accountToken) {

        // Delegates to both setters in turn, so this call writes two log lines.
        setApiToken(apiToken);
        setAccountToken(accountToken);

    }

    public void setLogging(Boolean enableLogging) {

        loggingEnabled = enableLogging;

    }

    public static String getVersion() {
        return "2.26";
    }

    public static void setLoggingHandler(LoggingHandler customLoggingHandler) {
        ValvoNixLogger.loggingHandler = customLoggingHandler;
    }

}
