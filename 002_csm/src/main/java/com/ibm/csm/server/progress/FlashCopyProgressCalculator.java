package com.ibm.csm.server.progress;

import com.ibm.csm.common.progress.CopyProgress;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

/**
 * Works out the background copy progress of a FlashCopy sequence from the copy progress (percent)
 * of each of its pairs, weighted by the pairs' sizes. Returns null when the sequence is not
 * participating or has no pairs, and UnknownProgress when any pair is unknown.
 */
public class FlashCopyProgressCalculator extends ProgressCalculator {

    public FlashCopyProgressCalculator(StateMgr stateMgr, String sequenceName) {
        super(stateMgr, sequenceName);
    }

    @Override
    public Progress calculateProgress() {
        final String METHOD = "calculateProgress()";
        StateMgr sm = StateMgr.getStateMgr(getSessionName());
        if (sm == null || !sm.isSequenceParticipating(getSequenceName())) {
            return null;
        }
        Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
        if (isOnePairUnknown(pairs)) {
            return new UnknownProgress();
        }
        if (pairs.isEmpty()) {
            return null;
        }
        long total = 0;
        long copied = 0;
        for (PairLocal pair : pairs) {
            long size = getPairSize(pair);
            total += size;
            copied += size * pair.getProgress() / 100;
        }
        CopyProgress progress = new CopyProgress(copied, total, calculateTotalCapacity(pairs));
        progress.setMessage(createStatusMessage("IWNR6013I", progress.getPercentComplete()));
        RMLog.log.trace(this, METHOD, "progress = " + progress);
        return progress;
    }
}
