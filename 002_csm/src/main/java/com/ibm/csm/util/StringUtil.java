package com.ibm.csm.util;

/**
 * String helpers.
 */
public class StringUtil {

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmptyAndNotNull(String s) {
        return !isEmptyOrNull(s);
    }

    /**
     * @return the string trimmed, or null for null
     */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * @return the canonical copy of the string, or null for null
     */
    public static String intern(String s) {
        return s == null ? null : s.intern();
    }
}
