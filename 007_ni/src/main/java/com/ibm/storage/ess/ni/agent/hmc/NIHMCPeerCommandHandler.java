package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NITimeoutServerException;
import com.ibm.storage.ess.ni.messageRouter.NIInternalMessageRouterSender;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.common.NIESSNIConstants;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;

import java.lang.reflect.Method;

/**
 * Runs a service method on the peer HMC: the call goes as a command to the peer's command agent,
 * for the user of the command being processed, and its answer is waited for at most 60 seconds.
 */
public class NIHMCPeerCommandHandler {
    private static final NIHMCPeerCommandHandler INSTANCE = new NIHMCPeerCommandHandler();

    private static final long TIMEOUT = 60000L;

    public static NIHMCPeerCommandHandler getInstanceOf() {
        return INSTANCE;
    }

    /** What the method returned on the peer HMC; what it threw is thrown. */
    public Object execCommandInPeerHMC(Class service, String method, Class[] argTypes, Object[] args) throws Exception {
        Method m;
        try {
            m = service.getMethod(method, argTypes);
        } catch (Exception e) {
            throw new NIServerException(2, e.getMessage());
        }
        String self = NIMessageRouterMetaData.getEssServerName();
        NICommand command = new NICommand(m, args);
        command.setID(new NICommandID());
        command.getAddress().setDestinationAddress(new NIMessageRouterAddress(
                NIESSNIConstants.COMMAND_AGENT_HMC_PROCESS_CHANNEL_ID,
                NIESSNIConstants.HMC1_SERVER_NAME.equals(self) ? NIESSNIConstants.HMC2_SERVER_NAME
                        : NIESSNIConstants.HMC1_SERVER_NAME));
        command.getAddress().setReturnAddress(new NIMessageRouterAddress(NIESSNIConstants.CHANNEL_PEER_HMC_RESPONSE, self));
        if (Thread.currentThread() instanceof NICommandProcessor) {
            command.setAuthorizationInfo(((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo());
        }
        NICommand reply = NIInternalMessageRouterSender.getInstance().send(new NICommand[] { command }, TIMEOUT)[0];
        if (reply == null) {
            throw new NITimeoutServerException(0);
        }
        reply.checkException();
        return reply.retrieveResponseData();
    }
}
