/*
 * Picks per-device audio settings from the build's manufacturer and model, both uppercased once
 * with Locale.US when the class loads. getAudioType, getVolumeLevel and decodeModeFor are static
 * lookups. The boolean group flags are computed at class load by matching model substrings. Static
 * field initializers run in textual order, so manufacturer and model must stay declared above the
 * flags.
 */
package net.galravan.reader;

import android.os.Build;

import java.util.Locale;

class DeviceQuirks2 {

    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String model = Build.MODEL.toUpperCase(Locale.US);

    /**
     * Returns DiffNew2K only for the two exact models; every other device gets NORMAL.
     */
    static Model getAudioType() {
        if (model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("LT22i"))
            return Model.DiffNew2K;
        else return Model.NORMAL;
    }

    /**
     * Checks run top to bottom and the first match wins. Any Motorola returns 1 for XT800 and 0
     * otherwise, before any model check is reached, and every Samsung returns 4.
     */
    static int getVolumeLevel() {
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
            if (model.equalsIgnoreCase("XT800"))
                return 1;
            else return 0;
        } //联想
        else if (model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A65") || model.equalsIgnoreCase("Lenovo A590")) {
            return 6;
        }

        else if (model.equalsIgnoreCase("Hyundai H6"))
            return 1;

        else if (manufacturer.equalsIgnoreCase("Samsung") || model.equalsIgnoreCase("GHONG W100"))
            return 4;

        else if (isSonyGroupA || isSonyGroupB || model.equalsIgnoreCase("SGP511"))
            return 34;
        else return 0;
    }

    /**
     * The argument is not read; every device gets SILENCE.
     */
    static Status decodeModeFor(boolean isLegacyDevice) {

        return Status.SILENCE;
    }


    /**
     * contains is case-sensitive against the uppercased model, so new entries must be written in
     * upper case. A substring match also accepts prefixed names such as SAMSUNG-SGH-I747.
     */
    static final boolean isSamsungGroupA = (manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9300") ||
            model.contains("GT-I9305") ||
            model.contains("SHV-E210") ||
            model.contains("SGH-T999") ||
            model.contains("SGH-I747") ||
            model.contains("SCH-R530") ||
            model.contains("SCH-I535") ||
            model.contains("SPH-L710") ||
            model.contains("GT-I9308") ||
            model.contains("SCH-I939") ||
            model.contains("SGH-N064") ||
            model.contains("SC-06D") ||
            model.contains("SGH-N035") ||
            model.contains("SC-03E") ||
            model.contains("SCH-J021") ||
            model.contains("SCL21")));

    static final boolean isSamsungGroupB = (manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9500") || model.contains("GT-I9505") || model.contains("GT-I9506") || model.contains("SHV-E300") || model.contains("SGH-I337") || model.contains("SGH-I537") || model.contains("SGH-M919") || model.contains("SCH-I545") || model.contains("SPH-L720") || model.contains("SCH-R970") || model.contains("GT-I9502") || model.contains("GT-I9508") || model.contains("SCH-I959") || model.contains("SGH-N045") || model.contains("SC-04E")));

    static final boolean isSamsungGroupC = (manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P7500") || model.contains("GT-P7510") || model.contains("SCH-I905")));

    static final boolean isSamsungGroupD = (manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P3100") || model.contains("GT-P3110") || model.contains("GT-P3113") || model.contains("SCH-I705")));

    static final boolean isSamsungNote = (manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-N8000") || model.contains("GT-N8010") || model.contains("GT-N8020")));

    /**
     * Matches any Samsung model that contains N900, for example SM-N9005.
     */
    static final boolean isSamsungN900 = (manufacturer.equalsIgnoreCase("Samsung") && (model.contains("N900")));
    /**
     * This flag and isSonyGroupB are read only by getVolumeLevel, which returns 34 when either one
     * holds.
     */
    private static boolean isSonyGroupA = (manufacturer.equalsIgnoreCase("Sony") && (model.contains("C6902") ||
            model.contains("L39H") ||
            model.contains("C6906") ||
            model.contains("C6903") ||
            model.contains("C6943") ||
            model.contains("SO-01F")));

    private static boolean isSonyGroupB = (manufacturer.equalsIgnoreCase("Sony") && (model.contains("L50T") || model.contains("D6502") || model.contains("D6503") || model.contains("D6543") || model.contains("SO-03F")));

}
