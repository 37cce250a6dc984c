/*
 * Checks that commands sent through NIInternalMessageRouterSender reach the
 * NIManagementCommandAgent at their destination address and come back with the service's result or
 * exception. The agent at 2107-TEST0 is given an NIDiagnosticControlService proxy that throws
 * NIServerException code 5 for ids ending in 0 and otherwise returns a result whose code is the
 * length of the id's string form. A command sent to an address with no agent gets a null reply.
 * The agent is started before sending and stopped in finally.
 */
package com.ibm.storage.ess.ni.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.messageRouter.NIInternalMessageRouterSender;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/** A command sent over the message router runs on the services of the command agent at its address. */
class NIManagementCommandAgentTest {
    /**
     * Builds a warmstart command from the reflected service method with the box id as its only
     * argument, gives it a fresh command id, and sets its destination address (1, server).
     */
    private static NICommand warmstart(String server, NIESSID box) throws Exception {
        Method method = NIDiagnosticControlService.class.getMethod("warmstart", NIESSID.class);
        NICommand command = new NICommand(method, new Object[] { box });
        command.setID(new NICommandID());
        command.getAddress().setDestinationAddress(new NIMessageRouterAddress(1, server));
        return command;
    }

    @Test
    void commandIsAnsweredByTheAgentAtItsAddress() throws Exception {
        NIManagementCommandAgent lpar = new NIManagementCommandAgent(null, new NIMessageRouterAddress(1, "2107-TEST0")) {
        };
        lpar.getCommandAgent().setServiceClasses(new Object[] { Proxy.newProxyInstance(
                NIDiagnosticControlService.class.getClassLoader(), new Class<?>[] { NIDiagnosticControlService.class },
                (proxy, method, args) -> {
                    // For example, 2107-75NR570 ends in 0 and is refused with code 5, while
                    // 2107-75NR571 gets a result.
                    if (args[0].toString().endsWith("0")) {
                        throw new NIServerException(5, "busy");
                    }
                    return new NIResultImpl(true, args[0].toString().length());
                }) });
        lpar.start();
        try {
            NIESSID box = new NIESSID("2107-75NR571");
            // One call sends all three commands with a 5000L timeout; the replies come back in the
            // same order as the commands.
            NICommand[] replies = NIInternalMessageRouterSender.getInstance().send(
                    new NICommand[] { warmstart("2107-TEST0", box), warmstart("2107-TEST0", new NIESSID("2107-75NR570")),
                            warmstart("2107-NOBODY", box) }, 5000L);
            assertEquals(box.toString().length(), ((NIResultImpl) replies[0].retrieveResponseData()).getCode());
            // checkException rethrows the NIServerException raised by the service, with its code
            // kept.
            NIServerException refused = assertThrows(NIServerException.class, replies[1]::checkException);
            assertEquals(5, refused.getCode());
            // No agent listens at 2107-NOBODY, so that reply is null rather than an error.
            assertNull(replies[2]);
        } finally {
            lpar.stop();
        }
    }
}
