/*
 * Feeds a lighter SessionOverview of a session into the generic state-manager event poster. It
 * reads the overview from the state manager, wraps it in a SessionOverviewEvent, and uses a longer
 * event delay than the base class. On merge it rebuilds the overview with current values from the
 * new object and previous values from the last one sent, including practice.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.results.query.SessionOverview;

public class StateMgrSessionOverviewEventPoster extends StateMgrEventPoster<SessionOverview> {

	/**
	 * 15 * 1000 = 15000 milliseconds. The field is static, so every instance shares the same
	 * value.
	 */
	private static long OVERVIEW_EVENT_DELAY = 15 * 1000; // 15 seconds
	
	public StateMgrSessionOverviewEventPoster(StateMgr stateMgr) {
		super(stateMgr);
		
		// Applied in the constructor, so every overview poster uses the 15-second delay from the
		// moment it is created.
		setEventDelay( OVERVIEW_EVENT_DELAY );
	}

	@Override
	protected CSMEvent buildEvent(SessionOverview so)
	{
		return new SessionOverviewEvent( so );
	}

	@Override
	protected SessionOverview getObjectFromStateMgr()
	{
		return this.getStateMgr().getSessionOverview();
	}

	@Override
	protected SessionOverview mergeWithLastSpecific(SessionOverview newSI) {
		// A last-sent overview must exist, because its getters are called directly below.
		SessionOverview lastObjectSent = getLastSent();
        
        // prepare the previous values by using the last object sent
        String lastState = lastObjectSent.getState();
        int lastStatus = lastObjectSent.getStatus();
        String lastDescription = lastObjectSent.getDescription();
        boolean lastIsRecoverable = lastObjectSent.isRecoverable();
        boolean lastIsShadowing = lastObjectSent.isShadowing();
        boolean lastExceptionFound = lastObjectSent.isExceptionFound();
        int lastNumCopysets = lastObjectSent.getNumCopysets();
        String[] lastHWTypes = lastObjectSent.getHwTypes();
        int lastPractice = lastObjectSent.getPractice();
        String lastGroup = lastObjectSent.getGroup();
        String lastHyperswapStatus = lastObjectSent.getHyperswapStatus();

        // SessionOverview has no sequences argument, and no attributes or status messages are
        // copied. The merged overview therefore carries only the constructor fields.
        SessionOverview sessInfo = new SessionOverview (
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

        return sessInfo;
	}
}
