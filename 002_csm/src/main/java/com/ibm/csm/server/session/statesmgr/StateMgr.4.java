package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.status.LessThanTwoPathsStatusMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.ESSBackupDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks per-sequence hardware state and status messages for one session, and works out which user
 * commands its copy rules offer in the current state.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener
{
	private String sessionName;
    private CopyRules copyRules;
	
	private SessionInfoBuilder infoBuilder;

    private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap<String, SequenceWrapper>();
    private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();

	/**
	 * In a 4-site session, the pair running at the site away from production is left out.
	 * Production at H1 or H2 drops H3-H4, and any other role drops H1-H2. Outside 4-site sessions,
	 * every participating sequence counts.
	 */
	protected boolean includeInListOfSequenceCounts(String sequenceName)
	{
		String METHOD = "includeInListOfSuspendedSequences";
		if (is4SiteSession(getCopyRules()))
        {
			// exclude session level sequence (H1H2, H3H4) from the multi sequence internal suspended event
			// list
			ArrayList<String> partSeqsList = getParticipatingSequences();

			// is the sequence parcipating currently
			if (partSeqsList != null && partSeqsList.contains(sequenceName))
			{
				if (getProductionRole().equals("H1") || getProductionRole().equals("H2"))
				{
					if ("H3-H4".equals(sequenceName))
					{
						trace(this, METHOD, "not including sequence h3h4 in multi-seq suspended events");
						return false;
					}
				}
				else
				{ // in H3 or H4
					if ("H1-H2".equals(sequenceName))
					{
						trace(this, METHOD, "not including sequence h1h2 in multi-seq suspended events");
						return false;
					}
				}

				return true;
			}

			return false;
		}
		else
		// possibly MM
		{
			ArrayList<String> partSeqsList = getParticipatingSequences();

			// is the sequence parcipating currently
			if (partSeqsList != null && partSeqsList.contains(sequenceName))
			{
				return true;
			}

			return false;
		}
	}
	
	/**
	 * True only for the pair opposite the production site. A production role other than H1 to H4
	 * always gives false.
	 */
	public boolean isRolePairRunningAtSite4(String sequenceName)
	{
		if (getProductionRole().equals("H1") || getProductionRole().equals("H2"))
		{
			if ("H3-H4".equals(sequenceName))
			{
				return true;
			}
		}
		else if (getProductionRole().equals("H3") || getProductionRole().equals("H4"))
		{ // in H3 or H4
			if ("H1-H2".equals(sequenceName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Check to see if the license for this copy rules is installed on the system.
	 *
	 * @return true if the license is installed properly, false otherwise.
	 */
	protected boolean isLicenseInstalled()
	{
		FeatureLicense requiredLic = getCopyRules().getRequiredFeatureLicense();
		int requiredVersion = getCopyRules().getRequiredFeatureVersion();
		return LicenseChecker.licenseCheck(requiredLic, requiredVersion);
	}

	/**
	 * Retrieves which user commands are valid from the current state.
	 *
	 * @return the available commands of the current state
	 *
	 * loops through all the user command objects for the current state and runs the command checks of each one,
	 * e.g. the hardware type, whether Freeze or Stop on Error is set, hyperswap and openswap options.
	 * a cmd is also added if it has no command checks.
	 *
	 */

	public AvailableCmds getAvailableCommands()
	{
		String METHOD = "getAvailableCommands";

		boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);

		if (debug) entry(this, METHOD, "session: " + getSessionName());

		// Starts as the informational result with no commands. The early returns below hand it
		// back in that form.
		AvailableCmds result = new AvailableCmds("IWNR1528I", new String[] { sessionName }, new Date());

		if (!isLicenseInstalled())
		{
			//There is no license so we have nothing to do here.
			if (debug) exit(this, METHOD, "No license to continue running.");

			return result;
		}

		// With no copysets, only commands flagged as allowed without copysets are offered.
		boolean noCopysets = false;
		if (getNumCopysets() == 0)
		{
			if (debug) trace(this, METHOD, "no copysets in the session");
			noCopysets = true;
		}

		CopyRules rules = getCopyRules();					
		String state = getState();
		String prodRole = getProductionRole();
		if (debug) trace(this, METHOD, "productionRole =  " + prodRole + ", state = " + state + " startingRole: " + getCopyRules().getStartingProductionRole());

		State ruleState = rules.getState(state, prodRole);
		// A state and role pair missing from the copy rules yields the error result with no
		// commands, not an empty success.
		if (ruleState == null) {
			Log.error(this, METHOD, "State '" + state + "' with production mode '" + prodRole + "' is not defined.");

			result.setInserts(new String[] { sessionName, state, rules.getName() });
			result.setMsgKey("IWNR1529E");

			Log.message(this, METHOD, result);
			
			return result;
		}

		ArrayList<UserCommand> availableCommands = new ArrayList<UserCommand>();
		Iterator<UserCommand> cmdsitr = ruleState.getUserCommands().values().iterator();
		while (cmdsitr.hasNext())
		{
			UserCommand command = cmdsitr.next();
			if (debug) trace(this, METHOD, "checking cmd: " + command.getName());

			command = determineUserCommand(command);

			if (debug) trace(this, METHOD, "command = " + command);

			if (command == null) continue;

			// Every check in cmdchecks must pass. The loop stops at the first one that clears
			// allowCmd.
			try
			{
				if (debug) trace(this, METHOD, "isAllowedIfNoCopysets: " + command.isAllowedIfNoCopysets());
				if (noCopysets && !command.isAllowedIfNoCopysets())
				{
					if (debug) trace(this, METHOD, "command " + command.getName() + " is not allowed when there are not copysets in the session");
					continue;
				}

				int[] cmdchecks = command.getCmdChecks();
				if (cmdchecks == null || cmdchecks.length == 0)
				{
					availableCommands.add(command);
					continue;
				}

				boolean allowCmd = true;
				boolean anyAvailableAndConnected;
				String[] hwTypes = getHwTypes();
				Options option;
				boolean hyperswapSet;
				final Hashtable<String, Options> sessOptions;
				boolean openswapSet;

				sessOptions = rules.getOptions();
				// Check numbers outside 1 to 15 fall to the default and never block a command.
				for (int check : cmdchecks) {
					// set by the checks that also require ESS, DS8000 or DS6000 volumes
					boolean checkSharkvols = false;
					switch (check) {
						// Blocks only when the session has exactly one hardware type and it is not
						// SVC. With several types or none, this check passes.
						case 1:
							if (hwTypes.length == 1 && !SVCUtils.isSVCDeviceType(hwTypes[0]))
								allowCmd = false;
							break;
						case 2:
							// The ESS, DS8000 or DS6000 requirement is applied after the switch,
							// so checks 2 and 3 share it.
							checkSharkvols = true;
							break;
						case 3: {
							if (debug) trace(this, METHOD, "check for freeze and stop cmdcheck");
							FreezePolicyOption fpr;
							// check if commmand is freeze and stop and if it is then check to see
							// if freeze policy is set
							// then allow the command
							if (isMultiTargetMMRules())
                                fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICYH1-H2");
							else 
							  	fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICY");
							                    	    
							if (fpr != null && fpr.isSet())
							  checkSharkvols = true;
							else
							  allowCmd = false;
						}
						break;
						case 4:
							if (isMultiTargetMMRules())
							  option = sessOptions.get("HYPERSWAP");
							else 
							  option = sessOptions.get("HYPERSWAP");
							 
							if (option != null) {
								HyperswapOptions hyperoption = (HyperswapOptions) option;
								hyperswapSet = hyperoption.isSet();
								if (hyperswapSet) {
									if (debug) trace(this, METHOD, "Manage by Hyperswap is set so do not allow the command.");
									allowCmd = false;
								}
							}
							break;
						case 5:
							option = sessOptions.get("OPENSWAP");
							if (option != null) {
								OpenSwapOptions osoption = (OpenSwapOptions) option;
								openswapSet = osoption.isSet();
								if (!openswapSet) {
									if (debug) trace(this, METHOD, "Manage by Openswap is set so allow the command.");
									allowCmd = false;
								}
							}
							break;
						case 6:
							boolean recoverable = isRecoverable();
							if (debug) trace(this, METHOD, "IF_RECOVERABLE check is active - " + recoverable);
							if (!recoverable)
								allowCmd = false;
							break;

						// Passes if at least one hyperswap sequence is both available and
						// IOS-connected. Each returned name is expected to have a wrapper in
						// sequences. A missing one throws, and the catch below then offers the
						// command.
						case 7:
							trace(this, METHOD, "In the HS_CMD_AVAIL case");
							anyAvailableAndConnected = false;
							for (String hsSequence : ZOSHyperswapManager.findHSSequences(this))
							{
								SequenceWrapper sw = sequences.get(hsSequence);
								if (sw.isHSCmdAvailable() && sw.isIOSConnected()) {
									anyAvailableAndConnected = true;
								} else {
									trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + "isConnected?" + sw.isIOSConnected());
								}
							}
							allowCmd = anyAvailableAndConnected;
							break;

						case 8:
							trace(this, METHOD, "In the HS_CMD_AVAIL H1H2 case");
							allowCmd = isHSCmdAvailable("H1-H2");
							break;

						case 9:
							trace(this, METHOD, "In the HS_CMD_AVAIL H1H3 case");
							allowCmd = isHSCmdAvailable("H1-H3");
							break;

						case 10:
							trace(this, METHOD, "In the HS_CMD_AVAIL H2H3 case");
							allowCmd = isHSCmdAvailable("H2-H3");
							break;

						case 11:
							trace(this, METHOD, "In the HS_CMD_AVAIL H3H4 case");
							allowCmd = isHSCmdAvailable("H3-H4");
							break;

						// Unlike the other hyperswap checks, the XIV check needs only command
						// availability, not an IOS connection.
						case 12:
							trace(this, METHOD, "Is XIV HS_CMD_AVAILABLE H1H2 case");
							allowCmd = isXIVHSCmdAvailable("H1-H2");
							break;

						case 13:
							trace(this, METHOD, "In the HS_CMD_AVAIL H1H4 case");
							 allowCmd = isHSCmdAvailable("H1-H4");
							break;

						// The property key uses the lower-cased command name. For a command named
						// "Flash" the key is csm.enable.cmd.flash. The default is false, so the
						// command stays hidden unless the property is set.
						case 14:
							if (debug) trace(this, METHOD, "check if enabled by property");
							if (!CSMConfiguration.get("csm.enable.cmd." + command.getName().toLowerCase(), false)) {
								allowCmd = false;
							}
							break;

						// Migration rules, matched ignoring case, need the allow property. Other
						// sessions are blocked only by the disable property. Spaces in the session
						// name become underscores, so "My Session" reads
						// csm.disable.mm.mode.My_Session.
						case 15:
							if (debug) trace(this, METHOD, "check if mm disabled by property for session");
							if ("Migration".equalsIgnoreCase(getCopyRules().getName())) {
								if (!CSMConfiguration.get("csm.server.allow_mm_on_migration", false)) {
									allowCmd = false;	
								}
							}	else {
								if (CSMConfiguration.get("csm.disable.mm.mode." + getSessionName().replaceAll(" ", "_"), false)) {
									allowCmd = false;
								}
							}

							break;

						default:
							allowCmd = true;
							break;
					}

					if (checkSharkvols)
					{
						boolean anySharkvols = false;
						for (int j = 0; j < hwTypes.length; j++)
						{
							if (hwTypes[j].equals("ESS") || hwTypes[j].equals("DS8000") || hwTypes[j].equals("DS6000"))
							{
								anySharkvols = true;
							}
						}
						if (anySharkvols == false)
							allowCmd = false;
					}

					if (!allowCmd)
						break;
				}

				if (allowCmd)
					availableCommands.add(command);
			}
			catch (Exception e) {
				Log.exception(this, METHOD, e);
				availableCommands.add(command);
			}
		}

		result.setAvailCmdObjs(availableCommands.toArray(new UserCommand[0]));
		exit(this, METHOD, result);
		return result;
	}

  /**
   * Needs both command availability and an IOS connection. An unknown sequence gives false.
   */
  public boolean isHSCmdAvailable(String hsSequence)
{
	 final String METHOD = "isHSCmdAvailable";
	 SequenceWrapper sw = sequences.get(hsSequence);
	 if (sw != null)
	 {
	   if (sw.isHSCmdAvailable() && sw.isIOSConnected())
	     return true;
	   else
	   {
	     trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + "isConnected?" + sw.isIOSConnected());
	     return false;
	   }
	 }
	 return false; // no such sequence
}

  public boolean isXIVHSCmdAvailable(String hsSequence)
  {
	  final String METHOD = "isXIVHSCmdAvailable";
	  SequenceWrapper sw = sequences.get(hsSequence);
	  if (sw != null){
		  if(sw.isHSCmdAvailable())
			  return true;
		  else if (sw != null)
			  trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable());
	
		return false;
	 }
	return false; // no such sequence
  }

	/**
	 * Either availability or hyperswap capability is enough.
	 */
	public boolean isXIVHSCmdAvailableOrCapable(String hsSequence)
	{
		final String METHOD = "isXIVHSCmdAvailableOrCapable";
		SequenceWrapper sw = sequences.get(hsSequence);
		if (sw != null)
		{
			if (!sw.isHSCmdAvailable() && !sw.isHSCapable()) {
				trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + " capable?" + sw.isHSCapable());
				return false;
			} else {
				return true;
			}
		}
		return false; // no such sequence
	}

  public boolean isIOSConnected(String hsSequence)
{
	 final String METHOD = "isIOSConnected";
	 SequenceWrapper sw = sequences.get(hsSequence);
	 if (sw != null) {
		 trace(this, METHOD, "Sequence: " + hsSequence + " isConnected?" + sw.isIOSConnected());
		 return sw.isIOSConnected();
	 }

	 return false; // no such sequence
}

  /**
   * Only the HS_Disabled load state counts as disabled. An unknown sequence reads as not disabled.
   */
  public boolean isIOSDisabled(String hsSequence)
{
	 final String METHOD = "isIOSDisabled";
	 SequenceWrapper sw = sequences.get(hsSequence);
	 boolean isDisabled = false;
	 if (sw != null) {
   	 if (sw.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Disabled)
       isDisabled = true;
	 }
	 trace(this, METHOD, "Sequence: " + hsSequence + " isDisabled?" + isDisabled);
	 return isDisabled;
}

	public CopyRules getCopyRules()
	{
		return copyRules;
	}

	public String getState()
	{
		return getSessionData().getState();
	}

	/**
	 * An undefined state, or any Throwable, gives an empty list rather than null. The conditional
	 * list replaces the default one only when its condition holds and the list is non-null.
	 */
	public ArrayList<String> getParticipatingSequences()
	{
		ArrayList<String> participatingSequences = new ArrayList<String>();
		try {

			CopyRules rules = getCopyRules();

			State state = rules.getState(getState(), getProductionRole());

			if (state == null)
				return new ArrayList<String>();

			State.ParticipatingSeqConditional condition = state.getPartipatingSeqConditional();
			if (condition != null && checkParticipatingSequenceCondition(condition) && state.getConditionalParticipatingSequences() != null)
			{
				return state.getConditionalParticipatingSequences();
			}
			return state.getParticipatingSeqs();
		}
		catch(Throwable t) {
			RMLog.log.exception(this, "getParticipatingSequences()", t);
			return participatingSequences;
		}
	}

	/**
	 * Any exception, or a condition not handled in the switch, gives false.
	 */
	public boolean checkParticipatingSequenceCondition(State.ParticipatingSeqConditional conditional)
	{
		String METHOD = "checkParticipatingSequenceCondition";

		try
		{
			switch (conditional) {
				case H1H2_GC_ONLY_MODE:
					if (isSequenceGCModeOnly(("H1-H2")))
						return true;
					break;
				case RECOVERED_FROM_H4:
					CopyRules rules = getCopyRules();
					String startingProdRole = rules.getStartingProductionRole();
					String lastKnownStartRole = rules.getLastKnownStartRole();
					trace(this, METHOD, "starting prod role: " + startingProdRole + " lastknownprodrole: " + lastKnownStartRole);
					// either the starting production role or the last known start role may be H4
					if ((startingProdRole != null && "H4".equals(startingProdRole)) || (lastKnownStartRole != null && "H4".equals(lastKnownStartRole)))
						return true;
					break;
			}
		}
		catch(Exception e) {
			Log.exception(this, METHOD, e);
		}

    return false;
	}

	public SessionInfo getSessionInfo() {
		SessionInfo sessInfo = null;

		// Locks the map object itself. This only excludes other code that synchronizes on
		// sequences, not the map's own concurrent updates.
		synchronized (sequences) {
			Collection<StatusMessage> msgs = new ArrayList<StatusMessage>();
			Collection<SequenceWrapper> c = sequences.values();
			SequenceWrapper si;
			Progress progress;
			StatusMessage msg;
			for (Iterator<SequenceWrapper> iter = c.iterator(); iter.hasNext(); ) {
				si = (SequenceWrapper) iter.next();
				progress = si.getProgress();
				msg = getStatusMessage(si.getSequenceName());
				processMessage(msgs, progress, msg);

				// Each sequence can own up to three messages, keyed by its name, name + "_RPO" and
				// name + "HS_DEGRADED". There is no underscore before HS, so H1-H2 gives
				// "H1-H2HS_DEGRADED".
				msg = getStatusMessage(si.getSequenceName() + "_RPO");
				processMessage(msgs, progress, msg);

				msg = getStatusMessage(si.getSequenceName() +"HS_DEGRADED");
				processMessage(msgs, progress, msg);
			}

			// check status messages for 2 path condition
			Collection<StatusMessage> sMsgs = statusMessages.values();
			StatusMessage sMsg;
			for (Iterator<StatusMessage> it = sMsgs.iterator(); it.hasNext(); )
			{
				sMsg = (StatusMessage) it.next();
				if (sMsg instanceof LessThanTwoPathsStatusMessage)
					msgs.add(sMsg);
			}

			StatusMessage dcmsg = getStatusMessage("DualControlEventMessage");
			if (dcmsg != null)
				msgs.add(dcmsg);

			StatusMessage pfmsg = getStatusMessage("PreventFlashMessage");
			if (pfmsg != null)
				msgs.add(pfmsg);

			sessInfo = infoBuilder.buildSessionInfo();
			sessInfo.setStatusMessages(msgs);
		}

		return sessInfo;
	}

	public Collection<BackupInfo> getBackupInfo()
	{
	  Collection<BackupInfo> backupInfo = new ArrayList<BackupInfo>();

	  // Get the backup sequences from the CopyRules
	  for (Sequence sequence : copyRules.getSequences().values() )
	  {
		  // Only sequences of internal type Backup, and of their drivers only those whose CG info
		  // is an ESSBackupDriver, contribute backup info.
		  if (sequence.getInternalSeqType().equals("Backup"))
		  {
		    Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequence.getName(), sessionName);

		    for (DriverLocal driver : drivers)
		    {
		      if (driver.getCgInfo() instanceof ESSBackupDriver)
		      {
		        ESSBackupDriver essBackup = (ESSBackupDriver)driver.getCgInfo();
		        backupInfo.add(essBackup.getBackupInfo());
		      }
		    }
		  }
	  }

	  return backupInfo;
  }

  // Private convenience methods

  /**
   * Add status messages to collection.
   */
  private void processMessage(Collection<StatusMessage> msgs, Progress progress, StatusMessage msg) {
  	// All messages of one sequence take that sequence's time estimate. Without progress, a message
  	// keeps the estimate it already has. Null messages are dropped.
  	if (progress != null && msg != null)
  		msg.setTimeEstimate(progress.getTimeEstimate());

  	if (msg != null)
  		msgs.add(msg);
  }
}
