/*
 * Holds integer compatibility codes for the rambler, walker and shuttle readers, plus walker and
 * shuttle settings. It moves them between server JSON, shared preferences and the ProfileDatabase.
 * The JSON constructor reads a server reply, and saveProfiles persists it. The Context constructor
 * reads the values back, rebuilding shuttle settings from the database through
 * exportReaderSettings. toJson produces the upload body. Shuttle settings travel as JSON text,
 * which buildReaderConfig and exportReaderSettings convert to and from StructConfigParameters.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import IDTech.MSR.XMLManager.StructConfigParameters;

import com.ralnenor.util.ProfileDatabase;
import com.ralnenor.util.Logger;

/**
 * Reader compatibility profiles, serialized by {@link #toJson()} in the following format
 * <p>
 * {
 * <p/>
 * "config_profile": {
 * <p/>
 * 		"device_model": "...",
 * <p/>
 * 		"rambler_compatibility": 0,
 * <p/>
 * 		"walker_compatibility": 2,
 * <p/>
 * 		"walker_settings": "...",
 * <p/>
 * 		"shuttle_compatibility": 2,
 * <p/>
 * 	 	"shuttle_settings": "..."
 * }
 * <p/>
 * }
 */

public class ConfigProfile {
    /**
     * Null unless the JSON constructor sets it, or it is loaded while walkerCompatibility is 2.
     * toJson leaves it out while null.
     */
    private String walkerSettings;
    /**
     * All three codes start at 0, which the is* checks treat as both enabled and compatible.
     */
    private int walkerCompatibility = 0;
    private int ramblerCompatibility = 0;
    private int shuttleCompatibility = 0;
    /**
     * JSON text of shuttle reader parameters. After the Context constructor it is never null: it
     * holds either the database export or "".
     */
    private String shuttleSettings;
    /**
     * Static, so it is shared by every instance in the process. The first Context-built instance
     * sets it and later ones skip the second log block.
     */
    private static boolean profileLoaded = false;

    public ConfigProfile(Context context) {
        // Stored values are loaded before the log block below prints them.
        loadFromPreferences(context);
        if (!profileLoaded) {
            profileLoaded = true;
            Logger.log("*** ConfigProfile Loaded ***");
            Logger.log("ramblerCompatibility: " + ramblerCompatibility);
            Logger.log("walkerCompatibility: " + walkerCompatibility);
            Logger.log("shuttleCompatibility: " + shuttleCompatibility);
        }
    }

    /**
     * Each reader block is optional. A missing block leaves its code 0 and its settings null. A
     * block without config_settings gets "" from optString. Example:
     * {"walker_profile":{"compatibility":2}} gives walker code 2 with settings "", and rambler and
     * shuttle 0. Rambler has no settings.
     */
    public ConfigProfile(JSONObject json) {
        JSONObject rambler = json.optJSONObject("rambler_profile");
        JSONObject walker = json.optJSONObject("walker_profile");
        JSONObject shuttle = json.optJSONObject("shuttle_profile");
        if (rambler != null) {
            ramblerCompatibility = rambler.optInt("compatibility", 0);
        }
        if (walker != null) {
            walkerCompatibility = walker.optInt("compatibility", 0);
            walkerSettings = walker.optString("config_settings");
        }
        if (shuttle != null) {
            shuttleCompatibility = shuttle.optInt("compatibility", 0);
            shuttleSettings = shuttle.optString("config_settings");
        }
    }

    /**
     * The profile gets the device's manufacturer and model joined by a space, so manufacturer M
     * and model X give "M X". The profile is added to root only as the last step, so if any put
     * throws, root comes back empty.
     */
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        JSONObject profile = new JSONObject();
        try {
            profile.put("device_model", String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL));
            profile.put("rambler_compatibility", ramblerCompatibility);
            profile.put("walker_compatibility", walkerCompatibility);
            profile.put("shuttle_compatibility", shuttleCompatibility);
            if (walkerSettings != null) {
                profile.put("walker_settings", walkerSettings);
            }
            if (shuttleSettings != null) {
                profile.put("shuttle_settings", shuttleSettings);
            }
            root.put("config_profile", profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Only code 3 disables a reader. Codes 0, 1, 2 and any other value count as enabled.
     */
    public boolean isWalkerEnabled() {
        return walkerCompatibility != 3;
    }

    public boolean isShuttleEnabled() {
        return shuttleCompatibility != 3;
    }

    /**
     * Codes 0 and 2 count as compatible. For example, 1 is enabled but not compatible, and 3 is
     * neither.
     */
    public boolean isWalkerCompatible() {
        return walkerCompatibility == 2 || walkerCompatibility == 0;
    }

    public boolean isShuttleCompatible() {
        return (shuttleCompatibility == 2 || shuttleCompatibility == 0);
    }

    /**
     * Save the compatibility values to shared preferences and store the shuttle reader config
     */
    public void saveProfiles(Context context) {
        Logger.log("ConfigProfile saving profiles");
        // Uses a different preferences file from the "cf_pref" one that ChargeResource reads.
        SharedPreferences preferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rambler_compatibility", ramblerCompatibility);
        editor.putInt("walker_compatibility", walkerCompatibility);
        // Walker settings are written only for code 2, which is the only code for which
        // loadFromPreferences reads them back. Any other code leaves an earlier stored value in
        // place.
        if (walkerCompatibility == 2) {
            editor.putString("walker_config_settings", walkerSettings);
        }
        editor.putInt("shuttle_compatibility", shuttleCompatibility);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        // Shuttle settings go to the ProfileDatabase as a reader config, not to preferences. Empty or null
        // settings leave the stored config untouched.
        if ((shuttleCompatibility == 2) && (shuttleSettings != null) && !shuttleSettings.isEmpty()) {
            ProfileDatabase configStore = new ProfileDatabase(context);
            // The store is opened before saveProfile and commit, so anything else it already holds is
            // kept.
            configStore.open();
            // buildReaderConfig parses shuttleSettings here. If parsing fails partway, the partly
            // filled config is still saved.
            configStore.saveProfile(buildReaderConfig());
            configStore.commit();
        }
    }

    /**
     * Keys that were never stored read as code 0. For code 2, walker settings fall back to "". For
     * any other code, walkerSettings keeps its current value, which is null in the Context
     * constructor.
     */
    private void loadFromPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        ramblerCompatibility = preferences.getInt("rambler_compatibility", 0);
        walkerCompatibility = preferences.getInt("walker_compatibility", 0);
        shuttleCompatibility = preferences.getInt("shuttle_compatibility", 0);
        Logger.log("*** ConfigProfile Loaded ***");
        Logger.log("ramblerCompatibility: " + ramblerCompatibility);
        Logger.log("walkerCompatibility: " + walkerCompatibility);
        Logger.log("shuttleCompatibility: " + shuttleCompatibility);
        if (walkerCompatibility == 2) {
            walkerSettings = preferences.getString("walker_config_settings", "");
        }
        if (shuttleCompatibility == 2) {
            // Shuttle settings are rebuilt as JSON from the ProfileDatabase. If nothing is stored, the
            // result is "".
            shuttleSettings = exportReaderSettings(context);
        } else {
            // "" rather than null, so toJson always writes shuttle_settings for a Context-built
            // profile.
            shuttleSettings = "";
        }
    }

    /**
     * Copies each key from shuttleSettings into the reader config in the type that set is given.
     * Shorts go through toShort. Ints use optInt, which gives 0 when the key is missing.
     * device_apm_base uses optDouble, which gives NaN when missing.
     */
    private StructConfigParameters buildReaderConfig() {
        StructConfigParameters readerConfig = new StructConfigParameters();
        try {
            // Any exception from here on is logged and stops the copying. Keys set before it stay
            // set, and the config is still returned.
            JSONObject settings = new JSONObject(shuttleSettings);
            readerConfig.set("direction_output_wave", toShort(settings.opt("direction_output_wave")).shortValue());
            readerConfig.set("input_frequency", settings.optInt("input_frequency"));
            readerConfig.set("output_frequency", settings.optInt("output_frequency"));
            readerConfig.set("record_buffer_size", settings.optInt("record_buffer_size"));
            readerConfig.set("read_buffer_size", settings.optInt("read_buffer_size"));
            readerConfig.set("wave_direction", settings.optInt("wave_direction"));
            readerConfig.set("__high", toShort(settings.opt("__high")).shortValue());
            readerConfig.set("__low", toShort(settings.opt("__low")).shortValue());
            readerConfig.set("_high", toShort(settings.opt("_high")).shortValue());
            readerConfig.set("_low", toShort(settings.opt("_low")).shortValue());
            readerConfig.set("high_threshold", toShort(settings.opt("high_threshold")).shortValue());
            readerConfig.set("low_threshold", toShort(settings.opt("low_threshold")).shortValue());
            readerConfig.set("device_apm_base", settings.optDouble("device_apm_base"));
            readerConfig.set("min", toShort(settings.opt("min")).shortValue());
            readerConfig.set("max", toShort(settings.opt("max")).shortValue());
            readerConfig.set("baud_rate", settings.optInt("baud_rate"));
            readerConfig.set("preamble_factor", toShort(settings.opt("preamble_factor")).shortValue());
            Integer channel = (Integer) settings.optInt("shuttle_channel");
            // Narrowed to a byte: 300 becomes 44 (300 − 256), and 130 becomes −126.
            readerConfig.set("shuttle_channel", channel.byteValue());
            readerConfig.set("headset_force_plug", toShort(settings.opt("headset_force_plug")).shortValue());
            readerConfig.set("use_voice_recognizition", toShort(settings.opt("use_voice_recognizition")).shortValue());
            readerConfig.set("volumeLevelAdjust", toShort(settings.opt("volumeLevelAdjust")).shortValue());
        } catch (Exception e){
            Logger.log("ConfigProfile error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return readerConfig;
    }

    /**
     * The reverse of buildReaderConfig, writing the same keys into JSON text.
     */
    private String exportReaderSettings(Context context) {
        String result = "";
        ProfileDatabase configStore = new ProfileDatabase(context);
        configStore.open();

        JSONObject settings = new JSONObject();
        // Returns "" when the store holds no profile. If any put throws, it also returns "",
        // because result is assigned only after every key is written.
        if (configStore.hasProfile()) {
            StructConfigParameters cfg = configStore.getProfile();

            try {
                settings.put("direction_output_wave", cfg.get("direction_output_wave"));
                settings.put("input_frequency", cfg.get("input_frequency"));
                settings.put("output_frequency", cfg.get("output_frequency"));
                settings.put("record_buffer_size", cfg.get("record_buffer_size"));
                settings.put("read_buffer_size", cfg.get("read_buffer_size"));
                settings.put("wave_direction", cfg.get("wave_direction"));
                settings.put("_low", cfg.get("_low"));
                settings.put("_high", cfg.get("_high"));
                settings.put("__low", cfg.get("__low"));
                settings.put("__high", cfg.get("__high"));
                settings.put("high_threshold", cfg.get("high_threshold"));
                settings.put("low_threshold", cfg.get("low_threshold"));
                settings.put("device_apm_base", cfg.get("device_apm_base"));
                settings.put("min", cfg.get("min"));
                settings.put("max", cfg.get("max"));
                settings.put("baud_rate", cfg.get("baud_rate"));
                settings.put("preamble_factor", cfg.get("preamble_factor"));
                settings.put("shuttle_channel", cfg.get("shuttle_channel"));
                settings.put("headset_force_plug", cfg.get("headset_force_plug"));
                settings.put("use_voice_recognizition", cfg.get("use_voice_recognizition"));
                settings.put("volumeLevelAdjust", cfg.get("volumeLevelAdjust"));
                result = settings.toString();
            } catch (Exception e){
                Logger.log("ConfigProfile error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Numbers are narrowed by shortValue, so 40000 becomes −25536. The string "12.7" goes through
     * double and int to 12. Null, other types and strings that parseDouble rejects all give null,
     * and the callers then call shortValue on that result.
     */
    private Short toShort(Object obj) {
        try {
            if ((obj instanceof Short)) {
                return ((Short) obj);
            } else if (obj instanceof Number) {
                return (((Number) obj).shortValue());
            } else if (obj instanceof String) {
                return ((short) (int) Double.parseDouble((String) obj));
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
