/*
 * Sends asynchronous HTTP requests to the ValvoNix API and reports results through a
 * ChargeCallback. The production or staging host is chosen from ValvoNix.isProductionEnvironment.
 * Each request helper builds its own AsyncHttpClient with a 30-second timeout and passes this
 * resource and the callback to a response handler. handleErrorResponse turns a JSON error body
 * into a ValvoNixError and falls back to the BAD_RESPONSE_FROM_SERVER code and message when the
 * body can't be parsed.
 */
package com.ralnenor.models;

import android.content.Context;
import android.util.Log;

import com.ralnenor.util.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.Scanner;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class APIResource {
	// Set up BASE API Url, use production environment if set to true
	public static final String API_BASE_URL = ValvoNix.isProductionEnvironment ? "https://api.ralnenor.com" : "https://staging.api.ralnenor.com";
	
	/**
	 * Static finals are fixed once, when the class initializes, so a later change to the
	 * environment flag does not change these constants.
	 */
	public static final String ROOT_API_CALLBACK_URL = ValvoNix.isProductionEnvironment ? "https://swipesimple.com" : "https://staging.swipesimple.com";
	public static final String API_EXTENSION = "/api/v2";

	// Primary Keys ////////////////
	
	public static final String REQUEST_KEY_CARD = "card";
	public static final String REQUEST_KEY_AMOUNT = "amount";
	public static final String REQUEST_KEY_DESCRIPTION = "description";
	public static final String REQUEST_KEY_CURRENCY = "currency";
	public static final String REQUEST_KEY_CUSTOMER_ID = "customer_id";
	public static final String REQUEST_KEY_CHARGE_TOKEN = "token";
	public static final String REQUEST_KEY_CALLBACK_URL = "callback_url";
	public static final String REQUEST_KEY_META_DATA = "metadata";
    /**
     * Unlike API_BASE_URL, this reads the environment flag on every call, so it follows later
     * changes to the flag.
     */
    public static String getApiBaseUrl(){
        return ValvoNix.isProductionEnvironment ? "https://api.ralnenor.com" : "https://staging.api.ralnenor.com";
    }

    public static String getCallbackApiUrl(){
        return ValvoNix.isProductionEnvironment ? "https://swipesimple.com" : "https://staging.swipesimple.com";
    }
	
	/**
	 * *
	 * Fires off JSON post and on complete fires off event on completion
	 */
	protected void postJsonEntity(Context context, String url, StringEntity entity, final ChargeCallback callback){
		// Used only for the debug log below.
		String s = "";
		final AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is in milliseconds, so 30000 is 30 seconds.
		client.setTimeout(30000);
		
		try{ 
			Scanner scanner = new Scanner(entity.getContent());
			// Scanner.next() returns only the first whitespace-delimited token, so for a body of
			// {"a": 1} the log shows {"a":.
			s = scanner.hasNext() ? scanner.next() : "";
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d("debug", "post url: " + url);
		Log.d("debug", "post params (json): " + s);
		
		// JSON posts use ApiResultHandler, while form posts and puts use ApiResponseHandler.
		client.post(context, url, entity, "application/json", new ApiResultHandler(this, callback));
	}
	
	/**
	 * *
	 * Fires off post and on complete fires off event on completion
	 */
	protected void postRequest(String url, RequestParams params, final ChargeCallback callback){
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
		
		Log.d("debug", "post url: " + url);
		Log.d("debug", "post params: " + params.toString());
		
		client.post(url, params, new ApiResponseHandler(this, callback));
	}
	
	/**
	 * *
	 * Fires off request and on complete fires off event on completion
	 */
	protected void getRequest(String url, RequestParams params, final ChargeCallback callback){
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
		
		// GET requests use ApiFallbackResponseHandler instead of the handlers used by post and
		// put.
		client.get(url, params, new ApiFallbackResponseHandler(this, callback));
	}
	
	protected void putRequest(String url, RequestParams params, final ChargeCallback callback){
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
		
		client.put(url, params, new ApiResponseHandler(this, callback));
	}
	
	/**
	 * *
	 * Decode the error returned from the responseBody then call callback.onError
	 *
	 * @param responseBody HTTP response body response data
	 * @param callback Callback function
	 */
	void handleErrorResponse(final byte[] responseBody, ChargeCallback callback) {
		// This default is kept if decoding or JSON parsing throws.
		ValvoNixError error = ValvoNixErrors.BAD_RESPONSE_FROM_SERVER.getError();

		int code = error.getCode();
		String message = error.getMessage();

		try {
			String response = new String(responseBody, "UTF-8");

			JSONObject errorJson = new JSONObject(response);

			// Missing keys fall back to the defaults, so {"status":422} gives the default message
			// with code 422.
			error = new ValvoNixError(errorJson.optString("message", message), errorJson.optInt("status", code));

		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.log(message);

		// With a null callback, the error is dropped.
		if (callback != null) {
			callback.onFailure(error);
		}
	}
}
