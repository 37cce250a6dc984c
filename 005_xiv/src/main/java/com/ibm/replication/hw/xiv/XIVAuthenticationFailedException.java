package com.ibm.replication.hw.xiv;

/**
 * The device refused the user name and password sent with a command.
 */
public class XIVAuthenticationFailedException extends XIVException {

    private static final long serialVersionUID = 1L;

    public XIVAuthenticationFailedException(String title, String message) {
        super(title + ": " + message);
    }
}
