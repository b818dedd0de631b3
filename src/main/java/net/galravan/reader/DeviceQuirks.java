/*
 * Derives device-specific audio settings from Build.MANUFACTURER and Build.MODEL, both uppercased
 * once at class load. The static block fixes needsHtcVolumeFix and needsExtendedDelay.
 * getVolumeOffset and isSpecialDevice are evaluated on every call from the same strings and from
 * flags inherited from DeviceQuirks2. AudioSwipeReader uses the results: the offset lowers its
 * target music volume, the special-device test sets its skip-check value, and needsExtendedDelay
 * makes it discard a second of recording before playing a command. Unmatched Motorola models get
 * offset -3, and other unmatched devices get 0.
 */
package net.galravan.reader;

import android.os.Build;

import java.util.Locale;

final class DeviceQuirks extends DeviceQuirks2 {
    /**
     * Uppercasing uses Locale.ENGLISH so the result does not depend on the device locale; the
     * comparisons below ignore case anyway.
     */
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
    private static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
    static boolean needsHtcVolumeFix;
    static boolean needsExtendedDelay;

    static {
        // Result is not used.
        model.equalsIgnoreCase("ZTE N881E");

        // This is true for every device whose manufacturer is HTC and for the listed models of
        // other makers.
        needsHtcVolumeFix = manufacturer.equalsIgnoreCase("HTC") || model.equalsIgnoreCase("ZTE-U V880") || model.equalsIgnoreCase("GT-I9100G") || model.equalsIgnoreCase("GT-I8268") || model.equalsIgnoreCase("Lenovo A60") || model.equalsIgnoreCase("Lenovo A288t") || model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("HM NOTE 1TD");

        if (!model.equalsIgnoreCase("HTC One") && !model.equalsIgnoreCase("HTC One S") && !model.equalsIgnoreCase("HTC One X") && !model.equalsIgnoreCase("HTC Wildfire") && !model.equalsIgnoreCase("HTC T328w") && !model.equalsIgnoreCase("HTC T528w") && !model.equalsIgnoreCase("HTC S720t") && !model.equalsIgnoreCase("HTC Z560e") && !model.equalsIgnoreCase("HTC 603e") && !model.equalsIgnoreCase("HTC 802t") && !model.equalsIgnoreCase("HTC X920e") && !model.equalsIgnoreCase("HTC6435LVW") && !model.equalsIgnoreCase("GT-I9082i")) {
            // Result is not used.
            model.equalsIgnoreCase("GT-I9128");
        }

        // AudioSwipeReader.drainRecording reads this and throws away one second of input on these
        // models after recording starts.
        needsExtendedDelay = model.equalsIgnoreCase("HTC Wildfire") || model.equalsIgnoreCase("TOOKY T85") || model.equalsIgnoreCase("TOOKY T1982") || model.equalsIgnoreCase("HYUNDAI H6") || model.equalsIgnoreCase("Lenovo A360") || model.equalsIgnoreCase("Lenovo A680") || model.equalsIgnoreCase("Lenovo A690") || model.equalsIgnoreCase("Lenovo S880") || model.equalsIgnoreCase("HUAWEI C8800") || model.equalsIgnoreCase("HUAWEI C8812") || model.equalsIgnoreCase("P-02D") || model.equalsIgnoreCase("P-07C") || model.equalsIgnoreCase("ACER-A500");
    }

    /**
     * Returns zero or a negative step count, which AudioSwipeReader adds to the maximum music
     * volume. Non-Motorola makers are handled inside the first block and Motorola (manufacturer
     * motorola, moto or mot) after it. Within each group, the first matching test decides.
     */
    static int getVolumeOffset() {
        if (!manufacturer.equalsIgnoreCase("motorola") && !manufacturer.equalsIgnoreCase("moto")
                && !manufacturer.equalsIgnoreCase("mot")) {
            if (manufacturer.equalsIgnoreCase("samsung")) {
                // The Samsung group flags come from DeviceQuirks2; order matters, since a model in
                // more than one group gets the first matching offset.
                if (isSamsungGroupA || isSamsungGroupB || isSamsungGroupC || isSamsungGroupD
                        || model.equalsIgnoreCase("GT-S7568")
                        || model.equalsIgnoreCase("SCH-R930")
                        || model.equalsIgnoreCase("GT-I9082i")) {
                    return -1;
                }

                if (isSamsungNote || model.equalsIgnoreCase("GT-I9103")
                        || model.equalsIgnoreCase("SGH-T759")
                        || model.equalsIgnoreCase("GT-I9128")) {
                    return -2;
                }

                if (model.equalsIgnoreCase("GT-S5570I") || isSamsungN900) {
                    return -3;
                }

                if (model.equalsIgnoreCase("Galaxy Nexus")) {
                    return -3;
                }
            } else {
                if (manufacturer.equalsIgnoreCase("HTC")) {
                    if (model.equalsIgnoreCase("HTC One")) {
                        return -2;
                    }

                    if (model.equalsIgnoreCase("HTC 603e")
                            || model.equalsIgnoreCase("HTC 603e")
                            || model.equalsIgnoreCase("HTC M8t")) {
                        return -3;
                    }
                } else if (manufacturer.equalsIgnoreCase("Sony")) {
                    if (model.equalsIgnoreCase("S36H")) {
                        return -1;
                    }
                } else if (manufacturer.equalsIgnoreCase("Lenovo")) {
                    if (model.equalsIgnoreCase("Lenovo A288t")
                            || model.equalsIgnoreCase("Lenovo K900")) {
                        return -3;
                    }

                    if (model.equalsIgnoreCase("Lenovo Idea TabA1020-T")) {
                        return -3;
                    }
                } else {
                    // This is reached for any maker not handled above, so these three models get
                    // -2 whatever their manufacturer string, before the maker-specific checks.
                    if (model.equalsIgnoreCase("T9200")
                            || model.equalsIgnoreCase("U9200")
                            || model.equalsIgnoreCase("U9500")) {
                        return -2;
                    }

                    if (manufacturer.equalsIgnoreCase("MEIZU")) {
                        if (model.equalsIgnoreCase("M355")) {
                            // This is the largest reduction here: with a maximum of 15, the target
                            // becomes 7.
                            return -8;
                        }
                    } else if (manufacturer.equalsIgnoreCase("XIAOMI")) {
                        if (model.equalsIgnoreCase("HM NOTE 1TD")) {
                            return -6;
                        }
                    } else if (manufacturer.equalsIgnoreCase("COOLPAD")) {
                        if (model.equalsIgnoreCase("7260A")
                                || model.equalsIgnoreCase("Coolpad 8297")
                                || model.equalsIgnoreCase("Coolpad 9080W")) {
                            return -6;
                        }
                    } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                        if (model.equalsIgnoreCase("HUAWEI T8950")) {
                            return -6;
                        }
                    } else if (manufacturer.equalsIgnoreCase("ZTE") || manufacturer.equalsIgnoreCase("BRCM")) {
                        if (model.equalsIgnoreCase("ZTE V768")) {
                            return -1;
                        }

                        if (model.equalsIgnoreCase("X501_USA_Cricket")) {
                            return -4;
                        }
                    }
                }
            }

            // Any non-Motorola device with no match keeps the full maximum volume.
            return 0;
        }

        // For Motorola devices, these three models get 0. milestone and XT702 get -4, and MB525,
        // DROIDX and MT870 get -2. Every other Motorola model gets -3; for example, MB860 with a
        // maximum of 15 targets 12.
        if (!model.equalsIgnoreCase("MT620")
                && !model.equalsIgnoreCase("MT680")
                && !model.equalsIgnoreCase("Nexus 6")) {
            if (model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("XT702")) {
                return -4;
            }

            if (!model.equalsIgnoreCase("MB525") && !model.equalsIgnoreCase("DROIDX")) {
                return !model.equalsIgnoreCase("MT870") && !model.equalsIgnoreCase("XT702")
                        ? -3
                        : -2;
            }

            return -2;
        }

        return 0;
    }

    /**
     * AudioSwipeReader stores this as its skip-check value unless its caller passed true, which
     * forces false. The last two terms are flags inherited from DeviceQuirks2.
     */
    static boolean isSpecialDevice() {
        return model.equalsIgnoreCase("MB860")
                || model.equalsIgnoreCase("MB855")
                || model.equalsIgnoreCase("MT870")
                || model.equalsIgnoreCase("DROID2")
                || model.equalsIgnoreCase("ME722")
                || model.equalsIgnoreCase("DROIDX")
                || model.equalsIgnoreCase("DROID X2")
                || model.equalsIgnoreCase("XT882")
                || model.equalsIgnoreCase("U9200")
                || model.equalsIgnoreCase("ST25i")
                || model.equalsIgnoreCase("LT22i")
                || model.equalsIgnoreCase("LG-LS970")
                || isSamsungN900
                || isSamsungGroupA;
    }
}
