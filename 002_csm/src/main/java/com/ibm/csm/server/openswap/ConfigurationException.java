package com.ibm.csm.server.openswap;

import com.ibm.csm.common.results.CmdResult;

/**
 * A configuration could not be set on the AIX hosts, or they report it wrong.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = -7201938475610293L;

    private final Configuration<?> configuration;
    private final CmdResult cmdResult;

    public ConfigurationException(String msgKey, String... inserts) {
        this(null, msgKey, inserts);
    }

    /**
     * @param configuration what the hosts answered, for per-pair results
     */
    public ConfigurationException(Configuration<?> configuration, String msgKey, String... inserts) {
        super(msgKey);
        this.configuration = configuration;
        this.cmdResult = new CmdResult(msgKey, inserts);
    }

    /** @return the configuration, or null if nothing was sent */
    public Configuration<?> getConfiguration() {
        return configuration;
    }

    public CmdResult getCmdResult() {
        return cmdResult;
    }
}
