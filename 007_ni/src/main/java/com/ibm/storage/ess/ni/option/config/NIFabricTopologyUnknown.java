package com.ibm.storage.ess.ni.option.config;

/**
 * Unknown fabric topology.
 */
public class NIFabricTopologyUnknown extends NIFabricTopology {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIFabricTopologyUnknown Option = new NIFabricTopologyUnknown();

    private NIFabricTopologyUnknown() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "Unknown";
    }
}
