/*
 * Stands in as a SwapEngine for sequences where swap commands do not apply. Each command only
 * writes an entry log line naming the session and sequence. Commands that return a CmdResult
 * return null, and reload simply repeats loadOnStart. Its remove-copy-set actions never ask for
 * anything before or after hardware removal and report no results.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public final class NonApplicableSequenceEngine implements SwapEngine {
	
	private String sessionName;
	private String sequenceName;
	
	public NonApplicableSequenceEngine(String sessionName, String sequenceName) {
		super();
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}

	@Override
	public void initialize() {
		//nothing to do
	}

	@Override
	public void shutdown() {
		//nothing to do
	}

	@Override
	public void asyncLoadOnStart() {
		RMLog.log.entry( this, "asyncLoadOnStart", "Swap-related command is not applicable for "+ this.sessionName + ":" + this.sequenceName);
	}

	@Override
	public CmdResult loadOnStart(boolean force) {
		RMLog.log.entry( this, "loadOnStart", "Swap-related command is not applicable for "+ this.sessionName + ":" + this.sequenceName);
		// Null means there is no result; callers of any command here must handle null instead of a
		// CmdResult.
		return null;
	}

	@Override
	public CmdResult reload(boolean force) {
		return loadOnStart(force);
	}

	@Override
	public CmdResult loadTest() {
		RMLog.log.entry( this, "loadTest", "Swap-related command is not applicable for "+ this.sessionName + ":" + this.sequenceName);
		return null;
	}

	@Override
	public CmdResult purge() {
		RMLog.log.entry( this, "purge", "Swap-related command is not applicable for "+ this.sessionName + ":" + this.sequenceName);
		return null;
	}
	
	@Override
	public CmdResult criticalPurge(boolean force) {
		RMLog.log.entry( this, "criticalPurge", "Swap-related command is not applicable for " + this.sessionName + ":" + this.sequenceName);
		return null;
	}

	@Override
	public CmdResult suspend(Date cmdTime) {
		RMLog.log.entry( this, "suspend", "Swap-related command is not applicable for " + this.sessionName + ":" + this.sequenceName);
		return null;
	}

	@Override
	public CmdResult swap(Date cmdDate) {
		RMLog.log.entry( this, "swap", "Swap-related command is not applicable for "+ this.sessionName + ":" + this.sequenceName);
		return null;
	}
	
	public CmdResult unmanageSwap() {
		RMLog.log.entry( this, "unmanageSwap", "Swap-related command is not applicable for "+ this.sessionName + ":" + this.sequenceName);
		return null;
	}

	@Override
	public RemoveCopySetActions getRemoveCopySetActions() {
		return new NonApplicableRemoveCopySetActions();
	}
	
	private static class NonApplicableRemoveCopySetActions implements RemoveCopySetActions {
		/**
		 * The same list instance is returned for both pre and post removal, so both collections
		 * stay empty only while no caller adds to them.
		 */
		private final Collection<HyperswapAction> emptyActions = new ArrayList<HyperswapAction>();
		@Override
		public Collection<HyperswapAction> getPreHardwareRemovalActions() {
			return emptyActions;
		}

		@Override
		public Collection<HyperswapAction> getPostHardwareRemovalActions() {
			return emptyActions;
		}

		@Override
		public Collection<CmdResult> getReportedResults() {
			// A new empty list on each call, unlike the shared action list above.
			return new ArrayList<CmdResult>();
		}
	}

}
