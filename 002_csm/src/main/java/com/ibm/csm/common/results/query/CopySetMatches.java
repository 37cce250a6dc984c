package com.ibm.csm.common.results.query;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The copy sets that match the volumes given for a session, and how many of them are valid.
 */
public class CopySetMatches extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final CopySet[] copySets;

    public CopySetMatches(String msgKey, String[] inserts, CopySet[] copySets) {
        super(msgKey, inserts);
        this.copySets = copySets == null ? new CopySet[0] : copySets;
    }

    public CopySet[] getCopySets() {
        return copySets;
    }

    /**
     * @return how many of the copy sets are valid
     */
    public int getValidCount() {
        int n = 0;
        for (CopySet c : copySets) {
            if (c != null && c.isValid()) {
                n++;
            }
        }
        return n;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (CopySet c : copySets) {
            list.add(c.buildJSONMap());
        }
        map.put("copysets", list);
        map.put("validCount", getValidCount());
        return map;
    }
}
