package com.ibm.storage.ess.ni.security.common;

/**
 * The form a password must have: at least the minimum length of the settings and at most 16
 * characters, letters and digits only, at least one of each, and not containing the user name.
 */
public final class NIPasswordRules {
    /** The longest password. */
    public static final int MAX_PASSWORD_LENGTH = 16;

    private static final String ALPHA_NUMERICS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private NIPasswordRules() {
    }

    /** The characters a password may hold. */
    public static String getAllowableAlphaNumerics() {
        return ALPHA_NUMERICS;
    }

    public static boolean isPasswordFormatValid(String password, String userName, int minLength) {
        if (password == null || password.length() < minLength || password.length() > MAX_PASSWORD_LENGTH) {
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (ALPHA_NUMERICS.indexOf(c) < 0) {
                return false;
            }
            letter |= Character.isLetter(c);
            digit |= Character.isDigit(c);
        }
        return letter && digit
                && (userName == null || userName.isEmpty() || !password.toLowerCase().contains(userName.toLowerCase()));
    }
}
