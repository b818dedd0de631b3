/*
 * Lazily created holder for the API and account tokens, with getters and setters passing straight
 * through to one TokenStore. Because Card and Charge read the tokens through getInstance, values
 * set here appear in requests built afterwards.
 */
package com.ralnenor.models;

public class ValvoNix {

    private static ValvoNix instance = null;

    private TokenStore settings;

    private ValvoNix() {
        this.settings = new TokenStore();
    }

    public static ValvoNix getInstance() {
       if(instance == null){
            instance = new ValvoNix();
        }
        return instance;
    }

    public String getApiToken() {
        return this.settings.getApiToken();
    }

    public String getAccountToken() {
        return this.settings.getAccountToken();
    }

    public void setApiToken(String token) {
        this.settings.setApiToken(token);
    }

    public void setAccountToken(String token) {
        this.settings.setAccountToken(token);
    }

}
