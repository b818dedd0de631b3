package com.ralnenor;

import java.util.Calendar;

/**
 * Provides {@link java.util.Calendar} instances. If {@link #calendar} is set, a copy of it is
 * returned instead of the current time, which allows time-based tests.
 */
public class CalendarProvider
{
    private static CalendarProvider sInstance;
    protected Calendar calendar;

    /**
     * The instance is created on first use. Tests set calendar on this instance.
     */
    protected static CalendarProvider getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CalendarProvider();
        }
        return sInstance;
    }

    private Calendar copyCalendar()
    {
        // Returns a clone so that changes made by callers never alter the stored calendar. When
        // calendar is unset, each call returns the current time.
        return calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
    }

    public static Calendar getCalendar()
    {
        return getInstance().copyCalendar();
    }

}
