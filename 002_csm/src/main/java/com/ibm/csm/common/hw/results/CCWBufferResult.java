package com.ibm.csm.common.hw.results;

import com.ibm.ess.api.client.CCWBuffer;

/**
 * The channel command buffer a command was built into, for a host to issue it.
 */
public class CCWBufferResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private CCWBuffer ccwBuffersLocal;

    public CCWBufferResult(CCWBuffer ccwBuffersLocal) {
        super("IWNH1000I", new String[0]);
        this.ccwBuffersLocal = ccwBuffersLocal;
    }

    public CCWBuffer getCcwBuffersLocal() {
        return ccwBuffersLocal;
    }
}
