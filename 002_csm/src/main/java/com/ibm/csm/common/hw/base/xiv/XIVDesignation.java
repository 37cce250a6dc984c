package com.ibm.csm.common.hw.base.xiv;

/**
 * The designation of a mirror peer on an XIV box.
 */
public enum XIVDesignation {
    Primary, Secondary, Master, SMaster;

    /**
     * The constant whose name equals the text, ignoring case and taking a space for '_';
     * null for any other text or none.
     */
    public static XIVDesignation fromText(String text) {
        if (text != null) {
            String name = text.trim().replace(' ', '_');
            for (XIVDesignation value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return null;
    }
}
