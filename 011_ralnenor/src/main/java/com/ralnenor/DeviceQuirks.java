/*
 * Chooses per-device audio tuning from the build manufacturer and model strings. The static
 * initializer sets boolean flags when the model contains any listed code, getGainBoost maps
 * manufacturer and model to an integer boost through an ordered chain of checks, getProfile picks
 * an encoding profile for two exact models, and modeFor returns SILENCE framing whatever
 * encryption setting is passed. All values are fixed once the class loads.
 */
package com.ralnenor;

import android.os.Build;

import java.util.Locale;

class DeviceQuirks {

	/**
	 * Visible to the rest of the package; each is true only for the manufacturer checked in its
	 * initializer together with a model containing one of the listed codes.
	 */
	static final boolean samsungQuirkA;
	static final boolean samsungQuirkB;
	static final boolean samsungQuirkC;
	static final boolean samsungQuirkD;
	static final boolean samsungN8000Quirk;
	static final boolean samsungN900Quirk;
	/**
	 * Private and read here only by getGainBoost.
	 */
	private static boolean sonyQuirkA;
	private static boolean sonyQuirkB;
	/**
	 * Upper-cased in the US locale so the case-sensitive contains checks match the upper-case
	 * codes; these fields are declared above the static block, so they are set before it runs, and
	 * moving them below it would leave the block reading null.
	 */
	private static final String manufacturer = Build.MANUFACTURER.toUpperCase(java.util.Locale.US);
	private static final String model = Build.MODEL.toUpperCase(java.util.Locale.US);

	/**
	 * Get EncodingConfig.FrameMode for Device
	 * @param encryptionEnabled true if encryption enabled
	 * @return encoding mode
	 */
	static EncodingConfig.FrameMode modeFor(boolean encryptionEnabled) {
		return EncodingConfig.FrameMode.SILENCE;
	}

	/**
	 * Get EncodingProfile for Device
	 * @return The recommended encoding profile for the device
	 */
	static EncodingConfig.EncodingProfile getProfile() {

		// Exact, case-insensitive comparison, so a model string with an added suffix falls through
		// to NORMAL.
		if (model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("LT22i")) {
			return EncodingConfig.EncodingProfile.DiffNew2K;
		}

		return EncodingConfig.EncodingProfile.NORMAL;
	}

	/**
	 * Get Gain Boost for Device
	 * @return the gain boost for the device
	 */
	static int getGainBoost() {

		// Motorola XT800
		if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
			// When the first manufacturer check matches but the model is not this one, the later
			// else-if branches are skipped and 0 is returned.
			if (model.equalsIgnoreCase("XT800")) {
				return 1;
			}
		}

		// Lenovo's A60/A65/A590 need boost
		else if (model.equalsIgnoreCase("Lenovo A60") ||
				model.equalsIgnoreCase("Lenovo A65") ||
				model.equalsIgnoreCase("Lenovo A590"))
		{
			return 6;
		}

		else if (model.equalsIgnoreCase("Hyundai H6")) {
			return 1;
		}

		// Samsung's need boost
		else if (manufacturer.equalsIgnoreCase("Samsung") || model.equalsIgnoreCase("GHONG W100")) {
			// First match wins: any device from this manufacturer gets 4 even if a later branch
			// would also match.
			return 4;
		}

		// Sony devices need boost
		else if (sonyQuirkA || sonyQuirkB) {
			// Uses the flags set in the static block; both groups get the same boost.
			return 34;
		}

		else if (model.equalsIgnoreCase("SGP511")) {
			return 34;
		}

		// Example: a model string matching no branch yields 0, meaning no boost.
		return 0;
	}

	// ------------------------------------------------------------------------------------------------------
	// Device Detection
	// ------------------------------------------------------------------------------------------------------

	static {

		// Substring matching means model strings with extra prefixes or suffixes around a listed
		// code also set the flag.
		samsungQuirkA = manufacturer.equalsIgnoreCase("Samsung") && (
				model.contains("GT-I9300") 		||
				model.contains("GT-I9305") 		||
				model.contains("SHV-E210") 		||
				model.contains("SGH-T999") 		||
				model.contains("SGH-I747") 		||
				model.contains("SCH-R530") 		||
				model.contains("SCH-I535") 		||
				model.contains("SPH-L710") 		||
				model.contains("GT-I9308") 		||
				model.contains("SCH-I939") 		||
				model.contains("SGH-N064") 		||
				model.contains("SC-06D") 		||
				model.contains("SGH-N035") 		||
				model.contains("SC-03E") 		||
				model.contains("SCH-J021") 		||
				model.contains("SCL21")
		);

		samsungQuirkB = manufacturer.equalsIgnoreCase("Samsung") && (
				model.contains("GT-I9500") 		||
				model.contains("GT-I9505") 		||
				model.contains("GT-I9506") 		||
				model.contains("SHV-E300") 		||
				model.contains("SGH-I337") 		||
				model.contains("SGH-I537") 		||
				model.contains("SGH-M919") 		||
				model.contains("SCH-I545") 		||
				model.contains("SPH-L720") 		||
				model.contains("SCH-R970") 		||
				model.contains("GT-I9502") 		||
				model.contains("GT-I9508") 		||
				model.contains("SCH-I959") 		||
				model.contains("SGH-N045") 		||
				model.contains("SC-04E")
		);

		samsungQuirkC = manufacturer.equalsIgnoreCase("Samsung") && (
				model.contains("GT-P7500") 		||
				model.contains("GT-P7510") 		||
				model.contains("SCH-I905")
		);

		samsungQuirkD = manufacturer.equalsIgnoreCase("Samsung") && (
				model.contains("GT-P3100") 		||
				model.contains("GT-P3110") 		||
				model.contains("GT-P3113") 		||
				model.contains("SCH-I705")
		);

		samsungN8000Quirk = manufacturer.equalsIgnoreCase("Samsung") && (
				model.contains("GT-N8000") 		||
				model.contains("GT-N8010") 		||
				model.contains("GT-N8020")
		);

		// Matches any model from this manufacturer that contains the short code, a wider net than
		// the other groups.
		samsungN900Quirk = manufacturer.equalsIgnoreCase("Samsung") && model.contains("N900");

		sonyQuirkA = manufacturer.equalsIgnoreCase("Sony") && (
				model.contains("C6902") 		||
				model.contains("L39H") 		||
				model.contains("C6906") 		||
				model.contains("C6903") 		||
				model.contains("C6943") 		||
				model.contains("SO-01F")
		);

		sonyQuirkB = manufacturer.equalsIgnoreCase("Sony") && (
				model.contains("L50T") 		||
				model.contains("D6502") 		||
				model.contains("D6503") 		||
				model.contains("D6543") 		||
				model.contains("SO-03F")
		);
	}
}
