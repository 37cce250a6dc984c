package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NICECNetworkPort;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;

/**
 * A network port of a CEC (a server of the storage facility) and its IP address, which may change.
 */
public class NICECNetworkPortImpl extends NIResourceImpl implements NICECNetworkPort {
    private static final long serialVersionUID = 1L;

    private final NIIOPortID id;
    private String ipAddress;

    public NICECNetworkPortImpl(NIIOPortID id, String ipAddress) {
        this.id = id;
        this.ipAddress = ipAddress;
    }

    public NIIOPortID getID() {
        return id;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        addChangedMethod("setIPAddress");
    }
}
