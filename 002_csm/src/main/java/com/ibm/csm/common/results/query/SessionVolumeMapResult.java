/*
 * Reports, for one named volume, the sessions it belongs to, and turns them into JSON by building
 * one small map per SessionVolumeMap entry.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sessions a volume is in, with its role in each.
 */
public class SessionVolumeMapResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final String volumeName;

    private List<SessionVolumeMap> sessionVolumeMap = new ArrayList<SessionVolumeMap>();

    public SessionVolumeMapResult(String volumeName) {
        super();
        this.volumeName = volumeName;
    }

    public void setSessionVolumeMap(List<SessionVolumeMap> sessionVolumeMap) {
        // Null becomes an empty list, so buildJSONMap writes an empty sessions list rather than
        // failing.
        this.sessionVolumeMap = sessionVolumeMap == null ? new ArrayList<SessionVolumeMap>() : sessionVolumeMap;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("volume", volumeName);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (SessionVolumeMap m : sessionVolumeMap) {
            Map<String, Object> e = new HashMap<String, Object>();
            // Only the session's name is sent, and an entry without session info gives a null
            // name; e.g. an entry with role H1 as the source yields session, role H1, isSource
            // true and its copy set.
            e.put("session", m.getSession() == null ? null : m.getSession().getSessionName());
            e.put("role", m.getRoleName());
            e.put("isSource", m.isVolIsSource());
            e.put("copyset", m.getCopysetID());
            list.add(e);
        }
        map.put("sessions", list);
        return map;
    }
}
