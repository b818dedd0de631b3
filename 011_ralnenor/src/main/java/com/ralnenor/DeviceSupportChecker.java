/*
 * Keeps one compatibility code for each of the rambler, walker and shuttle readers, plus JSON
 * configuration strings for the walker and shuttle. An instance is filled either from shared
 * preferences through the Context constructor or from a server response through the JSONObject
 * constructor. saveProfiles writes the codes to preferences and, for a shuttle coded 2 with
 * settings, turns the settings JSON into a ReaderConfig2 stored in ProfileDatabase. loadProfiles
 * reverses this, reading the stored ReaderConfig2 back and serializing it to JSON. The walker and
 * shuttle query methods turn the codes into enable and configure decisions.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class DeviceSupportChecker {
    private int ramblerCompatibility = 0; // 0 = not tested, 1 = supported, 2 = profile supported, 3 = not supported
    private int walkerCompatibility = 0; // 0 = not tested, 1 = supported, 2 = profile supported, 3 = not supported
    private int shuttleCompatibility = 0; // 0 = not tested, 1 = supported, 2 = profile supported, 3 = not supported
    /**
     * Filled only from a JSON walker_profile or, on load, when the walker code is 2; otherwise it
     * stays null.
     */
    private String walkerConfigSettings;
    private String shuttleConfigSettings;
    /**
     * Static, so it is shared by every instance in the process; only the first Context-built
     * instance logs the extra block below.
     */
    private static boolean profileLoaded = false;

    public DeviceSupportChecker(Context context) {
        loadProfiles(context);
        if (!profileLoaded) {
            profileLoaded = true;
            Logger.log("*** ConfigProfile Loaded ***");
            Logger.log("ramblerCompatibility: " + ramblerCompatibility);
            Logger.log("walkerCompatibility: " + walkerCompatibility);
            Logger.log("shuttleCompatibility: " + shuttleCompatibility);
        }
    }

    /**
     * A missing profile object leaves that code at 0 and its settings string null, and a missing
     * key gives 0 for the code; optString gives an empty string rather than null when
     * config_settings is absent.
     */
    public DeviceSupportChecker(JSONObject json) {
        JSONObject ramblerJSON = json.optJSONObject("rambler_profile");
        JSONObject walkerJSON = json.optJSONObject("walker_profile");
        JSONObject shuttleJSON = json.optJSONObject("shuttle_profile");

        if (ramblerJSON != null) {
            ramblerCompatibility = ramblerJSON.optInt("compatibility", 0);
        }
        if (walkerJSON != null) {
            walkerCompatibility = walkerJSON.optInt("compatibility", 0);
            walkerConfigSettings = walkerJSON.optString("config_settings");
        }
        if (shuttleJSON != null) {
            shuttleCompatibility = shuttleJSON.optInt("compatibility", 0);
            shuttleConfigSettings = shuttleJSON.optString("config_settings");
        }
    }

    /**
     * Every code except 3 counts as enabled, so an untested device (0) is treated as usable.
     */
    public boolean isWalkerEnabled() {
        return walkerCompatibility != 3;
    }
    public boolean isShuttleEnabled() {
        return shuttleCompatibility != 3;
    }

    /**
     * Both untested (0) and profile-supported (2) devices may take a configuration profile; codes
     * 1 and 3 may not.
     */
    public boolean isWalkerConfigurable() {
        return walkerCompatibility == 2 || walkerCompatibility == 0;
    }

    public boolean isShuttleConfigurable() {
        return shuttleCompatibility == 2 || shuttleCompatibility == 0;
    }

    /**
     * Preference writes are queued with apply(), while the shuttle profile is written
     * synchronously to the database; the shuttle settings string itself is never put in
     * preferences.
     */
    public void saveProfiles(Context context) {
        Logger.log("ConfigProfile saving profiles");
        SharedPreferences preferences = context.getSharedPreferences("com.valvonix.sdk", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rambler_compatibility", ramblerCompatibility);
        editor.putInt("walker_compatibility", walkerCompatibility);
        // Walker settings are persisted only for code 2, matching loadProfiles, which reads them
        // back only for that code.
        if (walkerCompatibility == 2) {
            editor.putString("walker_config_settings", walkerConfigSettings);
        }
        editor.putInt("shuttle_compatibility", shuttleCompatibility);
        editor.apply();
        // With code 2 but null or empty settings, nothing is written to the database and any
        // earlier stored profile stays.
        if (shuttleCompatibility == 2 && shuttleConfigSettings != null && !shuttleConfigSettings.isEmpty()) {
            // Save the shuttle profile to the database
            ProfileDatabase profileDatabase = new ProfileDatabase(context);
            profileDatabase.open();
            ReaderConfig2 profile = buildDeviceConfig();
            profileDatabase.saveConfig(profile);
            profileDatabase.close();
        }
    }

    /**
     * The shuttle settings come from the database rather than from preferences, so they are
     * rebuilt only when the stored shuttle code is 2 and are "" otherwise.
     */
    private void loadProfiles(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.valvonix.sdk", context.MODE_PRIVATE);
        ramblerCompatibility = preferences.getInt("rambler_compatibility", 0);
        walkerCompatibility = preferences.getInt("walker_compatibility", 0);
        shuttleCompatibility = preferences.getInt("shuttle_compatibility", 0);

        Logger.log("*** ConfigProfile Loaded ***");
        Logger.log("ramblerCompatibility: " + ramblerCompatibility);
        Logger.log("walkerCompatibility: " + walkerCompatibility);
        Logger.log("shuttleCompatibility: " + shuttleCompatibility);

        if (walkerCompatibility == 2) {
            walkerConfigSettings = preferences.getString("walker_config_settings", "");
        }

        if (shuttleCompatibility == 2) {
            shuttleConfigSettings = serializeConfig(context);
        } else {
            shuttleConfigSettings = "";
        }
    }

    /**
     * Inverse of serializeConfig: each JSON key must stay paired with the same setter, even where
     * the key name and the setter name differ (input_frequency feeds setSampleRate,
     * record_buffer_size feeds setBitDepth).
     */
    private ReaderConfig2 buildDeviceConfig() {
        ReaderConfig2 config = new ReaderConfig2();
        try {
            // Invalid JSON throws here before any setter runs, so the catch returns a default
            // ReaderConfig2; a failure further down keeps the fields already set.
            JSONObject json = new JSONObject(shuttleConfigSettings);
            // Missing keys give null from parseShort, 0 from optInt and NaN from optDouble; these
            // are passed to the setters as they are.
            config.setOutputChannels(parseShort(json.opt("direction_output_wave")));
            config.setSampleRate(json.optInt("input_frequency"));
            config.setOutputSampleRate(json.optInt("output_frequency"));
            config.setBitDepth(json.optInt("record_buffer_size"));
            config.setChannelCount(json.optInt("read_buffer_size"));
            config.setBufferSize(json.optInt("wave_direction"));
            config.setPollDelay(parseShort(json.opt("__high")));
            config.setRetries(parseShort(json.opt("__low")));
            config.setTimeout(parseShort(json.opt("_high")));
            config.setThreshold(parseShort(json.opt("_low")));
            config.setLowLevel(parseShort(json.opt("high_threshold")));
            config.setHighLevel(parseShort(json.opt("low_threshold")));
            config.setGain(json.optDouble("device_apm_base"));
            config.setOffset(parseShort(json.opt("min")));
            config.setDelay(parseShort(json.opt("max")));
            config.setBaudRate(json.optInt("baud_rate"));
            config.setVolume(parseShort(json.opt("preamble_factor")));
            // The cast keeps only the low 8 bits, so a stored 300 becomes 44.
            config.setReaderId((byte) json.optInt("shuttle_channel"));
            config.setFastMode(parseShort(json.opt("headset_force_plug")));
            config.setFrameSize(parseShort(json.opt("use_voice_recognizition")));
            config.setFlags(parseShort(json.opt("volumeLevelAdjust")));
        } catch (Exception e) {
            Logger.log("ConfigProfile error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return config;
    }

    /*
     * Serializes the stored shuttle profile into a JSON string, or returns an empty string if none is stored.
     */
    private String serializeConfig(Context context) {
        String serialized = "";
        ProfileDatabase profileDatabase = new ProfileDatabase(context);
        profileDatabase.open();
        JSONObject json = new JSONObject();
        // Without a stored profile the JSON stays empty and "" is returned; the database is closed
        // on every path because close comes after this block.
        if (profileDatabase.hasProfile()) {
            ReaderConfig2 profile = profileDatabase.getConfig();
            try {
                json.put("direction_output_wave", profile.getOutputChannels());
                json.put("input_frequency", profile.getSampleRate());
                json.put("output_frequency", profile.getOutputSampleRate());
                json.put("record_buffer_size", profile.getBitDepth());
                json.put("read_buffer_size", profile.getChannelCount());
                json.put("wave_direction", profile.getBufferSize());
                json.put("_low", profile.getThreshold());
                json.put("_high", profile.getTimeout());
                json.put("__low", profile.getRetries());
                json.put("__high", profile.getPollDelay());
                json.put("high_threshold", profile.getLowLevel());
                json.put("low_threshold", profile.getHighLevel());
                json.put("device_apm_base", profile.getGain());
                json.put("min", profile.getOffset());
                json.put("max", profile.getDelay());
                json.put("baud_rate", profile.getBaudRate());
                json.put("preamble_factor", profile.getVolume());
                // The byte is widened to int so the JSON holds a plain number; buildDeviceConfig
                // casts it back to byte.
                json.put("shuttle_channel", (int) profile.getReaderId());
                json.put("headset_force_plug", profile.getFastMode());
                json.put("use_voice_recognizition", profile.getFrameSize());
                json.put("volumeLevelAdjust", profile.getFlags());
                // Assigned only after every put succeeds, so a failure part way returns "" rather
                // than partial JSON.
                serialized = json.toString();
            } catch (Exception e) {
                Logger.log("ConfigProfile error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        profileDatabase.close();
        return serialized;
    }

    /**
     * Accepts the shapes org.json can hand back: a Short as it is, any other Number narrowed with
     * shortValue (70000 becomes 4464), or a numeric String parsed as double and truncated ("12.7"
     * becomes 12).
     */
    private Short parseShort(Object value) {
        try {
            if (value instanceof Short) return (Short) value;
            if (value instanceof Number) return ((Number) value).shortValue();
            // A null, an unparseable string or any other type ends in the null return below.
            if (value instanceof String) return (short) Double.parseDouble((String) value);
        } catch (Exception e) {}
        return null;
    }
}
