/*
 * Holds the volume pairs of a command result and renders them two ways. toString prints a window
 * of pairs as text lines after the result's own text. buildJSONMap adds one map per pair under
 * "pairs" to the map CmdResult builds. setPairs swaps null for an empty array, and both renderers
 * rely on that.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The volume pairs of a sequence (role pair) or copy set of a session.
 */
public class PairInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    private Pair[] pairs = new Pair[0];

    public PairInfo(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
    }

    public Pair[] getPairs() {
        return pairs;
    }

    public void setPairs(Pair[] pairs) {
        this.pairs = pairs == null ? new Pair[0] : pairs;
    }

    /**
     * @return the result and the pairs from start, at most count of them, as text
     */
    public String toString(int start, int count) {
        StringBuilder sb = new StringBuilder(toString(false));
        // The loop starts at the larger of 0 and start and stops at the array end or at
        // start+count. For example, start 8 and count 5 over 10 pairs prints pairs 8 and 9, and
        // start -2 with count 5 prints pairs 0 to 2.
        for (int i = Math.max(0, start); i < pairs.length && i < start + count; i++) {
            Pair p = pairs[i];
            sb.append(System.lineSeparator()).append(p.getSourceID()).append(" -> ").append(p.getTargetID())
                    .append(' ').append(p.getState());
        }
        return sb.toString();
    }

    /**
     * @return the map of CmdResult with one map per pair under "pairs"
     */
    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Pair p : pairs) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("source", p.getSourceID());
            m.put("target", p.getTargetID());
            m.put("sourceNickname", p.getSourceNickname());
            m.put("targetNickname", p.getTargetNickname());
            m.put("state", p.getState());
            m.put("isNew", p.isNew());
            m.put("timestamp", p.getTimestamp());
            m.put("copyset", p.getCopyset());
            m.put("session", p.getSessionName());
            // The last result and progress are checked for null, so a pair without them maps to
            // null instead of throwing.
            m.put("lastResult", p.getLastResult() == null ? null : p.getLastResult().buildJSONMap());
            m.put("progress", p.getProgress() == null ? null : p.getProgress().getPercentComplete());
            list.add(m);
        }
        map.put("pairs", list);
        return map;
    }
}
