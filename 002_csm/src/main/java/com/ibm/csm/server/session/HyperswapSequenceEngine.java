/*
 * Drives HyperSwap commands for one named sequence of one session by delegating each SwapEngine
 * call to the z/OS HyperSwap manager, passing the session and sequence names along. The manager is
 * fetched once, when the engine is built, and kept for all later commands. The inner
 * remove-copy-set helper decides what to do around hardware removal of a copy set. It checks the
 * current z/OS manager, the session's state manager and the stored pairs. Before removal it may
 * ask for a purge. After removal it may ask for a reload, or it may disable HyperSwap and record a
 * warning.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class HyperswapSequenceEngine implements SwapEngine {
	
	protected String sessionName = null;
	protected String sequenceName = null;
	/**
	 * Set in the constructor from CSM.getZoshm() and used by every delegating command below.
	 */
	protected ZOSHyperswapManager zoshm = null;
	
	
	public HyperswapSequenceEngine(String sessionName, String sequenceName) 
	{
		super();
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.zoshm = CSM.getZoshm();
	}

	@Override
	public void initialize() 
	{
	}

	@Override
	public void shutdown() 
	{
	}

	@Override
	public void asyncLoadOnStart()
	{
		this.zoshm.asyncLoadOnStart ( this.sessionName, this.sequenceName );
	}

	@Override
	public CmdResult loadOnStart(boolean force) 
	{
		// The force flag is not passed on; the manager always gets false here, so reload and
		// loadOnStart behave the same whatever force is.
		return this.zoshm.loadOnStart ( this.sessionName, false, this.sequenceName );
	}

	@Override
	public CmdResult reload (boolean force) 
	{
		return loadOnStart(force);
	}

	@Override
	public CmdResult loadTest() 
	{
		return this.zoshm.loadTest ( this.sessionName, this.sequenceName );
	}

	@Override
	public CmdResult purge() 
	{
		return this.zoshm.purgeConfiguration ( this.sessionName, this.sequenceName, false );
	}

	@Override
	public CmdResult suspend(Date cmdTime) 
	{
		return this.zoshm.callIOSSuspend ( this.sessionName, false, cmdTime, this.sequenceName );
	}

	@Override
	public CmdResult swap(Date cmdDate) 
	{
		// cmdDate is not forwarded; only the session and sequence names reach the manager.
		return this.zoshm.hyperswapCommand ( this.sessionName, false, this.sequenceName );
	}

	@Override
	public CmdResult criticalPurge(boolean force) 
	{
		// Ignores force and performs the same purge as purge().
		return purge();
	}
	
	public CmdResult unmanageSwap() {
		Log.entry(this, "unmanageSwap", "Swap-related command is not applicable for "+ this.sessionName + ":" + this.sequenceName);
		// Only logs and returns null, so callers must accept a null result.
		return null;
	}

	@Override
	public RemoveCopySetActions getRemoveCopySetActions() {
		return new HyperswapRemoveCopySetActions();
	}
	
	private class HyperswapRemoveCopySetActions implements RemoveCopySetActions {
		
		/**
		 * Filled only by getPostHardwareRemovalActions, so getReportedResults shows the warning
		 * only when called after it on the same instance.
		 */
		private Collection<CmdResult> results = new ArrayList<CmdResult>();
		
		/**
		 * With no z/OS manager present, no purge is needed. A basic MMHyperswapRules session
		 * counts as loaded when the sequence has any pair that is not new. Other sessions count as
		 * loaded when the state manager reports a loaded config and pairs exist, or when any pair
		 * is in a consistency group.
		 */
		protected boolean isPurgeNeeded() {
			
			if (!isZOSHyperswapManagerEnabled()) {
				return false;
			}
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			
			if (isBasicHyperswapConfig(sm)) {
				return isBasicHyperswapConfigLoaded();
			
			} else {
				return isHyperswapConfigLoaded(sm) || isHardenedFreezeConfigLoaded(sm);
			}
		}
		
		protected boolean isZOSHyperswapManagerEnabled() {
			// Checks CSM.getZoshm() at call time rather than the zoshm field captured at
			// construction.
			return CSM.getZoshm() != null;
		}
		
		protected boolean isBasicHyperswapConfig() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			return isBasicHyperswapConfig(sm);
		}
		
		protected boolean isBasicHyperswapConfig(StateMgr sm) {			
			CopyRules cr = sm.getCopyRules();
			return cr instanceof MMHyperswapRules;
		}
		
		protected boolean isBasicHyperswapConfigLoaded() {			
			Collection<PairLocal> newPairsInSequence = Repository.pair.findPairsBySequenceByIsNew ( sessionName,
					                                                                                sequenceName,
					                                                                                false );
			return ! newPairsInSequence.isEmpty();
		}
		
		protected boolean isHyperswapConfigLoaded() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			return isHyperswapConfigLoaded(sm);
		}
		
		protected boolean hasSomePairs() {
			return Repository.pair.findPairsBySequence ( sequenceName, sessionName ).size() > 0;
		}
		
		protected boolean isHyperswapConfigLoaded(StateMgr sm) {			
			return sm.hasHyperswapConfigBeenLoaded(sequenceName) && hasSomePairs();
		}
		
		protected boolean isHardenedFreezeConfigLoaded(StateMgr sm) {
			return Repository.pair.findPairsBySequenceByInCG( sessionName, sequenceName, true ).isEmpty() == false;
		}
		
		protected void disableHyperswap() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			try {
				// Errors from processing the event are logged and swallowed, so removal goes on
				// even if disabling fails.
				StateChangeEvent sce = new StateChangeEvent( "DISABLE_HYPERSWAP" );
				sce.setSequenceName(sequenceName);
				sm.processEvent(sce);
			} catch (Throwable t) {
				Log.exception( this, "disableHyperswap()", t );
			}
		}
		

		@Override
		public Collection<HyperswapAction> getPreHardwareRemovalActions() {
			Collection<HyperswapAction> actions = new ArrayList<HyperswapAction>();
			
			if (isPurgeNeeded()) {
				actions.add(new HyperswapAction("Purge Action", sequenceName));
			}
			return actions;
		}

		@Override
		public Collection<HyperswapAction> getPostHardwareRemovalActions() {
			
			Collection<HyperswapAction> actions = new ArrayList<HyperswapAction>();

			if (!isZOSHyperswapManagerEnabled()) { 
				return actions;
			}
			// Acts only when the session is not in "Defined"; in "Defined" nothing is reloaded or
			// disabled.
			if (!isSessionDefined()) {
				
				if (allPairsInSequenceArePrepared()) {
					actions.add(new HyperswapAction("LOAD", sequenceName));
				} else if ((isBasicHyperswapConfig() && isBasicHyperswapConfigLoaded()) 
						|| (!isBasicHyperswapConfig() && isHyperswapConfigLoaded())) {
					results.add(new CmdResult("IWNR5432W", new String[] { sessionName, sequenceName, "Prepared"}));
					disableHyperswap();
				}
			}
				
			return actions;
		}
		
		protected boolean allPairsInSequenceArePrepared() {
			return Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared");
		}

		@Override
		public Collection<CmdResult> getReportedResults() {
			// Read-only view over the live list, so later additions still show through it.
			return Collections.unmodifiableCollection(results);
		}
		
		public boolean isSessionDefined() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			
			return "Defined".equals(sm.getState());	
		}
	}

}
