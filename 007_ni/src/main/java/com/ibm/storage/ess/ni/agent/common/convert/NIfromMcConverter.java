/*
 * Static helpers that read RMC data values as Java ints, longs, booleans, strings and arrays, and
 * convert times between Calendar and the text form of CALENDAR_FORMAT. toInteger and toBoolean go
 * through toLong, the hex readers go through toString, and the array readers apply the scalar
 * readers to each element, so a change to toLong or toString changes every reader built on it.
 */
package com.ibm.storage.ess.ni.agent.common.convert;

import com.ibm.rsct.util.CtArray;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtUint32;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Reads the values of RMC attributes and action outputs as Java values. A missing value (null)
 * reads as 0, false, an empty string or an empty array.
 */
public final class NIfromMcConverter {
    /** The form of a time in an RMC string attribute. */
    private static final String CALENDAR_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private NIfromMcConverter() {
    }

    public static int toInteger(CtDataType value) {
        // The cast keeps only the low 32 bits, so a CtUint32 of 4294967295 reads as -1.
        return (int) toLong(value);
    }

    public static long toLong(CtDataType value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof CtInt32) {
            return ((CtInt32) value).getData();
        }
        if (value instanceof CtUint32) {
            return ((CtUint32) value).getData();
        }
        // Any other type is read from its text; blank text gives 0 and text that is not a decimal
        // number throws NumberFormatException.
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    public static boolean toBoolean(CtDataType value) {
        // Any non-zero value is true, so 2 and -1 both read as true.
        return toLong(value) != 0;
    }

    public static String toString(CtDataType value) {
        if (value == null) {
            return "";
        }
        // A CtString gives its data; other types give their toString text.
        return value instanceof CtString ? ((CtString) value).getData() : value.toString();
    }

    /** A value written as hexadecimal digits, with or without 0x. */
    public static int toIntfromHexString(CtDataType value) {
        return (int) toLongfromHexString(value);
    }

    public static long toLongfromHexString(CtDataType value) {
        String text = toString(value);
        // Blank text reads as 0 rather than failing in parseLong.
        if (text.trim().isEmpty()) {
            return 0;
        }
        text = text.trim();
        if (text.startsWith("0x") || text.startsWith("0X")) {
            text = text.substring(2);
        }
        // After the prefix is stripped, "0x1A" parses as "1A", giving 26; text with non-hex digits
        // throws NumberFormatException.
        return Long.parseLong(text, 16);
    }

    public static int[] toIntegerArray(CtArray array) {
        if (array == null) {
            return new int[0];
        }
        // Each element goes through toInteger, so it follows the same null, type and text rules as
        // a single value.
        int[] result = new int[array.getElementCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toInteger(array.getData(i));
        }
        return result;
    }

    public static String[] toStringArray(CtArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.getElementCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toString(array.getData(i));
        }
        return result;
    }


    /** An empty or unreadable time gives null. */
    public static Calendar stringToCalendar(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // A new SimpleDateFormat per call means no instance is shared between threads, which
            // SimpleDateFormat does not support; parsing uses the default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(CALENDAR_FORMAT).parse(text.trim()));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public static String calendarToString(Calendar calendar) {
        // A null calendar writes as an empty string.
        return calendar == null ? "" : new SimpleDateFormat(CALENDAR_FORMAT).format(calendar.getTime());
    }
}
