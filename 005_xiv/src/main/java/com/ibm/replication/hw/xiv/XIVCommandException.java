package com.ibm.replication.hw.xiv;

/**
 * The device refused or failed a command; the command result is the device's completion code.
 */
public class XIVCommandException extends XIVException {

    private static final long serialVersionUID = 1L;

    private final String commandResult;

    public XIVCommandException(String title, String message) {
        super(message);
        this.commandResult = title;
    }

    public XIVCommandException(String title, String message, Throwable cause) {
        super(message, cause);
        this.commandResult = title;
    }

    public String getCommandResult() {
        return commandResult;
    }

    @Override
    public String getMessage() {
        return commandResult + ": " + super.getMessage();
    }
}
