/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;

import java.util.ArrayList;
import java.util.List;

/** The transfer records the daemon has made. */
public class SLDTDaemonXferResultManager {
    private final List<SLDTDaemonXferResult> results = new ArrayList<SLDTDaemonXferResult>();

    public synchronized void addResult(SLDTDaemonXferResult result) {
        results.add(result);
    }

    public synchronized List<SLDTDaemonXferResult> getResultBySrc(String srcId) {
        List<SLDTDaemonXferResult> found = new ArrayList<SLDTDaemonXferResult>();
        for (SLDTDaemonXferResult r : results) {
            if (r.getSrcId().equals(srcId)) found.add(r);
        }
        return found;
    }
}
