package com.ibm.csm.common.hw.base.xiv;

/**
 * The synchronization state of an XIV mirror.
 */
public enum XIVSyncState {
    Initializing, Synchronized, Unsynchronized, Consistent, Inconsistent, RPO_OK, RPO_Lagging, Change_Tracking, Unknown;

    /**
     * The constant whose name equals the text, ignoring case and taking a space for '_';
     * Unknown for any other text or none.
     */
    public static XIVSyncState fromText(String text) {
        if (text != null) {
            String name = text.trim().replace(' ', '_');
            for (XIVSyncState value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return Unknown;
    }
}
