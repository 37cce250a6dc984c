/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KXferResult;
import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    /** The number of targets that the source transfers to. */
    public synchronized int getTargetCount(String srcId) {
        Set<String> targets = new HashSet<String>();
        for (SLDTDaemonXferResult r : getResultBySrc(srcId)) {
            targets.add(r.getTarId());
        }
        return targets.size();
    }

    /** The number of targets whose last transfer from the source failed. */
    public synchronized int getFailureCountBySrc(String srcId) {
        Set<String> failed = new HashSet<String>();
        for (SLDTDaemonXferResult r : getResultBySrc(srcId)) {
            if (r instanceof DS8KXferResult && ((DS8KXferResult) r).getXferCount() > 0
                    && ((DS8KXferResult) r).getLastResult() != 0) {
                failed.add(r.getTarId());
            }
        }
        return failed.size();
    }
}
