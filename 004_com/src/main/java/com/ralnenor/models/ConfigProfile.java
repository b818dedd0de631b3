/*
 * Holds compatibility codes for three reader kinds and settings strings for two of them. The codes
 * come either from the "com.valvonix.sdk" preferences (Context constructor) or from a server JSON
 * reply (JSONObject constructor). saveProfiles writes the codes back and, when the shuttle code is
 * 2, parses the shuttle settings JSON into a c object with buildShuttleConfig and stores it in
 * ProfileDatabase. loadProfiles runs the reverse path, rebuilding the shuttle settings string from
 * the database with serializeShuttleConfig. The query methods treat code 3 as unsupported and
 * codes 0 and 2 as configurable.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import IDTech.MSR.XMLManager.c;

import com.ralnenor.util.Logger;
import com.ralnenor.util.ProfileDatabase;

public class ConfigProfile 
{
	/**
	 * Codes start at 0, which the query methods read as both supported and configurable.
	 */
	private int ramblerCompatibility = 0;
	private int walkerCompatibility = 0;
	private String walkerConfigSettings;
	private int shuttleCompatibility = 0;
	private String shuttleConfigSettings;

	/**
	 * Static, so it is shared by every instance, and only the first Context-built instance adds
	 * the second load log.
	 */
	private static boolean profilesLoaded = false;

    public ConfigProfile(Context context)
    {
    	// Runs on each construction, so every instance reads the preferences again and may open
    	// the profile database.
    	loadProfiles(context);
    	if(!profilesLoaded)
    	{
	    	profilesLoaded = true;
			Logger.log("*** ConfigProfile Loaded ***");
			Logger.log("ramblerCompatibility: " + this.ramblerCompatibility);
			Logger.log("walkerCompatibility: " + this.walkerCompatibility);
			Logger.log("shuttleCompatibility: " + this.shuttleCompatibility);
    	}

    }

    public ConfigProfile(JSONObject responseObject)
    {

    	
    	// optJSONObject yields null for an absent or non-object key, so a missing section keeps
    	// that reader's code at 0.
    	JSONObject ramblerProfile = responseObject.optJSONObject("rambler_profile");
    	JSONObject walkerProfile = responseObject.optJSONObject("walker_profile");
    	JSONObject shuttleProfile = responseObject.optJSONObject("shuttle_profile");

    	if(ramblerProfile != null)
    	{
    		this.ramblerCompatibility = ramblerProfile.optInt("compatibility", 0);
    	}

    	if(walkerProfile != null)
    	{
    		this.walkerCompatibility = walkerProfile.optInt("compatibility", 0);
    		// optString returns "" when the key is absent, so the settings are never null once the
    		// section exists.
    		this.walkerConfigSettings = walkerProfile.optString("config_settings");
    	}

    	if(shuttleProfile != null)
    	{
    		this.shuttleCompatibility = shuttleProfile.optInt("compatibility", 0);
    		this.shuttleConfigSettings = shuttleProfile.optString("config_settings");
    	}


    }

    public boolean isWalkerSupported()
    {
    	// Codes 0, 1, 2 and any other value give true; only 3 gives false.
    	return walkerCompatibility != 3;
    }

    public boolean isShuttleSupported()
    {
    	return shuttleCompatibility != 3;
    }

    public boolean isWalkerConfigurable()
    {
    	return walkerCompatibility == 2 || walkerCompatibility == 0;
    }

    public boolean isShuttleConfigurable()
    {
    	return shuttleCompatibility == 2 || shuttleCompatibility == 0;
    }

    public void saveProfiles(Context context)
    {
		Logger.log("ConfigProfile saving profiles");
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("rambler_compatibility", this.ramblerCompatibility);
        editor.putInt("walker_compatibility", this.walkerCompatibility);
    	// Settings are written only for code 2. For other codes, any value saved earlier stays in
    	// the preferences, but loadProfiles reads it back only at code 2.
    	if(this.walkerCompatibility == 2)
    	{
        	editor.putString("walker_config_settings", this.walkerConfigSettings);
    	}
        editor.putInt("shuttle_compatibility", this.shuttleCompatibility);
        editor.apply();

    	if(this.shuttleCompatibility == 2)
    	{
	        // Null or empty shuttle settings skip the database write, leaving any config stored
	        // earlier in place.
	        if(this.shuttleConfigSettings != null && !this.shuttleConfigSettings.isEmpty())
	        {
	        	// store the shuttle config in the profile database
	        	ProfileDatabase database = new ProfileDatabase(context);
	        	database.open();
	        	c config = buildShuttleConfig();
	        	database.saveConfig(config);
	        	database.close();
	        }
    	}

    }

    /**
     * Walker settings come back from the preferences, while shuttle settings are rebuilt from the
     * database, so the shuttle config round-trips through ProfileDatabase rather than the
     * preferences.
     */
    private void loadProfiles(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);

        this.ramblerCompatibility = sharedPreferences.getInt("rambler_compatibility", 0);
        this.walkerCompatibility = sharedPreferences.getInt("walker_compatibility", 0);
        this.shuttleCompatibility = sharedPreferences.getInt("shuttle_compatibility", 0);

		Logger.log("*** ConfigProfile Loaded ***");
		Logger.log("ramblerCompatibility: " + this.ramblerCompatibility);
		Logger.log("walkerCompatibility: " + this.walkerCompatibility);
		Logger.log("shuttleCompatibility: " + this.shuttleCompatibility);

    	if(this.walkerCompatibility == 2)
    	{
        	this.walkerConfigSettings = sharedPreferences.getString("walker_config_settings", "");
    	}

    	if(this.shuttleCompatibility == 2)
    	{
    		this.shuttleConfigSettings = this.serializeShuttleConfig(context);
    	}
    	else
    	{
    		// Any code other than 2 sets the shuttle settings to "" rather than leaving them null.
    		this.shuttleConfigSettings = "";
    	}

    }

	/**
	 * Returns a new c even on failure: if the settings are not valid JSON or a step throws, the
	 * exception is logged and the object comes back with only the calls made before that point.
	 */
	private c buildShuttleConfig()
	{
		c config = new c();
        try{
        	JSONObject jsonConfig = new JSONObject(this.shuttleConfigSettings);

            // toShort gives null for an absent or unparsable key, and that null is passed on as
            // is; optInt below gives 0 for an absent key.
            config.b(toShort(jsonConfig.opt("direction_output_wave")));
        	config.a(jsonConfig.optInt("input_frequency"));
        	config.d(jsonConfig.optInt("output_frequency"));
        	config.c(jsonConfig.optInt("record_buffer_size"));
        	config.b(jsonConfig.optInt("read_buffer_size"));
        	config.e(jsonConfig.optInt("wave_direction"));
            config.f(toShort(jsonConfig.opt("__high")));
            config.e(toShort(jsonConfig.opt("__low")));
            config.d(toShort(jsonConfig.opt("_high")));
            config.c(toShort(jsonConfig.opt("_low")));
            config.g(toShort(jsonConfig.opt("high_threshold")));
            config.h(toShort(jsonConfig.opt("low_threshold")));

        	// optDouble yields NaN when the key is absent.
        	config.a(jsonConfig.optDouble("device_apm_base"));

            config.i(toShort(jsonConfig.opt("min")));
            config.j(toShort(jsonConfig.opt("max")));
        	config.f(jsonConfig.optInt("baud_rate"));
            config.k(toShort(jsonConfig.opt("preamble_factor")));
        	// The channel is narrowed to a byte, so 300 becomes 44 (300 − 256) and 200 becomes
        	// −56.
        	config.a( Integer.valueOf(jsonConfig.optInt("shuttle_channel")).byteValue() );

            config.n(toShort(jsonConfig.opt("headset_force_plug")));
            config.a(toShort(jsonConfig.opt("use_voice_recognizition")));
            config.o(toShort(jsonConfig.opt("volumeLevelAdjust")));
        }
        catch(Exception e){
			Logger.log("ConfigProfile error: " + e.getLocalizedMessage());
			e.printStackTrace();
        }

		return config;
	}

	/**
	 * Returns "" when the database has no config or serialization fails. The database is opened
	 * and closed here.
	 */
	private String serializeShuttleConfig(Context context)
	{
		String result = "";
        ProfileDatabase database = new ProfileDatabase(context);
		database.open();
    	JSONObject jsonConfig = new JSONObject();

    	if(database.hasConfig())
    	{
    		c config = database.loadConfig();

            try{
	            // Uses the same keys that buildShuttleConfig reads, so the string produced here
	            // can be parsed back into a c when saved.
	            jsonConfig.put("direction_output_wave", config.f());
	        	jsonConfig.put("input_frequency", config.a());
	        	jsonConfig.put("output_frequency", config.e());
	        	jsonConfig.put("record_buffer_size", config.c());
	        	jsonConfig.put("read_buffer_size", config.b());
	        	jsonConfig.put("wave_direction", config.g());
	            jsonConfig.put("_low", config.h());
	            jsonConfig.put("_high", config.i());
	            jsonConfig.put("__low", config.j());
	            jsonConfig.put("__high", config.k());
	            jsonConfig.put("high_threshold", config.l());
	            jsonConfig.put("low_threshold", config.m());

	        	jsonConfig.put("device_apm_base", config.n());

	            jsonConfig.put("min", config.o());
	            jsonConfig.put("max", config.p());
	        	jsonConfig.put("baud_rate", config.r());
	            jsonConfig.put("preamble_factor", config.q());
	        	jsonConfig.put("shuttle_channel", config.s());

	        	jsonConfig.put("headset_force_plug", config.x());
	            jsonConfig.put("use_voice_recognizition", config.d());
	            jsonConfig.put("volumeLevelAdjust", config.y());
		        result = jsonConfig.toString();
	        }
	        catch(Exception e){
		    	Logger.log("ConfigProfile error: " + e.getLocalizedMessage());
		        e.printStackTrace();
	        }

    	}

    	database.close();
    	return result;
	}

	/**
	 * Narrows a JSON value to a Short. The Integer 70000 becomes 4464 (70000 − 65536), and the
	 * string "12.7" parses to 12.7 and truncates to 12. "abc", a Boolean or a missing key (null)
	 * gives null.
	 */
	private Short toShort(Object value)
	{
		try {
		    if (value instanceof Short) {
		        return (Short)value;
		    } else if (value instanceof Number) {
		        return Short.valueOf(((Number)value).shortValue());
		    } else if (value instanceof String) {
		        double doubleValue = Double.parseDouble((String)value);
		        return Short.valueOf((short)doubleValue);
		    }
		} catch (Exception e) {
		    return null;
		}
		return null;
	}
	
}
