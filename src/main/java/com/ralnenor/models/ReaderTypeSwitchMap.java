/*
 * Static lookup table from each ReaderType ordinal to a case number: AUTO_DETECT 1, SHUTTLE_READER
 * 2, RAMBLER_READER 3, WALKER_READER 4. Slots for any other constants stay 0.
 */
package com.ralnenor.models;

/** Compiler-generated wrapper class to enable jump-table or hash-map switch instructions for enum binding. **/
class ReaderTypeSwitchMap {
    static final int[] $SwitchMap$com$ralnenor$models$ReaderType = new int[ReaderType.values().length];

    static {
        // Each assignment has its own try, so a constant missing from ReaderType at run time
        // leaves its slot 0 instead of failing class setup.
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
