package com.ibm.csm.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Command timestamps are written as yyyy-MM-dd HH:mm:ss.SSS and read back with
 * parseFormattedDate.
 */
public class RMUtil {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final String FORMAT_NO_MS_TZ = "yyyy-MM-dd HH:mm:ss z";

    /**
     * @return the current time as a command timestamp
     */
    public static String getFormattedDate() {
        return getFormattedDate(new Date());
    }

    /**
     * @return the date as a command timestamp (yyyy-MM-dd HH:mm:ss.SSS); null for null
     */
    public static String getFormattedDate(Date date) {
        return date == null ? null : new SimpleDateFormat(FORMAT).format(date);
    }

    /**
     * @return the timestamp's date, or null when it is null or not a command timestamp
     */
    public static Date parseFormattedDate(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(FORMAT).parse(timestamp);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return the date and time without milliseconds, in the style of the locale
     */
    public static String getFormattedDateNoMs(Date date, Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                locale == null ? Locale.getDefault() : locale).format(date);
    }

    /**
     * @return the date without milliseconds, with the time zone (yyyy-MM-dd HH:mm:ss z)
     */
    public static String getFormattedDateNoMsWithTZ(Date date) {
        return date == null ? null : new SimpleDateFormat(FORMAT_NO_MS_TZ).format(date);
    }

    /**
     * @return the inserts of a message with the date (as a command timestamp, with milliseconds)
     *         put before them
     */
    public static String[] insertDateWithMillis(String[] inserts, Date date) {
        int n = inserts == null ? 0 : inserts.length;
        String[] out = new String[n + 1];
        out[0] = getFormattedDate(date == null ? new Date() : date);
        if (n > 0) {
            System.arraycopy(inserts, 0, out, 1, n);
        }
        return out;
    }
}
