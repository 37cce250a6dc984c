package com.ibm.storage.ess.ni.agent.sfiserver.ekm;

import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.results.NIResultImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the key server protocol an encryption group is to use, before the group is created:
 * process gives the result of each check, in order (a group needs a protocol).
 */
public class NIVerifyKeyServerProtocolCommandHandler {
    private final NIKeyServerProtocol protocol;

    public NIVerifyKeyServerProtocolCommandHandler(NIKeyServerProtocol protocol) {
        this.protocol = protocol;
    }

    public List process() {
        List results = new ArrayList();
        results.add(new NIResultImpl(protocol != null, protocol != null ? 0L : 2L));
        return results;
    }
}
