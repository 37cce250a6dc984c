package com.ibm.csm.common.hw.base;

import java.io.Serializable;

/**
 * The state of the connection a server of a high availability pair has to a storage system.
 */
public class HAStorageSystemConnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serverAddress;

    private final int state;

    public HAStorageSystemConnInfo(String serverAddress, int state) {
        this.serverAddress = serverAddress;
        this.state = state;
    }

    /** The connection state, as in {@link ServerConfig}. */
    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return serverAddress + "=" + ServerConfig.getStatus(state);
    }
}
