/*
 * Lists the supported card reader kinds, each with an int code. Codes map back to constants
 * through fromInteger, and each constant has a short log name and a public display name.
 */
package com.ralnenor.models;

public enum ReaderType {

    AUTO_DETECT(0),
    SHUTTLE_READER(1),
    RAMBLER_READER(2),
    WALKER_READER(3);

    public final int value;

    ReaderType(int value){
        this.value = value;
    }

    /**
     * Any code other than 0 to 3 returns defaultValue, which the caller may pass as null.
     */
    public static ReaderType fromInteger(int i, ReaderType defaultValue) {
        switch (i) {
            case 0:
                return AUTO_DETECT;
            case 1:
                return SHUTTLE_READER;
            case 2:
                return RAMBLER_READER;
            case 3:
                return WALKER_READER;
            default:
                return defaultValue;
        }
    }

    /**
     * AUTO_DETECT falls through to the default and prints "NO READER".
     */
    public String toString()
    {
        switch(this){
            case SHUTTLE_READER:  return "SHUTTLE";
            case RAMBLER_READER:  return "RAMBLER";
            case WALKER_READER:  return "WALKER";
            default: return "NO READER";
        }
    }

    public String getPublicName()
    {
        switch(this){
            case SHUTTLE_READER:  return "Shuttle";
            case RAMBLER_READER:  return "A100";
            case WALKER_READER:  return "A200";
            default: return "No Reader";
        }
    }

    /**
     * Counts every constant, AUTO_DETECT included, so the result is 4.
     */
    public int NumberOfReaderSupported(){
        return ReaderType.values().length;
    }

}
