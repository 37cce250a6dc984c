package com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.group;

import com.ibm.storage.ess.ni.identifiers.NIESSID;

import java.nio.charset.StandardCharsets;

/**
 * The sled runner's request for the performance groups of a storage image: the order and the
 * image's ID.
 */
public class NISledRunnerQueryPerfGroupRequest {
    /** The order of the performance group query. */
    static final byte QUERY_PERFORMANCE_GROUPS = 1;

    private final NIESSID ess;

    public NISledRunnerQueryPerfGroupRequest(NIESSID ess) {
        this.ess = ess;
    }

    public byte[] getRequestData() {
        byte[] id = ess.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[id.length + 1];
        data[0] = QUERY_PERFORMANCE_GROUPS;
        System.arraycopy(id, 0, data, 1, id.length);
        return data;
    }
}
