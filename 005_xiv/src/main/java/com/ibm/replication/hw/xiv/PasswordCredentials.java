/*
 * An immutable pair of user name and password; XIVClient swaps whole objects of this type to
 * change the credentials it uses.
 */
package com.ibm.replication.hw.xiv;

/**
 * User name and password sent with every command.
 */
public class PasswordCredentials {

    private final String userName;

    private final String password;

    public PasswordCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
