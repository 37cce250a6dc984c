package com.ibm.replication.hw.xiv.io;

import com.ibm.replication.hw.xiv.XIVIOException;

/**
 * Dispatcher of a connection that is not connected: no reply will ever come.
 */
public class DisconnectedResponseDispatcher implements ResponseDispatcher {

    @Override
    public void registerForResponse(String commandID) {
    }

    @Override
    public Response waitFor(String commandID, long timeoutMillis) throws XIVIOException {
        throw new XIVIOException("Not connected, no response for command " + commandID);
    }

    @Override
    public void dispatch(Response response) {
    }

    @Override
    public void shutdown() {
    }
}
