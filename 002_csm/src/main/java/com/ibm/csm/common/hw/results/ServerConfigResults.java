/*
 * Adds an array of server configurations to a hardware command result. The array is given with the
 * message key at construction and read back through one getter.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The connections to storage systems a hardware manager knows.
 */
public class ServerConfigResults extends HWCmdResult {

    private static final long serialVersionUID = 1L;

    /**
     * Empty by default, so the message-only constructor yields no configurations rather than null.
     */
    private ServerConfig[] serverConfig = new ServerConfig[0];

    public ServerConfigResults(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public ServerConfigResults(ServerConfig[] serverConfig, String msgKey, String[] inserts) {
        super(msgKey, inserts);
        this.serverConfig = serverConfig;
    }

    public ServerConfig[] getServerConfig() {
        return serverConfig;
    }
}
