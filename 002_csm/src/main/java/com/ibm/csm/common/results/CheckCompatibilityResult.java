/*
 * Reports the server's version, API level and build level along with a message, so a client can
 * decide whether it can work with this server.
 */
package com.ibm.csm.common.results;

import java.util.Map;

/**
 * Whether a client can work with this server: the server's version, API level and build level.
 */
public class CheckCompatibilityResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final String serverVersion;

    private final int serverAPILevel;

    private final String serverBuildLevel;

    public CheckCompatibilityResult(String msgKey, String[] inserts, String serverVersion, int serverAPILevel,
            String serverBuildLevel) {
        super(msgKey, inserts);
        this.serverVersion = serverVersion;
        this.serverAPILevel = serverAPILevel;
        this.serverBuildLevel = serverBuildLevel;
    }

    /**
     * Adds the three server values to the base map under serverVersion, serverAPILevel and
     * serverBuildLevel. The API level goes in as an int.
     */
    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("serverVersion", serverVersion);
        map.put("serverAPILevel", serverAPILevel);
        map.put("serverBuildLevel", serverBuildLevel);
        return map;
    }
}
