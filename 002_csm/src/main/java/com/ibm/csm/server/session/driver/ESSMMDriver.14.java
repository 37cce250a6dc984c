package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Metro Mirror driver of a sequence in a session.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {
	
	/*
	 * Set when a hyperswap event is processed; cleared once the soft fence
	 * has been reset.
	 */
	private volatile boolean needsToResetSoftFence = false;
	/**
	 * Set to true only after a successful multi-target manageSessionMember command, and never
	 * cleared in this class. Once true, later commands use the multi-target format unless the
	 * configuration property overrides it.
	 */
	private boolean sessionMemberUsesMTformat = false;
	
	
	/**
	 * Issues the manageSessionMember command to add volumes to or remove them
	 * from the hardware session.
	 * @param memberSessionCmd 0 to add the volumes, otherwise remove them
	 * @param vols - source volumes to be added or removed from session
	 * @param tgtVols - target volumes
	 * @return the command result, or null if there are no volumes
	 */
	protected CommandResult hwManageSessionMemberCmd(int memberSessionCmd, int[] vols, int[] tgtVols) throws HWException
	{
		final String METHOD="hwManageSessionMemberCmd";
		entry(this, METHOD, "Command = "+memberSessionCmd);
		// An empty source list returns null without contacting the hardware or logging the exit,
		// so callers must handle a null result.
		if(vols.length==0)
			return null;
		String cmdName = (memberSessionCmd==0)?"ADD":"REMOVE";
		
		String hwCGName=getHWCGName();
		ManageSessionMemberFlags msmf = new ManageSessionMemberFlags(memberSessionCmd);
		// The hardware session number is the HW CG name parsed as a decimal integer. A non-numeric
		// name throws NumberFormatException here, outside the try, so it is not wrapped as an
		// HWException.
		int sessionNum=Integer.parseInt(hwCGName);
		
		boolean useMTformat = shouldSessionMemberUseMTformat();
		// option 4 selects the multi-target format
		if(useMTformat)	msmf.addOption(4);
		
		String srcBox = sourceBox, tgtBox=targetBox;
		int srcLSS = sourceLSS, srcSSID = sourceSSID;
		int tgtLSS = targetLSS, tgtSSID = targetSSID;
		// When the sequence runs in reverse, the roles of the boxes, LSSs and SSIDs are swapped,
		// so the command is always sent from the current source side.
		if(!this.getSequenceDirection()){
			srcBox = targetBox; tgtBox = sourceBox;
			srcLSS = targetLSS; tgtLSS = sourceLSS;
			srcSSID = targetSSID; tgtSSID = sourceSSID;
		}
		
		ESSMgrInterface proxy=hwGetProxy();
		CommandResult hwResult=null;
		try {

			Log.info(this, METHOD, 
					"Sending manageSessionMember command with the following parameters:",
					new String[] {"Command:           "+cmdName,
								  "Source box:        "+srcBox,
								  "Source LSS:\t\t"+"0x"+Integer.toHexString(srcLSS),
								  "Target box:        "+tgtBox,
								  "Target LSS:        "+"0x"+Integer.toHexString(tgtLSS),
								  "HW Session number:\t"+sessionNum,
								  "Source CCAs:       "+intArrayToString(vols),
								  "Target CCAs:       "+intArrayToString(tgtVols),
								  "Flags:             "+msmf.toString(),
								  "useMTformat:       "+useMTformat
							});
			hwResult=proxy.manageSessionMember(msmf, sessionNum, srcBox, srcLSS, srcSSID, vols, tgtBox, tgtLSS, tgtVols);
			
			// Both values stay null when the command succeeded or returned no sense data. A null
			// value blocks both the no-open-session override and the compatibility retry below.
			String hexStrCode = null, byteNine = null;
			byte[] sense = hwResult.getByteArrayReturnInfo();
			boolean noOpenSession = false;
			/****
			 * If the command failed with sense data, decode the reason code and
			 * byte nine to see whether the failure was because no session is open.
			 */
	        if(hwResult.isSuccessful()==false && sense!=null){
	        	
	        	String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
	        	Log.info(this, METHOD, "Sense data was returned for this pair." + completeSenseStr);
	        	
	        	try {
					ControlUnitSense sd = new ControlUnitSense(sense);
					
					int code = sd.getReasonCode();
					
					hexStrCode = Integer.toHexString(code);
					hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
					// Get the byte nine info
					byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
					if(byteNine!=null) byteNine = StateMonitor.zeroFillString(byteNine, 2);
					Log.info(this, METHOD, "sessionmembercmd returned "+hexStrCode+
									" with sense 9 byte set to "+byteNine);
					// The reason code is zero-filled to four hex digits so a code of 0xfcb
					// compares equal to "0fcb". Only a byte nine of exactly "00" means no session
					// is open.
					if(hexStrCode!=null && hexStrCode.equals("0fcb") && byteNine!=null && byteNine.equals("00"))
						noOpenSession = true;
				}catch(Exception e){
					Log.exception(this, METHOD, "UnknownSenseFormatException occurred.", e);
				}
	        }
			// The branches are exclusive and their order matters. A successful multi-target
			// command is remembered, so later calls skip the feature code check. A failed REMOVE
			// (1) caused by no open session is replaced by an empty CommandResult, so callers see
			// success. A multi-target failure with reason code 0fcb and a nonzero byte nine is
			// retried once without option 4. The result of that retry is returned as it is, and
			// the remembered format is not changed.
			if(hwResult.isSuccessful() && useMTformat){
				setSessionMemberUsesMTformat(true);
			}	
			else if(!hwResult.isSuccessful() && noOpenSession && memberSessionCmd==1){
					// a remove failed because no session is open, so there is
					// nothing to remove; treat it as successful
					hwResult = new CommandResult(); //assume success
			}
			else if(useMTformat && hexStrCode!=null && hexStrCode.equals("0fcb") && 
					byteNine!=null && !byteNine.equals("00")){
					Log.info(this, METHOD, "Retrying sessionmember command in compatibility mode ");
					msmf.removeOption(4);
			        hwResult=proxy.manageSessionMember(msmf, sessionNum, srcBox, srcLSS, srcSSID, vols, tgtBox, tgtLSS, tgtVols);
			}
			
			Log.info(this, METHOD, "Command result: "+hwResult);
		} catch (Exception e) {
			// Any exception from the proxy call, the sense decoding or the logging reaches the
			// caller wrapped by hwProxyException.
			throw hwProxyException(e);
		}
        
		exit(this, METHOD);
		return hwResult;
	}


	/**
	 * Starts the driver and, if the heartbeat property is on and a heartbeat
	 * is necessary for this sequence, starts the heartbeat.
	 */
	@Override
	public void startup() {
		final String METHOD = "startup";
		entry(this, METHOD);
		super.startup();
		// A heartbeat is started only when the property is "on", this server is active, hyperswap
		// is not set and a heartbeat is necessary. If the sequence direction cannot be read, the
		// failure is logged and startup goes on without a heartbeat.
		if(isHeartbeatPropOn() && isHeartbeatNecessary()){
			try {
				boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
				Log.info(this, METHOD, "Going to start the heartbeat function.");
				hwStartHeartbeat(sequenceDirection);
			} catch (CSMDBException e) {
				Log.exception(this, "exception", e);
			}
		}
		exit(this, METHOD);
	}
	
	
	/**
	 * Shuts the driver down. If the heartbeat property is on and there is no
	 * hardware session name, the heartbeat is stopped.
	 */
	@Override
	public void shutdown() {
		final String METHOD="shutdown";
		entry(this, METHOD);
		// The HA active check is skipped here, so a standby server can still stop heartbeats. Only
		// the hyperswap setting and the property are checked. Heartbeats are stopped only when
		// there is no HW CG name.
		if(isHeartbeatPropOn(false,true)){
			
			String hwCGName = this.getHWCGName();
			if(hwCGName==null || hwCGName.length()==0){
				try {
					boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
					Log.info(this, METHOD, "Going to stop the heartbeat function.");
					hwStopHeartbeat(sequenceDirection);
				} catch (CSMDBException e) {
					Log.exception(this, "exception", e);
				}
			}
		}
		// put the driver into shutdown mode
		setIsShutdownMode(true);
		exit(this, METHOD);
	}
	
	
	/**
	 * Starts or stops the heartbeat. It is started only if requested, the local
	 * server is active and a heartbeat is necessary; otherwise it is stopped.
	 * 
	 * @param value true to start the heartbeat, false to stop it
	 * 
	 * @return CmdResult the command result, or null if no command was issued
	 */
	@Override
	public CmdResult setHeartbeat(boolean value) {
		final String METHOD = "setHeartbeat";
		entry(this, METHOD);
		CmdResult result = null;
		try {
			boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
			Log.info(this, METHOD, "Going to stop the heartbeat function.");
			// A start is issued only if it is requested and this server is active. A request to
			// start on a standby server stops the heartbeat instead. When a start is allowed but
			// not necessary, nothing is issued and null is returned.
			if(value && CSM.getHaManager().isActive()){
				// if heartbeats are necessary, start them 
				if(isHeartbeatNecessary())
					result = hwStartHeartbeat(sequenceDirection);
			}
			// else stop whether or not heartbeats are necessary
			else
				result = hwStopHeartbeat(sequenceDirection);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
		}
		exit(this, METHOD);
		return result;
	}

	
	/**
	 * check if heartbeat property is on for this server.  Likely if HS is active 
	 * then this will be false.
	 * @return true if heartbeat should be started, false otherwise
	 */
	protected boolean isHeartbeatPropOn() {
		return isHeartbeatPropOn(true, true);
	}
	
	
	/**
	 * check if heartbeat property is on for this server.  
	 * Likely if HS is active then this will be false. Depending on method args, it
	 * will or will not consider whether local server is active and whether hyperswap
	 * is enabled on this sequence when determining whether to start heartbeats
	 * @param checkForHaMode - if true, only true if property is set on and this server 
	 *                         is considered active
	 * @param checkForHSMode - if true, only true if property is set on and hyperswap is 
	 *                         not enabled on this sequence  
	 * @return true if heartbeat should be started, false otherwise
	 */
	private boolean isHeartbeatPropOn(boolean checkForHaMode, boolean checkForHSMode) {
		
		boolean allowHeartbeat = true;
		if (checkForHSMode) {
			StateMgr sm = this.getStateMgr();
			if(sm!=null)
			{
				Options option = CSM.getZoshm().getHyperswapOptions(sm, sequenceName);
				if(option!=null)
				{
					HyperswapOptions hyperoption =  (HyperswapOptions) option;
					if(hyperoption.isSet())
						allowHeartbeat=false;
				}
			}
		}
		
		// Either an enabled hyperswap or, when checked, an inactive server disables the heartbeat
		// before the property is read.
		if (!allowHeartbeat || (checkForHaMode && !CSM.getHaManager().isActive())) {
			Log.warning(this, "isHeartbeatPropOn", "Unable to query for the heartbeat value since "
							+ "local server is a standby: checkForHaMode=" + checkForHaMode);
			allowHeartbeat = false;
		}
			
		if(allowHeartbeat){
		
			String hbStr = SessionDBCmdHandler.findPropertySetting("heartbeat");
			Log.info(this, "isHeartbeatPropOn", "Heartbeat value = "+hbStr);
			// Only the exact string "on" enables the heartbeat. A null or any other value gives
			// false.
			return "on".equals(hbStr);
		} else {
			return false;
		}
	}
	
	
	/**
	 * This driver is never considered already started.
	 */
	@Override
	public boolean checkIfAlreadyStarted() {
		// always needs to return false
		return false;
	}

	
	/**
	 * Checks the consistency of the pairs of this driver against the hardware
	 * state of their targets, optionally against the out-of-sync count of the
	 * sources and the consistency of the associated pairs of another sequence,
	 * and updates the pairs in the DB if anything changed.
	 * 
	 * @param flags
	 * @param timestamp
	 * @return an empty array, or null if the sequence direction cannot be read
	 */
	public CmdResult[] checkConsistency(CmdFlags flags, String timestamp) {
		entry(this, "checkConsistency", "Going to check target consistency for "+this.sessionName + " " + this.driverName);
		Collection<PairLocal> pairs=Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		boolean direction;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e1) {
			Log.exception(this, "exception", e1);
			return null;
		}
		
		ArrayList<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
		for(PairLocal pair: pairs){
			PairExtended pEx = new PairExtended(pair);
			pExList.add(pEx);
		}
		
		// query the sources if the out-of-sync count has to be checked
		Hashtable<PairExtended, Relationship> srcQueryTable = new Hashtable<PairExtended, Relationship>();
		boolean checkOOS=false;
		if(flags.isOptionSet(ContinuousCmdOption.CHECK_OOS_DRAINED_FOR_CONSISTENCY)){
			checkOOS=true;
			debug(this, "checkConsistency", "Going to query srcs");
			srcQueryTable=hwQueryPairs(direction, pExList);
		}
		// query tgts
		debug(this, "checkConsistency", "Going to query targets");
		Hashtable<PairExtended, Relationship> revTable=hwQueryPairs(false, direction, pExList);	
		
		boolean useSeqXConsistency = false;
		String seqForConsistency  = null;
		if(flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY)){ 
			useSeqXConsistency = true;
			seqForConsistency  = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
		}
		
		boolean error=false;
		boolean changeConsistency=false;
		for(PairExtended pEx: pExList){
			// Pairs whose target could not be queried are left unchanged.
			Relationship reverseRel = revTable.get(pEx);
			String targetHWState=null;
			if(reverseRel!=null){
				targetHWState = reverseRel.getPairState();
				// A pair recorded as Suspended and consistent whose target is not DUPLEX is marked
				// not consistent and given the IWNR2120E result. The out-of-sync and
				// other-sequence checks are skipped for it.
				if( "Suspended".equals(pEx.getState()) && pEx.getIsConsistent()
						&& ("DUPLEX".equals(targetHWState)==false)){
					debug(this, "checkConsistency", "Error: We thought this pair was consistent but the target is not duplex for Copyset "+pEx.getCopysetID());
					error=true;
					
					// mark the pair not consistent and record the error on it
					pEx.setNewIsConsistent(false);
					RMCmdResult notConsistentMsg = new RMCmdResult("IWNR2120E", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), pEx.getSequenceName()});
					notConsistentMsg.setSession(sessionName);
					pEx.setLastResult(notConsistentMsg);
					continue;
				}
				if(checkOOS){
					// a pair whose source still has out-of-sync tracks is not consistent
					Relationship srcRel = srcQueryTable.get(pEx);
					// A nonzero out-of-sync count on the source clears consistency. A pair already
					// marked not consistent is left unchanged and does not count as a change.
					if(srcRel.getNumberOutOfSync()!=0){
						debug(this, "checkConsistency", "the OOS is not zero so " +
								"for pair with source " + pEx.getSourceID() + " and target " + pEx.getTargetID()
								+ " and is not consistent, OOS: " + srcRel.getNumberOutOfSync() );
						if(pEx.getIsConsistent()){
							pEx.setNewIsConsistent(false);
							changeConsistency = true;
						}
						continue; // pair is not yet consistent so no need to check this 
								  // sequences pair
					}
				}
				// if everything else is OK then update pair based on seqX consistency
				PairLocal associatedPair = null;
				// This is reached only when the target state is known and the out-of-sync check
				// passed or was not requested. The pair takes the consistency of the associated
				// pair in the named sequence, and takes its timestamp only when it becomes
				// consistent.
				if(useSeqXConsistency)
				{	associatedPair =findAssociatedPair(pEx, seqForConsistency);
					if(pEx.getIsConsistent() == associatedPair.getIsConsistent())
						continue; // that states are the same so no need to change anything
					else{
						pEx.setNewIsConsistent(associatedPair.getIsConsistent());
						if(associatedPair.getIsConsistent())
							pEx.setNewTimestamp(associatedPair.getTimestamp());
						changeConsistency = true;
					}
				}
					
			}
			else
				debug(this, "checkConsistency", "Unable to get target state for copysetID "+pEx.getCopysetID());

		}
		// The DB is written only when at least one pair was marked in error or changed
		// consistency. The method returns an empty array either way, and null only when the
		// direction cannot be read.
		if(!error && !changeConsistency)
			trace(this, "checkConsistency", "Consistency for pairs on this driver does not need to be updated.");
		else{
			trace(this, "checkConsistency", "There was a mismatch while doing the consistency check. Updating the DB.");
			// now update pair extended objects
			updatePairsInDB(pExList);
		}
		
		exit(this, "checkConsistency");
		return new CmdResult[0];
	}

	/**
	 * Handles a hyperswap event. The soft fence reset is recorded before the pairs of this driver
	 * are moved to the state the copy rules dictate: "Suspended" under MGM rules, "Target
	 * Available" otherwise.
	 */
	public void processHyperswapEvent(boolean direction,Date cmdTime, String timestamp)
	{	
		Log.info(this, "processHyperswapEvent", "entry:"+this.getSequenceName() + ":" + this.getDriverName());
		
		// remember that the soft fence needs to be reset
		setNeedsToResetSoftFence();
		
		// now set the state of the pairs to what is dictated by the copy rules
		CopyRules cr = getStateMgr().getCopyRules();
		if(cr instanceof MGMRules || cr instanceof MGMPracticeOneSiteRules)
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended", 
				"IWNR5404I", new String[] { sessionName }, cmdTime, sequenceName, false, direction, true, false );
		else
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Target Available", 
				"IWNR5404I", new String[] { sessionName }, cmdTime, sequenceName, false, direction, true, false );

		Log.info(this, "processHyperswapEvent", "exit");
		
	}	

	/**
	 * A heartbeat is necessary if hyperswap is not enabled, at least one pair of
	 * this sequence is shadowing and the sequence is MM, or HSIB without
	 * Metro Mirror hyperswap rules.
	 */
	private boolean isHeartbeatNecessary() {
		boolean heartbeatNecessary = false;
		StateMgr sm = getStateMgr();
		try {
			// With no state manager, no heartbeat is needed.
			if (sm != null) {
				Options option = CSM.getZoshm().getHyperswapOptions(sm, getSequenceName());
				if (option != null) {
					HyperswapOptions hyperoption = (HyperswapOptions) option;
					if (hyperoption.isSet()) {
						exit(this, "isHeartbeatNecessary",
								"Hyperswap mode is on - heartbeat necessary?: " + heartbeatNecessary);
						return false;
					}
				}
				int numshadowing = Repository.pair.findNumPairsInSequenceByShadowing(sessionName, sequenceName, true);
				if (numshadowing == 0) {
					exit(this, "isHeartbeatNecessary",
							"no pairs are shadowing in this sequence - heartbeat necessary?: " + heartbeatNecessary);
					return false;
				}
				CopyRules cr = sm.getCopyRules();
				Sequence seq = cr.getSequence(sequenceName);
				SequenceOptions so = seq.getSequenceOption(sm.getProductionRole());
				// If there is no option for the production role, the "default" sequence option is
				// used.
				if (so == null) {
					so = seq.getSequenceOption("default");
				}
				String seqType = so.getSequenceType();
				trace(this, "isHeartbeatNecessary", "copy type of sequence " + sequenceName + " is " + seqType);
				// && binds tighter than ||, so an MM sequence always needs a heartbeat. An HSIB
				// sequence needs one only when the copy rules are not MMHyperswapRules.
				if (seqType.equals("MM") || seqType.equals("HSIB") && !(cr instanceof MMHyperswapRules)) {
					heartbeatNecessary = true;
				}
			}
		} catch (Exception e) {
			// Any failure while reading the copy rules, sequence or options is logged and treated
			// as no heartbeat needed.
			Log.exception(this, "exception trying to determine role pair copy type", e);
		}
		exit(this, "isHeartbeatNecessary", "heartbeat necessary?: " + heartbeatNecessary);
		return heartbeatNecessary;
	}

	protected void unregisterCGNameFromSessionMgr(String hwCGName) {
		entry(this, "unregisterCGNameFromSessionMgr", hwCGName);
		if (hwCGName != null) {
			// The GM session ID is kept against the box acting as source for the current
			// direction. Register and unregister must choose the box the same way. A non-numeric
			// name throws NumberFormatException.
			String boxName = sourceBox;
			if (!getSequenceDirection()) {
				boxName = targetBox;
			}
			getSessionMgr().unregisterGMSessionID(sessionName, boxName, Integer.valueOf(hwCGName));
		}
	}

	public void registerCGNameWithSessionMgr(String hwCGName) {
		entry(this, "registerCGNameWithSessionMgr", hwCGName);
		if (hwCGName != null) {
			// This must choose the box in the same way as unregisterCGNameFromSessionMgr so that
			// the same ID is released later.
			String boxName = sourceBox;
			if (!getSequenceDirection()) {
				boxName = targetBox;
			}
			getSessionMgr().registerGMSessionIDInUse(sessionName, boxName, Integer.valueOf(hwCGName));
		}
	}
	
	protected static class PairChangedDuringHWQueryException extends Exception {
		private static final long serialVersionUID = 1L;

	}

	private static class RequeryMapHolder {
		HashMap<PairExtended, PairEvent> pairsWithNullRelationship = new HashMap<>();
		HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<>();

		public RequeryMapHolder(HashMap<PairExtended, PairEvent> pairsWithNullRelationship,
				HashMap<PairExtended, PairEvent> pairsToQueryAtTarget) {
			this.pairsWithNullRelationship = pairsWithNullRelationship;
			this.pairsToQueryAtTarget = pairsToQueryAtTarget;
		}

		private HashMap<PairExtended, PairEvent> getPairsWithNullRelationship() {
			return pairsWithNullRelationship;
		}

		private HashMap<PairExtended, PairEvent> getpairsToQueryAtTarget() {
			return pairsToQueryAtTarget;
		}

		private void setPairsWithNullRelationship(HashMap<PairExtended, PairEvent> mapOfPairsWithNullRelationship) {
			pairsWithNullRelationship = mapOfPairsWithNullRelationship;
		}

		private void setpairsToQueryAtTarget(HashMap<PairExtended, PairEvent> mapOfPairsToQueryAtTarget) {
			pairsToQueryAtTarget = mapOfPairsToQueryAtTarget;
		}
	}
	
	/**
	 * Nothing needs to be done before terminating this driver.
	 * @param flags
	 * @param timestamp
	 * @return an empty array
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] preterminate(CmdFlags flags, String timestamp) throws ControlException {
		return new CmdResult[0]; 
	}
	
	/**
	 * Records that the soft fence needs to be reset.
	 */
	public void setNeedsToResetSoftFence() {
		// This is set by processHyperswapEvent. The field is volatile so a reset done on another
		// thread sees it.
		this.needsToResetSoftFence = true;
	}
	
	
	/**
	 * Clears the need to reset the soft fence.
	 */
	protected void clearNeedsToResetSoftFence() {
		this.needsToResetSoftFence = false;
	}
	
	/**
	 * @return true if the soft fence needs to be reset
	 */
	protected boolean getNeedsToResetSoftFence() {
		return this.needsToResetSoftFence;
	}
	
	
	private void debug(Object obj, String method, String text)
	{
		Log.debug(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	
	private void debug(Object obj, String method, String text, String[] inserts)
	{
		Log.debug(obj, method, "== " + this.getSessionName() + " == " + text, inserts);
	}

	private void trace(Object obj, String method, String text)
	{
		Log.trace(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	
	private void trace(Object obj, String method, String text, String[] inserts)
	{
		Log.trace(obj, method, "== " + this.getSessionName() + " == " + text, inserts);
	}
	
	private void entry(Object obj, String method)
	{
		Log.entry(obj, method, "== " + this.getSessionName() + " == ");
	}
	
	
	private void entry(Object obj, String method, String text)
	{
		Log.entry(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	
	private void entry(Object obj, String method, Object[] inserts) {
		Log.entry(obj, method, "== " + this.getSessionName() + " == " +  inserts);
    }


	private void exit(Object obj, String method)
	{
		Log.exit(obj, method, "== " + this.getSessionName() + " == ");
	}
	
	private void exit(Object obj, String method, Object text)
	{
		Log.exit(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName)
			throws ControlException {
		return null;
	}

	/**
	 * if sessionmember cmd should use multi-target format
	 * 
	 * If property set, use that setting Else if mt feature code determined to be
	 * installed on source ESS, use mt format
	 * 
	 * @return true if sessionmember cmd should use multi-target format
	 */

	protected boolean shouldSessionMemberUseMTformat() {
		final String METHOD = "shouldSessionMemberUseMTformat";
		// Lookup order: the configuration property overrides everything, including a recorded
		// multi-target success. Next comes the recorded success, and last the feature code on the
		// box acting as source.
		if (CSMConfiguration.isSet(CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT)) {
			Log
					.info(
							this,
							METHOD,
							"gm.sessionmember.multitarget.format was set so override with property setting");
			return CSMConfiguration.get(
					CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT, true);
		} else if (sessionMemberUsesMTformat)
			return sessionMemberUsesMTformat;
		else if (!this.isMultiTargetFeatureCodeInstalledOnSource())
			return false;
		else
			return true;
	}

	/**
	 * set if we should use multi-target format
	 * 
	 * @param sessionMemberUsesMTformat
	 */
	private void setSessionMemberUsesMTformat(boolean sessionMemberUsesMTformat) {
		this.sessionMemberUsesMTformat = sessionMemberUsesMTformat;
	}

	/**
	 * determine if multi-target feature code is installed on the source box of
	 * the current sequence direction.
	 * 
	 * @return true if multi-target feature code is installed on source box
	 */
	private boolean isMultiTargetFeatureCodeInstalledOnSource() {

		System.out.println("state mgr " + this.getStateMgr().getSessionName());
		System.out.println(" seq name " + this.sequenceName
				+ " getSequenceInfo(sequenceName) "
				+ this.getStateMgr().getSequenceInfo(this.sequenceName));
		boolean direction = this.getStateMgr().getSequenceInfo(
				this.sequenceName).getSeqDirection();
		// This picks sourceBox when the state manager's sequence direction is true and targetBox
		// otherwise.
		if (direction)
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(
					this.getSourceBox()).isFeatureCodeInstalled(
					new MultiTargetFeatureCode());
		else
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(
					this.getTargetBox()).isFeatureCodeInstalled(
					new MultiTargetFeatureCode());
	}
}
