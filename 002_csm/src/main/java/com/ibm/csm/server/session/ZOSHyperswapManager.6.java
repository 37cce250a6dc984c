package com.ibm.csm.server.session;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {
	private static final String CLASS = ZOSHyperswapManager.class.getName();
	private static final ZOSHyperswapManager instance = new ZOSHyperswapManager();
	
	/**
	 * Wraps a fixed 84-byte reply. Bytes 0-31 hold the source token NED and bytes 32-63 hold the
	 * target token NED. Any other length or null is rejected at construction.
	 */
	private class SDMSSIDReturnBuffer {
		private byte[] array;
		
		SDMSSIDReturnBuffer(byte[] array) {
			if (array == null || array.length != 84) {
				throw new IllegalArgumentException("Array must be 84 bytes");
			}
			this.array = array;
		}		
		
		private byte[] getSourceTokenNED() {
			byte[] retVal = new byte[32];
			System.arraycopy(array, 0, retVal, 0, retVal.length);
			return retVal;
		}
		
		/**
		 * Reads bytes 16-19 of the source NED only when the "dfsmsned" marker is present,
		 * otherwise returns 0. The same layout applies to the reason code at 20-23 and to the
		 * target NED.
		 */
		private int getSourceTokenNedSDMReturnCode() throws UnsupportedEncodingException {
			byte[] ned = getSourceTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, 16);
			}
			return 0;
		}
		
		private boolean isSourceTokenNEDFound() throws UnsupportedEncodingException {
			byte[] ned = getSourceTokenNED();
			return isNedFound(ned);		
		}
		
		private int getSourceTokenNedSDMReasonCode() throws UnsupportedEncodingException {
			byte[] ned = getSourceTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, 20);
			}
			return 0;
		}
		
		private byte[] getTargetTokenNED() {
			byte[] retVal = new byte[32];
			System.arraycopy(array, 32, retVal, 0, retVal.length);
			return retVal;
		}
		
		private boolean isTargetTokenNEDFound() throws UnsupportedEncodingException {
			byte[] ned = getTargetTokenNED();
			return isNedFound(ned);		
		}
		
		private int getTargetTokenNedSDMReturnCode() throws UnsupportedEncodingException {
			byte[] ned = getTargetTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, 16);
			}
			return 0;
		}
		
		private int getTargetTokenNedSDMReasonCode() throws UnsupportedEncodingException {
			byte[] ned = getTargetTokenNED();
			if (!isNedFound(ned)) {
				return getIntegerFromPortionOfByteArray(ned, 20);
			}
			return 0;
		}
	}
	
	/**
	 * Returns false only when bytes 8 to 15, decoded with the EBCDIC code page Cp1047, spell
	 * "dfsmsned", and true otherwise. Callers read return and reason codes only when this is
	 * false. The array needs at least 16 bytes or arraycopy throws.
	 */
	private static boolean isNedFound(byte array[]) throws UnsupportedEncodingException {
		byte[] tester = new byte["dfsmsned".length()];
		System.arraycopy(array, 8, tester, 0, tester.length);
		if (new String(tester, "Cp1047").equals("dfsmsned")) {
			return false;
		} else {
			return true;
		}
	}
	
	// NOTE: does not check for null, could cause NPE if null passed in
	private int getIntegerFromPortionOfByteArray(byte[] buffer, int start) throws IllegalArgumentException {
		if ((buffer.length - start) < 4 || start < 0) {
			throw new IllegalArgumentException("Index into buffer is invalid.");
		}
		byte[] intBytes = new byte[4];
		System.arraycopy(buffer, start, intBytes, 0, 4);
		return ByteArrayConverter.buildIntegerFromByteArray(intBytes);
	}
		
    /**
     * True only for H1 or H2 with "H3-H4", or H3 or H4 with "H1-H2". A null argument gives false.
     */
    public static boolean isSequenceAtFourthSite(String startingProdRole, String sequenceName){
        // determine if this is a sequence at the fourth site so that we do no process option
        boolean atSiteFour = false;
        if (startingProdRole != null && sequenceName != null){
        	if ((startingProdRole.equals("H1") || startingProdRole.equals("H2"))
        			&& sequenceName.equals("H3-H4")){
        		atSiteFour = true;
        	}
        	else if ((startingProdRole.equals("H3") || startingProdRole.equals("H4"))
        			&& sequenceName.equals("H1-H2")){
        		atSiteFour = true;
        	}
        }              
        return atSiteFour;
	}
	
	/*
	 * Take in the old options and the new options and send a call to update
	 * them on the z/OS host.
	 *
	 * sessionName - the session whose options changed
	 * sequenceName - the current sequence
	 * 
	 * returns a CmdResult on errors or with the outcome of the update,
	 * null when there is nothing to process
	 */
	@SuppressWarnings("null")
	public static CmdResult changeHyperswapOptions(String sessionName, Map<String, Options> origOptionsTable, 
			Hashtable<String, Options> newOptionsTable, boolean callerHasLock, String sequenceName) {
		final String METHOD = "changeHyperswapOptions";
		Log.info(CLASS, METHOD, "sessionName = " + sessionName + " sequenceName = " + sequenceName);
		SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		if (sessionMgr == null) {
			Log.exit(CLASS, METHOD, "sessionMgr is null, doing nothing.");
			return new CmdResult("IWNR1502E", new String[] {sessionName});
		}
		IZOSConnectionMonitor conn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName,
				sessionMgr.getSessionStateMgr(sessionName), sequenceName);
		ZOSID zosid = null;
		if (conn != null) {
			zosid = conn.getID();
		}
		if (zosid == null) {
			Log.trace(CLASS, METHOD, "ZOSID not found");
			return null;
		}
		if (instance == null) {
			Log.trace(CLASS, METHOD, "instance was null, this could be expected in some cases");
			return null;
		}
		ZOSHyperswapHandler hyperswapHandler = instance.getHyperswapHandler(zosid);
		if (hyperswapHandler == null) {
			Log.trace(CLASS, METHOD, "hyperswapHandler was null, this could be expected in some cases");
			return null;
		}
		// Waits only once, for 30 seconds, then re-checks each state. An interrupt restores the
		// thread's flag and still falls through to the checks below.
		if (hyperswapHandler.isLoading() || hyperswapHandler.isPurging() || hyperswapHandler.isSwapping()) {
			Log.warning(CLASS, METHOD, "HyperSwap Operation in Progress - wait 30 seconds");
			try {
				Thread.sleep(30000);
			} catch (InterruptedException ie) {
				Log.exception(CLASS, METHOD, ie);
				Thread.currentThread().interrupt();
			}
		}
		// Each busy state aborts with its own message, checked in the order load, purge, swap.
		if (hyperswapHandler.isLoading()) {
			Log.trace(CLASS, METHOD, "In process of load - aborting change options");
			return new CmdResult("IWNR5434E", new String[] {sessionName});
		}
		if (hyperswapHandler.isPurging()) {
			Log.trace(CLASS, METHOD, "In process of purge - aborting change options");
			return new CmdResult("IWNR5436E", new String[] {sessionName});
		}
		if (hyperswapHandler.isSwapping()) {
			Log.trace(CLASS, METHOD, "In process of swap - aborting change options");
			return new CmdResult("IWNR5435E", new String[] {sessionName});
		}
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		CopyRules rules = stateMgr.getCopyRules();
		String startingProdRole = rules.getStartingProductionRole();
		Log.info(CLASS, METHOD, "startingProdRole: " + startingProdRole);
		    	
    	/*
    	 * We need to ONLY update HS and HF options for the sequence
    	 * at the primary site in a 4 site config   
    	 */
		if (is4SiteSession(rules) && startingProdRole != null) {
			boolean updateHSHFOptions = true;    				
			if (isSequenceAtFourthSite(startingProdRole, sequenceName)) {
				updateHSHFOptions = false;
			}
			// don't update the HS and HF Options if this sequence isn't at the primary site
			if (!updateHSHFOptions) {
				Log.info(CLASS, METHOD, "this is a 4 site session sequence at the remote site..." +
						"don't need to process option change");
				return null;
			}			
		}    	
		
		// With multiple HyperSwap role pairs, options are keyed "HYPERSWAP" plus the sequence
		// name, for example "HYPERSWAPH1-H2". Otherwise they use the plain key.
		Options origOpt = stateMgr.hasMultipleHSRolePairs() ? origOptionsTable.get("HYPERSWAP" + sequenceName) : origOptionsTable.get("HYPERSWAP");
		Options newOpt = stateMgr.hasMultipleHSRolePairs() ? newOptionsTable.get("HYPERSWAP" + sequenceName) : newOptionsTable.get("HYPERSWAP");
		
		// Share the MM HyperSwap options with the other sessions of the same user defined cg name
		try {
			// The value shared here is the MMHYPER entry already in this session's copy rules, not
			// the one in newOptionsTable. Any exception is logged and ignored, so a failed share
			// does not stop the option change.
			Options newHSOptions = (Options) stateMgr.getCopyRules().getOptions().get("MMHYPER");
			//check if there is mmhyper options.
			if (newHSOptions != null){
				MMHyperswapOptions newMMHSOptions = (MMHyperswapOptions) newHSOptions;
				//find out all other sessions (sequences) which shares the same user defined cg name with this session and save it to seqsToLoad
		    	ArrayList<SequenceInfo> seqsToLoad = getInstance().findSequencesToLoad(sessionName, sequenceName);
		    	Iterator<SequenceInfo> iter = seqsToLoad.iterator();
		    	//update the options for each session which shares the same user defined cg name
		    	while(iter.hasNext()){
		    		SequenceInfo seq = iter.next();
		    		//skip the current session
		    		if (!sessionName.equals(seq.getSessionName())){
		    			StateMgr seqSM = sessionMgr.getSessionStateMgr(seq.getSessionName());
		    	    	CopyRules seqRules  = seqSM.getCopyRules();
		    	    	Hashtable<String, Options> allSeqOptions = seqRules.getOptions(); 
		    	    	allSeqOptions.put("MMHYPER", newMMHSOptions);
		    	    	seqRules.setOptions(allSeqOptions);
		    			Log.trace(ZOSHyperswapManager.class, METHOD, "update the MMHyperswapOptions for session " + seq.getSessionName() + " which shares the same user defined cg name");
		    			seqSM.changeSessionCopyRules(seqRules);
		    		}
		    	}
			}
		} 
		catch (Exception e1){
			Log.exception(ZOSHyperswapManager.class, METHOD, e1);
		}


		//	Are we transitioning from HS disabled to enabled or vice versa? If so, purge or load accordingly.
		boolean allowSetMMHyperOptions = false;
		// MMHyperswapRules copy rules always allow the MM HyperSwap options to be sent (see
		// below), and they skip the deferral checks.
		boolean oldHSTechnique = stateMgr.getCopyRules() instanceof MMHyperswapRules;
		boolean checkForHSLoadInCopyRules = false;
		if (newOpt != null && newOpt instanceof HyperswapOptions) {

			HyperswapOptions hNewOpt = (HyperswapOptions) newOpt;    
			allowSetMMHyperOptions = hNewOpt.isSet();
			if (origOpt != null && origOpt instanceof HyperswapOptions) {
				HyperswapOptions hOrigOpt = (HyperswapOptions) origOpt;

				// Purge or load runs only when the enabled flag flips, and only when both old and
				// new options are HyperswapOptions.
				if (hOrigOpt.isSet() != hNewOpt.isSet()){		
					CmdResult res = new CmdResult("IWNH1000I", new String[]{});
					if (!hNewOpt.isSet()){	
						//  HS was disabled: record the result on all pairs of the sequence
						Collection<String> drivers = Repository.driver.findDriverNamesBySequence(sequenceName, sessionName);
						Iterator<String> itr = drivers.iterator();
						while (itr.hasNext()){
							String driverName = itr.next();
							Repository.pair.updatePairLastResultsByDriver(driverName, sessionName, res, sequenceName);
						}
						//	Purge the HS configuration and load HF instead if that option is set
						if (!stateMgr.getState().equals("Defined")) {
							if (instance != null) {
								instance.sendPurgeHSConfiguration(sessionName, sequenceName);
								if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable)) {
									stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);								
									instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
									instance.loadOnStart(sessionName,callerHasLock, sequenceName);
								} else {
									stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);										
								}
							}
						}
						else{
							if (instance.isZOSHFOptionSet(sessionName, sequenceName, newOptionsTable)) {
								stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);								
							} else {
								stateMgr.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);										
							}
						}
      	  				StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP");
      	  				sce.setSequenceName(sequenceName);
      	  				stateMgr.processEvent(sce);
					}  // end if transition from enabled to disabled
					else {						
						//	HS was enabled: purge a loaded HF configuration, then mark HS as not loaded for a retry
						if (instance.isZOSHFOptionSet(sessionName, sequenceName, origOptionsTable)) {
							boolean hasHFBeenLoaded = stateMgr.hasHardenedFreezeConfigBeenLoaded(sequenceName);
							Log.info(ZOSHyperswapManager.class, METHOD, "hasHFBeenLoaded: " + hasHFBeenLoaded);
							if (hasHFBeenLoaded) {
								instance.purgeMMConfiguration(sessionName, sequenceName);
							}
						}
						// Moves to HS_Not_Loaded only from a state in NOT_HS_STATES.
						stateMgr.compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded,
								SequenceInfo.NOT_HS_STATES);
						instance.getZOSHSContext(sessionName, sequenceName).setRetryLoad(true);
						stateMgr.updateStateMgrInformation(false, false);
      	  				StateChangeEvent sce = new StateChangeEvent("MODE_ACTIVATED");							
      	  				sce.setSequenceName(sequenceName);
      	  				stateMgr.processEvent(sce);
						// When this flag is set, the deferral check and the option send below are
						// skipped, and an HSIBCmdResult is returned.
						if (!oldHSTechnique) {
							checkForHSLoadInCopyRules = true;
						}
					} // end else (Just Enabled HS)
				} // end if the HS option changed
			} // end if old options were hyperswap
		} // end if new options are hyperswap
			
		boolean doNotUpdateOptionsYet = false;
		// Multi-target MM rules key the MMHYPER options by sequence name. A cast or lookup failure
		// leaves hasDisabledBeenModified false.
		if (!checkForHSLoadInCopyRules && !oldHSTechnique){
			boolean hasConfigBeenLoaded = stateMgr.hasHyperswapConfigBeenLoaded(sequenceName);
			boolean hasDisabledBeenModified = false;
			try{
				MMHyperswapOptions oldmmhOptions = (MMHyperswapOptions)origOptionsTable.get("MMHYPER");
				if (stateMgr.isMultiTargetMMRules()){
					oldmmhOptions = (MMHyperswapOptions)origOptionsTable.get("MMHYPER"+sequenceName);
				}
				MMHyperswapOptions newmmhOptions = (MMHyperswapOptions)newOptionsTable.get("MMHYPER");
				if (stateMgr.isMultiTargetMMRules()){
					newmmhOptions = (MMHyperswapOptions)newOptionsTable.get("MMHYPER"+sequenceName);
				}
				if (oldmmhOptions!=null && newmmhOptions!=null && oldmmhOptions.isHyperswapEnabled()!=newmmhOptions.isHyperswapEnabled()){
					hasDisabledBeenModified = true;
				}
			}catch(Exception e){
			}
			Log.info(CLASS, METHOD, "hasConfigBeenLoaded: " + hasConfigBeenLoaded + "  hasDisabledBeenModified: " + hasDisabledBeenModified);

			// Defers when no configuration is loaded and HyperSwap enablement did not change. It
			// also defers when a configuration is loaded but some pair in the sequence is not
			// Prepared.
			if (!hasConfigBeenLoaded && !hasDisabledBeenModified) {
				Log.info(CLASS, METHOD, "configuration not yet loaded and disabled not modified - don't update options");
				doNotUpdateOptionsYet = true;
			}
			else if (hasConfigBeenLoaded &&
					!Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared")) {
				doNotUpdateOptionsYet = true;
				Log.info(CLASS, METHOD, "configuration was loaded but not all the pairs are Prepared - don't update options");
			}
		}
		
		// the old HyperSwap technique always allows the MM HyperSwap options to be set
		if (!allowSetMMHyperOptions && oldHSTechnique){
			allowSetMMHyperOptions = true;
		}
		
		Log.info(CLASS, METHOD, "allowSetMMHyperOptions = " + allowSetMMHyperOptions + " loaded by copy rules = " + checkForHSLoadInCopyRules);
		// Sends only when HyperSwap is enabled in the new options or the old technique is in use,
		// no load is pending, and the update is not deferred.
		if (allowSetMMHyperOptions && !checkForHSLoadInCopyRules && !doNotUpdateOptionsYet){

			Object obj = origOptionsTable.get("MMHYPER");
			if (stateMgr.isMultiTargetMMRules()){
				obj = origOptionsTable.get("MMHYPER"+sequenceName);
			}
			MMHyperswapOptions origOptions = null;
			if (obj!=null && obj instanceof MMHyperswapOptions){
				origOptions = (MMHyperswapOptions)obj;
			}

			
			Object newObj = newOptionsTable.get("MMHYPER");
			if (stateMgr.isMultiTargetMMRules()){
				newObj = newOptionsTable.get("MMHYPER"+sequenceName);
			}
			MMHyperswapOptions newOptions = null; 
			if (newObj!=null && newObj instanceof MMHyperswapOptions){
				newOptions = (MMHyperswapOptions)newObj;
			}
			
			// Returns a plain CmdResult here, while the skipped path below returns an
			// HSIBCmdResult with the same message.
			if (newOptions == null){
				Log.trace(CLASS, METHOD, "MMHyperswap Options are null" );
				return new CmdResult("IWNR1228I", new String[]{sessionName});
			}
			
			// Stays false unless both the old and new freeze policy options exist and their isSet
			// values differ.
			boolean freezePolicyChanged = false;
			FreezePolicyOption oldFreeze = (FreezePolicyOption)origOptionsTable.get("FREEZE_POLICY");
			FreezePolicyOption newFreeze = (FreezePolicyOption)newOptionsTable.get("FREEZE_POLICY");
			if (stateMgr.isMultiTargetMMRules()){
				oldFreeze = (FreezePolicyOption)origOptionsTable.get("FREEZE_POLICY"+sequenceName);
				newFreeze = (FreezePolicyOption)newOptionsTable.get("FREEZE_POLICY"+sequenceName);
			}
			if (oldFreeze != null && newFreeze != null){
				freezePolicyChanged = (oldFreeze.isSet() !=newFreeze.isSet());
			}
			return instance.changeHyperswapOptions(sessionName, sequenceName, origOptions, newOptions, callerHasLock, freezePolicyChanged);
		} else {
			return new HSIBCmdResult("IWNR1228I", new String[]{sessionName});
		}
	}
	
	/**
	 * Sends a purge request for the HS configuration of the sequence specified.
	 * 
	 * @param sessionName - the sessionName for which to purge the configuration
	 * @param sequenceName - the sequence name  of the configuration to purge
	 */
	private void sendPurgeHSConfiguration(String sessionName, String sequenceName) {
    	Log.info(this, "sendPurgeHSConfiguration", sessionName + ":" + sequenceName);
    	purgeConfiguration(sessionName, sequenceName, IZOSHyperswapManager.PurgeType.HS, false);		
	}
	
	/**
	 * Sends a purge request for the MM configuration of the sequence specified.
	 * 
	 * @param sessionName - the sessionName for which to purge the configuration
	 * @param sequenceName - the sequence name  of the configuration to purge
	 */
	public void purgeMMConfiguration(String sessionName, String sequenceName) {
    	Log.info(this, "sendPurgeMMConfiguration", sessionName + ":" + sequenceName);
    	purgeConfiguration(sessionName, sequenceName, IZOSHyperswapManager.PurgeType.MM, false);		
	}
	
	/**
	 * A session is 4-site only when its copy rules short name is exactly one of these two names.
	 */
	private static boolean is4SiteSession(CopyRules rules) {
		if ("MT_MM_GM_4Site".equals(rules.getShortName()) ||
			"MT_MM_MM_4Site".equals(rules.getShortName()) ) {
			return true;
		} else {
			return false;
		}
	}

}
