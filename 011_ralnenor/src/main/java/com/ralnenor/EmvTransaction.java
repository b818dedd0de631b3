/*
 * Holds one EMV card payment and talks to the charges API for it. processOnlineTlv posts the
 * encrypted card data with the amount and options. On success it stores the returned charge token,
 * whether a signature is required, and a Charge built from the response, and then passes the
 * result on. sendBatchTlv posts a confirmation to a URL built from that token, so it must follow a
 * successful processOnlineTlv. Callers set the state through setState, and canFallback reads it.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.models.CFEMVTransactionState;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;
import com.ralnenor.models.Charge;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmvTransaction extends ChargeRequest {
	/**
	 * Null when built with the context-only constructor, which makes canFallback return false.
	 */
	private Double amount;
	private String chargeToken;
	private CFEMVTransactionState state = CFEMVTransactionState.NEW;
	private int fallbackCount = 0;
	private Context context;
	/**
	 * Starts false and becomes true only when a successful processOnlineTlv response asks for a
	 * signature.
	 */
	private Boolean signatureRequired = false;
	private String cardholderId;
	private String chargeId;
	private String transactionId = null;
	private HashMap options;
	private Charge charge;
	private String signatureData;

	public Double getAmount() {
		return this.amount;
	}

	public CFEMVTransactionState getState() {
		return this.state;
	}

	public String getChargeToken() {
		return this.chargeToken;
	}

	public void setState(CFEMVTransactionState state) {
		Logger.debug("CFEMVTransaction: setCurrentState: " + state.toString());
		this.state = state;
	}

	public EmvTransaction(final Context context) {
		this.context = context;
		this.fallbackCount = 0;
		this.amount = null;
		this.state = CFEMVTransactionState.NEW;
	}

	public EmvTransaction(final Context context, Double amount, HashMap options) {
		this.context = context;
		this.fallbackCount = 0;
		this.amount = amount;
		this.state = CFEMVTransactionState.NEW;
		this.options = options;
	}

	public boolean canFallback() {
		// Fallback needs state FALLBACK or WAITING_FOR_SWIPE and a known amount; WAITING_FOR_SWIPE
		// with a null amount, for instance, gives false.
		if (this.state != CFEMVTransactionState.FALLBACK && this.state != CFEMVTransactionState.WAITING_FOR_SWIPE) {
			return false;
		}

		if (amount == null) {
			return false;
		}

		return true;
	}

	public EmvTransaction copy() {
		// The copy starts in NEW with no charge token, charge or signature flag, and it shares the
		// context, amount and same options map with this instance.
		return new EmvTransaction(context, amount, options);
	}

	public void processOnlineTlv(String encryptedTlv, HashMap options, final ValvoNixRequestHandler emvTransactionHandler) {
		// If API access is not valid, fail
		final ValvoNixError validateError = ValvoNix.getInstance().ValidateApiAccess();

		if (validateError != null) {
			emvTransactionHandler.requestFailed(validateError, null);
			return;
		}

		JSONObject json = new JSONObject();

		try {
			json.put("account_token", ValvoNix.getInstance().getAccountToken());
			json.put("key", ValvoNix.getInstance().getApiToken());
			// no manual card entry for EMV transactions
			json.put("encrypted_manual_entry", false);
			// The options parameter, not the field set by the constructor, supplies the amount and
			// the other charge fields.
			json.put("amount", AmountFormatter.getAmount(options).toString());
			json.put("card", "");
			json.put("description", getDescription(options));
			json.put("currency", getCurrency(options));
			json.put("customer_id", getCustomerId(options));
			json.put("callback_url", getCallbackUrl(options));
			json.put("merchant_id", getMerchantId(options));
			json.put("service_fee", getServiceFee(options));
			// EMV transaction, not a fallback
			json.put("fallback", false);
			json.put("tlv", (encryptedTlv != null ? encryptedTlv : ""));

			// The metadata object comes from options by reference, so transaction_method is also
			// written into the caller's own JSONObject.
			JSONObject metadataJson = (JSONObject) options.get("metadata");

			if (metadataJson == null) {
				metadataJson = new JSONObject();
			}
			metadataJson.put("transaction_method", "dipped");
			json.put("metadata", metadataJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// API key left out of the log
			JSONObject loggedJson = new JSONObject(json.toString());
			// The key is removed from a parsed copy, so the request body keeps it.
			loggedJson.remove("key");
			Logger.verbose("CFEMVTransaction: onlineProcessTLV: " + loggedJson.toString(4));
		} catch (JSONException error) {
			error.printStackTrace();
		}

		super.sendPostRequest(buildChargesUrl(context), json, new ValvoNixRequestHandler() {
			@Override
			public void requestSuccessful(JSONObject result) {
				// These fields are set before the outer handler is called, so that handler can
				// read getChargeToken and getSignatureRequired straight away; a missing extra
				// object or verification method only prints a stack trace.
				if (result.has("token")) {
					try {
						chargeToken = result.getString("token");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						final JSONObject extra = result.getJSONObject("extra");
						final String cvm = extra.getString("cardholder_verification_method");
						if (cvm.equalsIgnoreCase("sign")) {
							signatureRequired = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The Charge is built from every successful response, even one without a token.
				charge = new Charge(result);

				emvTransactionHandler.requestSuccessful(result);
			}

			@Override
			public void requestFailed(ValvoNixError errorCode, JSONObject data) {
				emvTransactionHandler.requestFailed(errorCode, data);
			}
		});

	}

	public void sendBatchTlv(String encryptedTlv, ValvoNixRequestHandler emvTransactionHandler) {
		// If API access is not valid, fail
		final ValvoNixError validateError = ValvoNix.getInstance().ValidateApiAccess();

		if (validateError != null) {
			emvTransactionHandler.requestFailed(validateError, null);
			return;
		}

		// The token only comes from a successful processOnlineTlv, so calling this first fails
		// with CHARGE_TOKEN_MISSING and sends nothing.
		if (this.chargeToken == null) {
			emvTransactionHandler.requestFailed(ValvoNixError.CHARGE_TOKEN_MISSING, null);
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("key", ValvoNix.getInstance().getApiToken());
			json.put("tlv", (encryptedTlv != null ? encryptedTlv : ""));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// API key left out of the log
			JSONObject loggedJson = new JSONObject(json.toString());
			loggedJson.remove("key");
			Logger.verbose("CFEMVTransaction: sendBatchTLV: " + loggedJson.toString(4));
		} catch (JSONException error) {
			error.printStackTrace();
		}

		super.sendPostRequest(getConfirmationUrl(this.context), json, emvTransactionHandler);
	}

	public void setCharge(Charge charge) {
		this.charge = charge;
	}

	public Charge getCharge() {
		return this.charge;
	}

	public Boolean getSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureData(String signatureForEmv) {
		this.signatureData = signatureForEmv;
	}

	public String getSignatureData() {
		return signatureData;
	}

	public void setCardholderId(String cardholderId) {
		this.cardholderId = cardholderId;
	}

	public void setChargeId(String chargeId) {
		this.chargeId = chargeId;
	}

	public String getCardholderId() {
		return this.cardholderId;
	}

	public String getChargeId() {
		return this.chargeId;
	}

	private String buildChargesUrl(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
		return sharedPref.getString("_root_api_url", getRootApiUrl()) + "/charges";
	}

	private String getConfirmationUrl(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
		// A root R and token abc, for instance, give R/charges/abc/confirmation.
		return sharedPref.getString("_root_api_url", getRootApiUrl()) + String.format("/charges/%s/confirmation", this.chargeToken);
	}
}
