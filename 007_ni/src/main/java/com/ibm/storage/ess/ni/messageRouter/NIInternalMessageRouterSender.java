/*
 * Sends a batch of commands, each through its own communicator, and collects the replies, matched
 * by command ID, under one shared deadline. send is synchronized on the single instance, so
 * batches never interleave and the nextID counter hands out distinct numbers.
 */
package com.ibm.storage.ess.ni.messageRouter;

import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NIMRCommandCommunicator;
import com.ibm.storage.ess.ni.messageRouter.common.NIESSNIConstants;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;


/**
 * Sends commands to the command agents of other servers and waits for their replies. A command
 * without a return address gets the response channel of this server.
 */
public class NIInternalMessageRouterSender {
    private static final NIInternalMessageRouterSender INSTANCE = new NIInternalMessageRouterSender();

    private long nextID = 1;

    public static NIInternalMessageRouterSender getInstance() {
        return INSTANCE;
    }

    /**
     * The replies, in the order of the commands; a command that got no reply within the
     * milliseconds, or could not be delivered, has null.
     */
    public synchronized NICommand[] send(NICommand[] commands, long timeoutMillis) {
        NICommand[] replies = new NICommand[commands.length];
        NIMRCommandCommunicator[] communicators = new NIMRCommandCommunicator[commands.length];
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].getAddress().getReturnAddress() == null) {
                commands[i].getAddress().setReturnAddress(new NIMessageRouterAddress(
                        NIESSNIConstants.CHANNEL_HMC_RESPONSE, NIMessageRouterMetaData.getEssServerName()));
            }
            // A zero command ID counts as unassigned; only those get the next number, so preset
            // IDs are kept and replies can still be matched.
            if (commands[i].getID() != null && commands[i].getID().getCommandID() == 0) {
                commands[i].getID().setCommandID(nextID++);
            }
            communicators[i] = new NIMRCommandCommunicator(commands[i].getAddress().getReturnAddress());
            // A failed send nulls the communicator, which the wait loop skips, leaving that reply
            // null.
            if (!communicators[i].send(commands[i])) {
                communicators[i] = null;
            }
        }
        // One deadline covers the whole batch: with 1000 ms and the first reply taking 700, the
        // later commands share the remaining 300.
        long end = System.currentTimeMillis() + timeoutMillis;
        for (int i = 0; i < commands.length; i++) {
            while (communicators[i] != null && replies[i] == null) {
                long left = end - System.currentTimeMillis();
                // Once the deadline passes, every reply still missing stays null and the rest of
                // the batch is not waited for.
                if (left <= 0) {
                    return replies;
                }
                NICommand reply;
                try {
                    reply = communicators[i].receive(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it after the partial
                    // result returns.
                    Thread.currentThread().interrupt();
                    return replies;
                } catch (NIMessageRouterException e) {
                    return replies;
                }
                // Null from receive ends the wait for the whole batch, not just this command.
                if (reply == null) {
                    return replies;
                }
                // A reply may answer any command of the batch, so it is matched by ID against all
                // of them; a reply matching none is dropped and the loop reads again.
                for (int j = 0; j < commands.length; j++) {
                    if (replies[j] == null && reply.getID() != null && reply.getID().equals(commands[j].getID())) {
                        replies[j] = reply;
                    }
                }
            }
        }
        return replies;
    }
}
