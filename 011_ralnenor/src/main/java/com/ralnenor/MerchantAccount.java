/*
 * Stores a merchant's API key and account token and asks the merchant account info endpoint
 * whether the account is EMV ready. updateMerchantAccount saves both values and starts the GET.
 * The answer lands in emvReady, which isEmvReady returns, and the handler is told of success or
 * failure. Until a response arrives, emvReady keeps its previous value, which is false for a new
 * instance.
 */
package com.ralnenor;

import com.ralnenor.interfaces.ValvoNixApiKeyAccountTokenHandler;
import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.ValvoNixError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantAccount extends APIResource {
	private boolean emvReady;
	private String apiKey, accountToken;
	
	public String getApiKey() {
		return this.apiKey;
	}
	
	public String getAccountToken() {
		return this.accountToken;
	}

	public void updateMerchantAccount(String key, String account, final ValvoNixApiKeyAccountTokenHandler handler) {
		this.apiKey = key;
		this.accountToken = account;
		this.fetchAccountInfo(handler);
	}
	
	private void fetchAccountInfo(final ValvoNixApiKeyAccountTokenHandler handler) {
		// Missing values fail through the handler and send no request.
		if (apiKey == null) {
			handler.onFailed(ValvoNixError.API_KEY_NOT_SET);
			return;
		}

		if (accountToken == null) {
			handler.onFailed(ValvoNixError.ACCOUNT_TOKEN_NOT_SET);
			return;
		}
			
		// The key goes last so the logged line can stop before it and print *** instead.
		String requestPath = String.format("%s/merchant_account/%s/info?key=", getRootApiUrl(), accountToken);
		String url = requestPath + apiKey;

		// API key left out of the log
		Logger.debug("UpdateMerchantAccount: " + requestPath + "***");

		super.sendGetRequest(url, null, new ValvoNixRequestHandler() {
			@Override
			public void requestSuccessful(JSONObject responseJson) {
				try {
					Logger.verbose("UpdateMerchantAccount response = " + responseJson.toString(4));
					
					HashMap responseMap = JsonMapper.toMap(responseJson);
					
					Logger.debug("Account: UpdateMerchantAccount: requestSuccessful");
					
					// parseBoolean is true only for the text true in any case, so 1 or "yes" give
					// false.
					if (responseMap.containsKey("is_emv_ready")) {
						Logger.debug("Account: is_emv_ready = " + String.valueOf(responseMap.get("is_emv_ready")));
						// The field is read as text, so a JSON string or a JSON boolean
						// both parse here.
						emvReady = Boolean.parseBoolean(String.valueOf(responseMap.get("is_emv_ready")));
						handler.onSuccess();
						return;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached when the field is absent or reading it threw; the account counts as not
				// EMV ready, but the call still succeeds.
				Logger.debug("Account: is_emv_ready = false");
				emvReady = false;
				handler.onSuccess();
			}

			@Override
			public void requestFailed(final ValvoNixError errorCode, JSONObject data) {
				Logger.debug("Account: UpdateMerchantAccount: requestFailed: Error: " + errorCode.toString());
				Logger.debug("Account: is_emv_ready = false");
				emvReady = false;
				handler.onFailed(errorCode);
			}
		});
	}
	
	public boolean isEmvReady() { return this.emvReady; }
}
