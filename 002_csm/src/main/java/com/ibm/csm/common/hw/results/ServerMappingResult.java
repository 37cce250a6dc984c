package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The result of adding, changing, removing or testing the connection to a storage system: the
 * connection's configuration, the states of its connections and, for a discovery, a result per
 * storage system found.
 */
public class ServerMappingResult extends HWCmdResult {

    private static final long serialVersionUID = 1L;

    private ServerConfig serverConfig;

    private int[] connectionStates;

    private ServerMappingResult[] theResults;

    public ServerMappingResult() {
        super();
    }

    public ServerMappingResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** A successful test of the connections, with their states. */
    public ServerMappingResult(int[] connectionStates) {
        super("IWNH1000I", new String[0]);
        this.connectionStates = connectionStates;
    }

    public ServerMappingResult(String msgKey, String[] inserts, ServerMappingResult[] theResults) {
        super(msgKey, inserts);
        this.theResults = theResults;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public int[] getConnectionStates() {
        return connectionStates;
    }

    public void setConnectionStates(int[] connectionStates) {
        this.connectionStates = connectionStates;
    }

    public ServerMappingResult[] getTheResults() {
        return theResults;
    }
}
