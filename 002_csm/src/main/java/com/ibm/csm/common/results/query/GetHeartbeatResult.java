/*
 * Reports a heartbeat flag that is fixed at construction. It has no getter and is exposed only
 * under the "heartbeat" key that buildJSONMap adds to the base result's map.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.Map;

/**
 * Whether the heartbeat is on.
 */
public class GetHeartbeatResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final boolean heartbeat;

    public GetHeartbeatResult(String msgKey, String[] inserts, boolean heartbeat) {
        super(msgKey, inserts);
        this.heartbeat = heartbeat;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("heartbeat", heartbeat);
        return map;
    }
}
