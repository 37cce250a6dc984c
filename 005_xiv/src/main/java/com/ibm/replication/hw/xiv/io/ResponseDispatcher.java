package com.ibm.replication.hw.xiv.io;

import com.ibm.replication.hw.xiv.XIVException;

import java.util.concurrent.TimeoutException;

/**
 * Hands the replies read from a connection to the commands waiting for them.
 */
public interface ResponseDispatcher {

    void registerForResponse(String commandID);

    Response waitFor(String commandID, long timeoutMillis) throws TimeoutException, XIVException;

    void dispatch(Response response);

    void shutdown();
}
