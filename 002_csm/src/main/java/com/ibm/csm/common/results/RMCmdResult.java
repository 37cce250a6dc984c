package com.ibm.csm.common.results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A command result that carries the results of the steps under it, and the session it was for.
 */
public class RMCmdResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    /** the results under this one; null until one is added */
    private CmdResult[] results;

    private String session;

    public RMCmdResult() {
        super();
    }

    public RMCmdResult(String msgKey, String... inserts) {
        super(msgKey, inserts);
    }

    public RMCmdResult(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
    }

    public RMCmdResult(String msgKey, String[] inserts, CmdResult[] results) {
        super(msgKey, inserts);
        this.results = results;
    }

    /**
     * @return the results under this one, or null when there are none
     */
    public CmdResult[] getResults() {
        return results;
    }

    public void setResults(CmdResult[] results) {
        this.results = results;
    }

    /**
     * Adds results under this one.
     */
    public void appendMsg(CmdResult... more) {
        if (more == null || more.length == 0) {
            return;
        }
        List<CmdResult> all = new ArrayList<CmdResult>();
        if (results != null) {
            all.addAll(Arrays.asList(results));
        }
        all.addAll(Arrays.asList(more));
        results = all.toArray(new CmdResult[all.size()]);
    }

    /**
     * Adds a result with the given message under this one.
     */
    public void appendMsg(String msgKey, String[] inserts) {
        appendMsg(new CmdResult(msgKey, inserts));
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * @return the map of CmdResult, with the session and the maps of the results under this one
     */
    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("session", session);
        if (results != null) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (CmdResult r : results) {
                list.add(r.buildJSONMap());
            }
            map.put("results", list);
        }
        return map;
    }
}
