package com.ralnenor.util;

import java.util.Calendar;

/**
 * Expiry checks against {@link Clock}; a two-digit year is taken as 20YY. A card is good through
 * the last day of its expiry month.
 */
public final class ExpiryUtil {

    public static boolean isExpired(int year) {
        return fullYear(year) < Clock.now().get(Calendar.YEAR);
    }

    public static boolean isExpired(int year, int month) {
        Calendar now = Clock.now();
        int thisYear = now.get(Calendar.YEAR);
        return fullYear(year) < thisYear || (fullYear(year) == thisYear && month < now.get(Calendar.MONTH) + 1);
    }

    private static int fullYear(int year) {
        return year < 100 ? 2000 + year : year;
    }
}
