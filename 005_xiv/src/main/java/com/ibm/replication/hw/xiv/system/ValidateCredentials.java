package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.PasswordCredentials;
import com.ibm.replication.hw.xiv.XIVCommand;

/**
 * Checks a user name and password against the device: the command is sent with these credentials
 * instead of the client's.
 */
public class ValidateCredentials extends XIVCommand {

    private static final String NAME = "user_validate";

    private final PasswordCredentials credentials;

    public ValidateCredentials(PasswordCredentials credentials) {
        super(NAME);
        if (credentials == null) {
            throw new IllegalArgumentException("credentials must not be null");
        }
        this.credentials = credentials;
    }

    public PasswordCredentials getCredentials() {
        return credentials;
    }
}
