/*
 * Lists the supported reader kinds, each with a numeric code. Turns a code back into a kind, using
 * a fallback chosen by the caller, and gives each kind a display name.
 */
package com.ralnenor.models;

public enum ReaderType {
    AUTO_DETECT(0),
    SHUTTLE_READER(1),
    RAMBLER_READER(2),
    WALKER_READER(3);


    int code;

    /**
     * Returns a separate copy, so a caller can change the array without affecting later calls.
     */
    public static ReaderType[] copyValues() {
        return values().clone();
    }

    ReaderType(int i) {
        code = i;
    }

    @Override
    public final String toString() {
        switch (this) {
            case SHUTTLE_READER:
                return "SHUTTLE";
            case RAMBLER_READER:
                return "RAMBLER";
            case WALKER_READER:
                return "WALKER";
            // AUTO_DETECT shares the label used for any other case.
            case AUTO_DETECT:
            default:
                return "NO READER";
        }
    }

    // Returns the reader type for the given code, or the fallback for an unknown code
    static ReaderType fromCode(int code, ReaderType fallback) {
        // Codes 0 to 3 match the constructor values; fromCode(5, SHUTTLE_READER) returns
        // SHUTTLE_READER.
        switch (code) {
            case 0:
                return AUTO_DETECT;
            case 1:
                return SHUTTLE_READER;
            case 2:
                return RAMBLER_READER;
            case 3:
                return WALKER_READER;
            default:
                return fallback;
        }
    }
}
