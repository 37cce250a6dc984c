package com.ibm.csm.server.openswap;

import java.util.Collection;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * Reports on what the AIX hosts did with the configuration of a session.
 */
public interface ConfigurationHandler<P> {

    /** @return the result of a load the hosts carried out */
    RMCmdResult configurationLoaded(OngoingConfiguration<P> configuration);

    /** @return the results per failed pair of a load */
    Collection<CmdResult> configurationLoadFailed(Configuration<?> configuration);

    /** A load failed before the hosts answered */
    void configurationLoadFailed(ConfigurationException exception);

    /** @return the results per pair that a purge left on the hosts */
    Collection<CmdResult> configurationPurgeFailed(Configuration<?> configuration);

    /** Writes a message to the console log */
    void consoleMessage(String msgID, String... inserts);
}
