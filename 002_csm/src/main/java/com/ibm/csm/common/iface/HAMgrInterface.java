/*
 * Declares the high-availability operations between an active server and a standby: assigning
 * either role, removing a server, reconnecting, taking over, checking a command before running it,
 * and reading the pair's status. Overview changes can be observed through a registered listener.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;

/**
 * Manages high availability: the standby server, takeover and the status of the pair.
 */
public interface HAMgrInterface {

    /**
     * Two overloads take the active server and port; the third takes only a target standby.
     */
    CmdResult setServerAsStandby(String activeServer, String haPort) throws CSMClientException;

    /**
     * Identical to the overload above except for the calledFromActive flag.
     */
    CmdResult setServerAsStandby(String activeServer, String haPort, boolean calledFromActive) throws CSMClientException;

    CmdResult setServerAsStandby(String targetStandby) throws CSMClientException;

    /**
     * Takes the standby's credentials, and the overload below also takes its port.
     */
    CmdResult setStandbyServer(String standbyServer, String standbyUsername, String standbyPassword) throws CSMClientException;

    CmdResult setStandbyServer(String standbyServer, String standbyUsername, String standbyPassword, String standbyPort) throws CSMClientException;

    CmdResult removeHaServer(HAServerInfo haServer) throws CSMClientException;

    RMCmdResult reconnect() throws CSMClientException;

    CmdResult haTakeover() throws CSMClientException;

    HAStatusResult getHAStatus() throws CSMClientException;

    CheckCmdResult checkCommand(String haCommand) throws CSMClientException;

    void addHaOverviewListener(HAOverviewListener listener) throws CSMClientException;
}
