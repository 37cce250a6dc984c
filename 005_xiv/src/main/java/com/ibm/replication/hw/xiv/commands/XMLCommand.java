package com.ibm.replication.hw.xiv.commands;

import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.io.Response;

import java.util.Collection;

/**
 * A command sent as one XML line; T is what its reply is turned into.
 */
public interface XMLCommand<T> {

    String getCLIName();

    Collection<? extends Option> getParameters();

    T processResponse(Response response) throws XIVException;
}
