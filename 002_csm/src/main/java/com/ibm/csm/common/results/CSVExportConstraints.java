package com.ibm.csm.common.results;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For each role pair of a session, the range of dates for which history data can be exported.
 */
public class CSVExportConstraints extends CmdResult {

    private static final long serialVersionUID = 1L;

    /** the kinds of history data: recovery point (rpo) and out-of-sync tracks (oos) */
    public enum DataType {
        rpo, oos
    }

    /**
     * The first and last date with data of one kind for a role pair.
     */
    public static class Constraint implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String sequence;

        private final DataType type;

        private final Date start;

        private final Date end;

        public Constraint(String sequence, DataType type, Date start, Date end) {
            this.sequence = sequence;
            this.type = type;
            this.start = start;
            this.end = end;
        }

        public String getSequence() {
            return sequence;
        }

        public DataType getType() {
            return type;
        }

        public Date getStart() {
            return start;
        }

        public Date getEnd() {
            return end;
        }

        public Map<String, Object> buildJSONMap() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("sequence", sequence);
            map.put("type", type == null ? null : type.toString());
            map.put("start", start == null ? null : start.getTime());
            map.put("end", end == null ? null : end.getTime());
            return map;
        }
    }

    private final List<Constraint> constraints = new ArrayList<Constraint>();

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Constraint c : constraints) {
            list.add(c.buildJSONMap());
        }
        map.put("constraints", list);
        return map;
    }
}
