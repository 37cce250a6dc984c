package com.ibm.csm.common.hw.base;

/**
 * The unit a capacity is counted in: bytes (open systems volumes) or cylinders (count key data
 * volumes), with the unit text the element catalog stores and the unit a capacity is shown in by
 * default.
 */
public enum CapacityType {

    BYTES("Bytes", "GiB"),

    CYLINDERS("Cyls", "Cyls"),

    UNKNOWN("", "");

    private final String unitText;

    private final String defaultUnits;

    private CapacityType(String unitText, String defaultUnits) {
        this.unitText = unitText;
        this.defaultUnits = defaultUnits;
    }

    /** The unit text the element catalog stores for this type ("Bytes", "Cyls"). */
    public String getUnitText() {
        return unitText;
    }

    public String getDefaultUnits() {
        return defaultUnits;
    }

    /**
     * The type of a capacity unit text ("Bytes", "Cyls") or type name, ignoring case; UNKNOWN for
     * any other text or none.
     *
     * @param identifier the element the capacity is of, named in no result; kept for the callers
     */
    public static CapacityType fromString(String capacityType, String identifier) {
        if (capacityType != null) {
            for (CapacityType type : values()) {
                if (type != UNKNOWN && (type.unitText.equalsIgnoreCase(capacityType)
                        || type.name().equalsIgnoreCase(capacityType))) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
