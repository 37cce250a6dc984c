package com.ibm.storage.ess.ni.option.config;

/**
 * Unassigns a reserved rank.
 */
public class NIUnassignReservedRank extends NIUnassignRankOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIUnassignReservedRank option = new NIUnassignReservedRank();

    private NIUnassignReservedRank() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Reserved";
    }
}
