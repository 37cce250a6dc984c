/*
 * Maps each volume asked about to the names of the sessions it is in. The map is fixed at
 * construction along with the message fields and is sent unchanged in the JSON under the key
 * mapping.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * For each volume asked about, the sessions it is in.
 */
public class VolumeSessionMapping extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final Map<String, ArrayList<String>> mapping;

    public VolumeSessionMapping(String msgKey, String[] inserts, Date baseDate, Map<String, ArrayList<String>> mapping) {
        super(msgKey, inserts, baseDate);
        // Null becomes an empty HashMap, and the field is final, so getMapping and buildJSONMap
        // never see null.
        this.mapping = mapping == null ? new HashMap<String, ArrayList<String>>() : mapping;
    }

    public Map<String, ArrayList<String>> getMapping() {
        return mapping;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("mapping", mapping);
        return map;
    }
}
