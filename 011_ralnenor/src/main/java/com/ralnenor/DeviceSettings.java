/*
 * Chooses per-device audio adjustments by matching the phone's manufacturer and model strings
 * against fixed lists, together with flags inherited from DeviceQuirks. The strings are read once
 * from Build when the class loads. CardReadTask uses getVolumeOffset() to lower its target music
 * volume below the maximum, needsVolumeWorkaround() for the default quirk flag sent with each
 * command, and needsSilentStart to decide on a one-second warm-up read. hasPreambleQuirk is
 * another model list of the same kind.
 */
package com.ralnenor;

import android.os.Build;

import java.util.Locale;

/**
 * Device-specific audio settings for known phone models.
 */
final class DeviceSettings extends DeviceQuirks {

    /**
     * Upper-cased with Locale.ENGLISH so the case mapping does not depend on the device locale;
     * the comparisons below also ignore case.
     */
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
    private static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
    /**
     * True for every HTC device and for seven listed models.
     */
    static boolean hasPreambleQuirk =
            manufacturer.equalsIgnoreCase("HTC") ||
                    model.equalsIgnoreCase("ZTE-U V880") ||
                    model.equalsIgnoreCase("GT-I9100G") ||
                    model.equalsIgnoreCase("GT-I8268") ||
                    model.equalsIgnoreCase("Lenovo A60") ||
                    model.equalsIgnoreCase("Lenovo A288t") ||
                    model.equalsIgnoreCase("ST25i") ||
                    model.equalsIgnoreCase("HM NOTE 1TD")
            ;


    /**
     * Models on this list make CardReadTask read and discard one second of audio before it plays
     * the command.
     */
    static boolean needsSilentStart =
            model.equalsIgnoreCase("HTC Wildfire") ||
                    model.equalsIgnoreCase("TOOKY T85") ||
                    model.equalsIgnoreCase("TOOKY T1982") ||
                    model.equalsIgnoreCase("HYUNDAI H6") ||
                    model.equalsIgnoreCase("Lenovo A360") ||
                    model.equalsIgnoreCase("Lenovo A680") ||
                    model.equalsIgnoreCase("Lenovo A690") ||
                    model.equalsIgnoreCase("Lenovo S880") ||
                    model.equalsIgnoreCase("HUAWEI C8800") ||
                    model.equalsIgnoreCase("HUAWEI C8812") ||
                    model.equalsIgnoreCase("P-02D") ||
                    model.equalsIgnoreCase("P-07C") ||
                    model.equalsIgnoreCase("ACER-A500");

    /**
     * Offset added to the maximum music stream volume for the current device.
     */
    static int getVolumeOffset() {
        // The first matching branch decides the offset, so earlier model checks within a
        // manufacturer win. The result is added to the maximum music volume: a Motorola MB525
        // gives -2, turning a maximum of 15 into 13.
        if (manufacturer.equalsIgnoreCase("motorola") ||
                manufacturer.equalsIgnoreCase("moto") ||
                manufacturer.equalsIgnoreCase("mot")) {
            // These Motorola models keep full volume; Motorola models not matched by any check
            // below get -3.
            if (model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("MT680") || model.equalsIgnoreCase("Nexus 6")) {
                return 0;
            }
            if (model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("XT702"))
                return -4;

            if (model.equalsIgnoreCase("MB525") || model.equalsIgnoreCase("DROIDX"))
                return -2;
            if (model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("XT702"))
                return -2;
            return -3;
        } else if (manufacturer.equalsIgnoreCase("samsung")) {
            // Samsung: any of four inherited flags or three listed models give -1, checked before
            // the -2 and -3 groups.
            if (samsungQuirkB || samsungVolumeQuirk || samsungAudioQuirk || samsungOutputQuirk ||
                    model.equalsIgnoreCase("GT-S7568") ||
                    model.equalsIgnoreCase("SCH-R930") ||
                    model.equalsIgnoreCase("GT-I9082i"))
                return -1;
            // One inherited flag or three models give -2.
            if (samsungGainQuirk ||
                    model.equalsIgnoreCase("GT-I9103") ||
                    model.equalsIgnoreCase("SGH-T759") ||
                    model.equalsIgnoreCase("GT-I9128"))
                return -2;
            if (model.equalsIgnoreCase("GT-S5570I") || samsungQuirkD) {
                return -3;
            } else if (model.equalsIgnoreCase("Galaxy Nexus")){
                return -3;
            }
            // Samsung models matching no list keep full volume.
            return 0;
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            if (model.equalsIgnoreCase("HTC One"))
                return -2;
            if (model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC M8t"))
                return -3;
            return 0;
        } else if (manufacturer.equalsIgnoreCase("Sony")) {
            if (model.equalsIgnoreCase("S36H"))
                return -1;
            return 0;
        } else if (manufacturer.equalsIgnoreCase("Lenovo")) {
            if (model.equalsIgnoreCase("Lenovo A288t") || model.equalsIgnoreCase("Lenovo K900"))
                return -3;
            if (model.equalsIgnoreCase("Lenovo Idea TabA1020-T"))
                return -3;
            return 0;
        } else {
            // For the remaining manufacturers these three models get -2 whatever the manufacturer
            // string, before the per-vendor checks; a vendor without a matching model falls
            // through to 0.
            if (model.equalsIgnoreCase("T9200") || model.equalsIgnoreCase("U9200") || model.equalsIgnoreCase("U9500"))
                return -2;
            // Per-vendor offsets range from -1 to -8, each tied to specific models only.
            if (manufacturer.equalsIgnoreCase("MEIZU")) {
                if (model.equalsIgnoreCase("M355"))
                    return -8;
            } else if (manufacturer.equalsIgnoreCase("XIAOMI")) {
                if (model.equalsIgnoreCase("HM NOTE 1TD"))
                    return -6;
            } else if (manufacturer.equalsIgnoreCase("COOLPAD")) {
                if (model.equalsIgnoreCase("7260A") ||
                        model.equalsIgnoreCase("Coolpad 8297") ||
                        model.equalsIgnoreCase("Coolpad 9080W"))
                    return -6;
            } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                if (model.equalsIgnoreCase("HUAWEI T8950"))
                    return -6;
            } else if (manufacturer.equalsIgnoreCase("ZTE") || manufacturer.equalsIgnoreCase("BRCM")) {
                if (model.equalsIgnoreCase("ZTE V768"))
                    return -1;
                if (model.equalsIgnoreCase("X501_USA_Cricket"))
                    return -4;
            }
        }
        return 0;
    }


        /**
         * True for twelve listed models or when either inherited flag samsungQuirkD or
         * samsungQuirkB is set; CardReadTask uses it as the quirk flag for the command unless its
         * caller passes quirk = true.
         */
        static boolean needsVolumeWorkaround(){
        return model.equalsIgnoreCase("MB860") ||
               model.equalsIgnoreCase("MB855") ||
               model.equalsIgnoreCase("MT870") ||
               model.equalsIgnoreCase("DROID2") ||
               model.equalsIgnoreCase("ME722") ||
               model.equalsIgnoreCase("DROIDX") ||
               model.equalsIgnoreCase("DROID X2") ||
               model.equalsIgnoreCase("XT882") ||
               model.equalsIgnoreCase("U9200") ||
               model.equalsIgnoreCase("ST25i") ||
               model.equalsIgnoreCase("LT22i") ||
               model.equalsIgnoreCase("LG-LS970") ||
               samsungQuirkD ||
               samsungQuirkB;
    }
}
