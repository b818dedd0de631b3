package com.ralnenor.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * Keeps the Shuttle profile that auto config found, so later connections load it instead of the
 * bundled config. It is kept in the SDK's preferences; saveProfile takes effect on commit.
 */
public class ProfileDatabase {
    private static final String KEY = "shuttle_profile";
    private final SharedPreferences preferences;
    private StructConfigParameters profile = null;

    public ProfileDatabase(Context context) {
        preferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
    }

    public void open() {
        profile = null;
        try {
            JSONObject stored = new JSONObject(preferences.getString(KEY, ""));
            Map<String, Object> values = new HashMap<>();
            for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, stored.get(key));
            }
            profile = new StructConfigParameters(values);
        } catch (Exception e) {
            // nothing stored yet
        }
    }

    public boolean hasProfile() {
        return profile != null;
    }

    public StructConfigParameters getProfile() {
        return profile;
    }

    public void saveProfile(StructConfigParameters profile) {
        this.profile = profile;
    }

    public void commit() {
        if (profile != null)
            preferences.edit().putString(KEY, new JSONObject(profile.getValues()).toString()).apply();
    }

    public void close() {
    }
}
