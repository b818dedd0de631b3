package com.ralnenor.util;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON object's top-level fields into a map of their string forms.
 */
public final class JsonMapper {

    public static HashMap toMap(JSONObject json) throws JSONException {
        HashMap map = new HashMap();
        for (Iterator keys = json.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
