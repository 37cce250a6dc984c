/*
 * Holds a fibre channel port's ID, location, interface ID and state as fixed values, with the
 * topology as the one field that can change after construction.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIIOPort;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.option.config.NIFabricTopology;

/**
 * A fibre channel I/O port and the topology it is set to.
 */
public class NIFibreChannelPortImpl extends NIResourceImpl implements NIIOPort {
    private static final long serialVersionUID = 1L;

    private final NIIOPortID id;
    private final String location;
    private final int interfaceId;
    private final int state;
    private NIFabricTopology topology;

    public NIFibreChannelPortImpl(NIIOPortID id, String location, int interfaceId, int state, NIFabricTopology topology) {
        this.id = id;
        this.location = location;
        this.interfaceId = interfaceId;
        this.state = state;
        this.topology = topology;
    }

    public NIIOPortID getID() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public int getInterfaceId() {
        return interfaceId;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns the constructor's topology until setTopology replaces it.
     */
    public NIFabricTopology getTopology() {
        return topology;
    }

    /**
     * Replaces the topology and passes the setter's name to addChangedMethod; the other fields are
     * final and have no setters.
     */
    public void setTopology(NIFabricTopology topology) {
        this.topology = topology;
        addChangedMethod("setTopology");
    }
}
