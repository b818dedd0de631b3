package com.ralnenor.util;

public final class StringUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isBlank(String string) {
        return string == null || string.trim().length() == 0;
    }

    /**
     * True when every character is a digit; false for null or an empty string.
     */
    public static boolean isNumeric(String string) {
        if (isEmpty(string)) {
            return false;
        }
        for (char c : string.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
}
