/*
 * Holds per-device tuning decided from the uppercased Build manufacturer and model. The static
 * initializer sets the two flags once, when the class loads. getVolumeOffset returns how many
 * steps below the music stream's maximum the reader should play, and isSpecialDevice picks the
 * command encoding. CardSwipeReader reads needsWildfireTuning before priming its recorder and
 * calls both methods from its constructor; some checks also use flags inherited from
 * DeviceProfile. Every comparison uses equalsIgnoreCase, so matching does not depend on the case
 * of the stored strings.
 */
package app.cardreader;

import android.os.Build;

import java.util.Locale;

// Device-specific quirks table.
final class DeviceQuirks extends DeviceProfile {

    // Identify the current device from environment properties
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
    /**
     * Build values are read once, when the class is initialized, and are fixed from then on.
     */
    private static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);

    // Set for HTC devices and a list of other models
    static boolean needsAltSampling = false;

    // Devices whose recorder has one second of audio read and discarded before the command is played
    static boolean needsWildfireTuning;

    static {
        // Model checks appear to assess device compatibility at startup
        boolean qcNeedsHbQc = model.equalsIgnoreCase("ZTE N881E");
        // HTC is matched by manufacturer, every other entry by exact model name.
        needsAltSampling = manufacturer.equalsIgnoreCase("HTC") || model.equalsIgnoreCase("ZTE-U V880")
                || model.equalsIgnoreCase("GT-I9100G") || model.equalsIgnoreCase("GT-I8268")
                || model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A288t")
                || model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("HM NOTE 1TD");
        boolean qcQuirkVector = model.equalsIgnoreCase("HTC One") || model.equalsIgnoreCase("HTC One S")
                || model.equalsIgnoreCase("HTC One X") || model.equalsIgnoreCase("HTC Wildfire")
                || model.equalsIgnoreCase("HTC T328w") || model.equalsIgnoreCase("HTC T528w")
                || model.equalsIgnoreCase("HTC S720t") || model.equalsIgnoreCase("HTC Z560e")
                || model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 802t")
                || model.equalsIgnoreCase("HTC X920e") || model.equalsIgnoreCase("HTC6435LVW")
                || model.equalsIgnoreCase("GT-I9082i") || model.equalsIgnoreCase("GT-I9128");
        // Read by CardSwipeReader.primeRecorder, which on these models discards one second of
        // recorder input before the command tone plays.
        needsWildfireTuning = model.equalsIgnoreCase("HTC Wildfire") || model.equalsIgnoreCase("TOOKY T85")
                || model.equalsIgnoreCase("TOOKY T1982") || model.equalsIgnoreCase("HYUNDAI H6")
                || model.equalsIgnoreCase("Lenovo A360") || model.equalsIgnoreCase("Lenovo A680")
                || model.equalsIgnoreCase("Lenovo A690") || model.equalsIgnoreCase("Lenovo S880")
                || model.equalsIgnoreCase("HUAWEI C8800") || model.equalsIgnoreCase("HUAWEI C8812")
                || model.equalsIgnoreCase("P-02D") || model.equalsIgnoreCase("P-07C")
                || model.equalsIgnoreCase("ACER-A500");
    }

    // Offset added to the maximum music stream volume for this device
    static int getVolumeOffset() {
        // Branches by manufacturer first and only then by model. Every return value is zero or
        // negative, down to -8 for the M355 under MEIZU; with a stream maximum of 15 that leaves
        // the reader playing at 7.
        if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")
                || manufacturer.equalsIgnoreCase("mot")) {
            // Motorola models not listed get -3, except MT870, which gets -2.
            if (model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("MT680")) {
                return 0;
            } else if (model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("XT702")) {
                return -4;
            } else if (model.equalsIgnoreCase("MB525") || model.equalsIgnoreCase("DROIDX")) {
                return -2;
            } else {
                return (model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("XT702")) ? -2 : -3;
            }
        } else if (manufacturer.equalsIgnoreCase("samsung")) {
            // Samsung models matched here get offsets from -1 to -3; any Samsung model not matched
            // keeps full volume.
            if (specialLowVolumeModel || lowVolumeModel || lowVolumeVariant
                    || lowVolumeFamily || model.equalsIgnoreCase("GT-S7568")
                    || model.equalsIgnoreCase("SCH-R930") || model.equalsIgnoreCase("GT-I9082i")) {
                return -1;
            } else if (reducedVolumeModel
                    || model.equalsIgnoreCase("GT-I9103") || model.equalsIgnoreCase("SGH-T759")
                    || model.equalsIgnoreCase("GT-I9128")) {
                return -2;
            } else if (model.equalsIgnoreCase("GT-S5570I") || specialMinVolumeModel) {
                return -3;
            } else if (model.equalsIgnoreCase("Galaxy Nexus")) {
                return -3;
            }
            return 0;
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            if (model.equalsIgnoreCase("HTC One")) {
                return -2;
            } else if (model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 603e")
                    || model.equalsIgnoreCase("HTC M8t")) {
                return -3;
            }
            return 0;
        } else if (manufacturer.equalsIgnoreCase("Sony")) {
            if (model.equalsIgnoreCase("S36H")) {
                return -1;
            }
            return 0;
        } else if (manufacturer.equalsIgnoreCase("Lenovo")) {
            // Lenovo A288t, K900 and the Idea Tab A1020-T get -3; other Lenovo models get 0.
            if (!model.equalsIgnoreCase("Lenovo A288t")) {
                if (model.equalsIgnoreCase("Lenovo K900")) {
                    return -3;
                } else if (model.equalsIgnoreCase("Lenovo Idea TabA1020-T")) {
                    return -3;
                }
                return 0;
            }
            return -3;
        }
        // Reached only for manufacturers not handled above: model T9200 gets -2 whatever its
        // manufacturer, and U9200 and U9500 also get -2.
        if (!model.equalsIgnoreCase("T9200")) {
            if (model.equalsIgnoreCase("U9200")) {
                return -2;
            } else if (model.equalsIgnoreCase("U9500")) {
                return -2;
            } else if (manufacturer.equalsIgnoreCase("MEIZU")) {
                if (model.equalsIgnoreCase("M355")) {
                    return -8;
                }
                return 0;
            } else if (manufacturer.equalsIgnoreCase("XIAOMI")) {
                if (model.equalsIgnoreCase("HM NOTE 1TD")) {
                    return -6;
                }
                return 0;
            }
            // Coolpad models 7260A, 8297 and 9080W get -6; other Coolpad models get 0.
            if (manufacturer.equalsIgnoreCase("COOLPAD")) {
                return (model.equalsIgnoreCase("7260A")
                        || model.equalsIgnoreCase("Coolpad 8297")
                        || model.equalsIgnoreCase("Coolpad 9080W")) ? -6 : 0;
            } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                if (model.equalsIgnoreCase("HUAWEI T8950")) {
                    return -6;
                }
                return 0;
            } else if (!manufacturer.equalsIgnoreCase("ZTE") && !manufacturer.equalsIgnoreCase("BRCM")) {
                return 0;
            }
            // ZTE V768 gets -1 and X501_USA_Cricket gets -4 under either ZTE or BRCM.
            if (model.equalsIgnoreCase("ZTE V768")) {
                return -1;
            } else if (model.equalsIgnoreCase("X501_USA_Cricket")) {
                return -4;
            }
            return 0;
        }
        return -2;
    }

    // True for devices that get the alternate command encoding
    static boolean isSpecialDevice() {
        // Returns true if the model is in this list or either inherited profile flag is set;
        // CardSwipeReader stores the result and passes it to ToneEncoder.buildCommand to choose
        // the encoding.
        if (!model.equalsIgnoreCase("MB860") && !model.equalsIgnoreCase("MB855")
                && !model.equalsIgnoreCase("MT870") && !model.equalsIgnoreCase("DROID2")
                && !model.equalsIgnoreCase("ME722") && !model.equalsIgnoreCase("DROIDX")
                && !model.equalsIgnoreCase("DROID X2") && !model.equalsIgnoreCase("XT882")
                && !model.equalsIgnoreCase("U9200") && !model.equalsIgnoreCase("ST25i")
                && !model.equalsIgnoreCase("LT22i") && !model.equalsIgnoreCase("LG-LS970")
                && !specialMinVolumeModel && !specialLowVolumeModel) {
            return false;
        }
        return true;
    }

}
