/*
 * Holds an I/O enclosure's values as given at construction, all in final fields; only the ID and
 * the zHyperLink port list have getters in this class.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIIOEnclosure;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;
import java.util.List;

/**
 * An I/O enclosure with its zHyperLink ports.
 */
public class NIIOEnclosureImpl extends NIResourceImpl implements NIIOEnclosure {
    private static final long serialVersionUID = 1L;

    private final NIEnclosureID id;
    private final String locationCode;
    private final int rackNumber;
    private final String ecLevel;
    private final int enclosureNumber;
    private final int processorComplex;
    /**
     * The constructor's array itself, not a copy.
     */
    private final int[] interfaceIDs;
    private final int numEnclosureSlots;
    private final int state;
    private final int sfi;
    private final String logicalName;
    /**
     * A raw List kept by reference from the constructor and returned as is by getZHyperLinkPorts,
     * so changes through either reference show in both; its element type is not checked.
     */
    private final List zHyperLinkPorts;

    /**
     * Values are stored unchecked, nulls included.
     */
    public NIIOEnclosureImpl(NIEnclosureID id, String locationCode, int rackNumber, String ecLevel, int enclosureNumber, int processorComplex, int[] interfaceIDs, int numEnclosureSlots, int state, int sfi, String logicalName, List zHyperLinkPorts) {
        this.id = id;
        this.locationCode = locationCode;
        this.rackNumber = rackNumber;
        this.ecLevel = ecLevel;
        this.enclosureNumber = enclosureNumber;
        this.processorComplex = processorComplex;
        this.interfaceIDs = interfaceIDs;
        this.numEnclosureSlots = numEnclosureSlots;
        this.state = state;
        this.sfi = sfi;
        this.logicalName = logicalName;
        this.zHyperLinkPorts = zHyperLinkPorts;
    }

    public NIEnclosureID getID() {
        return id;
    }

    public List getZHyperLinkPorts() {
        return zHyperLinkPorts;
    }
}
