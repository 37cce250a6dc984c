package com.ibm.csm.common.results;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * History samples of a session read from the reporting database, one line per sample: each line
 * maps its column names (such as "Query Time") to the values.
 */
public class ExportHistoryCmdResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();

    public List<Map<String, Object>> getLines() {
        return lines;
    }

    public void setLines(List<Map<String, Object>> lines) {
        this.lines = lines;
    }

    /**
     * @return the map of CmdResult with the sample lines under "lines"
     */
    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("lines", lines);
        return map;
    }
}
