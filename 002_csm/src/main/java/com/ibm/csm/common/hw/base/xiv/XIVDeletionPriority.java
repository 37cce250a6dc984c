package com.ibm.csm.common.hw.base.xiv;

/**
 * The deletion priority of an XIV snapshot group: 0 (never deleted automatically) to 4 (deleted
 * first), or unknown.
 */
public enum XIVDeletionPriority {

    PRIORITY_0(0), PRIORITY_1(1), PRIORITY_2(2), PRIORITY_3(3), PRIORITY_4(4), PRIORITY_UNKNOWN(-1);

    private final int value;

    private XIVDeletionPriority(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /** The priority of a number; PRIORITY_UNKNOWN outside 0..4. */
    public static XIVDeletionPriority fromInt(int value) {
        for (XIVDeletionPriority priority : values()) {
            if (priority.value == value) {
                return priority;
            }
        }
        return PRIORITY_UNKNOWN;
    }

    /** The priority of a number or constant name given as text; PRIORITY_UNKNOWN for other text. */
    public static XIVDeletionPriority fromString(String text) {
        if (text == null) {
            return PRIORITY_UNKNOWN;
        }
        try {
            return fromInt(Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            for (XIVDeletionPriority priority : values()) {
                if (priority.name().equalsIgnoreCase(text.trim())) {
                    return priority;
                }
            }
            return PRIORITY_UNKNOWN;
        }
    }
}
