package com.ibm.storage.ess.ni.identifiers;

/**
 * Identifies an ESCON port of a storage image by its port number.
 */
public class NIESCONPortID extends NIHostPortID {
    private static final long serialVersionUID = 1L;

    public NIESCONPortID(NIESSID ess, int portID) {
        super(ess, portID);
    }
}
