package com.ibm.csm.common.policy.status;

/**
 * A HyperSwap condition of a role pair, e.g. HyperSwap degraded. The message key is given by the
 * caller; the message is kept under the given ID.
 */
public class HyperswapMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public HyperswapMessage(String id, String msgKey) {
        super(id, id, msgKey);
    }

    public HyperswapMessage(String id, String msgKey, String sessionName) {
        super(id, id, msgKey, id, sessionName);
        setSessionName(sessionName);
    }

    public HyperswapMessage(String id, String msgKey, String[] inserts, String sessionName) {
        super(id, id, msgKey, inserts);
        setSessionName(sessionName);
    }
}
