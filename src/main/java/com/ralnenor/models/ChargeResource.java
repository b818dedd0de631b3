/*
 * Builds charge-related requests and reads typed values from loosely typed parameter maps.
 * updateSignature posts signature data for one charge to the URL from getSignatureUrl. The reply
 * reaches the caller's callback through a ForwardingChargeCallback. The string getters share one
 * rule: a missing key gives "", and a value that is not a String makes the cast throw
 * ClassCastException. jsonObjectToMap, jsonArrayToList and unwrapJsonValue recurse through each
 * other to turn org.json trees into plain HashMap and List values.
 */
package com.ralnenor.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class ChargeResource extends APIResource {

    public void updateSignature(final android.content.Context context, final String chargeId, final String signatureData, final ChargeCallback chargeCallback) {
        // A null id is reported at once through the callback as UNKNOWN_ERROR, and no request is
        // sent.
        if (chargeId == null) {
            chargeCallback.onFailure(ValvoNixErrors.UNKNOWN_ERROR.getError());
            return;
        }
        final RequestParams requestParams = new RequestParams();
        // The API token comes from the ValvoNix singleton. The "charge" field is always sent as a
        // new JSONObject with no entries.
        requestParams.put("key", ValvoNix.getInstance().getApiToken());
        requestParams.put("signature_data", signatureData);
        requestParams.put("charge", new JSONObject());
        final String urlPath = getSignatureUrl(context, chargeId);
        postRequest(urlPath, requestParams, new ForwardingChargeCallback(this, chargeCallback));
    }

    protected String getDescription(final HashMap requestParams) {
        final String description = (String) requestParams.get("description");
        return description == null ? "" : description;
    }

    protected String getCustomerId(final HashMap requestParams) {
        final String customer_id = (String) requestParams.get("customer_id");
        return customer_id == null ? "" : customer_id;
    }

    protected String getMerchantId(final HashMap requestParams) {
        final String merchant_id = (String) requestParams.get("merchant_id");
        return merchant_id == null ? "" : merchant_id;
    }

    protected String getServiceFee(final HashMap requestParams) {
        final String fee = (String) requestParams.get("service_fee");
        return fee == null ? "" : fee;
    }

    /**
     * The "metadata" entry must be a JSONObject. Another type makes the cast throw, and
     * jsonObjectToMap calls keys() on it directly.
     */
    protected HashMap getMetadata(final HashMap requestParams) {
        final JSONObject metadataJson = (JSONObject) requestParams.get("metadata");
        final HashMap metadata = jsonObjectToMap(metadataJson);
        return metadata;
    }

    /**
     * Converts one level and hands each value to unwrapJsonValue for nesting. An entry whose get
     * throws is printed and left out, and the rest are kept.
     */
    private HashMap jsonObjectToMap(final JSONObject object) {
        HashMap map = new HashMap();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                final Object rawValue = object.get(key);
                map.put(key, unwrapJsonValue(rawValue));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Keeps element order; each element is unwrapped the same way as map values.
     */
    public List jsonArrayToList(final JSONArray arrayValue) {
        final List list = new ArrayList();
        for (int i = 0; i < arrayValue.length(); i++) {
            try {
                final Object rawValue = arrayValue.get(i);
                list.add(unwrapJsonValue(rawValue));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Example: {"a":[1,{"b":null}]} becomes a map with a → list [1, map {b → null}].
     * JSONObject.NULL becomes Java null, and strings, numbers and booleans pass through unchanged.
     */
    private Object unwrapJsonValue(final Object value) {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            final HashMap hashMap = jsonObjectToMap((JSONObject) value);
            return hashMap;
        } else if (value instanceof JSONArray) {
            final List list = jsonArrayToList((JSONArray) value);
            return list;
        } else {
            return value;
        }
    }

    protected String getCurrency(final HashMap requestParams) {
        final String currency = (String) requestParams.get("currency");
        return currency == null ? "" : currency;
    }

    /**
     * Reads the same "merchant_id" key as getMerchantId, with the same "" default.
     */
    public String getMerchantIdentifier(final HashMap requestParams) {
        final String merchantIdentifier = (String) requestParams.get("merchant_id");
        return merchantIdentifier == null ? "" : merchantIdentifier;
    }

    protected String getTlv(final HashMap requestParams) {
        final String reference = (String) requestParams.get("tlv");
        return reference == null ? "" : reference;
    }

    protected String getCallbackUrl(final HashMap requestParams) {
        final String callbackUrl = (String) requestParams.get("callback_url");
        return callbackUrl == null ? "" : callbackUrl;
    }

    /**
     * The root URL saved under "_root_api_url" in "cf_pref" takes precedence over getApiBaseUrl().
     * Example: root R and id 7 give R/charges/7/update_signature.
     */
    protected String getSignatureUrl(final android.content.Context context, String chargeId) {
        final android.content.SharedPreferences prefs = context.getSharedPreferences("cf_pref", android.content.Context.MODE_PRIVATE);
        String rootUrl = prefs.getString("_root_api_url", getApiBaseUrl());
        return rootUrl + "/charges/" + chargeId + "/update_signature";
    }

    /**
     * Uses the same saved-root lookup as getSignatureUrl: root R gives R/charges, and
     * getApiBaseUrl() is used when no root is saved.
     */
    protected String getChargesUrl(android.content.Context context) {
        final android.content.SharedPreferences prefs = context.getSharedPreferences("cf_pref", android.content.Context.MODE_PRIVATE);
        String rootUrl = prefs.getString("_root_api_url", getApiBaseUrl());
        return rootUrl + "/charges";
    }
}
