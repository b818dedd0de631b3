/*
 * Server environment modes with int codes; assignByCode looks a mode up by array position, which
 * matches the codes only because they follow declaration order.
 */
package com.ralnenor.models;

public enum SuperUserMode {
    PRODUCTION(0),
    STAGING(1),
    BETA(2),
    CUSTOM(3);

    int code;

    SuperUserMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A code of 4 or more returns null, while a negative code throws
     * ArrayIndexOutOfBoundsException.
     */
    public static SuperUserMode assignByCode(int code) {
        if(code < SuperUserMode.values().length)
            return SuperUserMode.values()[code];
        return null;
    }
}
