package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIIOPort;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;

/**
 * A host adapter port that is not a fibre channel port (an ESCON or a network port), with its
 * port type.
 */
public class NIPortImpl extends NIResourceImpl implements NIIOPort {
    private static final long serialVersionUID = 1L;

    private final NIIOPortID id;
    private final String location;
    private final int interfaceId;
    private final int state;
    private final int portType;

    public NIPortImpl(NIIOPortID id, String location, int interfaceId, int state, int portType) {
        this.id = id;
        this.location = location;
        this.interfaceId = interfaceId;
        this.state = state;
        this.portType = portType;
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

    public int getPortType() {
        return portType;
    }
}
