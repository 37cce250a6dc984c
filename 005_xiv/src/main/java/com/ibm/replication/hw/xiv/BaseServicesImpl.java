package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.commands.XMLCommand;

/**
 * Base of the services: runs commands on a connected node of the pool.
 */
public class BaseServicesImpl {

    private final ConnectionPool pool;

    public BaseServicesImpl(ConnectionPool pool) {
        this.pool = pool;
    }

    protected ConnectionPool getConnectionPool() {
        return pool;
    }

    protected <T> T executeCommand(XMLCommand<T> command) throws XIVException {
        return pool.executeCommand(command);
    }
}
