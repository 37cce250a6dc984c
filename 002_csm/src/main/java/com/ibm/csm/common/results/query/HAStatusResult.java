/*
 * Holds the local server's high availability view, fixed in the constructor apart from the port.
 * buildJSONMap turns the result into plain maps: the three local values at the top level and one
 * map per other server under "servers".
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The high availability status of the local server: whether it is the active one, its HA state and
 * port, and the other servers of the pair.
 */
public class HAStatusResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final boolean localActive;

    private final HAServerInfo[] serverInfo;

    private final int localHaState;

    /**
     * The port is not final and not set by the constructor, so it stays 0 in the JSON map until
     * setLocalHAPort is called.
     */
    private int localHAPort;

    public HAStatusResult(String msgKey, String[] inserts, boolean localActive, HAServerInfo[] serverInfo,
            int localHaState) {
        super(msgKey, inserts);
        this.localActive = localActive;
        // Null becomes an empty array, so getServerInfo and the loop in buildJSONMap never see
        // null.
        this.serverInfo = serverInfo == null ? new HAServerInfo[0] : serverInfo;
        this.localHaState = localHaState;
    }

    public boolean isLocalActive() {
        return localActive;
    }

    /**
     * @return the other servers
     */
    public HAServerInfo[] getServerInfo() {
        return serverInfo;
    }

    public void setLocalHAPort(int localHAPort) {
        this.localHAPort = localHAPort;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("localActive", localActive);
        map.put("localHaState", localHaState);
        map.put("localHAPort", localHAPort);
        List<Map<String, Object>> servers = new ArrayList<Map<String, Object>>();
        for (HAServerInfo s : serverInfo) {
            // Null entries are skipped, so "servers" can hold fewer maps than getServerInfo
            // returns entries.
            if (s == null) {
                continue;
            }
            // Each server gets a new map holding only these six fields of HAServerInfo under fixed
            // key names.
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("hostName", s.getServerHostName());
            m.put("ipAddress", s.getServerIpAddress());
            m.put("role", s.getServerRole());
            m.put("port", s.getServerPort());
            m.put("guiHttpsPort", s.getGuiHTTPSPort());
            m.put("haState", s.getHaState());
            servers.add(m);
        }
        map.put("servers", servers);
        return map;
    }
}
