package com.ibm.csm.common.hw.events;

import java.io.Serializable;

/**
 * Identifies one population of the element catalog with the elements of a storage system, and
 * tells whether it succeeded.
 */
public class ElementCatalogPopulationID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String boxName;

    private final boolean successful;

    public ElementCatalogPopulationID(String boxName, boolean successful) {
        this.boxName = boxName;
        this.successful = successful;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        return "ElementCatalogPopulationID[" + boxName + (successful ? ", successful]" : ", failed]");
    }
}
