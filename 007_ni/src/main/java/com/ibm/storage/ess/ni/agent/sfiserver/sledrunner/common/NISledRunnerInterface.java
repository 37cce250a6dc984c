package com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.common;

import com.ibm.storage.ess.ni.exception.NITimeoutServerException;

import java.util.HashMap;
import java.util.Map;

/**
 * The way to the sled runner, the storage facility's process that keeps the I/O priority
 * (performance group) settings: a request's bytes go in, the answer's bytes come back. One
 * interface of each kind is shared; its users hold its lock so each request gets its own answer.
 */
public abstract class NISledRunnerInterface {
    private static final Map<Class, NISledRunnerInterface> INTERFACES = new HashMap<Class, NISledRunnerInterface>();

    public static synchronized NISledRunnerInterface getSledRunnerInterface(Class kind) {
        NISledRunnerInterface sledRunner = INTERFACES.get(kind);
        if (sledRunner == null) {
            try {
                sledRunner = (NISledRunnerInterface) kind.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no sled runner interface " + kind.getName(), e);
            }
            INTERFACES.put(kind, sledRunner);
        }
        return sledRunner;
    }

    /** Connects, if not yet connected (or anew, with reconnect); false where the sled runner can't be reached. */
    public abstract boolean connect(boolean reconnect);

    public abstract byte[] sendRequest(byte[] request) throws NITimeoutServerException;
}
