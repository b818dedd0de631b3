/*
 * Sends JSON requests over HTTP on AsyncTask background threads and reports each outcome to a
 * ValvoNixRequestHandler on the main thread. postRequest, getRequest and putRequest put the url,
 * the params and a wrapping handler into a map, and the matching task reads that map. The task
 * builds a client, sends the request and calls requestSuccessful or requestFailed. I/O failures
 * become COMMUNCATION_ERROR and unparseable JSON becomes UNKNOWN_ERROR. Other unsuccessful
 * responses become an error built from the body's "message" and "status" fields. getRootApiUrl and
 * getCallbackApiUrl choose base addresses from ValvoNix.environment.
 */
package com.ralnenor.models;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.Logger;
import com.ralnenor.MediaType;
import com.ralnenor.OkHttpClient;
import com.ralnenor.Request;
import com.ralnenor.RequestBody;
import com.ralnenor.Response;
import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.util.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields: each request call builds its own map, task, client and handler wrapper, so calls
 * share no state through this object.
 */
public class APIResource {

    /**
     * Base API URL for ValvoNix.environment. Returns null for any environment not listed.
     */
    public static String getRootApiUrl() {
        switch (ValvoNix.environment) {
            case PRODUCTION:
                return "https://api.payments.example";
            case STAGING:
                return "https://staging.api.payments.example";
            case BETA:
                return "https://beta.api.payments.example";
            case CUSTOM:
                return Constants.CUSTOM_API_URL;
            default:
                return null;
        }
    }

    /**
     * Unlike getRootApiUrl, PRODUCTION and BETA share one callback address here, while STAGING has
     * its own. Any environment not listed returns null, so callers must handle a null result.
     */
    public static String getCallbackApiUrl() {
        switch (ValvoNix.environment) {
            case PRODUCTION:
            case BETA:
                return "https://checkout.example";
            case STAGING:
                return "https://staging.checkout.example";
            case CUSTOM:
                return Constants.CUSTOM_API_CALLBACK_URL;
            default:
                return null;

        }
    }

    /**
     * Reads only the first map. That map must hold "url" (String), "params" (JSONObject) and
     * "handler" (ValvoNixRequestHandler).
     */
    class PostTask extends AsyncTask<HashMap<String, Object>, Integer, Void> {

        /**
         * PostTask is a non-static inner class because sendRequest calls the enclosing instance's
         * toValvoNixError, so it is created inside APIResource, as postRequest does.
         */
        private PostTask() {}

        /**
         * Runs on the AsyncTask worker thread through doInBackground. The handler taken from the
         * map is the wrapper built in postRequest, so every callback made here reaches the caller
         * on the main thread.
         */
        protected Void sendRequest(HashMap<String, Object>... hashMap) {
            final String url = (String)hashMap[0].get("url");
            final JSONObject params = (JSONObject)hashMap[0].get("params");
            final ValvoNixRequestHandler handler = (ValvoNixRequestHandler)hashMap[0].get("handler");

            Logger.debug("APIResource: post: url = " + url);
            try {
                // Pretty-printing with an indent of 4 is used only for logging; a JSONException
                // here affects only the log line, not the request.
                Logger.debug("APIResource: post: params = " + params.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Declares the body as JSON encoded in UTF-8, matching the String produced by
            // params.toString() below.
            final MediaType JSON = MediaType.a("application/json; charset=utf-8");

            // Builds a new client for every request, passing 60000 ms (60 s) to each of three
            // builder calls.
            OkHttpClient client = new OkHttpClient.Builder().
                    a(60000, TimeUnit.MILLISECONDS).
                    b(60000, TimeUnit.MILLISECONDS).
                    c(60000, TimeUnit.MILLISECONDS).
                    a();

            // The body is the compact single-line serialization of params, not the indented form
            // used in the log.
            RequestBody body = RequestBody.create(JSON, params.toString());

            Request request = new Request.Builder().
                    a(url).
                    a("User-Agent", Constants.USER_AGENT).
                    a(body).
                    a();

            try {
                // Blocks this worker thread until the response arrives; connection or read
                // failures surface as IOException and go to the COMMUNCATION_ERROR branch.
                Response response = client.newCall(request).a();
                String jsonResponse = response.f().e();
                // Newlines are stripped before parsing. The body is parsed before the status is
                // checked, so a body that is not JSON goes to the JSONException branch and gives
                // UNKNOWN_ERROR, whether the response succeeded or not.
                jsonResponse = jsonResponse.replace("\n", "");
                final JSONObject jsonResponseObject = new JSONObject(jsonResponse);

                try {
                    Logger.debug("APIResource: response = " + jsonResponseObject.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // On success the handler receives the whole parsed object. Otherwise
                // toValvoNixError builds the error, and the same object is passed along so the
                // caller can read other fields.
                if (response.c()) {
                    Logger.debug("APIResource: async okhttp post response successful");
                    handler.requestSuccessful(jsonResponseObject);
                } else {
                    Logger.debug("APIResource: async okhttp post response unsuccessful");
                    try {
                        handler.requestFailed(toValvoNixError(jsonResponseObject), jsonResponseObject);
                    } catch (IllegalStateException e){
                        e.printStackTrace();
                        handler.requestFailed(ValvoNixError.BAD_RESPONSE_FROM_SERVER, null);
                    }

                }
            } catch (IOException e) {
                Logger.error("APIResource: async okhttp post io error - likely lost connection or timed out");
                handler.requestFailed(ValvoNixError.COMMUNCATION_ERROR, null);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.debug("APIResource: async okhttp post json error");
                handler.requestFailed(ValvoNixError.UNKNOWN_ERROR, null);
            }

            // The Void result is always null; the outcome goes only through the handler callbacks,
            // never through AsyncTask's result.
            return null;
        }

        protected Void doInBackground(HashMap<String, Object>... hashMap) {
            return sendRequest(hashMap);
        }
    }

    /**
     * Returns as soon as the task is queued, and the result arrives later. The anonymous wrapper
     * posts each callback to a Handler on the main Looper, so the caller's handler never runs on
     * the worker thread.
     */
    public void postRequest(final String url, final JSONObject params, final ValvoNixRequestHandler handler) {

        HashMap<String, Object> jsonHashMap = new HashMap<String, Object>();
        jsonHashMap.put("url", url);
        jsonHashMap.put("params", params);

        jsonHashMap.put("handler", new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(final JSONObject json) {
                // A new main-thread Handler is made per callback; only the json reference is
                // captured, so the caller receives the same object the task parsed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.requestSuccessful(json);
                    }
                });
            }


            @Override
            public void requestFailed(final ValvoNixError error, final JSONObject json) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.requestFailed(error, json);
                    }
                });
            }

        });

        PostTask task = new PostTask();

        // execute takes the single map; the tasks read only index 0 of the varargs array.
        task.execute(jsonHashMap);
    }


    /**
     * Uses the same three map keys as PostTask, but params is never sent and may be null.
     */
    class GetTask extends AsyncTask<HashMap<String, Object>, Integer, Void> {

        private GetTask() {}

        protected Void sendRequest(HashMap<String, Object>... hashMap) {

            final String url = (String) hashMap[0].get("url");
            final JSONObject params = (JSONObject) hashMap[0].get("params");
            final ValvoNixRequestHandler handler = (ValvoNixRequestHandler) hashMap[0].get("handler");

            Logger.debug("APIResource: get: url = " + url);
            // The null check lets getRequest be called with a null params object; params is used
            // only for this log line.
            if (params != null) {
                try {
                    Logger.debug("APIResource: get: params = " + params.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            OkHttpClient client = new OkHttpClient.Builder().
                    a(60000, TimeUnit.MILLISECONDS).
                    b(60000, TimeUnit.MILLISECONDS).
                    c(60000, TimeUnit.MILLISECONDS).
                    a();

            // No body is attached, so only the URL and User-Agent header go into the request.
            Request request = new Request.Builder().
                    a(url).
                    a("User-Agent", Constants.USER_AGENT).
                    a();

            try {
                Response response = client.newCall(request).a();

                // Unlike POST, the body is parsed only on success. A failure body is kept as raw
                // text and decoded in handleErrorBody, so a non-JSON error body does not end in
                // UNKNOWN_ERROR here.
                if (response.c()) {
                    Logger.debug("APIResource: async okhttp get response successful");
                    handler.requestSuccessful(new JSONObject(response.f().e()));
                } else {
                    Logger.debug("APIResource: async okhttp get response unsuccessful");
                    try {
                        String testBody = response.f().e();
                        // For example, an empty failure body gives BAD_RESPONSE_FROM_SERVER with
                        // null JSON. The body {"message":"Declined","status":402} goes through
                        // handleErrorBody and gives an error with message Declined and status 402.
                        if(testBody.length() > 0) {
                            // The text is encoded as UTF-8 bytes, and handleErrorBody decodes them
                            // with the same charset, so the text survives unchanged.
                            handleErrorBody(testBody.getBytes("UTF-8"), handler);
                        } else {
                            handler.requestFailed(ValvoNixError.BAD_RESPONSE_FROM_SERVER, null);
                        }
                    } catch (IllegalStateException e){
                        e.printStackTrace();
                        handler.requestFailed(ValvoNixError.BAD_RESPONSE_FROM_SERVER, null);
                    }

                }
            } catch (IOException e) {
                Logger.error("APIResource: async okhttp get io error - likely lost connection or timed out");
                handler.requestFailed(ValvoNixError.COMMUNCATION_ERROR, null);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.debug("APIResource: async okhttp get json error");
                handler.requestFailed(ValvoNixError.UNKNOWN_ERROR, null);
            }
            return null;
        }

        protected Void doInBackground(HashMap<String, Object>... hashMap) {
            return sendRequest(hashMap);
        }
    }

    /**
     * emptyJsonObject is stored under "params" only so GetTask can log it; it never reaches the
     * request.
     */
    public void getRequest(final String url, final JSONObject emptyJsonObject, final ValvoNixRequestHandler handler) {
        HashMap<String, Object> jsonHashMap = new HashMap<String, Object>();
        jsonHashMap.put("url", url);
        jsonHashMap.put("params", emptyJsonObject);

        jsonHashMap.put("handler", new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(final JSONObject json) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.requestSuccessful(json);
                    }
                });
            }

            @Override
            public void requestFailed(final ValvoNixError error, final JSONObject json) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.requestFailed(error, json);
                    }
                });
            }

        });

        GetTask task = new GetTask();
        task.execute(jsonHashMap);
    }

    /**
     * Works like PostTask for logging and the body, but handles failures like GetTask: the body is
     * parsed only on success, and failure text goes to handleErrorBody.
     */
    class PutTask extends AsyncTask<HashMap<String, Object>, Integer, Void> {

        private PutTask() {}

        protected Void sendRequest(HashMap<String, Object>... hashMap) {

            final String url = (String) hashMap[0].get("url");
            final JSONObject params = (JSONObject) hashMap[0].get("params");
            final ValvoNixRequestHandler handler = (ValvoNixRequestHandler) hashMap[0].get("handler");

            Logger.debug("APIResource: put: url = " + url);
            try {
                Logger.debug("APIResource: put: params = " + params.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final MediaType JSON = MediaType.a("application/json; charset=utf-8");

            OkHttpClient client = new OkHttpClient.Builder().
                    a(60000, TimeUnit.MILLISECONDS).
                    b(60000, TimeUnit.MILLISECONDS).
                    c(60000, TimeUnit.MILLISECONDS).
                    a();

            RequestBody body = RequestBody.create(JSON, params.toString());

            Request request = new Request.Builder().
                    a(url).
                    a("User-Agent", Constants.USER_AGENT).
                    b(body).
                    a();

            try {
                Response response = client.newCall(request).a();

                if (response.c()) {
                    Logger.debug("APIResource: async okhttp put response successful");
                    handler.requestSuccessful(new JSONObject(response.f().e()));
                } else {
                    Logger.debug("APIResource: async okhttp put response unsuccessful");
                    String testBody = response.f().e();
                    if(testBody.length() > 0) {
                        handleErrorBody(testBody.getBytes("UTF-8"), handler);
                    } else {
                        handler.requestFailed(ValvoNixError.BAD_RESPONSE_FROM_SERVER, null);
                    }
                }
            } catch (IOException e) {
                Logger.error("APIResource: async okhttp put io error - likely lost connection or timed out");
                handler.requestFailed(ValvoNixError.COMMUNCATION_ERROR, null);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.debug("APIResource: async okhttp put json error");
                handler.requestFailed(ValvoNixError.UNKNOWN_ERROR, null);
            }
            return null;
        }

        protected Void doInBackground(HashMap<String, Object>... hashMap) {
            return sendRequest(hashMap);
        }
    }

    /**
     * Uses the same main-thread wrapper pattern as postRequest before starting a PutTask.
     */
    public void putRequest(final String url, final JSONObject params, final ValvoNixRequestHandler handler) {
        HashMap<String, Object> jsonHashMap = new HashMap<String, Object>();
        jsonHashMap.put("url", url);
        jsonHashMap.put("params", params);

        jsonHashMap.put("handler", new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(final JSONObject json) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.requestSuccessful(json);
                    }
                });
            }

            @Override
            public void requestFailed(final ValvoNixError error, final JSONObject json) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.requestFailed(error, json);
                    }
                });
            }

        });

        PutTask task = new PutTask();

        task.execute(jsonHashMap);
    }

    /**
     * Fields missing from json fall back to BAD_RESPONSE_FROM_SERVER's message and code. For
     * example, {"status":500} gives that default message with status 500. If building the error
     * throws, the unchanged BAD_RESPONSE_FROM_SERVER constant is returned.
     */
    private ValvoNixError toValvoNixError(JSONObject json) {
        ValvoNixError error = ValvoNixError.BAD_RESPONSE_FROM_SERVER;

        try {
            String message = json.optString("message", error.getMessage());
            int status = json.optInt("status", error.getCode());

            error = new ValvoNixError(message, status);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return error;
    }

    /**
     * Used by the GET and PUT failure paths and reads message and status with the same defaults as
     * toValvoNixError. If the body is not valid JSON, the error carries a null message and status
     * 0, and the handler receives null JSON. When handler is null, the error is only logged.
     */
    private void handleErrorBody(byte[] body, ValvoNixRequestHandler handler) {
        ValvoNixError defaultCfErr = ValvoNixError.BAD_RESPONSE_FROM_SERVER;

        String message = null;
        int status = 0;

        // Get the body as a [String] using UTF-8 for character set
        String strBody = null;

        try {
            // Java requires every platform to support UTF-8, so this catch is reached only if that
            // guarantee fails.
            strBody = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // Get the JSON instance using the [String] obtained from the body
        JSONObject jsonBody = null;
        try {
            jsonBody = new JSONObject(strBody);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // If the body parsed as JSON, read the message and status from it
        if (jsonBody != null) {
            message = jsonBody.optString("message", defaultCfErr.getMessage());
            status = jsonBody.optInt("status", defaultCfErr.getCode());
        }

        // Construct the ValvoNixError
        ValvoNixError error = new ValvoNixError(message, status);

        // Log the error for debugging purposes
        Logger.error(error.toString());

        // Invoke the failure to send error back to the host app
        if (handler != null) {
            handler.requestFailed(error, jsonBody);
        }
    }
}
