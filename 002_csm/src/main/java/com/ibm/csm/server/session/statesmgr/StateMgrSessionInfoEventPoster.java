/*
 * Feeds the full SessionInfo of a session into the generic state-manager event poster. It reads
 * the info from the state manager, wraps it in a SessionInfoEvent, and on merge rebuilds it so
 * that the previous fields reflect the last object sent. It also overrides two change checks, each
 * comparing the last-sent info with the live state manager. One check is the IOS load state of
 * hyperswappable sequences. The other is the per-state volume counts of every sequence in the
 * last-sent info.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;

import java.util.Map;

/**
 * Filters the events posted by the session level state manager.
 * The purpose is to reduce the volume by only posting specific changes to the event list.
 * 
 *
 */
public class StateMgrSessionInfoEventPoster extends StateMgrEventPoster<SessionInfo>
{
    public StateMgrSessionInfoEventPoster( StateMgr stateMgr )
    {
        super( stateMgr );
    }

    @Override
    protected SessionInfo getObjectFromStateMgr()
    {
        return this.getStateMgr().getSessionInfo();
    }

    @Override
    protected CSMEvent buildEvent( SessionInfo so )
    {
        return new SessionInfoEvent( so );
    }



    @Override
    protected SessionInfo mergeWithLastSpecific( SessionInfo newSI )
    {
        return replaceEventPreviousFilesWithEventLastSent( newSI );
    }

    protected SessionInfo replaceEventPreviousFilesWithEventLastSent( SessionInfo newSI )
    {
        // The last object sent acts as the previous state, so the "previous" fields describe what
        // clients last received.
        SessionInfo lastObjectSent = getLastSent();
        
        // prepare the previous values by using the last object sent
        String lastState = lastObjectSent.getState();
        int lastStatus = lastObjectSent.getStatus();
        String lastDescription = lastObjectSent.getDescription();
        boolean lastIsRecoverable = lastObjectSent.isRecoverable();
        boolean lastIsShadowing = lastObjectSent.isShadowing();
        boolean lastExceptionFound = lastObjectSent.isExceptionFound();
        String lastHyperswapStatus = lastObjectSent.getHyperswapStatus();
        int lastNumCopysets = lastObjectSent.getNumCopysets();
        String[] lastHWTypes = lastObjectSent.getHwTypes();
        // Unlike the snap poster, practice is carried over from the last-sent object instead of
        // being fixed at -1.
        int lastPractice = lastObjectSent.getPractice();
        String lastGroup = lastObjectSent.getGroup();

        // Sequences come from newSI, so the live pair state counts and load states travel with the
        // event.
        SessionInfo sessInfo = new SessionInfo (
          newSI.getSessionName(),
          newSI.getCopyRules(),
          newSI.getState(),
          newSI.getStatus(),
          newSI.getDescription(),
          newSI.isRecoverable(),
          newSI.isShadowing(),
          newSI.isExceptionFound(),
          newSI.getNumCopysets(), 
          newSI.getSequences(),
          newSI.getHwTypes(),
          newSI.getProductionRole(), 
          newSI.getPractice(),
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

        // Status messages, attributes and backup info are not constructor arguments, so they are
        // copied from newSI separately.
        sessInfo.setStatusMessages( newSI.getStatusMessages() );
        sessInfo.setAttributes( newSI.getAttributes() );
        sessInfo.setBackupInfo( newSI.getBackupInfo() );

        return sessInfo;
    }

    @Override
    protected boolean didHyperSwapStateChange()
    {
        boolean result = false;
        StateMgr stateMgr = getStateMgr();
        SessionInfo sessInfo = getLastSent();
        // Walks the live sequences and checks only those whose copy-rule sequence is
        // hyperswappable. Each one is matched by name against the last-sent sequences. A sequence
        // with no name match in the last-sent info does not count as a change.
        for ( SequenceInfo seq : stateMgr.getSequences() )
        {

            if ( stateMgr.getCopyRules().getSequence( seq.getSequenceName() ).isHyperswapable() )
            {
                for ( SequenceInfo oSeq : sessInfo.getSequences() )
                {
                    if (oSeq.getSequenceName().equals( seq.getSequenceName() ) )
                    {
                        // Only the IOS load state is compared. The inner break stops at the first
                        // name match, whether or not its state differs.
                        if ( oSeq.getIOSLoadState() != seq.getIOSLoadState() )
                            result = true;
                      
                        break;
                    }
                }
            }

            // Stops at the first hyperswappable sequence whose load state changed.
            if ( result )
                break;
        }
        
        return result;
    }

    /**
     * Override so that we can listen for changes to pairStateCounts for sequences.
     *
     * @return true if there are differences in the state counts.
     */
    @Override
    protected boolean didPairStateCountChange()
    {
        SessionInfo si = getLastSent();
        // Iterates the last-sent sequences and looks up each one by name in the state manager. It
        // returns true on the first sequence whose counts differ. A sequence present only in the
        // state manager is not examined here.
        for ( SequenceInfo seq : si.getSequences() )
        {
            SequenceInfo smSeq = getStateMgr().getSequenceInfo( seq.getSequenceName() );
            if ( arePairStateCountsDifferent( smSeq, seq ) )
                return true;
        }
        return false;
    }

    /**
     * Null handling comes first. Both arrays null means no change, and exactly one null means a
     * change. A length mismatch also means a change. Otherwise each last-sent state name is looked
     * up in the live counts, which are keyed by state name.
     */
    private boolean arePairStateCountsDifferent( SequenceInfo smSeq, SequenceInfo seq ) {
        PairStateCount[] smPSCs = smSeq.getPairStateCount();
        PairStateCount[] seqPSCs = seq.getPairStateCount();

        if ( smPSCs == null && seqPSCs == null )
            return false;

        if ( smPSCs == null || seqPSCs == null )
            return true;

        if ( smPSCs.length != seqPSCs.length )
            return true;

        Map<String, String> smStateCounts = PairStateCount.toMap( smPSCs );
        for ( PairStateCount psc : seqPSCs )
        {
            String strSMStateCount = smStateCounts.get( psc.getStateName() );
            // A state name that appears in the last-sent counts but not in the live counts is
            // treated as a change.
            if ( strSMStateCount == null )
                return true;

            // The live counts are stored as strings in the map and parsed here. Example: the live
            // map holds "Prepared" -> "5" and the last sent count for Prepared is 4, so 5 != 4 and
            // the method returns true.
            Integer count = Integer.valueOf( strSMStateCount );
            if ( count.intValue() != psc.getNumVolsInState() )
                return true;
        }
        return false;
    }
}
