package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies a fibre channel (FCP) port of a storage image by its port number.
 */
public class NIFCPPortID extends NIHostPortID {
    private static final long serialVersionUID = 1L;

    public NIFCPPortID(NIESSID ess, int portID) {
        super(ess, portID);
    }
}
