package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.PasswordCredentials;
import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.io.Response;

import javax.security.auth.login.FailedLoginException;

/**
 * Checks a user name and password against the device: the command is sent with these credentials
 * instead of the client's.
 */
public class ValidateCredentials extends XIVCommand {

    private static final String NAME = "user_validate";

    /** The device's answer to credentials it refuses: a failure of this command, not of the connection's login. */
    private static final String CODE_REFUSED = "USER_VALIDATION_FAILED";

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

    /** Refused credentials fail the command with the refused login as its cause. */
    @Override
    public String processResponse(Response response) throws XIVException {
        if (CODE_REFUSED.equals(response.getCode())) {
            throw new XIVCommandException(CODE_REFUSED, response.getMessage(), new FailedLoginException(response.getMessage()));
        }
        return super.processResponse(response);
    }
}
