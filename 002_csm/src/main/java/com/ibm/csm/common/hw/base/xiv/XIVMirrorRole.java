package com.ibm.csm.common.hw.base.xiv;

/**
 * The role of a mirror peer on an XIV box.
 */
public enum XIVMirrorRole {
    Master, Slave, sMaster;

    /**
     * The constant whose name equals the text, ignoring case and taking a space for '_';
     * null for any other text or none.
     */
    public static XIVMirrorRole fromText(String text) {
        if (text != null) {
            String name = text.trim().replace(' ', '_');
            for (XIVMirrorRole value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return null;
    }
}
