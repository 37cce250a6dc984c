/*
 * Builds the session info for a snap session as a SessionSnapGroupsInfo. The base fields are
 * filled from the state manager's session data and its previous record, the same way the parent
 * builder fills them. The builder then attaches the consistency group and pool element. When a
 * consistency group exists, it also adds the snap groups, the snap-group commands computed by
 * SnapGroupCommandCalculator, and the restore-to-master candidates. A CacheException while doing
 * this is logged and reported through message key IWNR1598E on the returned object instead of
 * being thrown.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.policy.status.NoRestoreCandidatesStatusMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.server.cache.CacheException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.snap.SnapGroupCommandCalculator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the SessionInfo object when the session that model represents is a XIV Snap session.
 * 
 */
public class SnapSessionInfoBuilder extends SessionInfoBuilder {

	/**
	 * Typed as the snap state manager so that getConsistencyGroup, getPoolElement and
	 * getSnapGroups can be called. It holds the same object that the parent stores.
	 */
	private SnapSessionStateMgr session;

	// --------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------
	public SnapSessionInfoBuilder(SnapSessionStateMgr session) {
		super(session);
		// Stored here and in the parent, so the inherited getProductionRoleWithoutMode and this
		// class read the same state manager.
		this.session = session;
	}

	/**
	 * Build sessionInfo object with data from the session State Manager.
	 * 
	 * @return sessInfo
	 */
	@Override
	public SessionInfo buildSessionInfo() {
		String METHOD = "buildSessionInfo";
		ChangeRecordingSessionData data = session.getSessionData();

		// sessionInfo created with data from the session state manager
		// ----------------------------------------------------------------------------------------------------------
		SessionSnapGroupsInfo sessInfo = new SessionSnapGroupsInfo(
				data.getName(),
				session.getCopyRules(),
				data.getState(),
				data.getStatus(),
				data.getDescription(),
				data.isRecoverable(),
				data.isShadowing(),
				data.isErrorFound(),
				data.getCopySetCount(),
				data.getHardwareTypes(),
				getProductionRoleWithoutMode(data.getProductionRole()),
				-1,
				data.getGroup(),
				data.getPrevious().getState(),
				data.getPrevious().getStatus(),
				data.getPrevious().getDescription(),
				data.getPrevious().isRecoverable(),
				data.getPrevious().isShadowing(),
				data.getPrevious().isErrorFound(),
				data.getPrevious().getCopySetCount(),
				data.getPrevious().getHardwareTypes(), -1, data.getPrevious().getGroup(),
				session.getDisconnectedBoxes().toArray(new String[0]), session.getSessionSites(),
				data.getProductionRole(),
				session.isTransitioning(),
				session.getAvailableCommands(),
				data.getHyperswapStatus(),
				data.getPrevious().getHyperswapStatus(),
				session.getSessionProgress());

		// The consistency group and pool element are set even when the group is null. Only the
		// snap-group steps below depend on the group being non-null.
		XIVConsistencyGroup consistencyGroup = this.session.getConsistencyGroup();
		sessInfo.setConsistencyGroup(consistencyGroup);
		sessInfo.setPoolElement(this.session.getPoolElement());
		if (consistencyGroup != null) {
			try {
				Collection<XIVSnapGroup> snapGroups = this.session.getSnapGroups();
				// Snap groups must be set before the calculator is built, because the calculator
				// works from this same info object.
				sessInfo.setSnapGroups(snapGroups);

				// calculate the available commands
				SnapGroupCommandCalculator calculator = new SnapGroupCommandCalculator(sessInfo);
				calculator.calculateAndSetAvailableSnapGroupCommands();

				// Restore candidates come from the calculator, so they are only valid after
				// calculateAndSetAvailableSnapGroupCommands has run.
				Collection<XIVSnapGroup> restoreCandidates = calculator.getRestoreToMasterCandidates();
				sessInfo.setRestoreCandidates(restoreCandidates);
				// The constant is written first, so a null state simply fails the test. The status
				// message is added only when the state is exactly "Target Available" and the
				// candidate collection is empty.
				if ("Target Available".equals(sessInfo.getState()) && restoreCandidates.isEmpty()) {
					this.addNoRestoreCandidateMessage(sessInfo);
				}
			} catch (CacheException e) {
				Log.exception(this, METHOD, e);
				// The info is still returned with whatever was set before the failure. For
				// example, if getSnapGroups throws, the object has a consistency group but no snap
				// groups or restore candidates.
				sessInfo.setMsgKey("IWNR1598E");
				sessInfo.setInserts(new String[] { data.getName() });
			}

		}

		return (sessInfo);
	}

	/**
	 * Replaces the info object's status-message list with a new list holding one
	 * NoRestoreCandidatesStatusMessage. The parameter named session is the info object, not the
	 * state manager.
	 */
	private void addNoRestoreCandidateMessage(SessionSnapGroupsInfo session) {
		ArrayList<StatusMessage> statusMessages = new ArrayList<StatusMessage>(1);
		StatusMessage message;

		message = new NoRestoreCandidatesStatusMessage();
		statusMessages.add(message);

		session.setStatusMessages(statusMessages);
	}

}
