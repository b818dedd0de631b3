/*
 * Holds the same ordinal-to-case table as ReaderTypeSwitchMap, AUTO_DETECT through WALKER_READER
 * numbered 1 to 4, with unlisted constants left at 0.
 */
package com.ralnenor.models;

/** Compiler-generated wrapper class to enable jump-table or hash-map switch instructions for enum binding. **/
class ReaderTypeSwitchMapAlt {
    static final int[] $SwitchMap$com$ralnenor$models$ReaderType = new int[ReaderType.values().length];

    static {
        // A NoSuchFieldError for one constant is caught on its own, so the remaining entries are
        // still filled.
        try {
            $SwitchMap$com$ralnenor$models$ReaderType[ReaderType.AUTO_DETECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ralnenor$models$ReaderType[ReaderType.SHUTTLE_READER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ralnenor$models$ReaderType[ReaderType.RAMBLER_READER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ralnenor$models$ReaderType[ReaderType.WALKER_READER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
