/*
 * Runs a named command on a session through the session manager, with an Options object built from
 * request parameters when one applies, and then refreshes path information on the session's
 * ESSStorageSystem instances. buildOptions reads the session's supported hardware and the command
 * name to choose which option type, if any, to build from the parameter map. On success the run's
 * result is added and the output is set to an empty string. An exception from building options,
 * from the run or from the refresh is recorded instead.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.options.BackupIdCommandOption;
import com.ibm.csm.common.options.CreateSnapShotOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.Map;

public class RunSessionCmdCommand extends Command {
	private String session = null;
	private String cmd = "";
	/**
	 * Request parameters keyed by name, each with an array of values; null means the command runs
	 * without options.
	 */
	private Map<String,String[]> parms = null;
	
	public RunSessionCmdCommand(String session, String cmd, Map<String,String[]> parms) {
		this.session = session;
		this.cmd = cmd;
		this.parms = parms;
	}
	
	public void doWork() {
		final String METHOD = "doWork";
		logger.entry(METHOD);
		InternalClient client = getClient();
		if(client == null) {
			addException(new IllegalArgumentException("client is null"));
			return;
		}
		try {
			Options opts = buildOptions(client);
			RMCmdResult result = null;
			// buildOptions returns null both when no parameters were given and when the command
			// takes no options, so either case uses the two-argument runCommand.
			if(opts == null) {
				result = client.getSessionMgr().runCommand(session,cmd);
			}else {
				result = client.getSessionMgr().runCommand(session,cmd,opts);
			}
			//Refresh path info on all storage systems used by the command session
			HWQueryResult deviceResult = StorageDeviceHandler.getSystems(session);
			String[] deviceIds = null;
			if(deviceResult != null) {
				// Only an INFO-typed query result is used; any other result type skips the refresh
				// without logging.
				if(deviceResult.getResultType() == CmdResult.INFO) {
					deviceIds = deviceResult.getElementIDs();
					if(deviceIds != null) {
						StorageSystem storageSystem = null;
						for(int i=0; i<deviceIds.length; i++) {
							storageSystem = CSMSystem.getHWManager().getStorageSystem(deviceIds[i]);
							if(storageSystem != null) {
								//Only ESS storage systems get their path info refreshed
								if(storageSystem instanceof ESSStorageSystem) {
									logger.debug(METHOD, "Refreshing path information on " + deviceIds[i]);
									((ESSStorageSystem) storageSystem).refreshPathInfo();
								}
							}else {
								logger.error(METHOD, "Query for storage systems used by session returned unknown storage system: "+deviceIds[i]);
							}
						}
					}else {
						logger.error(METHOD, "List of storage systems used by session is null");
					}
				}
			}else {
				logger.error(METHOD, "Query for storage systems used by session returned null");
			}
			
			// The refresh runs before this line, so an exception thrown while refreshing goes to
			// the generic catch and this result is not added, even though the command itself has
			// already run.
			super.addResult(result);
			super.setOutput("");
		}
		catch(CSMException csme) {
			logger.error(METHOD, "CSM Client error occurred.", csme);
			super.addException(csme);
		}
		catch(Exception e) {
			logger.error(METHOD, "An error occurred while running " + cmd, e);
			super.addException(e);
		}
		logger.exit(METHOD);
	}

	
	private Options buildOptions(InternalClient client) {
		Options o = null;
		boolean isXIV = false;
		
		//return null if there are no parameters passed in
		if(parms==null)return o;
		
		//determine if this session is running for XIV
		String[] supportedHW = csmSystem.getSession(session).getSupportedHW();
		// The session counts as the special hardware case if any supported-hardware entry equals
		// the literal below, ignoring case; such sessions take options only for Restore and Create
		// Snapshot.
		for(String hw: supportedHW) {
			if(hw.equalsIgnoreCase("XIV")) {
				isXIV = true;
				break;
			}
		}
		if(isXIV) {
			if("Restore".equals(cmd)) {
				String snapgrpName = null;
				snapgrpName = AbstractRequestHandler.getArg(parms, "options");
				o = new RestoreOptions(snapgrpName);
			}else if("Create Snapshot".equals(cmd)) {
				String snapgrpName = null;
				snapgrpName = AbstractRequestHandler.getArg(parms, "snapGroup");
				String priority = null;
				priority = AbstractRequestHandler.getArg(parms, "snapPriority");

				//If there are no options provided, return null instead
				//of returning new CreateSnapShotOptions("", null);
				if(snapgrpName == null && priority == null) return null;
				// Example: snapGroup given without snapPriority gives CreateSnapShotOptions(name,
				// null); snapPriority given without snapGroup gives an empty group name with the
				// parsed priority.
				if(snapgrpName == null) snapgrpName = "";
				XIVDeletionPriority p = null;
				if(priority != null) {
					p = XIVDeletionPriority.fromString(priority);
					// An unrecognised priority string becomes null rather than failing the
					// command, and only a debug message records it.
					if(p == XIVDeletionPriority.PRIORITY_UNKNOWN) {
						logger.debug("buildOptions", "User provided an invalid priority. Setting to XIV Default.");
						p = null;
					}
				}
				o = new CreateSnapShotOptions(snapgrpName, p);
			}
		}else if("Recover Backup".equals(cmd) ||
				   "Expire Backup".equals(cmd)) {
			// Reached only for sessions outside the special hardware case; any other command name
			// leaves o null.
			String backupID = AbstractRequestHandler.getArg(parms, "backupID");
			o = new BackupIdCommandOption(backupID);
		}
		return o;
	}
}
