package com.ibm.storage.mdm.cli.rm;

/**
 * Makes a message text safe as a java.text.MessageFormat pattern.
 */
public final class FixMessageFormat {

    private FixMessageFormat() {
    }

    /**
     * @return the text with each lone single quote doubled, so that MessageFormat keeps it and
     *         still fills in the {n} inserts; null stays null
     */
    public static String fixPattern(String pattern) {
        return pattern == null ? null : com.ibm.storage.csm.gui.messages.FixMessageFormat.fixPattern(pattern);
    }
}
