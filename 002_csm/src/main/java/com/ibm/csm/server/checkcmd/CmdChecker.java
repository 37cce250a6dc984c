package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.hw.svc.SVCConfiguration;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for the per-session-type command checkers. Subclasses are built by reflection and need a
 * public no-argument constructor.
 */
public abstract class CmdChecker {
	private static final String CLAZZ = CmdChecker.class.getName();
	public static final String LOCATION_DELIMITER = "-";
	public static final String N_A = "n/a";
	
	public abstract void checkCmd(String sessName, String cmd, CheckCmdResult result);
	
	/**
	 * Retrieve the CmdChecker class and return it back for use
	 * @return The CmdChecker class specific to the session in question
	 */	
	public static CmdChecker retrieveCmdChecker(String sessionName){
		String METHOD = "retrieveCmdChecker";
		CmdChecker checker = null;
		
		//RetrieveCmdChecker class
		String checkcmdclassname = null;
		try {
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if(sm != null){		
				
				checkcmdclassname = sm.getCopyRules().getCheckCmdClass();		
				
				Object sObject = null;
				Class<?>[] sParmTypes = new Class[0];
				Constructor<?> constructor = Class.forName(checkcmdclassname).getConstructor(sParmTypes);
				
				Object[] sObjs = new Object[0];	
				sObject = constructor.newInstance(sObjs);
				checker = (CmdChecker) sObject;
			}			
		} catch (Exception e) {
			RMLog.log.exception(CLAZZ, METHOD, e);
		} 
		
		if(checker == null)
			RMLog.log.error(CLAZZ, METHOD, "Could not find a command checker for: "+checkcmdclassname);
		
		return checker;
	}
	
	/**
	 * Concatenate the list of sitelocations into a stringbuffer for prompting to the user
	 */
	public static String buildLocationString(String[] locations){
		if(locations == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		//append the sites to the string buffer.
		for(int i=0; i<locations.length; i++){
			//append the '-' from 1 through length - 1
			if(i > 0)
				sb.append(CmdChecker.LOCATION_DELIMITER);
			sb.append(locations[i]);
		}		
		return sb.toString();
	}
	
	/**
	 * Each location ID gets its own handler, opened with read-uncommitted isolation and closed in
	 * finally, so it is released even when the lookup throws. A null enumeration returns null.
	 */
	public static String buildLocationString(Enumeration<Integer> locations) {
		RMLog.log.entry("CmdChecker", "buildLocationString(Enumeration)");
		if(locations != null) {
			ArrayList<String> al = new ArrayList<String>();
			while (locations.hasMoreElements()) {
				Integer lid = locations.nextElement();
				DBCmdHandler db = null;
				try{
					db = new DBCmdHandler();
					try {
						db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
					} catch (CSMDBException e1) {
						RMLog.log.exception("CmdChecker", "buildLocationString - error changing isolation level", e1);
					}
					SiteLocation sl = ECDBCmdHandler.findSiteLocationByID(db, lid);
					if (sl != null) {
						RMLog.log.trace("CmdChecker", "buildLocationString(Enumeration", "site Name = " + sl.getSiteName() + ", id = " + sl.getSitelocationID());
						al.add(sl.getSiteName());
					} else {
						// An unknown ID still adds an empty entry so positions line up, for
						// example "A--C" when the middle site is missing.
						al.add("");
					}
				}finally{
					if(db != null){
						try {
							db.close();
						} catch (CSMDBException e) {
							RMLog.log.exception("CmdChecker", "buildLocationString", e);
						}
					}
				} 
			}
			RMLog.log.exit("CmdChecker", "buildLocationString(Enumeration)");
			return CmdChecker.buildLocationString(al.toArray(new String[al.size()]));
		}
		RMLog.log.exit("CmdChecker", "buildLocationString(Enumeration)");
		return null;
	}
	
	/**
	 * If the checked command is a start command and reset-secondary-reserve option set then add area are you sure prompt
	 * directly to the prompts list.
	 * @param sessionName
	 * @param cmd
	 * @param checkRes
	 * @param prompts
	 */
	public static void addPersistentReservePrompt(String sessionName,String cmd,CheckCmdResult checkRes,List<CmdPrompt> prompts)
	{
		
		// Only commands whose names start with "Start" can get the reserve prompt.
		if (cmd!= null && cmd.startsWith("Start"))
		{
			
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			if (sm!= null)
			{
				Hashtable<String,Options> options = sm.getCopyRules().getOptions();
				if (options != null)
				{
					if(sm.isMultiTargetMMRules()){
						getMultiTargetPrompts(sm, cmd, options, prompts,checkRes);
					}		
					// This session-wide option is checked whether or not the multi-target check
					// above already added a prompt.
					ResetSecondaryReserveOption resetSecondary=(ResetSecondaryReserveOption)options.get("RESET_SECONDARY_RESERVE");
					if(resetSecondary!=null&&resetSecondary.isSet()){
				
						CmdPrompt areYouSure = new CmdPrompt("IWNR1903W",new String[] {sessionName},
								checkRes.getBaseDate(),0);
						prompts.add(areYouSure);
					}
				}
			}
		}
	}
	/**
	 * The order of the tests matters: a command naming H1, H2 and H3 picks H1-H2. If no pair is
	 * named, the two sequences touching the production site are checked; for example, a role
	 * starting with "H2" checks H1-H2 and H2-H3.
	 */
	private static void getMultiTargetPrompts(StateMgr sm,String cmd,Map<String,Options>options, List<CmdPrompt> prompts,CheckCmdResult checkRes){
		ResetSecondaryReserveOption resetSecondary;
		String sequence=null;
		List<String> sequences=new ArrayList<String>(2);
		
		if (cmd.contains("H1")&& cmd.contains("H2"))
		{
			sequence="H1-H2";
		}
		else if (cmd.contains("H1")&& cmd.contains("H3"))
		{
			sequence="H1-H3";
		}
		else if (cmd.contains("H2")&& cmd.contains("H3"))
		{
			sequence="H2-H3";
		}
		if (sequence==null)
		{
			String productionRole=sm.getProductionRole();
			if (productionRole.startsWith("H1"))
			{
				sequences.add("H1-H2");
				sequences.add("H1-H3");
			}
			else if (productionRole.startsWith("H2"))
			{
				sequences.add("H1-H2");
				sequences.add("H2-H3");
			}
			else 
			{
				sequences.add("H1-H3");
				sequences.add("H2-H3");
			}
		}
		else
		{
			sequences.add(sequence);
		}
		for (String sequenceString : sequences)
		{
			// The option key is the base name with the sequence appended, for example
			// "RESET_SECONDARY_RESERVEH1-H3".
			resetSecondary=(ResetSecondaryReserveOption)options.get("RESET_SECONDARY_RESERVE"+sequenceString);
			if(resetSecondary!=null&&resetSecondary.isSet()){
				CmdPrompt areYouSure=new CmdPrompt("IWNR1903W",new String[] {sm.getSessionName()},checkRes.getBaseDate(),
						0);
				prompts.add(areYouSure);
				// Stops at the first sequence with the option set, so at most one prompt is added
				// here.
				return;
			}				
		}
		
	}
	/**
	 * Add the no copy error prompts to the list of prompts if it looks like the session may be in no copy
	 * mode based on the existence of the session and sequence-specific configuration properties
	 * @param sessionName the name of the session to add the prompts for
	 * @param cmd the command that is being performed on the session
	 * @param checkRes the CheckCmdResult that will be added to
	 * @param prompts an array to add to
	 */
	public static void addNoCopyWarningPrompt(String sessionName, String cmd, CheckCmdResult checkRes, List<CmdPrompt> prompts){
		// Trace output is only written when this configuration property is true.
		boolean debug = false || CSMConfiguration.get("com.ibm.csm.debugNoCopyPrompt", false);
		if(debug) RMLog.log.trace(CmdChecker.class, "addNoCopyWarningPrompt", "checking cmd "+cmd+" for session "+sessionName+" to see if no copy option is set");
		//If stopping and the nocopy touch file is present, warn
		if(cmd != null && cmd.startsWith("Stop")){
			if(SVCConfiguration.isNoCopyTouchFilePresent()){
				CmdPrompt areYouSure = new CmdPrompt("IWNR1899W",new String[] {sessionName},checkRes.getBaseDate(), 3);
				prompts.add(areYouSure);
			}
		}else if(cmd != null && cmd.startsWith("Start")){
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			Set<String> sequences = sm.getCopyRules().getSequences().keySet();

			boolean nocopy;
			for(String seq: sequences){
				String nocopykey = CmdChecker.getNoCopyKeyForSession(sessionName, seq);
				if(debug) RMLog.log.trace(CmdChecker.class, "addNoCopyWarningPrompt", "checking for key: "+nocopykey);
				nocopy = CSMConfiguration.get(nocopykey, false);
				if(nocopy){
					CmdPrompt areYouSure = new CmdPrompt("IWNR1898W",new String[] {seq, sessionName},checkRes.getBaseDate(), 3);
					// Each match is inserted at index 0, so these prompts come before any already
					// in the list, and the last sequence matched ends up first.
					prompts.add(0, areYouSure);//add to the beginning
				}
			}
		}
	}
	
	/**
	 * @param sessionName
	 * @param seq
	 * @return the nocopy property key for the given session and sequence
	 */
	public static String getNoCopyKeyForSession(String sessionName, String seq){
		return getPropertyKeyForSessionSequence(sessionName, seq, "nocopy");
	}
	
	/**
	 * This is a central method for session/sequence properties..  It generates the properties key to use to look for the property
	 * within the properties file.  This key is made off a  Particular sessionName and sequence name and is a concatenation such as: com.ibm.csm.sessionName.sequence.property
	 * Note that spaces in the session name will be turned into _.
	 * @param sessionName The name of the session
	 * @param seq the name of the sequence
	 * @param property the name of the property
	 * @return the property key
	 */
	public static String getPropertyKeyForSessionSequence(String sessionName, String seq, String property){
		if(sessionName != null && seq != null){
			return "com.ibm.csm."+sessionName.replaceAll(" ","_")+"."+seq+"."+property;
		}else{
			return "com.ibm.csm."+sessionName+"."+seq+"."+property;
		}
	}
	
	/**
	 * @param seqInfo the sequence to check
	 * @param state the name of the state to check the sequence against
	 * @return true if the sequence is in the given state and false otherwise
	 */
	public static boolean isSequenceInState(SequenceInfo seqInfo, String state){
		PairStateCount[] pairStates = seqInfo.getPairStateCount();
		// True only when there is exactly one state entry and its name matches exactly, including
		// case; an empty array gives false.
		if(pairStates.length == 1 && pairStates[0].getStateName().equals(state)){
			return true;
		}else return false;
	}

	/**
	 * Builds an image of the session from the real session info with the given state, sequences and production roles.
	 */
	protected SessionInfo buildSessionInfoImage(SessionInfo realSessInfo, String state, boolean isShadowing,
			SequenceInfo[] sequences, String productionRole, String productionRoleWithMode) {
		
		// Name, copy rules, description, copyset count, hardware types, practice, group, boxes,
		// sites, hyperswap status and progress come from the real session. The other fields are
		// fixed literals or arguments, and the command list is empty.
		return new com.ibm.csm.common.results.query.SessionInfo
				(realSessInfo.getSessionName(), realSessInfo.getCopyRules(), state, -1, realSessInfo.getDescription(),
				false, isShadowing, false, realSessInfo.getNumCopysets(), sequences, realSessInfo.getHwTypes(),
				productionRole, realSessInfo.getPractice(), realSessInfo.getGroup(), realSessInfo.getDisconnectedBoxes(),
				realSessInfo.getSites(), 1, productionRoleWithMode,
				false, new AvailableCmds(),realSessInfo.getHyperswapStatus(),realSessInfo.getProgress());
	}
}
