/*
 * Carries the copy sets of one session together with the session name. toString(int, int) prints a
 * window of the copy set IDs, and buildJSONMap nests one map per copy set under "copysets". The
 * array starts empty and the setter turns null into an empty one, so both methods can loop without
 * a null check.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The copy sets of a session.
 */
public class CopysetInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    private String session;

    private CopySet[] copysets = new CopySet[0];

    public CopysetInfo() {
        super();
    }

    public CopysetInfo(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public CopySet[] getCopysets() {
        return copysets;
    }

    public void setCopysets(CopySet[] copysets) {
        this.copysets = copysets == null ? new CopySet[0] : copysets;
    }

    /**
     * The result and the copy sets from start on, at most count of them, by ID.
     */
    public String toString(int start, int count) {
        // The header shows the start and the total, for example " session S copysets 8 of 10:"; an
        // unset session prints as null.
        StringBuilder text = new StringBuilder(toString()).append(" session ").append(session).append(" copysets ")
                .append(start).append(" of ").append(copysets.length).append(':');
        // The loop stops at the end of the array or at start + count, whichever comes first. With
        // 10 copy sets, start 8 and count 5, only indexes 8 and 9 are listed; a start past the end
        // lists none but still prints the header.
        for (int i = start; i < copysets.length && i < start + count; i++) {
            text.append(' ').append(copysets[i].getCopySetID());
        }
        return text.toString();
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("session", session);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (CopySet c : copysets) {
            list.add(c.buildJSONMap());
        }
        map.put("copysets", list);
        return map;
    }
}
