/*
 * Handles hyperswap work for one sequence of one session. It finds the sequence's driver record in
 * the repository and acts only when the record's control object is an XIVMMDriver. Swap and
 * mode-conversion requests go to that driver, and the per-sequence IOS load state in the session's
 * StateMgr is updated from the outcome. The load, purge, suspend and test entry points are empty
 * or return null. The inner removal-actions class decides which hyperswap actions surround
 * hardware removal of copy sets and collects any warnings it raises along the way.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.XIVMMDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class XIVHyperswapSequenceEngine implements SwapEngine {

	protected String sessionName = null;
	protected String sequenceName = null;
	protected AtomicBoolean swapStarted = new AtomicBoolean(false);
	
	public XIVHyperswapSequenceEngine(String sessionName, String sequenceName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}
	
	/**
	 * Walks every driver the repository returns for this sequence and session and keeps the last
	 * non-null one, so the result is null when the query returns null, an empty collection or only
	 * nulls.
	 */
	private DriverLocal getDriver() {
		DriverLocal driver = null;
        DriverLocal swapDriver = null;
    	Collection<DriverLocal> foundDrivers = 
				Repository.driver.findDriversBySequence(sequenceName, sessionName);
    	if (foundDrivers!=null){
	    	for (DriverLocal elem : foundDrivers){
	    		driver = elem;
	    		if (driver != null) {
	    			swapDriver =  driver;
	    		}
	    	}
    	}
    	return swapDriver;
	}
	
	@Override
	public void initialize() {
		
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void asyncLoadOnStart() {		
	}

	public CmdResult loadOnStart() {
		// For now, there is no load on start support 
		return loadOnStart(false);
	}
	
	@Override
	public CmdResult loadOnStart(boolean force) {
		return null;
	}
	
	@Override
	public CmdResult reload(boolean force) {
		// For now, reload does the same thing as load on start
		return loadOnStart(force);
	}


	@Override
	public CmdResult loadTest() {	
		return null;
	}

	@Override
	public CmdResult purge() {	
		return null;
	}

	@Override
	public CmdResult suspend(Date cmdTime){	
		return null;
	}
	
	@Override
	public CmdResult swap(Date cmdDate) {
		String METHOD = "swap";
		Log.entry(this, METHOD, sessionName + ":" + sequenceName);
		CmdResult ccmdResult = null;
		// Only one caller at a time gets past this compare-and-set; a concurrent caller takes the
		// else branch instead of starting a second swap.
		if (swapStarted.compareAndSet(false, true)){
			try {
				DriverLocal driver = getDriver();
				if (driver != null) {
					DriverControl dc =  driver.getCgInfo();
					if (dc instanceof XIVMMDriver){
						XIVMMDriver xivdriver = (XIVMMDriver)dc;	
						ccmdResult = xivdriver.processSwapCmd(cmdDate);
						Log.exit(this, METHOD, ccmdResult.getMsgKey());
						return ccmdResult;
					}
				}
			} finally {
				// Runs on every exit from the try, including the early return and any exception,
				// so the next swap call can proceed once this one finishes.
				swapStarted.set(false);
			}
			// Reached only when there is no driver or its control object is not an XIVMMDriver, in
			// which case the method returns null.
			Log.exit(this, METHOD);
		}
		else {
			Log.exit(this, METHOD, "Swap already started processing");
			// A blank result, not null, tells the caller that another swap was already in
			// progress.
			ccmdResult = new CmdResult();			
		}
		return ccmdResult;

	}
	
	@Override
	public CmdResult criticalPurge(boolean force) {
		return purge();
	}

	private StateMgr getSession(){
		return CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
	}
	
	/**
	 * Turns hyperswap off on the driver and marks the sequence TurnedOff only when that succeeds;
	 * returns null when no XIVMMDriver is found.
	 */
	public CmdResult unmanageSwap() {
		Log.entry(this, "unmanageSwap", "Convert Hyperswap to MM for " + sessionName + ":" + sequenceName);
		DriverLocal driver = getDriver();
		if (driver != null) {
			DriverControl dc =  driver.getCgInfo();
			if (dc instanceof XIVMMDriver){
				XIVMMDriver xivdriver = (XIVMMDriver)dc;
				CommandResult cr;			
				cr = xivdriver.convertHyperSwapMode(false);
				if (cr.isSuccessful()){
					//set ios load state to TurnedOff
					getSession().setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);									
				}
				return cr;
			}
		}
		return null;		
	}
	
	/**
	 * Turns hyperswap on; returns null when no XIVMMDriver is found.
	 */
	public CmdResult manageSwap() {
		Log.entry(this, "manageSwap", "Convert MM to HyperSwap for " + sessionName + ":" + sequenceName);
		DriverLocal driver = getDriver();
		if (driver != null) {
			DriverControl dc =  driver.getCgInfo();
			if (dc instanceof XIVMMDriver){
				XIVMMDriver xivdriver = (XIVMMDriver)dc;
				CommandResult cr;			
				cr = xivdriver.convertHyperSwapMode(true);
				if (cr.isSuccessful()){
					// The IOS state changes only if the compare succeeds, so a sequence in any
					// other IOS state is left as it is.
					if (getSession().compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.TurnedOff)) {
						Log.debug(this, "manageSwap", "ios load state was off, now set to disabled");
					}
					
				}
				return cr;
			}
		}
		return null;		
	}

	
	@Override
	public RemoveCopySetActions getRemoveCopySetActions(){
		return new HyperswapRemoveCopySetActions();
	}

	public void processPreparedEvent(){
		String METHOD = "processPreparedEvent";
		Log.entry(this, METHOD, "set hs cmd available if failover capable for " + sessionName + ":" + this.sequenceName);
		DriverLocal driver = getDriver();
		// This local shadows the field and is taken from the driver record, so it stays null when
		// no driver is found.
		String sequenceName = null;
		if (driver != null) {
			sequenceName = driver.getSequenceName();
		}
		
		boolean hswapOptionEnabled = isHyperswapOptionEnabled(sequenceName);
		if (hswapOptionEnabled && driver != null) {
			DriverControl dc =  driver.getCgInfo();
			if (dc instanceof XIVMMDriver){
				XIVMMDriver xivdriver = (XIVMMDriver)dc;
			
				boolean autoFailoverActive = false;
				// Only a sequence whose HS command is not yet available is examined; otherwise
				// nothing changes.
				if (!xivdriver.getStateMgr().isXIVHSCmdAvailable(sequenceName)) {
					Log.debug(this, METHOD, "ios state is HS_Disabled");
					
			    	XIVMirror secondaryMirror =null;
			    	try {
			    		secondaryMirror = xivdriver.getSecondaryCGMirrorStatus();
			    	} catch (ControlException controlEx) {
			    		Log.exception(this, "getSecondaryMirror",controlEx);
			    		secondaryMirror = null;
			    	}
			    
			    	if (secondaryMirror!=null){
			    		// The command becomes available only when the secondary mirror reports
			    		// failover capability.
			    		autoFailoverActive = xivdriver.isHAFailoverCapable(secondaryMirror);
			    		if (autoFailoverActive) {
			    			Log.debug(this, METHOD, "auto failover is active, setting ios state to HS_Cmd_Available");
			    			getSession().setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Cmd_Available);
			    		} else {
			    			Log.debug(this, METHOD, "auto failover is inactive");
			    		}
			    	} else {
			    		Log.debug(this, METHOD, "secondary mirror null");
			    	}
				}
			} 
		}		

	}
	
	/**
	 * Reads the XIVHYPERSWAP option from the session's copy rules. For example, with option
	 * sequence "H1-H2", the argument "h1-h2" matches case-insensitively and returns the managed
	 * flag, while "H1-H3" returns false. If either name is null, the managed flag is returned. The
	 * result is false when there is no state manager or no such option.
	 */
	protected boolean isHyperswapOptionEnabled(String sequenceName){
			
		 StateMgr sm = getSession();
		 if (sm!=null){
			 CopyRules rules = sm.getCopyRules();
			 XIVHyperSwapOptions hswapOption = (XIVHyperSwapOptions)rules.options.get("XIVHYPERSWAP");
			 if (hswapOption !=null ){
				 if (hswapOption.getSequenceName()!=null && sequenceName!=null && sequenceName.equalsIgnoreCase(hswapOption.getSequenceName()))
				      return hswapOption.isHyperSwapManaged();
				 else if (hswapOption.getSequenceName()!=null && sequenceName!=null && (!sequenceName.equalsIgnoreCase(hswapOption.getSequenceName())))
					 return false;
				 else // if hswap sequence name is null (either hs is disabled, or one site hs ) then return option
					 return hswapOption.isHyperSwapManaged();
			 }
		 }
		return  false;
	}

	private class HyperswapRemoveCopySetActions implements RemoveCopySetActions {
		
		/**
		 * Warnings raised by getPostHardwareRemovalActions, exposed read-only through
		 * getReportedResults.
		 */
		private Collection<CmdResult> results = new ArrayList<CmdResult>();

		/**
		 * A purge is needed only when the hyperswap manager exists. For basic rules
		 * (MMHyperswapRules) it is then needed when any non-new pairs exist. For other rules it is
		 * needed when a hyperswap config with pairs is loaded or any pair is in a consistency
		 * group.
		 */
		protected boolean isPurgeNeeded(){
			// We only need to issue an explicit purge IFF the below conditions are true
			
			if (!isZOSHyperswapManagerEnabled()){
				return false;
			}

			//AND, EXISTING CONFIG HAS BEEN LOADED (meaning we have pairs defined in HSIB) 
			
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			
			if (isBasicHyperswapConfig(sm)){
				return(isBasicHyperswapConfigLoaded());
			}
			else{	
				//AND, A HYPERSWAP OR HARDENED FREEZE CONFIG HAS BEEN LOADED
				return isHyperswapConfigLoaded(sm) || isHardenedFreezeConfigLoaded(sm);
			}
		}
		
		protected boolean isZOSHyperswapManagerEnabled(){
			return CSM.getZoshm() != null;
		}
		
		protected boolean isBasicHyperswapConfig() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			return isBasicHyperswapConfig(sm);		
		}
		
		protected boolean isBasicHyperswapConfig(StateMgr sm){
			CopyRules rules = sm.getCopyRules();
			return (rules instanceof MMHyperswapRules);
		}
		
		/**
		 * Pairs with isNew false are treated as already loaded, so any such pair counts as a
		 * loaded basic config.
		 */
		protected boolean isBasicHyperswapConfigLoaded(){
			 Collection<PairLocal> newPairsInSequence = Repository.pair.findPairsBySequenceByIsNew(sessionName, sequenceName, 
					 																			  false);
			
			return !newPairsInSequence.isEmpty();

		}

		protected boolean isHyperswapConfigLoaded() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			return isHyperswapConfigLoaded(sm);		
		}
		
		protected boolean hasSomePairs(){
			Collection<PairLocal> pairs = 
					Repository.pair.findPairsBySequence (sequenceName,sessionName);
			if (pairs.size()>0){
				return true;
			}
			return false;	
			
		}
		
		/**
		 * Both the state manager's loaded flag and at least one pair in the sequence are required.
		 */
		protected boolean isHyperswapConfigLoaded(StateMgr sm){			
			return sm.hasHyperswapConfigBeenLoaded(sequenceName) &&
					 hasSomePairs() ;
				    											
		}
		
		protected boolean isHardenedFreezeConfigLoaded(StateMgr sm){
			return !Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, 
				                                                true).isEmpty();
		}
		
		
		/**
		 * Sends a DISABLE_HYPERSWAP event scoped to this sequence. Any Throwable is logged and
		 * swallowed, so removal continues even if the disable fails.
		 */
		protected void disableHyperswap() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			try {
				StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP");
				sce.setSequenceName(sequenceName);
				sm.processEvent(sce);
			} catch (Throwable t){
				Log.exception(this, "disableHyperswap()", t);
			}
		}
		
		@Override
		public Collection<HyperswapAction> getPreHardwareRemovalActions() {
			Collection<HyperswapAction> actions = new ArrayList<HyperswapAction>();
			
			if (isPurgeNeeded()) {
				actions.add(new HyperswapAction("Purge Action",sequenceName));	
			}			
			return actions;
		}
		
		/**
		 * Returns no actions when the manager is absent or the session is in the Defined state.
		 * Otherwise it asks for a LOAD when every pair is Prepared, or warns and disables
		 * hyperswap when a config is loaded.
		 */
		@Override
		public Collection<HyperswapAction> getPostHardwareRemovalActions() {
			Collection<HyperswapAction> actions = new ArrayList<HyperswapAction>();
			if (!isZOSHyperswapManagerEnabled()){
				return actions;
			}
			if (!isSessionDefined()){
				if (allPairsInSequenceArePrepared()){
					actions.add(new HyperswapAction("LOAD",sequenceName));
				}
				else {
					// Because && binds tighter than ||, this reads as (basic and basic loaded) or
					// (not basic and hyperswap loaded). Unlike isPurgeNeeded, it does not consider
					// the consistency-group case.
					if(isBasicHyperswapConfig() && isBasicHyperswapConfigLoaded() || 
					   !isBasicHyperswapConfig() && isHyperswapConfigLoaded()){
						results.add(new CmdResult("IWNR5432W",new String[] {sessionName,sequenceName,"Prepared"}));
						disableHyperswap();
					}
					
				}
			}
		
			return actions;
		}
		
		protected boolean allPairsInSequenceArePrepared(){

			 return Repository.pair.areAllPairsInSequenceInState (sessionName, sequenceName, "Prepared");
		}
		
		@Override
		public Collection<CmdResult> getReportedResults() {
			return Collections.unmodifiableCollection(results);
		}
		
		public boolean isSessionDefined() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);		
			return "Defined".equals(sm.getState());			
		}
	}

}
