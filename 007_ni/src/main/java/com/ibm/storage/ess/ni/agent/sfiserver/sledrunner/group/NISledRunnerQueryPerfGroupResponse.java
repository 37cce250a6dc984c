/*
 * Decodes the sled runner's answer bytes into a return code and performance groups, each tagged
 * with the storage image given at construction. resolve must be called before the getters; until
 * then the code reads 0 and the group array is empty.
 */
package com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.group;

import com.ibm.storage.ess.ni.application.resource.NIPerformanceGroup;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.resource.NIPerformanceGroupImpl;

import java.nio.ByteBuffer;

/**
 * The sled runner's answer to the performance group query: a return code (0 for success), the
 * number of groups and each group's number, 4 bytes each.
 */
public class NISledRunnerQueryPerfGroupResponse {
    private final NIESSID ess;
    private int code;
    private NIPerformanceGroup[] performanceGroups = new NIPerformanceGroup[0];

    public NISledRunnerQueryPerfGroupResponse(NIESSID ess) {
        this.ess = ess;
    }

    public void resolve(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        code = buffer.getInt();
        // On a nonzero code the group array is left as it was, empty unless an earlier resolve
        // filled it.
        if (code == 0) {
            // ByteBuffer reads big-endian, and too few bytes throw BufferUnderflowException.
            // Example: 0,0,0,0 | 0,0,0,2 | 0,0,0,5 | 0,0,0,7 gives code 0 and groups 5 and 7.
            performanceGroups = new NIPerformanceGroup[buffer.getInt()];
            for (int i = 0; i < performanceGroups.length; i++) {
                performanceGroups[i] = new NIPerformanceGroupImpl(new NIPerformanceGroupID(ess, buffer.getInt()));
            }
        }
    }

    public int getCode() {
        return code;
    }

    public NIPerformanceGroup[] getPerformanceGroups() {
        return performanceGroups;
    }
}
