/*
 * Derives audio settings for the running device from the build's manufacturer and model strings.
 * Both strings are upper-cased once with Locale.US at class initialization. Exact names are
 * compared with equalsIgnoreCase, and families are detected with contains against upper-case
 * fragments, which matches only because the model is already upper-cased. The boolean flags are
 * computed once when the class loads and are not reassigned in this class.
 */
package unnamed;

import android.os.Build;

import java.util.Locale;

class BaseDeviceProfile {
    /**
     * Locale.US keeps locale-specific case rules from changing the letters compared below.
     */
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String model = Build.MODEL.toUpperCase(Locale.US);

    // By default, use silence mode.
    static FilterMode getSilenceMode() {
        // Returns silence-based filtering whatever the device.
        return FilterMode.SILENCE;
    }

    static DecoderVariant getDeviceProfile() {
        // Models are compared whole, so a variant with a suffix falls back to NORMAL.
        if (model.equalsIgnoreCase("ST25i") ||
                model.equalsIgnoreCase("LT22i")) {
            return DecoderVariant.DiffNew2K;
        }

        return DecoderVariant.NORMAL;
    }

    /**
     * Returns a per-device value, or 0 when no rule matches. The first matching branch wins: a
     * device whose manufacturer passes the first test but whose model is not XT800 returns 0
     * without the later model checks.
     */
    static int getAudioVolume() {
        if (manufacturer.equalsIgnoreCase("motorola") ||
                manufacturer.equalsIgnoreCase("moto")) {
            if(model.equalsIgnoreCase("XT800")) {
                return 1;
            }
        } else if(model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A65") || model.equalsIgnoreCase("Lenovo A590")) {
            return 6;
        } else if(model.equalsIgnoreCase("Hyundai H6")) {
            return 1;
        } else if(manufacturer.equalsIgnoreCase("Samsung") || model.equalsIgnoreCase("GHONG W100")) {
            // Reached for any model of this manufacturer, because this test comes before the
            // flag-based rule.
            return 4;
        } else if(isSonyXperiaZ || isSonyXperiaZ2 || model.equalsIgnoreCase("SGP511")) {
            // Reads the flags below at call time; they are set during class initialization, before
            // any call from outside the class.
            return 34;
        }
        return 0;
    }

    /**
     * Each flag needs the manufacturer match plus any listed model fragment, so a longer model
     * string containing a fragment also matches.
     */
    static final boolean
            isGalaxyNote = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-N8000") || model.contains("GT-N8010") || model.contains("GT-N8020")),
            isGalaxyNote3 = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("N900")),
            isGalaxyS3 = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9300") || model.contains("GT-I9305") || model.contains("SHV-E210") || model.contains("SGH-T999") || model.contains("SGH-I747") || model.contains("SCH-R530") || model.contains("SCH-I535") || model.contains("SPH-L710") || model.contains("GT-I9308") || model.contains("SCH-I939") || model.contains("SGH-N064") || model.contains("SC-06D") || model.contains("SGH-N035") || model.contains("SC-03E") || model.contains("SCH-J021") || model.contains("SCL21")),
            isGalaxyS4 = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9500") || model.contains("GT-I9505") || model.contains("GT-I9506") || model.contains("SHV-E300") || model.contains("SGH-I337") || model.contains("SGH-I537") || model.contains("SGH-M919") || model.contains("SCH-I545") || model.contains("SPH-L720") || model.contains("SCH-R970") || model.contains("GT-I9502") || model.contains("GT-I9508") || model.contains("SCH-I959") || model.contains("SGH-N045") || model.contains("SC-04E")),
            isGalaxyTab = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P7500") || model.contains("GT-P7510") || model.contains("SCH-I905")),
            isGalaxyTab3 = manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P3100") || model.contains("GT-P3110") || model.contains("GT-P3113") || model.contains("SCH-I705"));

    /**
     * Consulted only by getAudioVolume, together with isSonyXperiaZ2 and the SGP511 model.
     */
    private static boolean isSonyXperiaZ = manufacturer.equalsIgnoreCase("Sony") &&
            (model.contains("C6902")
                    || model.contains("L39H")
                    || model.contains("C6906")
                    || model.contains("C6903")
                    || model.contains("C6943")
                    || model.contains("SO-01F"));

    private static boolean isSonyXperiaZ2 = manufacturer.equalsIgnoreCase("Sony") &&
            (model.contains("L50T")
                    || model.contains("D6502")
                    || model.contains("D6503")
                    || model.contains("D6543")
                    || model.contains("SO-03F"));

    static {
        // Model checks whose results are not used
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-P5100") && !model.contains("GT-P5110")
                && !model.contains("GT-P5113")) {
            model.contains("SCH-I915");
        }
        if (manufacturer.equalsIgnoreCase("Samsung") && !model.contains("GT-N7100") && !model.contains("GT-N7102")
                && !model.contains("GT-N7105") && !model.contains("GT-N7105") && !model.contains("GT-N7108")
                && !model.contains("SCH-I605") && !model.contains("SCH-R950") && !model.contains("SGH-I317")
                && !model.contains("SGH-T889") && !model.contains("SPH-L900") && !model.contains("SCH-N719")
                && !model.contains("SGH-N025") && !model.contains("SC-02E")) {
            model.contains("SHV-E250");
        }
    }
}
