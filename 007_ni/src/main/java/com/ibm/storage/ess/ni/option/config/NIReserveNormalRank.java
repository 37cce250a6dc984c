package com.ibm.storage.ess.ni.option.config;

/**
 * Reserves a rank in normal state.
 */
public class NIReserveNormalRank extends NIReserveRankOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIReserveNormalRank option = new NIReserveNormalRank();

    private NIReserveNormalRank() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Normal";
    }
}
