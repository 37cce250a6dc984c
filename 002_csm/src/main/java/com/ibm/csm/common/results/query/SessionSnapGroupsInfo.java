/*
 * Extends the session info with the snapshot view of a session: its consistency group, its pool
 * element, its snapshot groups and the groups it can be restored from. The constructor forwards
 * every argument to the parent unchanged, except that it puts an empty sequence array in the
 * sequences position. The extra fields are filled afterwards through setters. The consistency
 * group and pool stay null until set, while the two collections start empty and a null passed to
 * their setters becomes empty again, so isSnapGroupARestoreCandidate can query the collection
 * without a null test.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.progress.Progress;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The state of a snapshot session: its info with its consistency group, pool and snapshot groups,
 * and the groups it can be restored from.
 */
public class SessionSnapGroupsInfo extends SessionInfo {

    private static final long serialVersionUID = 1L;

    private XIVConsistencyGroup consistencyGroup;

    private Element poolElement;

    private Collection<XIVSnapGroup> snapGroups = new ArrayList<XIVSnapGroup>();

    private Collection<XIVSnapGroup> restoreCandidates = new ArrayList<XIVSnapGroup>();

    public SessionSnapGroupsInfo(String sessionName, CopyRules copyRules, String state, int status, String description,
            boolean isRecoverable, boolean isShadowing, boolean isExceptionFound, int numCopysets, String[] hwTypes,
            String productionRole, int practice, String group, String prevState, int prevStatus,
            String prevDescription, boolean prevIsRecoverable, boolean prevIsShadowing, boolean prevExceptionFound,
            int prevNumCopysets, String[] prevHwTypes, int prevPractice, String prevGroup, String[] disconnectedBoxes,
            SessionSite[] sites, String productionRoleWithMode, boolean isTransitioning, AvailableCmds availableCmds,
            String hyperswapStatus, String prevHyperswapStatus, Progress[] progress) {
        // An empty SequenceInfo array goes in the sequences position, so the parent holds no
        // sequences for this result.
        super(sessionName, copyRules, state, status, description, isRecoverable, isShadowing, isExceptionFound,
                numCopysets, new SequenceInfo[0], hwTypes, productionRole, practice, group, prevState, prevStatus,
                prevDescription, prevIsRecoverable, prevIsShadowing, prevExceptionFound, prevNumCopysets, prevHwTypes,
                prevPractice, prevGroup, disconnectedBoxes, sites, productionRoleWithMode, isTransitioning,
                availableCmds, hyperswapStatus, prevHyperswapStatus, progress);
    }

    public XIVConsistencyGroup getConsistencyGroup() {
        return consistencyGroup;
    }

    public void setConsistencyGroup(XIVConsistencyGroup consistencyGroup) {
        this.consistencyGroup = consistencyGroup;
    }

    public Element getPoolElement() {
        return poolElement;
    }

    public void setPoolElement(Element poolElement) {
        this.poolElement = poolElement;
    }

    public Collection<XIVSnapGroup> getSnapGroups() {
        return snapGroups;
    }

    public void setSnapGroups(Collection<XIVSnapGroup> snapGroups) {
        // Null becomes an empty list, so callers can iterate the snapshot groups without a null
        // test.
        this.snapGroups = snapGroups == null ? new ArrayList<XIVSnapGroup>() : snapGroups;
    }

    public Collection<XIVSnapGroup> getRestoreCandidates() {
        return restoreCandidates;
    }

    public void setRestoreCandidates(Collection<XIVSnapGroup> restoreCandidates) {
        this.restoreCandidates = restoreCandidates == null ? new ArrayList<XIVSnapGroup>() : restoreCandidates;
    }

    /**
     * Membership is decided by the collection's contains (for a list, the element's equals), so it
     * depends on how XIVSnapGroup defines equality; with no candidates set it gives false.
     */
    public boolean isSnapGroupARestoreCandidate(XIVSnapGroup group) {
        return restoreCandidates.contains(group);
    }
}
