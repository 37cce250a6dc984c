package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.events.PathChangeBulkEvent;
import com.ibm.csm.common.hw.events.PathChangeEvent;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.config.DualCommandResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Hardware client for an ESS device.
 * </p>
 */
public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC {

	/**
	 * Every device command in this class goes through this client.
	 */
	private ESSAPIClient apiClient;

	
	/**
	 * <p>
	 * Executes a FreezeThaw command between an source and target LSS to
	 * issue all appropriate freeze and thaw CCWs necessary.
	 * </p>
	 * 
	 * @param flags Generic FreezeThaw flags, as specified by IPPRC
	 * @param sourceBoxName BoxName of the source LSS
	 * @param sourceLogicalSubsystem ESS LSS of the source
	 * @param sourceSSID ESS SSID of the source
	 * @param targetBoxName BoxName of the target LSS
	 * @param targetLogicalSubsystem ESS LSS of target
	 * @param targetSSID ESS SSID of the target
	 * @param ccws Pre-built CCWBuffer
	 * @param prepCCW TRUE to cause this method to return cws without fulfilling request
	 * @param sequence Value passed on to the CCW builder
	 * @return the command result
	 */
	public CommandResult freezeThawCommand(FreezeThawFlags flags,
			String sourceBoxName, 
			int sourceLogicalSubsystem, 
			int sourceSSID,
			String targetBoxName,
			int targetLogicalSubsystem, 
			int targetSSID,
			CCWBuffer ccws, 
			boolean prepCCW, 
			int sequence) {
		
		final String METHOD = "freezeThawCommand";
		final String PARMS = "(FreezeThawFlags,String,int,int,String,int,int,CCWBuffer,prepCCW)";
		
		StringBuffer traceBuffer;
		
		// Target fields are added to the trace only when a target box name is given.
		if (targetBoxName != null) {
			traceBuffer = 
				new StringBuffer("(").
				append(getHardwareLocation()).
				append(") Command Information: sourceBoxName=").append(sourceBoxName).
				append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
				append(", sourceSSID=").append(sourceSSID).
				append(", targetBoxName=").append(targetBoxName).
				append(", targetLogicalSubsystem=").append(targetLogicalSubsystem).
				append(", targetSSID=").append(targetSSID).
				append(", flags=").append(flags.toString()).
				append(", ccws Passed IN=").append(null != ccws ? "Yes" : "No");
		} else {
			traceBuffer = 
				new StringBuffer("(").
				append(getHardwareLocation()).
				append(") Command Information: sourceBoxName=").append(sourceBoxName).
				append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
				append(", sourceSSID=").append(sourceSSID).
				append(", flags=").append(flags.toString()).
				append(", ccws Passed IN=").append(null != ccws ? "Yes" : "No");
		}
			
		Log.entry(this, METHOD + PARMS, traceBuffer.toString());
			
		/*
		 * Determine the device address
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem, this);

		// A caller-supplied buffer is executed as is. The lookup check, SSID translation, build
		// and prepCCW shortcut below are all skipped, but the looked-up device address is still
		// used to read sense data.
		CCWBuffer command = ccws;

		if (null == ccws) {
			/*
			 * Since this command is being invoked, we are responsible for creating it
			 * as well as executing it
			 */
			if (deviceAddress < 0) {
				
				// Without a device address no command can be built, so the method returns before
				// any SSID translation.
				CommandResult theResult = new CommandResult(
						"IWNH1552E", 
						new String[] {
								ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
								getHardwareLocationAlias()});

				Log.exit(this, METHOD + PARMS, 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResult).
						toString());
				return theResult;
			}
			
			/*
			 * Check if translation is needed for the SSIDs
			 */
			sourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem, sourceSSID);
			if (targetBoxName != sourceBoxName) {
				targetSSID = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem, targetSSID);
			}
			
			/*
			 * Build the command, checking for complex flag combinations
			 */
			try {
				command =
					ESSCcwBuilder.freezeThawCommand(flags, 
							sourceBoxName, sourceLogicalSubsystem, sourceSSID,
							targetBoxName, targetLogicalSubsystem, targetSSID, 
							deviceAddress,
							sequence);
			} catch (CommandCreationException ex) {

				CommandResult theResult = new CommandResult(
						"IWNH1551E", 
						new String[] {
								ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem) +
								"-" +
								ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem),
								getHardwareLocationAlias(),
								ex.getMessage()});
				
				Log.exit(this, METHOD + PARMS, 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResult).
						toString());
				return theResult;
			}
			
			// The builder can return null instead of throwing; the command number from the flags
			// becomes the message insert.
			if (command == null) {

				CommandResult theResult = new CommandResult(
						"IWNH1217E", 
						new String[] {Integer.toString(flags.getCommand())});
				
				Log.exit(this, METHOD + PARMS, 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResult).
						toString());
				return theResult;
			}
			
			// prepCCW only takes effect when this method built the buffer; with a passed-in buffer
			// the command is always executed.
			if (prepCCW) {
				/*
				 * Return the command for the caller's use
				 */
				Log.exit(this, METHOD, "returning CCW");
				// Returning here happens before execution, so no path change event is posted.
				return new CCWBufferResult(command);
			}
		}

		
		// *******************************************************************
		// EXECUTE THE COMMAND
		// *******************************************************************
		long commandRuntime1 = System.currentTimeMillis();		
			// The cast expects the API to return a PPRCResult for a freeze/thaw buffer; any other
			// result type throws ClassCastException. The runtime figures cover only this call.
			PPRCResult ccwResult = (PPRCResult) 
				apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();		
		// *******************************************************************
		// END EXECUTE THE COMMAND
		// *******************************************************************

		StringBuffer returnCodeTracer = new StringBuffer();
		
		CommandResult theResult = new CommandResult();
		// Only a non-null result with a nonzero return code takes the error branch.
		if (null != ccwResult && ccwResult.getReturnCode() != 0) {

			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			// Sense data is looked up by device address, so this must be the same address the
			// command was built for.
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, 
				ccwResult.getReturnCode(),
				ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
				senseData);
		
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			
			theResult.setByteArrayReturnInfo(senseData);
			
			returnCodeTracer.append(senseDataStr).append('|');
		}
		else {
			/*
			 * Report the path change back to all registered listeners, only if
			 * the command was a freeze (command 1)
			 */
			if (flags.getCommand() == 1) {
				// Create the event
				PathChangeEvent pathEvent = new PathChangeEvent(
					2,
					new ESSPathIdentification(
						sourceBoxName, sourceSSID, sourceLogicalSubsystem, targetBoxName, targetSSID, targetLogicalSubsystem),
					1);

				// Post the event
				EventService.postEvent(new PathChangeBulkEvent(new PathChangeEvent[]{pathEvent}));
			}
		}

		HWLog.log.exit(this, METHOD + PARMS, 
			new StringBuffer(traceBuffer.toString()).
			append(", Result=").append(theResult).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", ReturnCodes=").append(returnCodeTracer).
			toString());
		return theResult;
	}

	/**
	 * <p>
	 * Executes a FreezeThaw command to multiple source to multiple target LSS targets with one API call
	 * </p>
	 * 
	 * @param flags Generic FreezeThaw flags, as specified by IPPRC
	 * @param sourceBoxName BoxName of the source LSSs
	 * @param sourceLogicalSubsystem Array of ESS LSSs of the sources
	 * @param sourceSSID Array of ESS SSIDs of the sources
	 * @param targetBoxName Array of BoxNames of the target LSS. A value of <code>null</code> will cause an IPPRC error to be returned
	 * @param targetLogicalSubsystem Array of ESS LSSs of targets
	 * @param targetSSID Array of ESS SSIDs of the targets
	 * @return the overall command result
	 */
	public CommandResult freezeThawCommand(FreezeThawFlags flags,
			String sourceBoxName, 
			int[] sourceLogicalSubsystem, 
			int[] sourceSSID,
			String[] targetBoxName,
			int[] targetLogicalSubsystem, 
			int[] targetSSID) {
			
		// Every parallel array is indexed by the length of the source LSS array, so each of the
		// others must be at least this long. With zero pairs an empty command array is still
		// handed to the API and the default result is returned.
		int arrLen = sourceLogicalSubsystem.length;
		StringBuffer pairTrace = new StringBuffer();
		
		// Exit immediately on a missing target box name.
		int volumeCount = 0;
		
		// This pass runs before any device lookup or entry trace, so one null target box name
		// rejects the whole request with nothing issued and nothing logged.
		for (int i = 0; i < arrLen; i++) {
			// target Box name cannot be null
			if (targetBoxName[i] == null) {
				return new CommandResult("IWNH1210E", new String[] {"targetBoxName[" + i + "]"});
			}
			
			pairTrace.append('[').append(i).append("]=").
				append(ESSElementCreator.getLssElementKey(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i])).
				append("->").
				append(ESSElementCreator.getLssElementKey(targetBoxName[i], targetLogicalSubsystem[i], targetSSID[i]));
		}
		
		StringBuffer traceBuffer = 
			new StringBuffer("(").
			append(getHardwareLocation()).
			append(") Command Information: sourceBoxName=").append(sourceBoxName).
			append(", flags=").append(flags.toString()).
			append(", pairTrace=").append(pairTrace.toString());
			
		HWLog.log.entry(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", traceBuffer.toString());
			
		
		// Initialize the command and result arrays
		CCWBuffer[] command = new CCWBuffer[arrLen];
		CommandResult[] theResultArray = new CommandResult[arrLen];
		
		int[] deviceAddresses = new int[arrLen];

		/*
		 * Check parameters and build the command
		 */
		for (int i = 0; i < arrLen; i++) {

			// Each pair is checked on its own; a pair that fails lookup or build does not stop the
			// others from being built and sent.
			deviceAddresses[i] = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem[i], this);
			
			if (deviceAddresses[i] < 0) {
				
				theResultArray[i] = new CommandResult(
						"IWNH1552E", 
						new String[] {
								ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i]),
								getHardwareLocationAlias()});

				HWLog.log.trace(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
					new StringBuffer(traceBuffer.toString()).
					append(", Result=").append(theResultArray[i]).
					toString());
				
			}
			else {
				
				// Check if translation is needed for the SSIDs
				sourceSSID[i] = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i]);
				// The caller's SSID arrays are overwritten in place with the resolved values.
				targetSSID[i] = resolveSSIDAcrossClients(targetBoxName[i], targetLogicalSubsystem[i], targetSSID[i]);

				try {
					command[i] =
						ESSCcwBuilder.freezeThawCommand(flags, 
								sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i],
								targetBoxName[i], targetLogicalSubsystem[i], targetSSID[i], 
								deviceAddresses[i],
								0);
				} 
				catch (CommandCreationException ex) {

					theResultArray[i] = new CommandResult(
							"IWNH1551E", 
							new String[] {
									ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i]) +
									"-" +
									ESSElementCreator.getLssElementID(targetBoxName[i], targetLogicalSubsystem[i]),
									getHardwareLocationAlias(),
									ex.getMessage()});
						
					HWLog.log.trace(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResultArray[i]).
						toString());
					
					// Skipping the null check below keeps the build error in theResultArray[i]
					// from being overwritten with IWNH1217E, since command[i] stays null after the
					// exception.
					continue;
				}
					
				if (command[i] == null) {
					theResultArray[i] = new CommandResult(
							"IWNH1217E", 
							new String[] {Integer.toString(flags.getCommand())});

					HWLog.log.trace(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
						new StringBuffer(traceBuffer.toString()).
						append(", Result=").append(theResultArray[i]).
						toString());
				}
			}
		}

		// *******************************************************************
		// EXECUTE THE COMMANDS
		// *******************************************************************

		long commandRuntime1 = System.currentTimeMillis();
		// One API call carries the whole array, null slots included; the results are read back by
		// the same index as the commands.
		CCWReturn[] ccwResult = 
				apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();

		// *******************************************************************
		// END EXECUTE THE COMMANDS
		// *******************************************************************

		/*
		 * Now examine the return code of each command.
		 */
		StringBuffer returnCodeTracer = new StringBuffer();
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(volumeCount);

		boolean commandSuccessful = true;

		for (int i = 0; i < arrLen; i++) {

			// A pair that never ran adds its earlier error result with no device addresses.
			if (command[i] == null) {
				// Copy the error results from before to the array of volume results
				buildResultObjects(theResultArray[i], sourceBoxName, sourceLogicalSubsystem[i], new int[0], returnCodeTracer, volumeResultList);
				commandSuccessful = false; // we got a failure, so no need to check for this one
			}
			else {

				theResultArray[i] = analyzeCCWResults(ccwResult[i], sourceBoxName, sourceLogicalSubsystem[i], new int[]{deviceAddresses[i]}, null, returnCodeTracer, volumeResultList);

				// Any key other than IWNH1000I on an executed pair marks the whole request as
				// failed.
				if (! theResultArray[i].getMsgKey().equals("IWNH1000I")) {
					commandSuccessful = false;
				}
			}
		} // end for (all commands)

		// On success this stays a default result. On any failure it carries IWNH1001E and the
		// per-volume results gathered from both branches of the loop above.
		CommandResult overallResult = new CommandResult();

		if (! commandSuccessful) {
			overallResult.setMsgKey("IWNH1001E");
			overallResult.setInserts(new String[0]);
			overallResult.setTheResults(volumeResultList.toArray(new CommandResult[volumeResultList.size()]));
		}

		HWLog.log.exit(this,"freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", 
			new StringBuffer("Result=").append(overallResult.toString()).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", Trace=").append(traceBuffer.toString()).
			append(", ReturnCodes=").append(returnCodeTracer).
			toString());
		
		return overallResult;
	}

	/**
	 * <p>
	 * Adds a freeze heartbeat mapping for a source and target LSS
	 * </p>
	 * 
	 * @param flags Generic FreezeThaw flags, as specified by IPPRC
	 * @param heartbeatName Name of the heartbeat mapping on the device
	 * @param sourceBoxName BoxName of source ESS
	 * @param sourceLogicalSubsystem Source LSS
	 * @param sourceSSID SSID of the source LSS
	 * @param targetBoxName BoxName of target ESS
	 * @param targetLogicalSubsystem Target LSS
	 * @param targetSSID SSID of the target LSS
	 * @return the command result
	 */
	public CommandResult startFreezeHeartbeat(FreezeThawFlags flags,
			String heartbeatName, 
			String sourceBoxName, 
			int sourceLogicalSubsystem, 
			int sourceSSID,
			String targetBoxName,
			int targetLogicalSubsystem, 
			int targetSSID) {

		StringBuffer traceBuffer = 
			new StringBuffer("(").
			append(getHardwareLocation()).
			append(") Command Information: heartbeatName=").append(heartbeatName).
			append(", sourceBoxName=").append(sourceBoxName).
			append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
			append(", sourceSSID=").append(sourceSSID).
			append(", targetBoxName=").append(targetBoxName).
			append(", targetLogicalSubsystem=").append(targetLogicalSubsystem).
			append(", targetSSID=").append(targetSSID).
			append(", flags=").append(flags.toString());
			
		HWLog.log.entry(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", traceBuffer.toString());

		/*
		 * Determine the device address
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem, this);

		// The method returns here before SSID translation or any device call.
		if (deviceAddress < 0) {
			
			CommandResult theResult = new CommandResult(
					"IWNH1552E", 
					new String[] {
							ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
							getHardwareLocationAlias()});

			HWLog.log.exit(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", 
				new StringBuffer(traceBuffer.toString()).
				append(", Result=").append(theResult).
				toString());
			
			return theResult;
		}

		/*
		 * Check if translation is needed for the SSIDs
		 */
		sourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem, sourceSSID);
		// Unlike the single freeze/thaw, both SSIDs are always resolved here.
		targetSSID = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem, targetSSID);

		// *******************************************************************
		// EXECUTE THE COMMAND
		// *******************************************************************

		long commandRuntime1 = System.currentTimeMillis();
		DualCommandResult hbResult;
		// Command creation happens inside the API call, so its failure is caught around the call
		// itself; the end time is not taken on that path.
		try {
			hbResult = 
				apiClient.addHeartbeatMapping(
					heartbeatName, 
					flags.getAllOptionsArray(),
					CCWUtils.parseEssName(sourceBoxName),
					sourceLogicalSubsystem, sourceSSID,
					CCWUtils.parseEssName(targetBoxName),
					targetLogicalSubsystem, targetSSID, 
					deviceAddress);
		}
		catch (CommandCreationException ex) {

			HWLog.log.exception(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)",ex);

			CommandResult theResult = new CommandResult(
					"IWNH1551E", 
					new String[] {
							ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem) +
							"-" +
							ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem),
							getHardwareLocationAlias(),
							ex.getMessage()});
				
			HWLog.log.exit(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", 
				new StringBuffer(traceBuffer.toString()).
				append(", Result=").append(theResult).
				toString());
			
			return theResult;
		}
		
		long commandRuntime2 = System.currentTimeMillis();
		
		// *******************************************************************
		// END EXECUTE THE COMMAND
		// *******************************************************************

		CommandResult theResult = 
			buildHeartbeatResult(hbResult, sourceBoxName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);

		HWLog.log.exit(this,"startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", 
			new StringBuffer(traceBuffer.toString()).
			append(", Result=").append(theResult).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", ReturnCode[0]=").append(hbResult.getReturnCodeCluster0()).
			append(", ReturnCode[1]=").append(hbResult.getReturnCodeCluster1()).
			toString());
		
		return theResult;
	}

	/**
	 * <p>
	 * Removes a freeze heartbeat mapping for a source and target LSS
	 * </p>
	 * 
	 * @param heartbeatName Name of the heartbeat mapping on the device
	 * @param sourceBoxName BoxName of source ESS
	 * @param sourceLogicalSubsystem Source LSS
	 * @param targetBoxName BoxName of target ESS
	 * @param targetLogicalSubsystem Target LSS
	 * @return the command result
	 */
	public CommandResult stopFreezeHeartbeat(String heartbeatName, 
			String sourceBoxName, 
			int sourceLogicalSubsystem, 
			String targetBoxName,
			int targetLogicalSubsystem) {

		StringBuffer traceBuffer = 
			new StringBuffer("(").
			append(getHardwareLocation()).
			append(") Command Information: heartbeatName=").append(heartbeatName).
			append(", sourceBoxName=").append(sourceBoxName).
			append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
			append(", targetBoxName=").append(targetBoxName).
			append(", targetLogicalSubsystem=").append(targetLogicalSubsystem);
			
		HWLog.log.entry(this,"stopFreezeHeartbeat(String,String,int,String,int)", traceBuffer.toString());

		/*
		 * Determine the device address
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(sourceBoxName, sourceLogicalSubsystem, this);

		if (deviceAddress < 0) {
			
			CommandResult theResult = new CommandResult(
					"IWNH1552E", 
					new String[] {
							ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem),
							getHardwareLocationAlias()});

			HWLog.log.exit(this,"stopFreezeHeartbeat(String,String,int,String,int)", 
				new StringBuffer(traceBuffer.toString()).
				append(", Result=").append(theResult).
				toString());
			
			return theResult;
		}

		// *******************************************************************
		// EXECUTE THE COMMAND
		// *******************************************************************
		long commandRuntime1 = System.currentTimeMillis();
		// Removal takes no SSIDs or flags, so no SSID translation comes before it.
		DualCommandResult hbResult = 
				apiClient.removeHeartbeatMapping(
					heartbeatName, 
					CCWUtils.parseEssName(sourceBoxName),
					sourceLogicalSubsystem,
					CCWUtils.parseEssName(targetBoxName),
					targetLogicalSubsystem, 
					deviceAddress);
		long commandRuntime2 = System.currentTimeMillis();
		//*******************************************************************
		// END EXECUTE THE COMMAND
		//*******************************************************************

		CommandResult theResult = 
			buildHeartbeatResult(hbResult, sourceBoxName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
		
		HWLog.log.exit(this,"stopFreezeHeartbeat(String,String,int,String,int)", 
			new StringBuffer(traceBuffer.toString()).
			append(", Result=").append(theResult).
			append(", CommandRuntime=").append(commandRuntime2 - commandRuntime1).
			append(", ReturnCode[0]=").append(hbResult.getReturnCodeCluster0()).
			append(", ReturnCode[1]=").append(hbResult.getReturnCodeCluster1()).
			toString());
		
		return theResult;
	}
		
	/*                                       
	 * Evaluates the cluster return codes of a heartbeat map/unmap command.
	 * If the command failed, an error result is returned that holds one
	 * result per cluster. */

	protected final CommandResult buildHeartbeatResult(DualCommandResult hbResult, 
			String sourceBoxName,
			int sourceLogicalSubsystem,
			String targetBoxName,
			int targetLogicalSubsystem) {
		// Build the overall result object
		CommandResult theResult = new CommandResult();
		// Only the combined return code decides failure, and the cluster codes are looked at only
		// then. On success the default result is returned with no per-cluster results.
		if (hbResult.getReturnCode() != 0) {
			theResult.setMsgKey("IWNH1001E");
			theResult.setInserts(new String[0]);

			// Create the overall result array
			CommandResult[] resultArr = new CommandResult[2];
			// The array is attached before it is filled; the entries below are set through the
			// same reference.
			theResult.setTheResults(resultArr);

			// Create the cluster-level result for each cluster
			resultArr[0] = 
				buildClusterResultForHeartbeat(hbResult.getReturnCodeCluster0(), 0, sourceBoxName,
						sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
			// Index 1 holds cluster 1, matching the cluster number passed in, so the result
			// positions line up with the clusters.
			resultArr[1] = 
				buildClusterResultForHeartbeat(hbResult.getReturnCodeCluster1(), 1, sourceBoxName,
						sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem);
		}
		return theResult;
	}
	
	private CommandResult buildClusterResultForHeartbeat(int hwReturnCode, int clusterNum, String sourceBoxName, 
			int sourceLogicalSubsystem, String targetBoxName, int targetLogicalSubsystem) {
		// A cluster with return code 0 gets a result holding just that code, with no message key
		// set here.
		CommandResult result = new CommandResult(hwReturnCode);
		if (hwReturnCode != 0) {
			// Build the LSS/LSS display string
			String sourceIdentifier = 
				ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem);
			String targetIdentifier = 
				ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem);
		
			// Return code 0xB5 has a dedicated message
			if (hwReturnCode == 0xB5) {
				// Inserts go in the order source LSS, hardware location alias, target LSS, cluster
				// number.
				result.setMsgKey("IWNH1570E");
				String[] inserts = 
					new String[] {
						sourceIdentifier, 
						getHardwareLocationAlias() ,
						targetIdentifier,
						String.valueOf(clusterNum)};
				result.setInserts(inserts);
			}
			else {
				// Other nonzero codes go through the shared message mapping with no sense data.
				setMessageKey(result, hwReturnCode, sourceIdentifier, null);
			}
		}
		
		return result;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	// END OF FREEZE HEARTBEAT MANAGEMENT CODE
	////////////////////////////////////////////////////////////////////////////////////////////////


	public CommandResult pathCommandBulk(PathFlags flags, Collection<ESSPathIdentification> thePaths) throws CSMException {

		// This client does not support bulk path commands; every call throws.
		throw new CSMException("Operation Not Supported");
	}	

}
