/*
 * Gives out the current time as Calendar copies from one lazily created instance.
 */
package com.ralnenor.util;

import java.util.Calendar;

public class Clock {

    protected Calendar calendar;
    private static Clock instance;

    protected static Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        return instance;
    }
    private Calendar copyCalendar() {
        // Callers get a clone, so changing the result never changes a calendar that has been set;
        // with none set, it is the current time.
        return calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
    }

    public static Calendar now() {
        return getInstance().copyCalendar();
    }
}
