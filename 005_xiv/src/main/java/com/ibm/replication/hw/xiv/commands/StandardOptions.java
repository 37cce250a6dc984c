package com.ibm.replication.hw.xiv.commands;

/**
 * Options shared by many commands.
 */
public final class StandardOptions {

    private static final NameValueOption CONFIRMATION = new NameValueOption("confirm", "yes");

    private StandardOptions() {
    }

    /**
     * Answers yes to the confirmation the device would otherwise ask for.
     */
    public static Option confirmationOption() {
        return CONFIRMATION;
    }
}
