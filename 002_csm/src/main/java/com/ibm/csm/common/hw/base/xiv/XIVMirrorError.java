package com.ibm.csm.common.hw.base.xiv;

/**
 * The error an XIV mirror reports.
 */
public enum XIVMirrorError {
    No_Error, Configuration_Error, Secondary_Pool_Exhausted, Master_Pool_Exhausted, No_Thin_Provisioning_Resources,
    Possible_Cons_Group_Membership_Mismatch, Mirror_is_Standby, Unknown;

    /**
     * The constant whose name equals the text, ignoring case and taking a space for '_';
     * Unknown for any other text or none.
     */
    public static XIVMirrorError fromText(String text) {
        if (text != null) {
            String name = text.trim().replace(' ', '_');
            for (XIVMirrorError value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return Unknown;
    }
}
