package com.ibm.replication.util;

/**
 * Character checks of names and values that users enter.
 */
public final class Validation {

    /** Characters that would break the XML, HTML or command lines a name ends up in. */
    private static final String UNSAFE = "<>\"'&\\";

    private Validation() {
    }

    /**
     * Names such as groups and locations: any printable text without {@code < > " ' & \}.
     */
    public static boolean isValidChars(String text) {
        if (text == null) {
            return false;
        }
        for (char c : text.toCharArray()) {
            if (Character.isISOControl(c) || UNSAFE.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Session names: letters, digits, '_', '-' and '.', at least one character.
     */
    public static boolean isValidSessionNameChars(String name) {
        return isWord(name);
    }

    /**
     * Property names: letters, digits, '_', '-' and '.', at least one character.
     */
    public static boolean isValidPropertyName(String name) {
        return isWord(name);
    }

    /**
     * Property values: one line of text (no control characters other than tab).
     */
    public static boolean isValidValueChars(String value) {
        if (value == null) {
            return false;
        }
        for (char c : value.toCharArray()) {
            if (Character.isISOControl(c) && c != '\t') {
                return false;
            }
        }
        return true;
    }

    private static boolean isWord(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
