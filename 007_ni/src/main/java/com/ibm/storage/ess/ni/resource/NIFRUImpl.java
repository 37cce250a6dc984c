package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIFRU;
import com.ibm.storage.ess.ni.identifiers.NIFRUID;

/**
 * A field replaceable unit of a storage facility (an adapter, an interface card, an enclosure):
 * its ID (enclosure, serial and part number, location), EC and firmware level and state.
 */
public class NIFRUImpl extends NIResourceImpl implements NIFRU {
    private static final long serialVersionUID = 1L;

    private final NIFRUID id;
    private final String ecLevel;
    private final String firmwareLevel;
    private final int state;

    public NIFRUImpl(NIFRUID id, String ecLevel, String firmwareLevel, int state) {
        this.id = id;
        this.ecLevel = ecLevel;
        this.firmwareLevel = firmwareLevel;
        this.state = state;
    }

    public NIFRUID getID() {
        return id;
    }

    public String getECLevel() {
        return ecLevel;
    }

    public String getFirmwareLevel() {
        return firmwareLevel;
    }

    public int getState() {
        return state;
    }
}
