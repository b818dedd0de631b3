/*
 * Builds charge-related requests and reads charge options from a caller-supplied HashMap. The
 * string getters return the value under a fixed key, or an empty string when that value is absent
 * or null. getMetadata turns a metadata JSONObject into plain Java maps and lists through the
 * recursive jsonToMap, jsonToList and unwrapJson helpers. URLs start from a root read from the
 * cf_pref shared preferences, with getRootApiUrl() as the fallback, and sendSignature sends its
 * body through the inherited sendPutRequest.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeRequest extends APIResource {

	/**
	 * A null token fails at once with UNKNOWN_ERROR and sends nothing; after a JSONException the
	 * stack trace is printed and the request still goes out with whatever fields were set.
	 */
	public void sendSignature(final Context context, String chargeToken, String signatureData, final ValvoNixRequestHandler handler) {
		if (chargeToken == null) {
			handler.requestFailed(ValvoNixError.UNKNOWN_ERROR, null);
			return;
		}
	
		JSONObject json = new JSONObject();
		try {
			json.put("key", ValvoNix.getInstance().getApiToken());
			json.put("signature_data", signatureData);
			json.put("charge", new JSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		super.sendPutRequest(getSignatureUrl(context, chargeToken), json, handler);
	}

	/**
	 * options must be non-null, and a non-String value under the key throws ClassCastException;
	 * the other String getters here follow the same pattern.
	 */
	public String getDescription(HashMap options) {
		String retVal = (String) options.get("description");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	public String getCustomerId(HashMap options) {
		String retVal = (String) options.get("customer_id");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	public String getMerchantId(HashMap options) {
		String retVal = (String) options.get("merchant_id");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	public String getServiceFee(HashMap options) {
		String retVal = (String) options.get("service_fee");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	public HashMap<String, Object> getMetadata(HashMap options) {
		// The value must be a JSONObject, or the cast fails; absent metadata gives an empty map.
		JSONObject metadataJson = (JSONObject) options.get("metadata");
		if (metadataJson != null) {
			return jsonToMap(metadataJson);
		}

		return new HashMap<String, Object>();
	}

	/*
        Helpers to convert JSONObject / JSONArray back to HashMap / List
     */
	private HashMap<String, Object> jsonToMap(JSONObject json) {
		// For instance {"a":{"b":[1,null]}} becomes a map whose a is a map holding b as a List of
		// 1 and null; a key whose value cannot be read is skipped.
		HashMap<String, Object> map = new HashMap<String, Object>();

		Iterator<String> jsonIter = json.keys();
		while(jsonIter.hasNext()) {
			String key = jsonIter.next();
			try {
				Object value = json.get(key);
				Object unwrapped = unwrapJson(value);
				map.put(key, unwrapped);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return map;
	}

	public List jsonToList(JSONArray array) {
		List list = new ArrayList();

		for (int i = 0; i < array.length();i++) {
			try {
				Object unwarpped = unwrapJson(array.get(i));
				list.add(unwarpped);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return list;
	}

	private Object unwrapJson(Object value) {
		// JSONObject.NULL is compared by identity because org.json uses that single sentinel
		// object for JSON null.
		if (value == JSONObject.NULL) {
			return null;
		}
		else if (value instanceof JSONObject) {
			return jsonToMap((JSONObject) value);
		}
		else if (value instanceof JSONArray) {
			return jsonToList((JSONArray) value);
		}
		else {
			return value;
		}
	}

	public String getCurrency(HashMap options) {
		String retVal = (String) options.get("currency");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	public String getMerchantIdValue(HashMap options) {
		String retVal = (String) options.get("merchant_id");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	public String getTlv(HashMap options) {
		String retVal = (String) options.get("tlv");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	public String getCallbackUrl(HashMap options) {
		String retVal = (String) options.get("callback_url");

		if (retVal == null) {
			return "";
		}

		return retVal;
	}

	protected String getSignatureUrl(Context context, String chargeToken) {
		SharedPreferences sharedPref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
		// A root R and token abc, for instance, give R/charges/abc/update_signature; the token is
		// inserted as-is.
		return sharedPref.getString("_root_api_url", getRootApiUrl()) + String.format("/charges/%s/update_signature", chargeToken);

	}

	public String getChargesUrl(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("cf_pref", Context.MODE_PRIVATE);
		return sharedPref.getString("_root_api_url", getRootApiUrl()) + "/charges";
	}
}
