/*
 * Supplies the snap session's info to the generic state-manager event poster. The info is read
 * from the state manager and wrapped in a SessionInfoEvent. On merge, the object is rebuilt so
 * that every "previous" field is taken from the object last sent, not from the state manager's own
 * previous record. The snap-specific fields are then copied across from the new object.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;

/**
 * Posts the sessionInfo for an XIV Snap session.
 * 
 */
public class SnapSessionInfoEventPoster extends StateMgrEventPoster<SessionSnapGroupsInfo> {
    
    public SnapSessionInfoEventPoster(StateMgr stateMgr)
    {
        super( stateMgr );
    }

    @Override
    protected SessionSnapGroupsInfo getObjectFromStateMgr() {
        // The cast requires the state manager to return a SessionSnapGroupsInfo. Any other
        // SessionInfo subtype throws ClassCastException.
        return (SessionSnapGroupsInfo) this.getStateMgr().getSessionInfo();
    }

    @Override
    protected CSMEvent buildEvent( SessionSnapGroupsInfo so )
    {
        return new SessionInfoEvent( so );
    }

    @Override
    protected SessionSnapGroupsInfo mergeWithLastSpecific(SessionSnapGroupsInfo newSI) {
        // Merging only rebuilds the object. The new snapshot's current values stay, and its
        // previous values are replaced.
        return replaceEventPreviousFilesWithEventLastSent(newSI);
    }

    /**
     * The previous values in the event to send are copied from the event last sent.
     */
    protected SessionSnapGroupsInfo replaceEventPreviousFilesWithEventLastSent(SessionSnapGroupsInfo newSI)
    {
        // A last-sent object must exist, because each of its getters is called right below.
        SessionSnapGroupsInfo lastObjectSent = getLastSent();

        // prepare the previous values by using the last object sent
        String lastState = lastObjectSent.getState();
        int lastStatus = lastObjectSent.getStatus();
        String lastDescription = lastObjectSent.getDescription();
        boolean lastIsRecoverable = lastObjectSent.isRecoverable();
        boolean lastIsShadowing = lastObjectSent.isShadowing();
        boolean lastExceptionFound = lastObjectSent.isExceptionFound();
        int lastNumCopysets = lastObjectSent.getNumCopysets();
        String[] lastHWTypes = lastObjectSent.getHwTypes();
        // Practice is fixed at -1, both here and for the current value in the constructor call.
        // This matches the snap builder, which also passes -1 for both.
        int lastPractice = -1;
        String lastGroup = lastObjectSent.getGroup();
        String lastHyperswapStatus = lastObjectSent.getHyperswapStatus();

        // The current values come from newSI and the previous values come from the last-sent
        // object. Example: if the last sent state was "Prepared" and newSI's state is "Target
        // Available", the result carries "Target Available" as current and "Prepared" as previous.
        SessionSnapGroupsInfo sessInfo = new SessionSnapGroupsInfo (
          newSI.getSessionName(),
          newSI.getCopyRules(),
          newSI.getState(),
          newSI.getStatus(),
          newSI.getDescription(),
          newSI.isRecoverable(),
          newSI.isShadowing(),
          newSI.isExceptionFound(),
          newSI.getNumCopysets(),
          newSI.getHwTypes(),
          newSI.getProductionRole(),
          -1,
          newSI.getGroup(),
          lastState,
          lastStatus,
          lastDescription,
          lastIsRecoverable,
          lastIsShadowing,
          lastExceptionFound,
          lastNumCopysets,
          lastHWTypes,
          lastPractice,
          lastGroup,
          newSI.getDisconnectedBoxes(),
          newSI.getSites(),
          newSI.getProductionRoleWithMode(),
          newSI.isTransitioning(),
          newSI.getAvailableCmds(),
          newSI.getHyperswapStatus(),
          lastHyperswapStatus,
          newSI.getProgress()
        );
        // The constructor does not take the snap-specific fields, so snap groups, status messages,
        // pool element, consistency group and restore candidates are copied from newSI here.
        // Without these calls they would be lost.
        sessInfo.setSnapGroups(newSI.getSnapGroups());
        sessInfo.setStatusMessages(newSI.getStatusMessages());
        sessInfo.setPoolElement(newSI.getPoolElement());
        sessInfo.setConsistencyGroup(newSI.getConsistencyGroup());
        sessInfo.setRestoreCandidates(newSI.getRestoreCandidates());

        return sessInfo;
    }
}
