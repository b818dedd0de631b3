/*
 * Holds a merchant's id and key, and asks the server for the account's EMV readiness once both are
 * known. Each setter stores its value and calls fetchAccountInfo, which sends a request only when
 * neither value is null. AccountInfoCallback later writes emvReady. isEmvReady returns that flag,
 * which stays false until a reply arrives.
 */
package com.ralnenor.models;

import com.ralnenor.util.Logger;

public class MerchantAccount extends APIResource {

    static final String TAG = MerchantAccount.class.getSimpleName();

    private String merchantKey;
    private String merchantId;

    boolean emvReady;

    public String getMerchantKey() {

        return merchantKey;
    }

    public String getMerchantId() {

        return merchantId;
    }

    public void setMerchantKey(String key) {

        this.merchantKey = key;

        fetchAccountInfo();
    }

    public void setMerchantId(String id) {

        this.merchantId = id;

        fetchAccountInfo();
    }

    private void fetchAccountInfo() {

        if (merchantId == null || merchantKey == null) {

            return;
        }

        // Example: id "42" gives <base>/merchant_account/42/info?key=<key>, where <base> comes
        // from the inherited getApiBaseUrl.
        String url = getApiBaseUrl() + "/merchant_account/" + merchantId + "/info" + "?key=" + merchantKey;

        // the query holds the merchant key, so it is left out of the log
        Logger.log("UpdateMerchantAccount: " + url.split("\\?")[0]);

        super.getRequest(url, null, new AccountInfoCallback(this, url));
    }

    public boolean isEmvReady() {

        return emvReady;
    }
}
