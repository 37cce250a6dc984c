package com.ibm.replication.hw.xiv;

/**
 * Timeouts of the xiv client, read once from system properties:
 * {@code xiv.command.timeout.secs} (how long the client waits for a reply, default 300) and
 * {@code xiv.timeout.secs} (the timeout sent to the device with each command, default 240).
 */
public class XIVProperties {

    private static XIVProperties cached;

    private final long commandTimeoutSecs;

    private final long timeoutByXIVInSecs;

    private XIVProperties() {
        commandTimeoutSecs = Long.getLong("xiv.command.timeout.secs", 300);
        timeoutByXIVInSecs = Long.getLong("xiv.timeout.secs", 240);
    }

    public static synchronized XIVProperties readCachedXIVProperties() {
        if (cached == null) {
            cached = new XIVProperties();
        }
        return cached;
    }

    public long getCommandTimeoutSecs() {
        return commandTimeoutSecs;
    }

    public long getTimeoutByXIVInSecs() {
        return timeoutByXIVInSecs;
    }
}
