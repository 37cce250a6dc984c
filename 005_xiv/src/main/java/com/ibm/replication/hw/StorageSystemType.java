package com.ibm.replication.hw;

/**
 * Kinds of storage systems, with the device type name the element catalog uses for each.
 */
public enum StorageSystemType {
    ESS800("ESS", "2105"),
    DS6000("DS6000", "1750"),
    DS8000("DS8000", "2107"),
    SVC("SVC", null),
    XIV("XIV", null);

    private final String type;

    private final String cuType;

    StorageSystemType(String type, String cuType) {
        this.type = type;
        this.cuType = cuType;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the control unit (machine) type of an ESS kind, else null
     */
    public String getCUType() {
        return cuType;
    }
}
