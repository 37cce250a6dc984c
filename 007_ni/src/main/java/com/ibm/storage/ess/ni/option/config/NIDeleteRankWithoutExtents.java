package com.ibm.storage.ess.ni.option.config;

/**
 * Deletes only ranks without extents.
 */
public class NIDeleteRankWithoutExtents extends NIDeleteRankOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIDeleteRankWithoutExtents option = new NIDeleteRankWithoutExtents();

    private NIDeleteRankWithoutExtents() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "WithoutExtents";
    }
}
