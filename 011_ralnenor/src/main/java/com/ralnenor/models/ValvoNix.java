/*
 * Holds the library's merchant credentials in one lazily created instance and reports whether they
 * are usable, while static fields carry logging and environment settings shared by all callers.
 * Card asks it for the API and account tokens and calls ValidateApiAccess before its requests.
 */
package com.ralnenor.models;

import com.ralnenor.MerchantAccount;
import com.ralnenor.Logger;
import com.ralnenor.interfaces.ValvoNixApiKeyAccountTokenHandler;
import com.ralnenor.interfaces.LoggingHandler;

/**
 * Singleton holding the API credentials and settings of the ValvoNix library
 */
public class ValvoNix {
    /**
     * Public static flags that can be read and written without an instance.
     */
    public static boolean loggingEnabled = true;
    public static boolean isLoggingDebug = false;
    public static SuperUserMode environment = SuperUserMode.PRODUCTION;
    private static ValvoNix instance = null;
    private MerchantAccount credentials = new MerchantAccount();

    private ValvoNix() {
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
        Logger.debug("ValvoNix: getApiToken");
        return credentials.getApiKey();
    }

    public String getAccountToken() {
        Logger.debug("ValvoNix: getAccountToken");
        return credentials.getAccountToken();
    }

    /**
     * Returns null when both tokens are usable. The API key is checked first, so when both are
     * missing only API_KEY_NOT_SET is reported. Null, empty and the literal strings
     * "YOUR_API_TOKEN" and "YOUR_ACCOUNT_TOKEN" are rejected.
     */
    public ValvoNixError ValidateApiAccess() {
        String tmpKey = getApiToken();
        if (tmpKey == null
                || tmpKey.equals("YOUR_API_TOKEN")
                || tmpKey.equals("")) {
            return ValvoNixError.API_KEY_NOT_SET;
        }

        String tmpAct = getAccountToken();
        if (tmpAct == null
                || tmpAct.equals("YOUR_ACCOUNT_TOKEN")
                || tmpAct.equals("")) {
            return ValvoNixError.ACCOUNT_TOKEN_NOT_SET;
        }

        return null;
    }

    /**
     * Delegates to MerchantAccount, which receives the handler.
     */
    public void setApiTokenAndAccountToken(String apiToken, String accountToken, ValvoNixApiKeyAccountTokenHandler handler) {
        Logger.debug("ValvoNix: setApiTokenAndAccountToken");
        credentials.updateMerchantAccount(apiToken, accountToken, handler);
    }

    /**
     * Writes the static field through the instance; a null argument throws when it is unboxed.
     */
    public void setLogging(Boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public static String getVersion() {
        return "3.2";
    }

    public static int getBuild() {
        return 1605031325;
    }

    public static void setLoggingHandler(LoggingHandler loggingHandler) {
        Logger.setLoggingHandler(loggingHandler);
    }

    public boolean isEMVMerchantAccount() {
        return credentials.isEmvReady();
    }
}
