package com.ibm.csm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Converts text between Unicode and its ASCII form, where each character above 0x7F is written as
 * a Java escape backslash-u followed by four hex digits.
 */
public class EncodingUtils {

    /**
     * @return the text with its backslash-u escapes turned back into characters; null for null
     */
    public static String asciiToUnicode(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'u' && isHex(s, i + 2, i + 6)) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
            }
            else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * @return the text with each character above 0x7F written as a backslash-u escape; null for null
     */
    public static String unicodeToAscii(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7F) {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return the text of a form-encoded (application/x-www-form-urlencoded, UTF-8) string
     */
    public static String decodeFormEncodedString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static boolean isHex(String s, int from, int to) {
        if (to > s.length()) {
            return false;
        }
        for (int i = from; i < to; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
