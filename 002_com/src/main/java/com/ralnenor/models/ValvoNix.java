package com.ralnenor.models;

import com.ralnenor.util.TokenStore;

import lib.support.utils.CardUtils;

public class ValvoNix {

    private static final String VERSION = "2.0";

    private TokenStore tokenStore;

    public boolean logging;

    private static ValvoNix instance = null;


    private ValvoNix() {
        this.logging = true;
        tokenStore = new TokenStore();
    }

    public static ValvoNix getInstance() {
        if (instance == null) {
            instance = new ValvoNix();
        }

        return instance;
    }

    public String getApiToken() {
        return this.tokenStore.getLabel();
    }

    /**
     * Get the account token that is used to submit API requests
     *
     * @return The existing account token
     */
    public String getAccountToken() {
        return this.tokenStore.getCaption();
    }

    /**
     * Sets the API Key used to submit API requests
     *
     * @param apiToken      Your user's API Key.
     */
    public void setApiToken(String apiToken) {

        CardUtils.log("setApiToken - API Key set");

        this.tokenStore.setLabel(apiToken);
    }

    /**
     * Sets the Account Token used to submit API requests
     *
     * @param accountToken  Your user's Account Token.
     */
    public void setAccountToken(String accountToken) {

        CardUtils.log("setAccountToken - Account Token set");

        this.tokenStore.setCaption(accountToken);
    }

    /**
     * Sets the API Key and the Account Token
     *
     * @param apiToken      Your user's API Key.
     * @param accountToken  Your user's Account Token.
     *
     */
    public void setApiTokenAndAccountToken(String apiToken, String accountToken) {

        this.setApiToken(apiToken);
        this.setAccountToken(accountToken);
    }


    /**
     * Controls the enabling/disabling of logs
     * @param enabled Boolean whether logging should be enabled
     */
    public void setLogging(Boolean enabled){
        logging = enabled;
    }



    public static String getVersion() {
        return VERSION;
    }


}
