/*
 * Sends a charge's signature as a put request carrying the API token, the signature data and an
 * empty "charge" JSON object. The outcome is reported through a ForwardingChargeCallback that
 * wraps the caller's listener. URLs are built from the "_root_api_url" entry in the "cf_pref"
 * preferences, falling back to getApiBaseUrl. The extract helpers read string fields from a charge
 * map and give "" for a missing key. Metadata is converted recursively by jsonObjectToMap,
 * jsonArrayToList and unwrapJsonValue into plain maps, lists and values.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class SignatureUpdateResource extends APIResource
{
    public void updateSignature(Context context, String chargeID, String signatureData, ChargeCallback iListener)
    {
        // A null charge ID fails with UNKNOWN_ERROR before any request is made; iListener must not
        // be null here.
        if ( chargeID == null )
        {
            iListener.onFailure( ValvoNixErrors.UNKNOWN_ERROR.getError() );
            return;
        }

        RequestParams params = new RequestParams();
        params.put( "key", ValvoNix.getInstance().getApiToken() );
        params.put( "signature_data", signatureData );
        params.put( "charge", new JSONObject() );
        String url = this.buildSignatureUrl(context, chargeID);

        super.putRequest( url, params, new ForwardingChargeCallback( this, iListener ));
    }

    protected String extractDescription(HashMap chargeMap)
    {
        // The cast throws ClassCastException when the value is present but not a String, such as a
        // number; the same holds for the other string extractors.
        String description = (String) chargeMap.get("description");
        if (description == null) description = "";
        return description;
    }

    protected String extractCustomerId(HashMap chargeMap)
    {
        String customerId = (String) chargeMap.get("customer_id");
        if (customerId == null) customerId = "";
        return customerId;
    }

    protected String extractMerchantId(HashMap chargeMap)
    {
        String merchantId = (String) chargeMap.get("merchant_id");
        if (merchantId == null) merchantId = "";
        return merchantId;
    }

    protected String extractServiceFee(HashMap chargeMap)
    {
        String serviceFee = (String) chargeMap.get("service_fee");
        if (serviceFee == null) serviceFee = "";
        return serviceFee;
    }

    protected HashMap extractMetadata(HashMap chargeMap)
    {
        // Metadata must be absent or a JSONObject; when it is absent, an empty map is returned.
        JSONObject metadata = (JSONObject) chargeMap.get("metadata");
        if (metadata != null) {
            return jsonObjectToMap(metadata);
        }
        else
        {
            return new HashMap();
        }
    }

    private HashMap jsonObjectToMap(JSONObject object) {
        HashMap map = new HashMap();

        Iterator keys = object.keys();
        while(keys.hasNext()) {
            String key = (String)keys.next();
            try {
                // A key whose value cannot be read is logged and left out rather than stopping the
                // conversion.
                map.put(key, unwrapJsonValue(object.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    public List jsonArrayToList(JSONArray array) {
        List list = new ArrayList();

        for (int i = 0 ; i < array.length() ; i++) {
            try {
                list.add(unwrapJsonValue(array.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * For {"a":[1,{"b":null}]}, the result maps "a" to a list holding 1 and a map of "b" to null.
     * Numbers, strings and booleans pass through unchanged.
     */
    private Object unwrapJsonValue(Object value) {
        // JSON null becomes a plain null
        if (value == JSONObject.NULL) return null;

        // translate object
        if (value instanceof JSONObject) {
            return jsonObjectToMap((JSONObject)value);
        }

        // translate json list
        if (value instanceof JSONArray) {
            return jsonArrayToList((JSONArray)value);
        }

        return value;
    }

    protected String extractCurrency(HashMap chargeMap)
    {
        String currency = (String) chargeMap.get("currency");
        if (currency == null) currency = "";
        return currency;
    }

    public String getMerchantId(HashMap chargeMap)
    {
        String merchantId = (String) chargeMap.get("merchant_id");
        if (merchantId == null) merchantId = "";
        return merchantId;
    }

    protected String extractTlv(HashMap chargeMap)
    {
        String tlvData = (String) chargeMap.get("tlv");
        if (tlvData == null) tlvData = "";
        return tlvData;
    }

    protected String extractCallbackUrl(HashMap chargeMap)
    {
        String callbackUrl = (String) chargeMap.get("callback_url");
        if (callbackUrl == null) callbackUrl = "";
        return callbackUrl;
    }

    protected String buildSignatureUrl(Context context, String chargeID) {
        SharedPreferences sharedPref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE );
        // With a stored root R and charge ID "42", the URL is R + "/charges/42/update_signature";
        // without the entry, the API base URL is the root.
        String rootUrl = sharedPref.getString("_root_api_url", this.getApiBaseUrl());
        return rootUrl + "/charges/" + chargeID + "/update_signature";
    }

    protected String buildChargesUrl(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE );
        // Reads the same preference entry as buildSignatureUrl, so both URLs share one root.
        String rootUrl = sharedPref.getString("_root_api_url", this.getApiBaseUrl());
        return rootUrl + "/charges";
    }

}
