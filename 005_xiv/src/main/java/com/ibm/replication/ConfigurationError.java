package com.ibm.replication;

/**
 * The program is set up so that it cannot go on (for example, a key store it needs cannot be read).
 */
public class ConfigurationError extends Error {

    private static final long serialVersionUID = 1L;

    public ConfigurationError(String message) {
        super(message);
    }

    public ConfigurationError(String message, Throwable cause) {
        super(message, cause);
    }
}
