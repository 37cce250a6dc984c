package com.ibm.csm.common.hw.base.xiv;

/**
 * Whether automatic failover of an XIV HyperSwap (HA) relationship is active.
 */
public enum XIVFailoverStatus {
    Active, Inactive, NA;

    /**
     * The constant whose name equals the text, ignoring case and taking a space for '_';
     * null for any other text or none.
     */
    public static XIVFailoverStatus fromText(String text) {
        if (text != null) {
            String name = text.trim().replace(' ', '_');
            for (XIVFailoverStatus value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return null;
    }
}
