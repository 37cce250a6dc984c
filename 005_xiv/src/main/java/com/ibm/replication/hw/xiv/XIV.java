package com.ibm.replication.hw.xiv;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Something that can be connected to a device.
 */
public interface XIV {

    void connect() throws IOException, TimeoutException, AuthenticationException, XIVException;
}
