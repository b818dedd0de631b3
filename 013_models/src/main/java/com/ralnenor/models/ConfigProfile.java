package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnenor.util.WaveConfigStore;

import org.json.JSONException;
import org.json.JSONObject;

import reader.audio.config.WaveConfig;
import reader.audio.log.Logger;

/**
 * Device compatibility profile for the three reader modes, read from shared preferences, parsed
 * from the profile API, and written back to disk and to the wave config store.
 */
public final class ConfigProfile {

    /**
     * Compatibility codes. UNKNOWN counts as enabled and compatible, so only INCOMPATIBLE turns a
     * mode off.
     */
    private static final int UNKNOWN = 0;
    private static final int COMPATIBLE = 2;
    private static final int INCOMPATIBLE = 3;

    // compatibility values
    //  need to send server
    private int rambler = 0;
    private int walker = 0;
    private int shuttle = 0;

    //  need to save to disk
    private String shuttleSettings;
    private String walkerSettings;

    /**
     * Static, so it spans every instance in the process. It gates only the second block of log
     * lines in the Context constructor.
     */
    private static boolean profileLoaded = false;


    /**
     * Default ConfigProfile constructor.
     *
     * @param context used to read the saved profile
     */
    public ConfigProfile(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", 0);

        rambler = sharedPreferences.getInt("rambler_compatibility", UNKNOWN);
        walker = sharedPreferences.getInt("walker_compatibility", UNKNOWN);
        shuttle = sharedPreferences.getInt("shuttle_compatibility", UNKNOWN);

        Logger.debug("*** ConfigProfile Loaded ***");
        Logger.debug("ramblerCompatibility: " + rambler);
        Logger.debug("walkerCompatibility: " + walker);
        Logger.debug("shuttleCompatibility: " + shuttle);

        // Walker settings are read only when marked COMPATIBLE, so they stay null otherwise and
        // toJson leaves out "walker_settings".
        if (walker == COMPATIBLE)
            walkerSettings = sharedPreferences.getString("walker_config_settings", "");
        // Shuttle settings come from the wave config store rather than from preferences, and are
        // "" when not COMPATIBLE. They are never null after this constructor.
        if (shuttle == COMPATIBLE)
            shuttleSettings = readShuttleSettings(context);
        else
            shuttleSettings = "";


        // This block logs only for the first instance built in the process, while the block above
        // logs for every instance.
        if (!profileLoaded) {
            profileLoaded = true;
            Logger.debug("*** ConfigProfile Loaded ***");
            Logger.debug("ramblerCompatibility: " + rambler);
            Logger.debug("walkerCompatibility: " + walker);
            Logger.debug("shuttleCompatibility: " + shuttle);
        }
    }

    /**
     * ConfigProfile constructor
     *
     * @param profile A JSONObject with profile information from api.
     */
    public ConfigProfile(JSONObject profile) {

        JSONObject jRambler = profile.optJSONObject("rambler_profile");
        JSONObject jWalker = profile.optJSONObject("walker_profile");
        JSONObject jShuttle = profile.optJSONObject("shuttle_profile");

        // A missing sub-object leaves its compatibility at 0 (UNKNOWN) and its settings null.
        // optString returns "" when the key is absent.
        if (jRambler != null) {
            rambler = jRambler.optInt("compatibility", UNKNOWN);
        }
        if (jWalker != null) {
            walker = jWalker.optInt("compatibility", UNKNOWN);
            walkerSettings = jWalker.optString("config_settings");
        }
        if (jShuttle != null) {
            shuttle = jShuttle.optInt("compatibility", UNKNOWN);
            shuttleSettings = jShuttle.optString("config_settings");
        }
    }

    /**
     * Serializes profile into JSONObject.
     *
     * @return A JSONObject representing the profile.
     */
    public final JSONObject toJson() {
        JSONObject jObject = new JSONObject();
        JSONObject jProfile = new JSONObject();


        try {
            // Same "manufacturer model" string that ProfileResource sends when fetching, e.g.
            // "Acme X1".
            jProfile.put("device_model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
            jProfile.put("rambler_compatibility", rambler);
            jProfile.put("walker_compatibility", walker);
            jProfile.put("shuttle_compatibility", shuttle);

            // Null settings are left out rather than sent as JSON null.
            if (walkerSettings != null) {
                jProfile.put("walker_settings", walkerSettings);
            }
            if (shuttleSettings != null) {
                jProfile.put("shuttle_settings", shuttleSettings);
            }

            jObject.put("config_profile", jProfile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObject;
    }

    /**
     * Enabled for both UNKNOWN and COMPATIBLE, and also for any code other than 3. The
     * isXCompatible methods accept only 0 and 2.
     */
    public final boolean isWalkerEnabled() {
        return walker == INCOMPATIBLE ? false : true;
    }

    public final boolean isShuttleEnabled() {
        return shuttle == INCOMPATIBLE ? false : true;
    }

    public final boolean isWalkerCompatible() {
        return (walker == COMPATIBLE || walker == UNKNOWN);
    }

    public final boolean isShuttleCompatible() {
        return (shuttle == COMPATIBLE || shuttle == UNKNOWN);
    }


    /**
     * Saves the profile to local storage.
     *
     * @param context The current context.
     */
    public final void saveProfiles(Context context) {

        Logger.debug("ConfigProfile saving profiles");

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //Set the values
        editor.putInt("rambler_compatibility", rambler);
        editor.putInt("walker_compatibility", walker);
        // Walker settings are stored only when COMPATIBLE. Otherwise any earlier
        // "walker_config_settings" value stays in preferences.
        if (walker == COMPATIBLE) {
            editor.putString("walker_config_settings", walkerSettings);
        }
        editor.putInt("shuttle_compatibility", shuttle);

        //Commit the edits
        editor.apply();

        // An empty string would fail to parse into a config, so the store is written only when
        // there is text to parse.
        if (shuttle == COMPATIBLE && shuttleSettings != null && !shuttleSettings.isEmpty()) {
            WaveConfigStore store = new WaveConfigStore(context);
            store.open();
            store.save(parseWaveConfig());
            store.close();
        }
    }


    /**
     * Fields missing from the JSON come out as 0 or NaN from opt*, or as null Shorts from toShort.
     * If parsing throws, the partly filled config is still returned and saved.
     */
    private WaveConfig parseWaveConfig() {
        WaveConfig config = new WaveConfig();
        try {
            JSONObject jInitParams = new JSONObject(shuttleSettings);
            config.setDirectionOutputWave(toShort(jInitParams.opt("direction_output_wave")));
            config.setInputFrequency(jInitParams.optInt("input_frequency"));
            config.setOutputFrequency(jInitParams.optInt("output_frequency"));
            config.setRecordBufferSize(jInitParams.optInt("record_buffer_size"));
            config.setReadBufferSize(jInitParams.optInt("read_buffer_size"));
            config.setWaveDirection(jInitParams.optInt("wave_direction"));
            config.setSecondHigh(toShort(jInitParams.opt("__high")));
            config.setSecondLow(toShort(jInitParams.opt("__low")));
            config.setHigh(toShort(jInitParams.opt("_high")));
            config.setLow(toShort(jInitParams.opt("_low")));
            config.setHighThreshold(toShort(jInitParams.opt("high_threshold")));
            config.setLowThreshold(toShort(jInitParams.opt("low_threshold")));
            config.setDeviceApmBase(jInitParams.optDouble("device_apm_base"));
            config.setMin(toShort(jInitParams.opt("min")));
            config.setMax(toShort(jInitParams.opt("max")));
            config.setBaudRate(jInitParams.optInt("baud_rate"));
            config.setPreambleFactor(toShort(jInitParams.opt("preamble_factor")));
            // The channel is cut to a byte, so 300 becomes 44.
            config.setShuttleChannel(Integer.valueOf(jInitParams.optInt("shuttle_channel")).byteValue());
            config.setHeadsetForcePlug(toShort(jInitParams.opt("headset_force_plug")));
            // The key spelling must match readShuttleSettings exactly, because both sides use it
            // to round-trip through the store.
            config.setUseVoiceRecognition(toShort(jInitParams.opt("use_voice_recognizition")));
            config.setVolumeLevelAdjust(toShort(jInitParams.opt("volumeLevelAdjust")));

        } catch (Exception e) {
            Logger.debug("ConfigProfile error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return config;
    }



    // Static methods
    private static String readShuttleSettings(Context context) {
        String ret = "";
        WaveConfigStore store = new WaveConfigStore(context);
        store.open();
        JSONObject jObject = new JSONObject();

        if (store.hasConfig()) {
            WaveConfig config = store.loadConfig();
            try {
                jObject.put("direction_output_wave", config.getDirectionOutputWave());
                jObject.put("input_frequency", config.getInputFrequency());
                jObject.put("output_frequency", config.getOutputFrequency());
                jObject.put("record_buffer_size", config.getRecordBufferSize());
                jObject.put("read_buffer_size", config.getReadBufferSize());
                jObject.put("wave_direction", config.getWaveDirection());
                jObject.put("_low", config.getLow());
                jObject.put("_high", config.getHigh());
                jObject.put("__low", config.getSecondLow());
                jObject.put("__high", config.getSecondHigh());
                jObject.put("high_threshold", config.getHighThreshold());
                jObject.put("low_threshold", config.getLowThreshold());
                jObject.put("device_apm_base", config.getDeviceApmBase());
                jObject.put("min", config.getMin());
                jObject.put("max", config.getMax());
                jObject.put("baud_rate", config.getBaudRate());
                jObject.put("preamble_factor", config.getPreambleFactor());
                // Boxed as Integer so the channel goes into JSON as a number rather than through
                // the byte overload.
                jObject.put("shuttle_channel", Integer.valueOf(config.getShuttleChannel()));
                jObject.put("headset_force_plug", config.getHeadsetForcePlug());
                jObject.put("use_voice_recognizition", config.getUseVoiceRecognition());
                jObject.put("volumeLevelAdjust", config.getVolumeLevelAdjust());

                ret = jObject.toString();

            } catch (Exception e) {
                Logger.debug("ConfigProfile error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        store.close();
        return ret;
    }

    /**
     * Accepts Short, any Number, or a numeric String. The String path truncates, so "12.9" becomes
     * 12. Out-of-range values wrap the same way a short cast does. Null, other types and
     * unparsable strings give null.
     */
    private static Short toShort(Object value) {
        Short shortValue = null;
        try {
            if (value instanceof Short) {
                shortValue = (Short) value;
            } else if (value instanceof Number) {
                shortValue = ((Number) value).shortValue();
            } else if (value instanceof String) {
                shortValue = (short) Double.parseDouble((String) value);
            }
        } catch (Exception ignored) {
        }

        return shortValue;
    }


}
