/*
 * Process-wide holder for the merchant API key and account token that card requests send, plus a
 * logging switch. getInstance creates one shared instance owning a MerchantAccount;
 * setApiTokenAndAccountToken stores the pair there, and checkCredentials tells Card which value is
 * missing before it sends anything.
 */
package com.ralnenor.models;

import android.util.Log;

import com.ralnenor.interfaces.LoggingHandler;

public class ValvoNix {

    private static ValvoNix instance = null;
    public boolean loggingEnabled = false;
    public static boolean isProductionEnvironment = true;
    private MerchantAccount tokens;

    private ValvoNix() {
        this.tokens = new MerchantAccount();
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ValvoNix getInstance() {
        if (instance == null) {
            instance = new ValvoNix();
        }
        return instance;
    }

    public String getApiToken() {
        return this.tokens.getMerchantKey();
    }

    public String getAccountToken() {
        Log.d("ValvoNix","getAccountToken");
        return this.tokens.getMerchantId();
    }

    public ValvoNixError checkCredentials() {
        // The key is checked before the account token, so only the first missing one is reported;
        // null, empty, or the literal placeholder text all count as unset.
        if (getApiToken() == null || getApiToken().equals("YOUR_API_TOKEN") || getApiToken().equals("")) {
            return ValvoNixErrors.API_KEY_NOT_SET.getError();
        } else if (getAccountToken() == null || getAccountToken().equals("YOUR_ACCOUNT_TOKEN") || getAccountToken().equals("")) {
            return ValvoNixErrors.ACCOUNT_TOKEN_NOT_SET.getError();
        }
        return null;
    }

    public void setApiTokenAndAccountToken(String apiToken, String accountToken) {
        Log.d("ValvoNix","setApiTokenAndAccountToken");
        // The account token is stored as the merchant id and the API token as the merchant key,
        // which getAccountToken and getApiToken read back.
        tokens.setMerchantId(accountToken);
        tokens.setMerchantKey(apiToken);
    }

    public void setLogging(Boolean loggingOn) {
        loggingEnabled = loggingOn;
    }

    public static String getVersion() {
        return "3.0.6";
    }

    public static int getBuild() {
        return 6;
    }

    public static void setLoggingHandler(LoggingHandler loggingHandler){
        com.ralnenor.util.Logger.setHandler(loggingHandler);
    }

    public boolean isEMVMerchantAccount(){
        return tokens.isEmvReady();
    }
}
