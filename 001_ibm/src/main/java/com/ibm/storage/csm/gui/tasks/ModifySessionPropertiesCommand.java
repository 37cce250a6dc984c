/*
 * Turns a table of string-keyed session settings into typed option objects and sends them, with an
 * optional new description, to the session manager in one remote call. doWork takes the
 * description out of the table, compares it with the session's current one and calls
 * setSessionOptionsAndDescription. That method reads the keys that apply to the session's type or
 * short name, parses their text into booleans, integers and flag sets, and collects the resulting
 * options in a single list. Practice-session flash options, the target-online check and the
 * secondary reserve reset are then added whatever the type. The association options are placed
 * first or last according to isIOSFeatureSet. After the call, doWork refreshes the session's
 * details and records the result, while failures are logged and recorded through the inherited
 * addException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.options.BackupExpireOnAutoRollOption;
import com.ibm.csm.common.options.BackupFrequencyOption;
import com.ibm.csm.common.options.BackupRecoveryOptions;
import com.ibm.csm.common.options.BackupRetentionOption;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.FlashToJournalAfterRecoverOption;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.PreventReflashAfterFlashOrRecover;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.options.XDCCoordinationIntervalOption;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSHardwareReservesOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSBackupCmdFlagOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.system.Session;
import com.ibm.storage.csm.system.SessionOptionsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The <code>ModifySessionPropertiesCommand</code> class is a Command to modify some or all of the properties for a session. This includes the
 * session description,backup frequency, backup retention value, expire on autoroll option, and backup recovery option.
 */
public class ModifySessionPropertiesCommand extends Command
{

	/**
	 * The session description text key.
	 */
	private static final String DESCRIPTION_KEY = "description";

	/**
	 * The session to modify.
	 */
	private Session session = null;
	
	/**
	 * The hashtable containing the session properties to configure.
	 */
	private Hashtable<String, String> properties = null;

	/**
	 * The constructor for the <code>ModifySessionPropertiesCommand</code>.
	 * 
	 * @param session the session to modify
	 * @param props the session properties to modify
	 */
	public ModifySessionPropertiesCommand(Session session, Hashtable<String, String> props)
	{
		// The session is kept for its name, type, short name and description, which decide what
		// the option code below reads and sends.
		this.session = session;
		// The table is stored by reference, not copied, so the removal of the description key in
		// doWork also takes it out of the caller's table.
		this.properties = props;
	}

	/**
	 * Performs the command work.
	 */
	@Override
	public void doWork()
	{
		logger.entry("doWork");
		
		try
		{
			// Removing the key, rather than only reading it, keeps the description out of the
			// table that is handed on as options, so it is neither logged among them nor seen by
			// any option branch.
			String description = properties.remove(DESCRIPTION_KEY);
			
			boolean modifiedDescription = false;
			
			// The description key must be present. A null here throws NullPointerException, which
			// the catch below reports, and no options are sent. The comparison is case-sensitive, so a
			// change only in letter case, such as "Prod" to "prod", is treated as a change.
			if(!description.equals(session.getDescription()))
			{
				logger.debug("doWork", "Updating description for " + session.getSessionName());
				
				modifiedDescription = true;
			}
			
			RMCmdResult result = null;
			
			// The text is forwarded only when it differs from the current description, and null is
			// passed otherwise. Example: with a current description of "Prod", a table value of
			// "Prod" sends null and a value of "Production" sends "Production".
			if(modifiedDescription)
			{
				result = setSessionOptionsAndDescription(session, description, properties);
			}
			else
			{
				result = setSessionOptionsAndDescription(session, null, properties);
			}
			
			// The refresh runs whether or not the remote call succeeded, because a failed call
			// is recorded there and leaves the result null. It is skipped only when an exception escapes the
			// method.
			session.refreshSessionDetails(true);

			if(result != null)
			{
				addResult(result);
			}
		}
		catch(Exception e)
		{
			// Any runtime failure that setSessionOptionsAndDescription does not catch itself lands
			// here. This includes a NumberFormatException from an unguarded parse or a
			// NullPointerException from a required key that is absent. Because the remote call is
			// that method's last step, nothing is sent in those cases.
			logger.error("doWork", e.getMessage(), e);
			
			addException(e);
		}
		
		logger.exit("doWork");
	}

	/**
	 * Sets the options and description for the specified session.
	 * 
	 * @param session the <code>Session</code> to set the options and description for
	 * @param description the session description
	 * @param options the session options
	 * 
	 * @return The result of the set <code>RMCmdResult</code>, may be <code>null</code>.
	 */
	public RMCmdResult setSessionOptionsAndDescription(Session session, String description, Hashtable<String, String> options)
	{
		// METHOD tags only the trace of options being sent; the other log calls build their own
		// tag from the session name.
		String METHOD = "setSessionOptions";
		logger.entry("setSessionOptions<" + session.getSessionName() + ">");
				
		RMCmdResult result = null;
		// The three association holders are filled by the type branches but added to the list only
		// at the end. Their position there depends on isIOSFeatureSet, which branches set when
		// they turn on an option they tie to the association.
		ZOSSysplexOrSystemName zosAssociationOption = null;
		ZOSSysplexOrSystemName zosAssociationOptionh1h2 = null;
		ZOSSysplexOrSystemName zosAssociationOptionh3h4 = null;
		boolean isIOSFeatureSet = false;
		
		// The entries are copied into an array only to build the debug text. Each Hashtable entry
		// prints as key=value, in the table's own iteration order, which is not sorted. Example:
		// {Backup Frequency=6, Backup Retention=3} may print as Options = { Backup Retention=3,
		// Backup Frequency=6 }.
		Object[] contents = options.entrySet().toArray(new Object[options.size()]);
		
		
		StringBuffer text = new StringBuffer("Options = { ");
		
		
		for (int i = 0; i < contents.length; i++)
		{
			if (i != 0)
				text.append(", ");
			
			text.append(contents[i]);
		}
		
		text.append(" }");

		logger.debug("setSessionOptions<" + session.getSessionName() + ">", text.toString());
		
	
		// Every branch appends to this one list, and the order of appends is the order sent,
		// except for the association options, which are inserted at the end.
		ArrayList<Options> optionsArray = new ArrayList<Options>();
		
	
		// Branches are tested in order and only the first match runs: types Backup, FC and MM,
		// then short names GMXIV, GMCVSVC and MMCVSVC, then types GM, MGM or MT-MM-GM, HSIB, and
		// finally MT. A GMXIV short name therefore reaches its branch only when the type is none
		// of Backup, FC or MM. Type tests ignore case, but the short-name tests and the MT prefix
		// test do not.
		if(session.getSessionType().equalsIgnoreCase("Backup"))
		{
			String backupFrequencyOption = options.get("Backup Frequency");
			
			// Options are created only for keys that are present, so an absent frequency or
			// retention leaves that setting out of the call rather than sending a default.
			if(backupFrequencyOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Backup Frequency Option to " + backupFrequencyOption);
				
				BackupFrequencyOption backupFrequency = new BackupFrequencyOption();
				// Integer.valueOf throws NumberFormatException for a value such as "6h" or an
				// empty string. It is not caught here, so the method ends before the remote call
				// and doWork records the exception.
				backupFrequency.setFrequency(Integer.valueOf(backupFrequencyOption));
				
				optionsArray.add(backupFrequency);
			}
			
			String backupRetentionOption = options.get("Backup Retention");
			
			if(backupRetentionOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Retention Option to " + backupRetentionOption);
				
				BackupRetentionOption backupRetention = new BackupRetentionOption();
				backupRetention.setRetentionPeriod(Integer.valueOf(backupRetentionOption));
				
				optionsArray.add(backupRetention);
			}
			
			String backupExpireOnAutoRollOption = options.get("Expire On AutoRoll");
			
			if(backupExpireOnAutoRollOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Expire On AutoRoll Option to " + backupExpireOnAutoRollOption);
				
				// Boolean.valueOf returns true only for "true" in any letter case. A present value
				// such as "yes" or "1" is sent as false.
				if(Boolean.valueOf(backupExpireOnAutoRollOption))
				{
					optionsArray.add(new BackupExpireOnAutoRollOption(true));
				}
				else
				{
					optionsArray.add(new BackupExpireOnAutoRollOption(false));
				}
			}
			
			String backupRecoveryOption = options.get("Backup Recovery");
			String backupRecoveryPersistentOption = options.get("Backup Recover Persistent");
			
			// One recovery option carries both keys, and it is built when either key is present,
			// with an absent key reading as false. Example: Backup Recovery absent and Backup
			// Recover Persistent "true" gives the flags SGC_BACKGROUND_COPY and
			// SGC_RECOVER_PERSISTENT.
			if((backupRecoveryOption != null) || (backupRecoveryPersistentOption != null))
			{
				if(backupRecoveryOption != null)
				{			
					logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Recovery Option to " + backupRecoveryOption);
				}
				
				if(backupRecoveryPersistentOption != null)
				{			
					logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Recovery Persistent Option to " + backupRecoveryPersistentOption);
				}
				
				BackupRecoveryOptions backupRecovery = new BackupRecoveryOptions();
		
				ArrayList<CmdFlagOption> flagOptions = new ArrayList<CmdFlagOption>();
				// Background copy is added when Backup Recovery reads false, which includes when
				// the key is absent. A value of true leaves the flag out.
				if(!Boolean.valueOf(backupRecoveryOption))
				{
					flagOptions.add(ESSBackupCmdFlagOption.SGC_BACKGROUND_COPY);
				}
				if(Boolean.valueOf(backupRecoveryPersistentOption))
				{
					flagOptions.add(ESSBackupCmdFlagOption.SGC_RECOVER_PERSISTENT);
				}
				
				backupRecovery = new BackupRecoveryOptions(new CmdFlags(flagOptions.toArray(new CmdFlagOption[flagOptions.size()])));
				
				optionsArray.add(backupRecovery);
			}
			
			String zosAssociation = options.get("zosAssociation");
			if(zosAssociation != null)
			{
				// In this branch any association value, even one that fails to parse, sets
				// isIOSFeatureSet, which moves a parsed association to the front of the list.
				isIOSFeatureSet = true;
				// The value has the form TYPE:NAME, so "SYSPLEX:PLEX1" splits into two parts and
				// yields a sysplex association that is held until the end. A value that does not
				// split into exactly two parts is either NoAssociation, whose NONE option goes
				// straight into the list at this point, or is logged as invalid. Two parts with
				// some other first word are dropped without a log.
				String[] zosAssociationParts = zosAssociation.split(":");
				if(zosAssociationParts.length != 2)
				{
					if(zosAssociation.equals("NoAssociation"))
					{
						optionsArray.add(ZOSSysplexOrSystemName.NONE);
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociation);
					}
				}
				else if (zosAssociationParts[0].equals("SYSPLEX"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
				}
				else if (zosAssociationParts[0].equals("SYSTEM"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
				}
			}
		}
		else if(session.getSessionType().equalsIgnoreCase("FC"))
		{
			ArrayList<CmdFlagOption> cfos = new ArrayList<CmdFlagOption>();
			
			// An absent key reads as false, so it simply leaves its flag out. The first three
			// flags are looked up by getText() and the rest by getOptionName(), so the table has
			// to use the matching text for each flag.
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.INCREMENTAL.getText())))
			{
				cfos.add(ESSFCFlashCmdOption.INCREMENTAL);
			}
			
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PERSISTENT.getText())))
			{
				cfos.add(ESSFCFlashCmdOption.PERSISTENT);
			}
			
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.NO_COPY.getText())))
			{
				cfos.add(ESSFCFlashCmdOption.NO_COPY);
			}
			
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY.getOptionName())))
			{
				cfos.add(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY);
			}
			
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PMIR_NO.getOptionName())))
			{
				cfos.add(ESSFCFlashCmdOption.PMIR_NO);
			}
			
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PMIR_PREFERRED.getOptionName())))
			{
				cfos.add(ESSFCFlashCmdOption.PMIR_PREFERRED);
			}
			
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PMIR_REQUIRED.getOptionName())))
			{
				cfos.add(ESSFCFlashCmdOption.PMIR_REQUIRED);
			}
			
			// Always enable SEFC option
			cfos.add(ESSFCFlashCmdOption.ENABLE_SEFC);
			
			// Always set to fail FlashCopy or SEFC when out of space
			cfos.add(ESSFCFlashCmdOption.FAIL_FC_SEFC_OUT_OF_SPACE);
			
			// The two fixed flags always follow the chosen ones. Example: with only INCREMENTAL
			// and NO_COPY set, the array is INCREMENTAL, NO_COPY, ENABLE_SEFC,
			// FAIL_FC_SEFC_OUT_OF_SPACE, and the debug text lists their option names in that
			// order.
			CmdFlagOption[] cFlagOpts = cfos.toArray(new CmdFlagOption[cfos.size()]);
		
			StringBuffer debug = new StringBuffer("Options { ");
			for (int i = 0; i < cFlagOpts.length; i++)
			{
				if(i != 0)
				{
					debug.append(", ");
				}
			
				debug.append(cFlagOpts[i].getOptionName());
			}	
			debug.append(" }");
			logger.debug("setSessionOptions<" + session.getSessionName() + ">", debug.toString());
			CmdFlags flags = new CmdFlags(cFlagOpts);
			ESSFCOptions fcOptions = new ESSFCOptions();
			fcOptions.setFlashFlags(flags);
			
			// The FC options object is added for every FC session, even when no optional flag is
			// set, because it always carries the two fixed flags.
			optionsArray.add(fcOptions);
			
			String zosAssociation = options.get("zosAssociation");
			if(zosAssociation != null)
			{
				isIOSFeatureSet = true;
				// String.split drops trailing empty strings, so "SYSTEM:" gives one part. It is
				// logged as invalid instead of producing a system association with an empty name.
				String[] zosAssociationParts = zosAssociation.split(":");
				if(zosAssociationParts.length != 2)
				{
					if(zosAssociation.equals("NoAssociation"))
					{
						optionsArray.add(ZOSSysplexOrSystemName.NONE);
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociation);
					}
				}
				else if (zosAssociationParts[0].equals("SYSPLEX"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
				}
				else if (zosAssociationParts[0].equals("SYSTEM"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
				}
			}
			
			// -1 means no copy rate. It stays when SVCFC is absent or not an integer, and also
			// when the value itself is "-1", so that input sends no copy rate option. SVC_INCR is
			// read only after a copy rate has been accepted.
			int copyRate = -1;
			
			try 
			{
				if (options.get("SVCFC") != null)
				{
					copyRate = Integer.parseInt(options.get("SVCFC"));
				}
			} 
			catch (NumberFormatException nfe) 
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "SVC FC BG Copy Rate " + options.get("SVCFC") + " is not an integer", nfe);
			}
			
			if(copyRate != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC FC BG Copy Rate " + copyRate);
				SVCFCOptions svcFCOption = new SVCFCOptions(copyRate);
				
				String svcFCIncr = options.get("SVC_INCR");
				
				if(svcFCIncr != null)
				{	
					logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC FC Incremental to " + svcFCIncr);
					svcFCOption.setIncremental(Boolean.valueOf(svcFCIncr));
				}
				
				optionsArray.add(svcFCOption);
			}
		}
		else if(session.getSessionType().equalsIgnoreCase("MM"))
		{
			// In this branch, turning hardened freeze or hardware reserves on sets
			// isIOSFeatureSet. Turning either off still adds the option but leaves the flag
			// unchanged.
			String hardenedFreezeOption = options.get("Hardened Freeze");
			
			if(hardenedFreezeOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOption);
				
				if(Boolean.valueOf(hardenedFreezeOption))
				{
					optionsArray.add(new ZOSHardenedFreezeOption(true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption(false));
				}
			}
		
			String hardwareReservesOption = options.get("Hardware Reserves");
			if(hardwareReservesOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardware Reserves Option to " + hardwareReservesOption);
								
				if(Boolean.valueOf(hardwareReservesOption))
				{
					optionsArray.add(new ZOSHardwareReservesOption(true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardwareReservesOption(false));
				}
			}
			
			String freezeStopText = options.get("FREEZE_AND_STOP");
			if (freezeStopText != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Freeze Stop Policy to " + freezeStopText);
				if (Boolean.valueOf(freezeStopText))
				{
					optionsArray.add(FreezePolicyOption.FREEZE_AND_STOP_POLICY);
				}
				else
				{
					optionsArray.add(FreezePolicyOption.FREEZE_AND_GO_POLICY);
				}
			}
			
			if (options.get("HyperswapCapable") != null)
			{
			
				// HyperswapCapable counts only when it is exactly "true", because String.equals is
				// case-sensitive. "True" reads as false here, although Boolean.valueOf in other
				// parts of this method would accept it.
				boolean hsibCapable = options.get("HyperswapCapable").equals("true");
				// hasZOSConnection is a static check. Its result decides whether a request to make
				// the session capable may be sent at all.
				boolean hyperswapValid = SessionOptionsHandler.hasZOSConnection();
				if(hsibCapable)
				{
					isIOSFeatureSet = true;
				}
				
				//if the sysplex is not hyperswap capable, we can't set the capable option (HSIB capable in the mainframe is false)
				if(hyperswapValid || !hsibCapable)
				{
					// The capable option is sent in three of four cases. With a connection and
					// capable true, it is sent as true. Without a connection and capable true,
					// nothing is sent, although isIOSFeatureSet was already set above. With
					// capable false, it is sent as false whether or not there is a connection.
					HyperswapOptions hyperswapCapableOption = new HyperswapOptions(hsibCapable);
					optionsArray.add(hyperswapCapableOption);
				}
				
				// The detailed options need a connection, capable true and all four named keys.
				// resetInUseSecondaries and unboxSecondaries are then read without a presence
				// check, so they must also be in the table, or a NullPointerException reaches
				// doWork before anything is sent.
				if(hyperswapValid && hsibCapable && (options.get("HyperswapEnabled")!= null) && (options.get("ConfigurationDataLoad")!= null) && (options.get("PlannedSwapRecovery")!= null) && (options.get("UnplannedSwapRecovery")!= null))
				{	
					boolean hyperswapEnabled =options.get("HyperswapEnabled").equals("true");
					boolean confDataLoad =options.get("ConfigurationDataLoad").equals("true");
					boolean plannedSwap =options.get("PlannedSwapRecovery").equals("true");
					boolean unplannedSwap=options.get("UnplannedSwapRecovery").equals("true");
					boolean resetInUseSecondaries =options.get("resetInUseSecondaries").equals("true");
					boolean unboxSecondaries=options.get("unboxSecondaries").equals("true");
					MMHyperswapOptions hyperswapOptions = new MMHyperswapOptions();
					hyperswapOptions.setHSIBOptions(hyperswapEnabled, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);
					optionsArray.add(hyperswapOptions);					
				}				
			}
			
			String manageOpenswap = options.get("manageOpenswap");

			if (manageOpenswap != null)
			{
				String openswapEnabled = options.get("openswapEnabled");
							
				// openswapEnabled is optional, and Boolean.valueOf turns its absence into false. A
				// present manageOpenswap with no enabled key therefore sends the managed setting
				// with open swap disabled.
				OpenSwapOptions openswapOptions = new OpenSwapOptions(Boolean.valueOf(manageOpenswap), Boolean.valueOf(openswapEnabled));
				optionsArray.add(openswapOptions);
			}							
			
			String manageXIVHyperswap = options.get("manageXIVHyperswap");
			
			if (manageXIVHyperswap != null)
			{
				XIVHyperSwapOptions xivHyperSwapOptions = new XIVHyperSwapOptions(Boolean.valueOf(manageXIVHyperswap));
				optionsArray.add(xivHyperSwapOptions);
			}			
			
			// Unlike the Backup and FC branches, an association here does not by itself set
			// isIOSFeatureSet. Whether a parsed association goes first depends only on the
			// hyperswap, freeze and reserve choices above.
			String zosAssociation = options.get("zosAssociation");
			if(zosAssociation != null)
			{
				String[] zosAssociationParts = zosAssociation.split(":");
				if(zosAssociationParts.length != 2)
				{
					if(zosAssociation.equals("NoAssociation"))
					{
						optionsArray.add(ZOSSysplexOrSystemName.NONE);
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociation);
					}
				}
				else if (zosAssociationParts[0].equals("SYSPLEX"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
				}
				else if (zosAssociationParts[0].equals("SYSTEM"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
				}
			}
			
			// The copy rate is parsed only when the key is present. A failed parse keeps -1, so no
			// option is added and SVC_INCR and seqSVCFC are not read.
			if (options.get("SVCFC") != null)
			{
				int copyRate = -1;
							
				try 
				{
					copyRate = Integer.parseInt(options.get("SVCFC"));
				} 
				catch (NumberFormatException nfe) 
				{
					logger.error("setSessionOptions<" + session.getSessionName() + ">", "SVC FC BG Copy Rate " + options.get("SVCFC") + " is not an integer", nfe);
				}
				
				if(copyRate != -1)
				{
					String seq  = options.get("seqSVCFC");
					logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC FC BG Copy Rate " + copyRate + " for sequence " + seq);
					SVCFCOptions svcFCOption = null;
					
					// A non-empty seqSVCFC selects the constructor that takes the sequence, while
					// null or an empty string falls back to the one without it.
					if (seq != null && !seq.isEmpty())
					{
						svcFCOption = new SVCFCOptions(copyRate, seq);
					}
					else
					{
						svcFCOption = new SVCFCOptions(copyRate);
					}
					
					String svcFCIncr = options.get("SVC_INCR");
					
					if(svcFCIncr != null)
					{
						logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC FC Incremental to " + svcFCIncr);
						svcFCOption.setIncremental(Boolean.valueOf(svcFCIncr));
					}
					
					optionsArray.add(svcFCOption);
				}
			}
		}
		else if (session.getSessionShortName().equals("GMXIV"))
		{
			logger.debug("setSessionOptions", "got an XIVGM session");
			String rpo = options.get("rpo");
			String schedule = options.get("schedule");
			logger.debug("setSessionOptions", "rpo = " + rpo + "; schedule = " + schedule);
			// rpo and schedule are parsed without a catch, so a non-integer value escapes as a
			// NumberFormatException to doWork and nothing is sent. An absent key simply sends
			// nothing for that setting.
			if(rpo != null)
			{
				optionsArray.add(new RPOXIVOption(Integer.parseInt(rpo)));
			}
			if(schedule != null)
			{
				ScheduleOption so = new ScheduleOption();
				so.setSchedule(Integer.parseInt(schedule));
				optionsArray.add(so);
			}
					
		}
		else if (session.getSessionShortName().equals("GMCVSVC"))
		{
			
			int wltIntervalTimeH1H2 = -1;
			
			String wltIntervalTimeStringH1H2 = options.get("RPO_WARNING_LEVEL_THRESHOLD_h1h2");
			// A missing warning threshold is logged here, and then Integer.parseInt(null) throws a
			// NumberFormatException that is logged again. An absent key therefore produces two
			// error entries and no option. The severe threshold below follows the same path.
			if (wltIntervalTimeStringH1H2 == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value " + wltIntervalTimeStringH1H2 + " is not an integer");
			}
			
			try
			{
				wltIntervalTimeH1H2 = Integer.parseInt(wltIntervalTimeStringH1H2);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD_h1h2") + " is not an integer", nfe);
			}
			
			if (wltIntervalTimeH1H2 != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting RPO Warning Level Value to " + wltIntervalTimeH1H2);
				// Both GMCVSVC thresholds are bound to the H1-H2 pair and given a maximum of
				// 172800 before being added. The GM and MGM branches set no maximum on theirs.
				RPOWarningLevelThresholdOption wltOption = new RPOWarningLevelThresholdOption("H1-H2", wltIntervalTimeH1H2);
				wltOption.setMax(172800);

				optionsArray.add(wltOption);
			}
			
			int sltIntervalTimeH1H2 = -1;
			
			String sltIntervalTimeStringH1H2 = options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1h2");
			if (sltIntervalTimeStringH1H2 == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value " + sltIntervalTimeStringH1H2 + " is not an integer");
			}
			
			try
			{
				sltIntervalTimeH1H2 = Integer.parseInt(sltIntervalTimeStringH1H2);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1h2") + " is not an integer", nfe);
			}
			
			if (sltIntervalTimeH1H2 != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting RPO Severe Level Value to " + sltIntervalTimeH1H2);
				RPOSevereLevelThresholdOption sltOption = new RPOSevereLevelThresholdOption("H1-H2", sltIntervalTimeH1H2);
				sltOption.setMax(172800);

				optionsArray.add(sltOption);
			}
			
			if (options.get("SVC_CHG_VOL") != null)
			{
				// The change volume setting is sent only when its key is present, and any value
				// other than true, in any letter case, is sent as false.
				String changeVol = options.get("SVC_CHG_VOL");
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC CV EnableChangeVolume " + changeVol);
				EnableChangeVolumeOption svcEnableChangeVolume = new EnableChangeVolumeOption(Boolean.valueOf(changeVol));
				optionsArray.add(svcEnableChangeVolume);
			}
			
			if (options.get("SVC_AUTO_RESTART") != null)
			{
				String autoRestart = options.get("SVC_AUTO_RESTART");
				// SVC_RESTART_DELAY is required once SVC_AUTO_RESTART is present. It is parsed
				// outside any try, so a missing or non-numeric delay throws a
				// NumberFormatException out to doWork.
				String restartDelay = options.get("SVC_RESTART_DELAY");
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC EnableAutoRestart option " + autoRestart + ", autoRestartDelay = " + restartDelay);
				EnableAutoRestartOption svcEnableAutoRestart = new EnableAutoRestartOption(Boolean.valueOf(autoRestart), Integer.parseInt(restartDelay));
				optionsArray.add(svcEnableAutoRestart);
			}
			
			int cyclePeriod = -1;
			
			try 
			{
				if (options.get("CYC_PERIOD") != null)
				{
					// The same -1 rule as the copy rate applies: an absent, non-numeric or "-1"
					// CYC_PERIOD adds no cycle period option.
					cyclePeriod = Integer.parseInt(options.get("CYC_PERIOD"));
				}
			} 
			catch (NumberFormatException nfe) 
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "SVC CV CyclePeriod " + options.get("Cycle Period") + " is not an integer", nfe);
			}
			
			if(cyclePeriod != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC CV CyclePeriod " + cyclePeriod);
				CyclePeriodOption svcCyclePeriodOpt = new CyclePeriodOption(cyclePeriod);
				
				optionsArray.add(svcCyclePeriodOpt);
			}			
		}
		else if (session.getSessionShortName().equals("MMCVSVC"))
		{
			// Only the change volume setting is read for this short name. The practice,
			// target-online and reserve checks after the branches still run.
			if (options.get("SVC_CHG_VOL") != null)
			{
				String changeVol = options.get("SVC_CHG_VOL");
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC CV EnableChangeVolume " + changeVol);
				EnableChangeVolumeOption svcEnableChangeVolume = new EnableChangeVolumeOption(Boolean.valueOf(changeVol));
				optionsArray.add(svcEnableChangeVolume);
			}			
		}
		else if (session.getSessionType().equalsIgnoreCase("GM"))
		{
			// Unlike the MM branch, enabling hardened freeze here does not set isIOSFeatureSet.
			String hardenedFreezeOption = options.get("Hardened Freeze");
			
			if(hardenedFreezeOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOption);
				
				if(Boolean.valueOf(hardenedFreezeOption))
				{
					optionsArray.add(new ZOSHardenedFreezeOption(true));
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption(false));
				}
			}

			// Each GM setting comes as a pair of keys. The H1-J2 value uses the constructor
			// without a pair name and is expected, so its absence logs an error and then a second
			// one from parseInt(null). The H2-J1 value is optional, silently skipped when absent,
			// and sent with the H2-J1 pair name. The interval and RPO values below follow the same
			// pattern, while both warning and both severe thresholds log when absent.
			int drainTimeVal = -1;
			String drainTimeString = options.get("drainTimeh1j2");
			if (drainTimeString == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "drainTime Value " + drainTimeString +" is not an integer");
			}
			try
			{
				drainTimeVal = Integer.parseInt(drainTimeString);
			}
			catch(NumberFormatException nfe) 
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "drainTime Value is not an integer", nfe);
			}
			if(drainTimeVal != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting drainTime Value to " + drainTimeVal);
				optionsArray.add(new MaxCGDrainTimeOption(drainTimeVal));
			}
			// Resetting to -1 before the H2-J1 value keeps the H1-J2 number from being sent a
			// second time when the H2-J1 parse fails.
			drainTimeVal = -1;
			drainTimeString = options.get("drainTimeh2j1");			
			if(drainTimeString != null) 
			{
				try
				{
					drainTimeVal = Integer.parseInt(drainTimeString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H2-J1 drainTime Value " + drainTimeString +" is not an integer", nfe);
				}
				if(drainTimeVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H2-J1 drainTime Value to " + drainTimeVal);
					optionsArray.add(new MaxCGDrainTimeOption("H2-J1", drainTimeVal));
				}
			}
			int cIntervalVal = -1;
			String cIntervalString = options.get("cIntervalh1j2");
			if (cIntervalString == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "cIntervalString Value " + cIntervalString +" is not an integer");
			}
			try
			{
				cIntervalVal = Integer.parseInt(cIntervalString);
			}
			catch(NumberFormatException nfe) 
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "cInterval Value is not an integer", nfe);
			}
			if(cIntervalVal != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting cInterval Value to " + cIntervalVal);
				optionsArray.add(new XDCCoordinationIntervalOption(cIntervalVal));
			}
			cIntervalVal = -1;
			cIntervalString = options.get("cIntervalh2j1");			
			if(cIntervalString != null) 
			{
				try
				{
					cIntervalVal = Integer.parseInt(cIntervalString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H2-J1 cInterval Value " + cIntervalString +" is not an integer", nfe);
				}
				if(cIntervalVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H2-J1 cInterval Value to " + cIntervalVal);
					optionsArray.add(new XDCCoordinationIntervalOption("H2-J1", cIntervalVal));
				}
			}
		
			int rpoVal = -1;
			String rpoString = options.get("RPO_h1j2");
			if (rpoString == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + rpoString +" is not an integer");
			}
			
			try 
			{
				rpoVal = Integer.parseInt(rpoString);
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			
			if(rpoVal != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting RPO Value to " + rpoVal);
				// RPOOption takes the value before the pair name, so "300" under RPO_h2j1 becomes
				// RPOOption(300, "H2-J1"). The threshold constructors in this method take the pair
				// name first.
				RPOOption rpoOption = new RPOOption(rpoVal);
				
				optionsArray.add(rpoOption);
			}
			rpoVal = -1;
			rpoString = options.get("RPO_h2j1");
		 
			if(rpoString != null) 
			{	
				try
				{
					rpoVal = Integer.parseInt(rpoString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H2-J1 RPO Value " + rpoString +" is not an integer", nfe);
				}
				if(rpoVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H2-J1 RPO Value to " + rpoVal);
					RPOOption rpoOptionH2J1 = new RPOOption(rpoVal, "H2-J1");
					optionsArray.add(rpoOptionH2J1);
				}
			}
			
			int wltIntervalTimeH1J2 = -1;
			
			String wltIntervalTimeStringH1J2 = options.get("RPO_WARNING_LEVEL_THRESHOLD_h1j2");
			if (wltIntervalTimeStringH1J2 == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value " + wltIntervalTimeStringH1J2 + " is not an integer");
			}
			
			try
			{
				wltIntervalTimeH1J2 = Integer.parseInt(wltIntervalTimeStringH1J2);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j1") + " is not an integer", nfe);
			}
			
			if (wltIntervalTimeH1J2 != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting RPO Warning Level Value to " + wltIntervalTimeH1J2);
				// The H1-J2 warning threshold uses the constructor without a pair name, while the
				// H2-J1 threshold passes its pair first. The severe thresholds follow the same
				// split.
				RPOWarningLevelThresholdOption wltOption = new RPOWarningLevelThresholdOption(wltIntervalTimeH1J2);

				optionsArray.add(wltOption);
			}
			
			int wltIntervalTimeH2J1 = -1;
			
			String wltIntervalTimeStringH2J1 = options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j1");
			if (wltIntervalTimeStringH2J1 == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value " + wltIntervalTimeStringH2J1 + " is not an integer");
			}
			
			try
			{
				wltIntervalTimeH2J1 = Integer.parseInt(wltIntervalTimeStringH2J1);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j1") + " is not an integer", nfe);
			}
			
			if (wltIntervalTimeH2J1 != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting RPO Warning Level Value to " + wltIntervalTimeH2J1);
				RPOWarningLevelThresholdOption wltOption = new RPOWarningLevelThresholdOption("H2-J1",wltIntervalTimeH2J1);

				optionsArray.add(wltOption);
			}
			
			int sltIntervalTimeH1J2 = -1;
			
			String sltIntervalTimeStringH1J2 = options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1j2");
			if (sltIntervalTimeStringH1J2 == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value " + sltIntervalTimeStringH1J2 + " is not an integer");
			}
			
			try
			{
				sltIntervalTimeH1J2 = Integer.parseInt(sltIntervalTimeStringH1J2);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j1") + " is not an integer", nfe);
			}
			
			if (sltIntervalTimeH1J2 != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting RPO Severe Level Value to " + sltIntervalTimeH1J2);
				RPOSevereLevelThresholdOption sltOption = new RPOSevereLevelThresholdOption(sltIntervalTimeH1J2);

				optionsArray.add(sltOption);
			}
			
			
			int sltIntervalTimeH2J1 = -1;
			
			String sltIntervalTimeStringH2J1 = options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j1");
			if (sltIntervalTimeStringH2J1 == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value " + sltIntervalTimeStringH2J1 + " is not an integer");
			}
			
			try
			{
				sltIntervalTimeH2J1 = Integer.parseInt(sltIntervalTimeStringH2J1);
			}
			catch (NumberFormatException nfe)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j1") + " is not an integer", nfe);
			}
			
			if (sltIntervalTimeH2J1 != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting RPO Severe Level Value to " + sltIntervalTimeH2J1);
				RPOSevereLevelThresholdOption sltOption = new RPOSevereLevelThresholdOption("H2-J1",sltIntervalTimeH2J1);

				optionsArray.add(sltOption);
			}			
			
			// The key is checked for presence first, so an absent key sends nothing rather than
			// false. Boolean.parseBoolean then accepts true in any letter case and treats every
			// other value as false.
			if (options.get("Re-flash journal after recover") != null)
			{
				String str = options.get("Re-flash journal after recover");
				logger.debug("setSessionOptions", "Got a Reflash after recover option = " + str);
				boolean value = Boolean.parseBoolean(str);
				FlashToJournalAfterRecoverOption opt = new FlashToJournalAfterRecoverOption(value);
				optionsArray.add(opt);
			}
			
			// Parsing and the choice of constructor by sequence work as in the MM branch. A failed
			// or "-1" copy rate sends nothing.
			if (options.get("SVCFC") != null)
			{
				int copyRate = -1;
							
				try 
				{
					copyRate = Integer.parseInt(options.get("SVCFC"));
				} 
				catch (NumberFormatException nfe) 
				{
					logger.error("setSessionOptions<" + session.getSessionName() + ">", "SVC FC BG Copy Rate " + options.get("SVCFC") + " is not an integer", nfe);
				}
				
				if(copyRate != -1)
				{
					String seq  = options.get("seqSVCFC");
					logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC FC BG Copy Rate " + copyRate + " for sequence " + seq);
					SVCFCOptions svcFCOption = null;
					
					if (seq != null && !seq.isEmpty())
					{
						svcFCOption = new SVCFCOptions(copyRate, seq);
					}
					else
					{
						svcFCOption = new SVCFCOptions(copyRate);
					}
					
					String svcFCIncr = options.get("SVC_INCR");
					
					if(svcFCIncr != null)
					{
						logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC FC Incremental to " + svcFCIncr);
						svcFCOption.setIncremental(Boolean.valueOf(svcFCIncr));
					}
					
					optionsArray.add(svcFCOption);
				}
			}
			
			// As in GMCVSVC, the restart delay must be an integer whenever SVC_AUTO_RESTART is
			// present.
			if (options.get("SVC_AUTO_RESTART") != null)
			{
				String autoRestart = options.get("SVC_AUTO_RESTART");
				String restartDelay = options.get("SVC_RESTART_DELAY");
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting SVC EnableAutoRestart option " + autoRestart + ", autoRestartDelay = " + restartDelay);
				EnableAutoRestartOption svcEnableAutoRestart = new EnableAutoRestartOption(Boolean.valueOf(autoRestart), Integer.parseInt(restartDelay));
				optionsArray.add(svcEnableAutoRestart);
			}
		}
		else if(session.getSessionType().equalsIgnoreCase("MGM")||	session.getSessionType().equalsIgnoreCase("MT-MM-GM"))
		{
			// MGM
			try
			{
				// Each of these four values has its own try, so a bad H1-H3 RPO does not stop the
				// H2-H3 RPO or either schedule from being read. Absent keys are skipped without a
				// log, unlike the journal RPOs further down.
				String rpo_h1h3_str = options.get("RPO_h1h3");

				if(rpo_h1h3_str!= null)
				{					
					optionsArray.add(new RPOXIVOption(Integer.parseInt(rpo_h1h3_str), "H1-H3"));
				}
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			try
			{
				String rpo_h2h3_str = options.get("RPO_h2h3");
				if(rpo_h2h3_str != null)
				{
					optionsArray.add(new RPOXIVOption(Integer.parseInt(rpo_h2h3_str),"H2-H3"));
				}
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			
			try
			{
				String schedule_h1h3_str = options.get("SCHEDULE_h1h3");
				if(schedule_h1h3_str != null)
				{
					// The schedules are built with their pair names, H1-H3 and H2-H3, unlike the
					// GMXIV schedule, which has none.
					ScheduleOption so = new ScheduleOption("H1-H3");
					so.setSchedule(Integer.parseInt(schedule_h1h3_str));
					optionsArray.add(so);
				}
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Schedule Value " + options.get("RPO") + " is not an integer", nfe);
			}
			try
			{
				String schedule_h2h3_str = options.get("SCHEDULE_h2h3");
				if(schedule_h2h3_str != null)
				{
					ScheduleOption so = new ScheduleOption("H2-H3");
					so.setSchedule(Integer.parseInt(schedule_h2h3_str));
					optionsArray.add(so);
				}
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Schedule Value " + options.get("RPO") + " is not an integer", nfe);
			}

			String hardenedFreezeOption = options.get("Hardened Freeze");
			
			if(hardenedFreezeOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOption);
				
				// In this branch, as in MM, enabling hardened freeze or hardware reserves sets
				// isIOSFeatureSet.
				if(Boolean.valueOf(hardenedFreezeOption))
				{
					optionsArray.add(new ZOSHardenedFreezeOption(true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption(false));
				}
			}
			
			String hardwareReservesOption = options.get("Hardware Reserves");
			if(hardwareReservesOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardware Reserves Option to " + hardwareReservesOption);
								
				if(Boolean.valueOf(hardwareReservesOption))
				{
					optionsArray.add(new ZOSHardwareReservesOption(true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardwareReservesOption(false));
				}
			}
			
			if (options.get("Re-flash journal after recover") != null)
			{
				String str = options.get("Re-flash journal after recover");
				logger.debug("setSessionOptions", "Got a Reflash after recover option = " + str);
				boolean value = Boolean.parseBoolean(str);
				FlashToJournalAfterRecoverOption opt = new FlashToJournalAfterRecoverOption(value);
				optionsArray.add(opt);
			}

			// The five journal RPOs are parsed straight from the table, so an absent key goes
			// through parseInt(null). Its NumberFormatException is caught and logged, and every
			// absent key therefore leaves -1 and one error entry.
			int rpo_h1j3 = -1;
			int rpo_h2j3 = -1;
			int rpo_h3j1 = -1;
			int rpo_h3j2 = -1;
			int rpo_h4j1 = -1;
			try 
			{
				// RPO_h1j3 and RPO_h2j3 are parsed in separate try blocks, so an absent or invalid
				// RPO_h1j3 does not stop RPO_h2j3. The h3j1/h3j2 pair and the paired thresholds below
				// are parsed the same way.
				rpo_h1j3 = Integer.parseInt(options.get("RPO_h1j3"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			
			try
			{
				rpo_h2j3 = Integer.parseInt(options.get("RPO_h2j3"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			
			try
			{
				rpo_h3j1 = Integer.parseInt(options.get("RPO_h3j1"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			
			try
			{
				rpo_h3j2 = Integer.parseInt(options.get("RPO_h3j2"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			
			try
			{
				rpo_h4j1 = Integer.parseInt(options.get("RPO_h4j1"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Value " + options.get("RPO") + " is not an integer", nfe);
			}
			
			// The RPO options are added after all five parses, in the fixed pair order H1-J3,
			// H2-J3, H3-J1, H3-J2, H4-J1. A failed parse or a value of "-1" drops only its own
			// pair.
			if (rpo_h1j3 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H1J3 RPO to " + rpo_h1j3);
				RPOOption rpoOptionh1j3 = new RPOOption(rpo_h1j3, "H1-J3");
				
				optionsArray.add(rpoOptionh1j3);
			}
			
			if (rpo_h2j3 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H2J3 RPO to " + rpo_h2j3);
				RPOOption rpoOptionh2j3 = new RPOOption(rpo_h2j3, "H2-J3");
				
				optionsArray.add(rpoOptionh2j3);
			}
			
			if (rpo_h3j1 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H3J1 RPO to " + rpo_h3j1);
				RPOOption rpoOptionh3j1 = new RPOOption(rpo_h3j1, "H3-J1");
				
				optionsArray.add(rpoOptionh3j1);
			}
			
			if (rpo_h3j2 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H3J2 RPO to " + rpo_h3j2);
				RPOOption rpoOptionh3j2 = new RPOOption(rpo_h3j2, "H3-J2");
				
				optionsArray.add(rpoOptionh3j2);
			}
			
			if (rpo_h4j1 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H4J1 RPO to " + rpo_h4j1);
				RPOOption rpoOptionh4j1 = new RPOOption(rpo_h4j1, "H4-J1");
				
				optionsArray.add(rpoOptionh4j1);
			}
			
			
			
			int wlt_h1j3 = -1;
			int wlt_h2j3 = -1;
			int wlt_h3j1 = -1;
			int wlt_h3j2 = -1;
			int wlt_h4j1 = -1;
			
			try
			{
				wlt_h1j3 = Integer.parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h1j3"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Threshold Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				wlt_h2j3 = Integer.parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j3"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Threshold Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				wlt_h3j1 = Integer.parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h3j1"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Threshold Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				wlt_h3j2 = Integer.parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h3j2"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Threshold Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				wlt_h4j1 = Integer.parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h4j1"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Threshold Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}			
			
			// These two trace lines run before the -1 checks, so they print -1 for an absent or
			// invalid value. The other three pairs are traced only when they are set.
			logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H1J3 RPOWarningLevelThreshold to "+ wlt_h1j3);
			logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H2J3 RPOWarningLevelThreshold to "+ wlt_h2j3);
			
			
			if (wlt_h1j3 != -1)
			{
				RPOWarningLevelThresholdOption wltOptionh1j3 = new RPOWarningLevelThresholdOption("H1-J3",wlt_h1j3);
				optionsArray.add(wltOptionh1j3);
			}
			
			if (wlt_h2j3 != -1)
			{
				RPOWarningLevelThresholdOption wltOptionh2j3 = new RPOWarningLevelThresholdOption("H2-J3",wlt_h2j3);
				optionsArray.add(wltOptionh2j3);
			}
			
			if (wlt_h3j1 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H3J1 RPOWarningLevelThreshold to "+ wlt_h3j1);
				RPOWarningLevelThresholdOption wltOptionh3j1 = new RPOWarningLevelThresholdOption("H3-J1",wlt_h3j1);
				optionsArray.add(wltOptionh3j1);
			}
			
			if (wlt_h3j2 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H3J2 RPOWarningLevelThreshold to "+ wlt_h3j2);
				RPOWarningLevelThresholdOption wltOptionh3j2 = new RPOWarningLevelThresholdOption("H3-J2",wlt_h3j2);
				optionsArray.add(wltOptionh3j2);
			}
			
			if (wlt_h4j1 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H4J1 RPOWarningLevelThreshold to "+ wlt_h4j1);
				RPOWarningLevelThresholdOption wltOptionh4j1 = new RPOWarningLevelThresholdOption("H4-J1",wlt_h4j1);
				optionsArray.add(wltOptionh4j1);
			}
			
			
			int slt_h1j3 = -1;
			int slt_h2j3 = -1;
			int slt_h3j1 = -1;
			int slt_h3j2 = -1;
			int slt_h4j1 = -1;
			
			try
			{
				slt_h1j3 = Integer.parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1j3"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Threshold Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				slt_h2j3 = Integer.parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j3"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Threshold Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				slt_h3j1 = Integer.parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h3j1"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Threshold Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				slt_h3j2 = Integer.parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h3j2"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Threshold Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}
			
			try
			{
				slt_h4j1 = Integer.parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h4j1"));
			}
			catch (NumberFormatException nfe) 
			{
				logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Threshold Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD") + " is not an integer", nfe);
			}			
			
			logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H1J3 RPOSevereLevelThreshold to "+ slt_h1j3);
			logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H2J3 RPOSevereLevelThreshold to "+ slt_h2j3);
			
			
			if (slt_h1j3 != -1)
			{
				RPOSevereLevelThresholdOption sltOptionh1j3 = new RPOSevereLevelThresholdOption("H1-J3",slt_h1j3);
				optionsArray.add(sltOptionh1j3);
			}
			
			if (slt_h2j3 != -1)
			{
				RPOSevereLevelThresholdOption sltOptionh2j3 = new RPOSevereLevelThresholdOption("H2-J3",slt_h2j3);
				optionsArray.add(sltOptionh2j3);
			}
			
			if (slt_h3j1 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H3J1 RPOSevereLevelThreshold to "+ slt_h3j1);
				RPOSevereLevelThresholdOption sltOptionh3j1 = new RPOSevereLevelThresholdOption("H3-J1",slt_h3j1);
				optionsArray.add(sltOptionh3j1);
			}
			
			if (slt_h3j2 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H3J2 RPOSevereLevelThreshold to "+ slt_h3j2);
				RPOSevereLevelThresholdOption sltOptionh3j2 = new RPOSevereLevelThresholdOption("H3-J2",slt_h3j2);
				optionsArray.add(sltOptionh3j2);
			}
			
			if (slt_h4j1 != -1)
			{
				logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">", "Setting H4J1 RPOSevereLevelThreshold to "+ slt_h4j1);
				RPOSevereLevelThresholdOption sltOptionh4j1 = new RPOSevereLevelThresholdOption("H4-J1",slt_h4j1);
				optionsArray.add(sltOptionh4j1);
			}

			// Only the H1-J3 drain time logs its absence, and the other four pairs are optional.
			// The value is reset to -1 before each one so that a failed parse cannot resend the
			// previous pair's number.
			int drainTimeVal = -1;
			String drainTimeString = options.get("drainTimeh1j3");
			if (drainTimeString == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "drainTime Value " + drainTimeString +" is not an integer");
			}
			try
			{
				drainTimeVal = Integer.parseInt(drainTimeString);
			}
			catch(NumberFormatException nfe) 
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "drainTime Value is not an integer", nfe);
			}
			if(drainTimeVal != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting drainTime Value to " + drainTimeVal);
				optionsArray.add(new MaxCGDrainTimeOption("H1-J3", drainTimeVal));
			}
			drainTimeVal = -1;
			drainTimeString = options.get("drainTimeh2j3");			
			if(drainTimeString != null) 
			{
				try
				{
					drainTimeVal = Integer.parseInt(drainTimeString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H2-J3 drainTime Value " + drainTimeString +" is not an integer", nfe);
				}
				if(drainTimeVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H2-J3 drainTime Value to " + drainTimeVal);
					optionsArray.add(new MaxCGDrainTimeOption("H2-J3", drainTimeVal));
				}
			}
			drainTimeVal = -1;
			drainTimeString = options.get("drainTimeh3j1");			
			if(drainTimeString != null) 
			{
				try
				{
					drainTimeVal = Integer.parseInt(drainTimeString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H3-J1 drainTime Value " + drainTimeString +" is not an integer", nfe);
				}
				if(drainTimeVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H3-J1 drainTime Value to " + drainTimeVal);
					optionsArray.add(new MaxCGDrainTimeOption("H3-J1", drainTimeVal));
				}
			}
			drainTimeVal = -1;
			drainTimeString = options.get("drainTimeh3j2");			
			if(drainTimeString != null) 
			{
				try
				{
					drainTimeVal = Integer.parseInt(drainTimeString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H3-J2 drainTime Value " + drainTimeString +" is not an integer", nfe);
				}
				if(drainTimeVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H3-J2 drainTime Value to " + drainTimeVal);
					optionsArray.add(new MaxCGDrainTimeOption("H3-J2", drainTimeVal));
				}
			}
			drainTimeVal = -1;
			drainTimeString = options.get("drainTimeh4j1");			
			if(drainTimeString != null) 
			{
				try
				{
					drainTimeVal = Integer.parseInt(drainTimeString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H4-J1 drainTime Value " + drainTimeString +" is not an integer", nfe);
				}
				if(drainTimeVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H4-J1 drainTime Value to " + drainTimeVal);
					optionsArray.add(new MaxCGDrainTimeOption("H4-J1", drainTimeVal));
				}
			}
			// The coordination intervals follow the same pattern as the drain times, and all five
			// are sent with their pair names, including H1-J3.
			int cIntervalVal = -1;
			String cIntervalString = options.get("cIntervalh1j3");
			if (cIntervalString == null)
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "cIntervalString Value " + cIntervalString +" is not an integer");
			}
			try
			{
				cIntervalVal = Integer.parseInt(cIntervalString);
			}
			catch(NumberFormatException nfe) 
			{
				logger.error("setSessionOptions<" + session.getSessionName() + ">", "cInterval Value is not an integer", nfe);
			}
			if(cIntervalVal != -1)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting cInterval Value to " + cIntervalVal);
				optionsArray.add(new XDCCoordinationIntervalOption("H1-J3", cIntervalVal));
			}
			cIntervalVal = -1;
			cIntervalString = options.get("cIntervalh2j3");			
			if(cIntervalString != null) 
			{
				try
				{
					cIntervalVal = Integer.parseInt(cIntervalString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H2-J3 cInterval Value " + cIntervalString +" is not an integer", nfe);
				}
				if(cIntervalVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H2-J3 cInterval Value to " + cIntervalVal);
					optionsArray.add(new XDCCoordinationIntervalOption("H2-J3", cIntervalVal));
				}
			}
			cIntervalVal = -1;
			cIntervalString = options.get("cIntervalh3j1");			
			if(cIntervalString != null) 
			{
				try
				{
					cIntervalVal = Integer.parseInt(cIntervalString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H3-J1 cInterval Value " + cIntervalString +" is not an integer", nfe);
				}
				if(cIntervalVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H3-J1 cInterval Value to " + cIntervalVal);
					optionsArray.add(new XDCCoordinationIntervalOption("H3-J1", cIntervalVal));
				}
			}
			cIntervalVal = -1;
			cIntervalString = options.get("cIntervalh3j2");			
			if(cIntervalString != null) 
			{
				try
				{
					cIntervalVal = Integer.parseInt(cIntervalString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H3-J2 cInterval Value " + cIntervalString +" is not an integer", nfe);
				}
				if(cIntervalVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H3-J2 cInterval Value to " + cIntervalVal);
					optionsArray.add(new XDCCoordinationIntervalOption("H3-J2", cIntervalVal));
				}
			}
			cIntervalVal = -1;
			cIntervalString = options.get("cIntervalh4j1");			
			if(cIntervalString != null) 
			{
				try
				{
					cIntervalVal = Integer.parseInt(cIntervalString);
				}
				catch(NumberFormatException nfe)
				{
					logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "H4-J1 cInterval Value " + cIntervalString +" is not an integer", nfe);
				}
				if(cIntervalVal != -1)
				{
					logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">", "Setting H4-J1 cInterval Value to " + cIntervalVal);
					optionsArray.add(new XDCCoordinationIntervalOption("H4-J1", cIntervalVal));
				}
			}
			// Here the freeze policy is one session-wide option, whereas the MT branch sends one
			// per pair.
			String freezeStopText = options.get("FREEZE_AND_STOP");
			if (freezeStopText != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Freeze Stop Policy to " + freezeStopText);
				if (Boolean.valueOf(freezeStopText))
				{
					optionsArray.add(FreezePolicyOption.FREEZE_AND_STOP_POLICY);
				}
				else
				{
					optionsArray.add(FreezePolicyOption.FREEZE_AND_GO_POLICY);
				}
			}
					
			// The connection check is taken once and used only for the per-pair capable options.
			// The older HyperswapCapable path below does not consult it.
			boolean hyperswapValid = SessionOptionsHandler.hasZOSConnection();
			String hsibCapableh1h2 = options.get("hsibCapableh1h2");
			if (hsibCapableh1h2 != null)
			{
				// Unlike the MT branch, an absent per-pair key sends nothing for that pair.
				// Example without a connection: "false" sends H1-H2 capable false, and "true"
				// sends nothing for H1-H2 but still sets isIOSFeatureSet.
				boolean hyperswapCapableh1h2 = options.get("hsibCapableh1h2").equals("true");
				if(hyperswapCapableh1h2)
				{
					isIOSFeatureSet = true;
				}
				//if the sysplex is not hyperswap capable, we can't set the capable option (HSIB capable in the mainframe is false)
				if(hyperswapValid || !hyperswapCapableh1h2)
				{
					HyperswapOptions hyperswapCapableOptionh1h2 = new HyperswapOptions("H1-H2", hyperswapCapableh1h2);
					optionsArray.add(hyperswapCapableOptionh1h2);
				}
			}
			
			String hsibCapableh3h4 = options.get("hsibCapableh3h4");
			if (hsibCapableh3h4 != null)
			{
				boolean hyperswapCapableh3h4 = options.get("hsibCapableh3h4").equals("true");
				if(hyperswapCapableh3h4)
				{
					isIOSFeatureSet = true;
				}
				//if the sysplex is not hyperswap capable, we can't set the capable option (HSIB capable in the mainframe is false)
				if(hyperswapValid || !hyperswapCapableh3h4)
				{
					HyperswapOptions hyperswapCapableOptionh3h4 = new HyperswapOptions("H3-H4", hyperswapCapableh3h4);
					optionsArray.add(hyperswapCapableOptionh3h4);
				}
			}
						
			if (options.get("HyperswapCapable") != null)
			{
			
				// A true value sets isIOSFeatureSet even when the legacy capable option is
				// withheld because a per-pair key was given.
				boolean hsibCapable = options.get("HyperswapCapable").equals("true");

				//only add the old hyperswap capable option if the per-pair options don't exist
				if(hsibCapableh1h2 == null && hsibCapableh3h4 == null)
				{
					HyperswapOptions hyperswapCapableOption = new HyperswapOptions(hsibCapable);
					optionsArray.add(hyperswapCapableOption);
				}
				
				if(hsibCapable)
				{
					isIOSFeatureSet = true;
				}
				
				// All four named keys must be present, and resetInUseSecondaries and
				// unboxSecondaries are read without a presence check. Unlike the MM branch, no
				// connection is required here.
				if(hsibCapable && (options.get("HyperswapEnabled")!= null)
						&& (options.get("ConfigurationDataLoad")!= null)
						&& (options.get("PlannedSwapRecovery")!= null)
						&& (options.get("UnplannedSwapRecovery")!= null))
				{	
					boolean hyperswapEnabled =options.get("HyperswapEnabled").equals("true");
					boolean confDataLoad =options.get("ConfigurationDataLoad").equals("true");
					boolean plannedSwap =options.get("PlannedSwapRecovery").equals("true");
					boolean unplannedSwap=options.get("UnplannedSwapRecovery").equals("true");
					boolean resetInUseSecondaries =options.get("resetInUseSecondaries").equals("true");
					boolean unboxSecondaries=options.get("unboxSecondaries").equals("true");
					MMHyperswapOptions hyperswapOptions = new MMHyperswapOptions();
					hyperswapOptions.setHSIBOptions(hyperswapEnabled, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);					
					optionsArray.add(hyperswapOptions);					
				}				
			} 
					
			// In this branch NoAssociation is stored as the general association instead of being
			// added in place, so it is positioned with the other associations at the end.
			String zosAssociation = options.get("zosAssociation");
			if(zosAssociation != null)
			{
				String[] zosAssociationParts = zosAssociation.split(":");
				if(zosAssociationParts.length != 2)
				{
					if(zosAssociation.equals("NoAssociation"))
					{
						zosAssociationOption = ZOSSysplexOrSystemName.NONE;
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociation);
					}
				}
				else if (zosAssociationParts[0].equals("SYSPLEX"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
				}
				else if (zosAssociationParts[0].equals("SYSTEM"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
				}
			}
			// The per-pair associations use the keys zosAssociationH1H2 and zosAssociationH3H4 and
			// carry their pair name. For NoAssociation the option is built from the pair name
			// alone.
			String zosAssociationh1h2 = options.get("zosAssociationH1H2");
			if(zosAssociationh1h2 != null)
			{
				
				String[] zosAssociationPartsh1h2 = zosAssociationh1h2.split(":");
				if(zosAssociationPartsh1h2.length != 2)
				{
					if(zosAssociationh1h2.equals("NoAssociation"))
					{
						zosAssociationOptionh1h2 = new ZOSSysplexOrSystemName("H1-H2");
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociationh1h2);
					}
				}
				else if (zosAssociationPartsh1h2[0].equals("SYSPLEX"))
				{
					zosAssociationOptionh1h2 = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationPartsh1h2[1], "H1-H2");
				}
				else if (zosAssociationPartsh1h2[0].equals("SYSTEM"))
				{
					zosAssociationOptionh1h2 = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationPartsh1h2[1], "H1-H2");
				}
			}
			String zosAssociationh3h4 = options.get("zosAssociationH3H4");
			if(zosAssociationh3h4 != null)
			{
								
				String[] zosAssociationPartsh3h4 = zosAssociationh3h4.split(":");
				if(zosAssociationPartsh3h4.length != 2)
				{
					if(zosAssociationh3h4.equals("NoAssociation"))
					{
						zosAssociationOptionh3h4 = new ZOSSysplexOrSystemName("H3-H4");
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociationh3h4);
					}
				}
				else if (zosAssociationPartsh3h4[0].equals("SYSPLEX"))
				{
					zosAssociationOptionh3h4 = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationPartsh3h4[1], "H3-H4");
				}
				else if (zosAssociationPartsh3h4[0].equals("SYSTEM"))
				{
					zosAssociationOptionh3h4 = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationPartsh3h4[1], "H3-H4");
				}
			}
			
			// Only these two short names count as practice sessions here. The shared practice
			// handling after the branches checks different names.
			String name = session.getSessionShortName();
			boolean isPractice = name.equals("MGMPracticeOneSite") || name.equals("MT_MM_GMPractice");
			
			if(isPractice)
			{
				CmdFlagOption[] tmpOpts = { ESSFCFlashCmdOption.NO_COPY,
							ESSFCFlashCmdOption.INCREMENTAL
						};
				
				// The options start for the H3-I3 pair with NO_COPY and INCREMENTAL. They are then
				// given flash flags built from the same two keys, each added only when it reads
				// true, so with neither key true the flags passed are empty.
				ESSFCOptions fcOptions = new ESSFCOptions("H3-I3", tmpOpts);
				
				ArrayList<CmdFlagOption> cfos = new ArrayList<CmdFlagOption>();
			
				if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.NO_COPY.getText())))
				{
					cfos.add(ESSFCFlashCmdOption.NO_COPY);
				}
				if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.INCREMENTAL.getText())))
				{
					cfos.add(ESSFCFlashCmdOption.INCREMENTAL);
				}

				CmdFlagOption[] cFlagOpts = cfos.toArray(new CmdFlagOption[cfos.size()]);
				CmdFlags flags = new CmdFlags(cFlagOpts);
				fcOptions.setFlashFlags(flags);
				
				optionsArray.add(fcOptions);
				
				// A present key sends the reflash setting as true or false, and an absent key
				// sends nothing.
				String preventReflash = options.get("Prevent Reflash of Practice volume after Flash or Recover");
				
				if (preventReflash != null)
				{
					if (Boolean.valueOf(preventReflash))
					{
						optionsArray.add(new PreventReflashAfterFlashOrRecover(true));
					}
					else
					{
						optionsArray.add(new PreventReflashAfterFlashOrRecover(false));
					}
				}
			}
		}
		else if (session.getSessionType().equalsIgnoreCase("HSIB"))
		{
			// All six keys are required. Each is read by calling equals on the stored value, so a
			// missing one throws a NullPointerException out to doWork before anything is sent. A
			// value counts only when it is exactly "true".
			boolean hyperswapEnabled = options.get("HyperswapEnabled").equals("true");
			boolean confDataLoad = options.get("ConfigurationDataLoad").equals("true");
			boolean plannedSwap = options.get("PlannedSwapRecovery").equals("true");
			boolean unplannedSwap = options.get("UnplannedSwapRecovery").equals("true");
			boolean resetInUseSecondaries = options.get("resetInUseSecondaries").equals("true");
			boolean unboxSecondaries = options.get("unboxSecondaries").equals("true");
			
			String hardwareReservesOption = options.get("Hardware Reserves");
			if(hardwareReservesOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardware Reserves Option to " + hardwareReservesOption);
								
				if(Boolean.valueOf(hardwareReservesOption))
				{
					optionsArray.add(new ZOSHardwareReservesOption(true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardwareReservesOption(false));
				}
			}
			
			MMHyperswapOptions hyperswapOptions = new MMHyperswapOptions();
			hyperswapOptions.setHSIBOptions(hyperswapEnabled, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);
			// The flag is always set for HSIB sessions, so a parsed association is always placed
			// first.
			isIOSFeatureSet = true;
			
			String zosAssociation = options.get("zosAssociation");
			if(zosAssociation != null)
			{
				String[] zosAssociationParts = zosAssociation.split(":");
				if(zosAssociationParts.length != 2)
				{
					if(zosAssociation.equals("NoAssociation"))
					{
						zosAssociationOption = ZOSSysplexOrSystemName.NONE;
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociation);
					}
				}
				else if (zosAssociationParts[0].equals("SYSPLEX"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
				}
				else if (zosAssociationParts[0].equals("SYSTEM"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
				}
			}
			
			// The hyperswap options are built earlier but added last in this branch, so any
			// hardware reserves option comes before them in the list.
			optionsArray.add(hyperswapOptions);
		}
		else if (session.getSessionType().equalsIgnoreCase("MT") || session.getSessionType().startsWith("MT"))
		{
			// equalsIgnoreCase also admits "mt", while startsWith is case-sensitive. MT-MM-GM
			// never reaches this branch because the MGM test above matches it first.
			boolean hyperswapValid = SessionOptionsHandler.hasZOSConnection();
			String strHyperswapCapableh1h2 = options.get("hsibCapableh1h2");
			String strHyperswapCapableh1h3 = options.get("hsibCapableh1h3");
			String strHyperswapCapableh2h3 = options.get("hsibCapableh2h3");
			String strHyperswapCapableh3h4 = options.get("hsibCapableh3h4");
			String strHyperswapCapableh1h4 = options.get("hsibCapableh1h4");
			
			// a session with an H4 site sends the H3-H4 or H1-H4 capable option
			boolean isFourSiteSession = false;
			// Presence alone decides that there are four sites. hsibCapableh1h4 set to "false"
			// still adds H3-H4 and H1-H4 entries to the capable, hyperswap, target-online, reserve
			// and freeze groups below.
			if (strHyperswapCapableh3h4 != null)
			{
				isFourSiteSession = true;
			}
			else if (strHyperswapCapableh1h4 != null)
			{
				isFourSiteSession = true;
			}
			
			// Absent keys read as false, and a false capable value is always sent. A three-site
			// session therefore sends capable options for H1-H2, H1-H3 and H2-H3 even when none of
			// the keys were in the table.
			boolean hyperswapCapableh1h2 = false;
			if (strHyperswapCapableh1h2 != null)
			{
				hyperswapCapableh1h2 = strHyperswapCapableh1h2.equals("true");
			}
			boolean hyperswapCapableh1h3 = false;
			if (strHyperswapCapableh1h3 != null)
			{
				hyperswapCapableh1h3 = strHyperswapCapableh1h3.equals("true");
			}
			boolean hyperswapCapableh2h3 = false;
			if (strHyperswapCapableh2h3 != null)
			{
				hyperswapCapableh2h3 = strHyperswapCapableh2h3.equals("true");
			}
			boolean hyperswapCapableh3h4 = false;
			if (strHyperswapCapableh3h4 != null)
			{
				hyperswapCapableh3h4 = strHyperswapCapableh3h4.equals("true");
			}
			boolean hyperswapCapableh1h4 = false;
			if (strHyperswapCapableh1h4 != null)
			{
				hyperswapCapableh1h4 = strHyperswapCapableh1h4.equals("true");
			}
			
			// Any capable pair sets the flag, including one whose capable option is withheld below
			// for lack of a connection.
			if (hyperswapCapableh1h2 || hyperswapCapableh1h3 || hyperswapCapableh2h3 || hyperswapCapableh3h4 || hyperswapCapableh1h4)
			{
				isIOSFeatureSet = true;
			}
			
			//if the sysplex is not hyperswap capable, we can't set the capable option (HSIB capable in the mainframe is false)
			if (hyperswapValid || !hyperswapCapableh1h2)
			{
				HyperswapOptions hyperswapCapableOptionh1h2 = new HyperswapOptions("H1-H2", hyperswapCapableh1h2);
				optionsArray.add(hyperswapCapableOptionh1h2);
			}
			if (hyperswapValid || !hyperswapCapableh1h3)
			{
				HyperswapOptions hyperswapCapableOptionh1h3 = new HyperswapOptions("H1-H3", hyperswapCapableh1h3);
				optionsArray.add(hyperswapCapableOptionh1h3);
			}
			if (hyperswapValid || !hyperswapCapableh2h3)
			{
				HyperswapOptions hyperswapCapableOptionh2h3 = new HyperswapOptions("H2-H3", hyperswapCapableh2h3);
				optionsArray.add(hyperswapCapableOptionh2h3);
			}
			if (isFourSiteSession)
			{
				if (hyperswapValid || !hyperswapCapableh3h4)
				{
					HyperswapOptions hyperswapCapableOptionh3h4 = new HyperswapOptions("H3-H4", hyperswapCapableh3h4);
					optionsArray.add(hyperswapCapableOptionh3h4);
				}
				if (hyperswapValid || !hyperswapCapableh1h4)
				{
					HyperswapOptions hyperswapCapableOptionh1h4 = new HyperswapOptions("H1-H4", hyperswapCapableh1h4);
					optionsArray.add(hyperswapCapableOptionh1h4);
				}
			}
			
			// The detailed options need a connection, at least one capable pair and the three
			// recovery keys, and HyperswapEnabled is not used. When they are built, each of the
			// three or five pairs gets its own set with the shared recovery values and that pair's
			// enabled value.
			if (hyperswapValid && (hyperswapCapableh1h2 || hyperswapCapableh1h3 || hyperswapCapableh2h3 || hyperswapCapableh3h4 || hyperswapCapableh1h4)
					&& (options.get("ConfigurationDataLoad") != null)
					&& (options.get("PlannedSwapRecovery") != null)
					&& (options.get("UnplannedSwapRecovery") != null))
			{
				// optionValue turns an absent per-pair enabled key into false, so a pair that is
				// not listed is sent as disabled instead of failing.
				boolean hyperswapEnabledh1h2 = optionValue(options.get("hsibEnabledh1h2"));
				boolean hyperswapEnabledh1h3 = optionValue(options.get("hsibEnabledh1h3"));
				boolean hyperswapEnabledh2h3 = optionValue(options.get("hsibEnabledh2h3"));
				boolean hyperswapEnabledh3h4 = optionValue(options.get("hsibEnabledh3h4"));
				boolean hyperswapEnabledh1h4 = optionValue(options.get("hsibEnabledh1h4"));
				boolean confDataLoad =options.get("ConfigurationDataLoad").equals("true");
				boolean plannedSwap =options.get("PlannedSwapRecovery").equals("true");
				boolean unplannedSwap=options.get("UnplannedSwapRecovery").equals("true");
				// These two keys are not part of the presence check above, so they must be in the
				// table whenever this block runs.
				boolean resetInUseSecondaries =options.get("resetInUseSecondaries").equals("true");
				boolean unboxSecondaries=options.get("unboxSecondaries").equals("true");
				
				MMHyperswapOptions hyperswapOptionsh1h2 = new MMHyperswapOptions("H1-H2");
				hyperswapOptionsh1h2.setHSIBOptions(hyperswapEnabledh1h2, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);
				optionsArray.add(hyperswapOptionsh1h2);
				
				MMHyperswapOptions hyperswapOptionsh1h3 = new MMHyperswapOptions("H1-H3");
				hyperswapOptionsh1h3.setHSIBOptions(hyperswapEnabledh1h3, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);
				optionsArray.add(hyperswapOptionsh1h3);
				
				MMHyperswapOptions hyperswapOptionsh2h3 = new MMHyperswapOptions("H2-H3");
				hyperswapOptionsh2h3.setHSIBOptions(hyperswapEnabledh2h3, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);
				optionsArray.add(hyperswapOptionsh2h3);
				
				if (isFourSiteSession)
				{
					MMHyperswapOptions hyperswapOptionsh3h4 = new MMHyperswapOptions("H3-H4");
					hyperswapOptionsh3h4.setHSIBOptions(hyperswapEnabledh3h4, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);
					optionsArray.add(hyperswapOptionsh3h4);
					
					MMHyperswapOptions hyperswapOptionsh1h4 = new MMHyperswapOptions("H1-H4");
					hyperswapOptionsh1h4.setHSIBOptions(hyperswapEnabledh1h4, confDataLoad, plannedSwap, unplannedSwap, resetInUseSecondaries, unboxSecondaries);
					optionsArray.add(hyperswapOptionsh1h4);
				}
			}
			
			String failTgtOnline = options.get("FAIL_IF_TGT_ONLINE");
			// The same true or false is applied to each of the three or five pairs. The
			// session-wide target-online option added after the branches is also sent for this
			// key.
			if (failTgtOnline != null)
			{
				if (Boolean.valueOf(failTgtOnline))
				{
					optionsArray.add(new MMFailIfTgtOnlineOption("H1-H2", true));
					optionsArray.add(new MMFailIfTgtOnlineOption("H1-H3", true));
					optionsArray.add(new MMFailIfTgtOnlineOption("H2-H3", true));
					if (isFourSiteSession)
					{
						optionsArray.add(new MMFailIfTgtOnlineOption("H3-H4", true));
						optionsArray.add(new MMFailIfTgtOnlineOption("H1-H4", true));
					}
				}
				else
				{
					optionsArray.add(new MMFailIfTgtOnlineOption("H1-H2", false));
					optionsArray.add(new MMFailIfTgtOnlineOption("H1-H3", false));
					optionsArray.add(new MMFailIfTgtOnlineOption("H2-H3", false));
					if (isFourSiteSession)
					{
						optionsArray.add(new MMFailIfTgtOnlineOption("H3-H4", false));
						optionsArray.add(new MMFailIfTgtOnlineOption("H1-H4", false));
					}
				}
			}
			
			String resetReserveValue = options.get("RESET_SECONDARY_RESERVE");
			// The value is applied to each pair in the same way as the target-online check, and
			// the session-wide reserve option after the branches is added as well.
			if (resetReserveValue != null)
			{
				if (Boolean.valueOf(resetReserveValue))
				{
					optionsArray.add(new ResetSecondaryReserveOption("H1-H2", true));
					optionsArray.add(new ResetSecondaryReserveOption("H1-H3", true));
					optionsArray.add(new ResetSecondaryReserveOption("H2-H3", true));
					if (isFourSiteSession)
					{
						optionsArray.add(new ResetSecondaryReserveOption("H3-H4", true));
						optionsArray.add(new ResetSecondaryReserveOption("H1-H4", true));
					}
				}
				else
				{
					optionsArray.add(new ResetSecondaryReserveOption("H1-H2", false));
					optionsArray.add(new ResetSecondaryReserveOption("H1-H3", false));
					optionsArray.add(new ResetSecondaryReserveOption("H2-H3", false));
					if (isFourSiteSession)
					{
						optionsArray.add(new ResetSecondaryReserveOption("H3-H4", false));
						optionsArray.add(new ResetSecondaryReserveOption("H1-H4", false));
					}
				}
			}
			
			String freezeStopText = options.get("FREEZE_AND_STOP");
			if (freezeStopText != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Freeze Stop Policy to " + freezeStopText);
				// Here the freeze policy is built per pair from a boolean, instead of the
				// FREEZE_AND_STOP and FREEZE_AND_GO constants used by the MM and MGM branches.
				if (Boolean.valueOf(freezeStopText))
				{
					optionsArray.add(new FreezePolicyOption("H1-H2", true));
					optionsArray.add(new FreezePolicyOption("H1-H3", true));
					optionsArray.add(new FreezePolicyOption("H2-H3", true));
					if (isFourSiteSession)
					{
						optionsArray.add(new FreezePolicyOption("H3-H4", true));
						optionsArray.add(new FreezePolicyOption("H1-H4", true));
					}
				}
				else
				{
					optionsArray.add(new FreezePolicyOption("H1-H2", false));
					optionsArray.add(new FreezePolicyOption("H1-H3", false));
					optionsArray.add(new FreezePolicyOption("H2-H3", false));
					if (isFourSiteSession)
					{
						optionsArray.add(new FreezePolicyOption("H3-H4", false));
						optionsArray.add(new FreezePolicyOption("H1-H4", false));
					}
				}
			}
			
			String zosAssociation = options.get("zosAssociation");
			if(zosAssociation != null)
			{
				String[] zosAssociationParts = zosAssociation.split(":");
				// As in the Backup, FC and MM branches, NoAssociation is added in place rather
				// than held for the end, and the association does not set isIOSFeatureSet.
				if(zosAssociationParts.length != 2)
				{
					if(zosAssociation.equals("NoAssociation"))
					{
						optionsArray.add(ZOSSysplexOrSystemName.NONE);
					}
					else
					{
						logger.error("setSessionOptions<" + session.getSessionName() + ">", "Invalid ZOS Association value: " + zosAssociation);
					}
				}
				else if (zosAssociationParts[0].equals("SYSPLEX"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
				}
				else if (zosAssociationParts[0].equals("SYSTEM"))
				{
					zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
				}
			}
			
			String hyperswapSiteSelection = options.get("hyperswapPriorityOption");
			String hyperswapSitePriority = options.get("hyperswapPriority");
			// Both keys are needed. The priority is split on colons, so "A:B:C" gives the list [A,
			// B, C], and the option is sized by that list's length, 3. The selection key is passed
			// to setAllowIOSToDetermineTargetSite.
			if (hyperswapSiteSelection != null && hyperswapSitePriority != null)
			{
				// the site priority is a colon separated list of roles
				List<String> rolePriority = Arrays.asList(hyperswapSitePriority.split(":"));
				HyperSwapPriorityOption hyperSwapPriorityOption = new HyperSwapPriorityOption(rolePriority.size());
				hyperSwapPriorityOption.setSitesInPriorityOrder(rolePriority);
				hyperSwapPriorityOption.setAllowIOSToDetermineTargetSite(Boolean.valueOf(hyperswapSiteSelection));
				optionsArray.add(hyperSwapPriorityOption);
			}
			
			String hardwareReservesOption = options.get("Hardware Reserves");
			if(hardwareReservesOption != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardware Reserves Option to " + hardwareReservesOption);
								
				if(Boolean.valueOf(hardwareReservesOption))
				{
					optionsArray.add(new ZOSHardwareReservesOption(true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardwareReservesOption(false));
				}
			}
			
			String hardenedFreezeOptionh1h2 = options.get("enableHardenedFreezeh1h2");
			// Each per-pair hardened freeze key stands alone. Enabling any one of them sets
			// isIOSFeatureSet, and a pair whose key is absent sends nothing.
			if(hardenedFreezeOptionh1h2 != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOptionh1h2);
				
				if(Boolean.valueOf(hardenedFreezeOptionh1h2))
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H1-H2", true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H1-H2", false));
				}
			}
			
			String hardenedFreezeOptionh1h3 = options.get("enableHardenedFreezeh1h3");
			if(hardenedFreezeOptionh1h3 != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOptionh1h3);
				
				if(Boolean.valueOf(hardenedFreezeOptionh1h3))
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H1-H3", true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H1-H3", false));
				}
			}
			
			String hardenedFreezeOptionh2h3 = options.get("enableHardenedFreezeh2h3");
			if(hardenedFreezeOptionh2h3 != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOptionh2h3);
				
				if(Boolean.valueOf(hardenedFreezeOptionh2h3))
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H2-H3", true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H2-H3", false));
				}
			}
			
			String hardenedFreezeOptionh3h4 = options.get("enableHardenedFreezeh3h4");
			if(hardenedFreezeOptionh3h4 != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOptionh3h4);
				
				if(Boolean.valueOf(hardenedFreezeOptionh3h4))
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H3-H4", true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H3-H4", false));
				}
			}
			
			String hardenedFreezeOptionh1h4 = options.get("enableHardenedFreezeh1h4");
			if(hardenedFreezeOptionh1h4 != null)
			{
				logger.debug("setSessionOptions<" + session.getSessionName() + ">", "Setting Hardened Freeze Option to " + hardenedFreezeOptionh1h4);
				
				if(Boolean.valueOf(hardenedFreezeOptionh1h4))
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H1-H4", true));
					isIOSFeatureSet = true;
				}
				else
				{
					optionsArray.add(new ZOSHardenedFreezeOption("H1-H4", false));
				}
			}
		}
		
		// Practice handling runs after whichever branch matched, because it depends only on the
		// short name.
		String name = session.getSessionShortName();
		boolean isMMP = name.equals("MMPracticeOneSite");
		boolean isGMP = name.equals("GMPracticeOneSite");
		boolean isGMP2site = name.equals("GMPracticeTwoSite");
		
		if(isMMP || isGMP || isGMP2site)
		{
			ESSFCOptions fcOptions = null, fcOptions2 = null;
			
			// Each practice kind starts with its own pair and default flags. MMPracticeOneSite
			// uses H2-I2 with PERSISTENT and INCREMENTAL, GMPracticeOneSite uses H2-I2 with
			// NO_COPY as well, and GMPracticeTwoSite uses H1-I1 and H2-I2 with INCREMENTAL.
			if (isMMP)
			{
				CmdFlagOption[] tmpOpts = { ESSFCFlashCmdOption.PERSISTENT,
						ESSFCFlashCmdOption.INCREMENTAL
					};
				fcOptions = new ESSFCOptions("H2-I2", tmpOpts);
			}
			else if (isGMP)
			{
				CmdFlagOption[] tmpOpts = { ESSFCFlashCmdOption.NO_COPY, 
								ESSFCFlashCmdOption.PERSISTENT,
								ESSFCFlashCmdOption.INCREMENTAL
							};
				fcOptions = new ESSFCOptions("H2-I2", tmpOpts);
			}
			else
			{
				CmdFlagOption[] tmpOpts = { ESSFCFlashCmdOption.INCREMENTAL };
				fcOptions = new ESSFCOptions("H1-I1", tmpOpts);
				
				fcOptions2 = new ESSFCOptions("H2-I2", tmpOpts);
			}
			
			ArrayList<CmdFlagOption> cfos = new ArrayList<CmdFlagOption>();
		    
			// The flags then set come only from the table: PERSISTENT and INCREMENTAL for any
			// practice kind, and NO_COPY only for GMPracticeOneSite. Example: GMPracticeTwoSite
			// with PERSISTENT "true" and INCREMENTAL absent sets only PERSISTENT on both pairs.
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PERSISTENT.getText())))
			{
				cfos.add(ESSFCFlashCmdOption.PERSISTENT);
			}
			if (isGMP && Boolean.valueOf(options.get(ESSFCFlashCmdOption.NO_COPY.getText())))
			{
				cfos.add(ESSFCFlashCmdOption.NO_COPY);
			}
			if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.INCREMENTAL.getText())))
			{
				cfos.add(ESSFCFlashCmdOption.INCREMENTAL);
			}
			
			CmdFlagOption[] cFlagOpts = cfos.toArray(new CmdFlagOption[cfos.size()]);
			CmdFlags flags = new CmdFlags(cFlagOpts);
			fcOptions.setFlashFlags(flags);
			
			optionsArray.add(fcOptions);
			if (fcOptions2 != null) {
				// The second pair receives the very same CmdFlags object as the first, so both
				// carry identical flags.
				fcOptions2.setFlashFlags(flags);
				optionsArray.add(fcOptions2);
			}
			
			String preventReflash = options.get("Prevent Reflash of Practice volume after Flash or Recover");
			
			if (preventReflash != null)
			{
				if (Boolean.valueOf(preventReflash))
				{
					optionsArray.add(new PreventReflashAfterFlashOrRecover(true));
				}
				else
				{
					optionsArray.add(new PreventReflashAfterFlashOrRecover(false));
				}
			}			
		}

		// These two keys are read for every session type, so for MT sessions they add a
		// session-wide option next to the per-pair ones already in the list.
		String failTgtOnline = options.get("FAIL_IF_TGT_ONLINE");
		
		if (failTgtOnline != null)
		{
			if (Boolean.valueOf(failTgtOnline))
			{
				optionsArray.add(MMFailIfTgtOnlineOption.FAIL_IF_TGT_ONLINE_SET);
			}
			else
			{
				optionsArray.add(MMFailIfTgtOnlineOption.FAIL_IF_TGT_ONLINE_NOT_SET);
			}
		}
		
		String resetReserveValue = options.get("RESET_SECONDARY_RESERVE");
		if (resetReserveValue != null)
		{
			if (Boolean.valueOf(resetReserveValue)) 
			{
				optionsArray.add(ResetSecondaryReserveOption.ENABLED);
			}
			else 
			{
				optionsArray.add(ResetSecondaryReserveOption.DISABLED);
			}
		}
		
		// The trace is built before the association options are inserted, so it never lists them.
		StringBuffer optionsBeingSentTrace = new StringBuffer("SENDING OPTIONS: ");
		for (int i = 0; i < optionsArray.size(); i++)
		{
			if (i != 0) 
			{
				optionsBeingSentTrace.append(", ");
			}			
			optionsBeingSentTrace.append(optionsArray.get(i));
		}
		logger.debug(METHOD, optionsBeingSentTrace.toString());
    	
		//If IOS features that need the z/OS association are being set, send the association option first;
		//otherwise send it last.
		if(zosAssociationOption != null && isIOSFeatureSet)
		{
			// Each insert at index 0 pushes the earlier ones back. With all three associations
			// present and the flag set, the list therefore starts h3h4, h1h2, general, and without
			// the flag they are appended in the order general, h1h2, h3h4.
			optionsArray.add(0, zosAssociationOption);
		}
		else if(zosAssociationOption != null)
		{
			optionsArray.add(zosAssociationOption);
		}
		if(zosAssociationOptionh1h2 != null && isIOSFeatureSet)
		{
			optionsArray.add(0, zosAssociationOptionh1h2);
		}
		else if(zosAssociationOptionh1h2 != null)
		{
			optionsArray.add(zosAssociationOptionh1h2);
		}
		if(zosAssociationOptionh3h4 != null && isIOSFeatureSet)
		{
			optionsArray.add(0, zosAssociationOptionh3h4);
		}
		else if(zosAssociationOptionh3h4 != null)
		{
			optionsArray.add(zosAssociationOptionh3h4);
		}
		
		// A failure in the remote call is logged and recorded as an exception here. The result
		// stays null, so doWork records no result for it.
		try
		{
			// The whole list goes in one call together with the session name and the description,
			// which is null when unchanged. An empty list is still sent, as an Options array of
			// length 0.
			result = getClient().getSessionMgr().setOptionsAndDescription(session.getSessionName(), description, optionsArray.toArray(new Options[0]));
		}
		catch (Exception e)
		{
			logger.error("setSessionOptions<" + session.getSessionName() + ">", e.getMessage(), e);
			addException(e);
		}
		
		logger.exit("setSessionOptions<" + session.getSessionName() + ">");

		return result;
	}
	
	/**
	 * Returns the boolean value of a hyperswap option.
	 * 
	 * @param option the value of the hyperswap option text
	 * 
	 * @return the hyperswap option value as a boolean.
	 */
	private boolean optionValue(String option)
	{
		// Null reads as false, and only the exact lower-case "true" reads as true. This matches
		// the equals tests in the branches rather than Boolean.valueOf, which would also accept
		// "TRUE".
		if(option != null)
		{
			return option.equals("true");
		}
		else
		{
			return false;
		}
	}
}
