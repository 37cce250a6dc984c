package com.ibm.storage.ess.ni.communication.extensions.reliable;

import com.ibm.storage.ess.ni.command.extensions.NICommand;

/**
 * Collects the responses to a group of commands sent together, one slot a command (a failed send
 * puts a null response in its slot). The waiter synchronizes on this object and waits; the last
 * response wakes it.
 */
public class NIGroupCTB {

    private final NICommand[] responses;

    private final boolean[] answered;

    private int pending;

    public NIGroupCTB(NICommand[] commands) {
        responses = new NICommand[commands.length];
        answered = new boolean[commands.length];
        pending = commands.length;
    }

    public synchronized void processResponse(NICommand response, int index) {
        responses[index] = response;
        if (!answered[index]) {
            answered[index] = true;
            pending--;
        }
        if (pending == 0) {
            notifyAll();
        }
    }

    /** True once every command of the group has its response. */
    public synchronized boolean getSuccess() {
        return pending == 0;
    }

    public synchronized NICommand[] getResponses() {
        return responses.clone();
    }
}
