/*
 * Supplies a fresh Calendar for the current time, so date checks read the clock through one
 * method.
 */
package com.ralnenor.clock;

import java.util.Calendar;

public final class Clock {
    private static Clock instance;

    public static Calendar getCalendar() {
        if(instance == null) instance = new Clock();
        return Calendar.getInstance();
    }
}
