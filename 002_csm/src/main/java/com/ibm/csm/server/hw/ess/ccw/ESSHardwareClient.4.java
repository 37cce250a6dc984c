package com.ibm.csm.server.hw.ess.ccw;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import java.util.ArrayList;
import java.util.List;

public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC
{
	/**
	 * This is read once when the class loads and bounds both retry loops. Attempt index
	 * MAX_LONG_BUSY_RETRY_ATTEMPTS - 1 is the one that forces results into the buffer. With the
	 * default of 10 there are at most 10 invocations and 9 pauses of 2 seconds.
	 */
	public static int MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.ess.longbusy.retry.attempts", 10);

	private ESSAPIClient apiClient;

	/******************************PPRC Commands*****************************/
	
    protected int resolveSSIDAcrossClients(String boxName, int lss, int originalSSID)
    {
    	// The cast assumes the hardware layer is always an ESSHardwareLayer; any other layer type
    	// fails here with ClassCastException.
    	return ((ESSHardwareLayer) getHardwareLayer()).resolveSSID(boxName, lss, originalSSID);
    }
    
    public int resolveSSID(String boxName, int lss, int originalSSID){
    	String METHOD = "resolveSSID";
    	// A negative value means no SSID was found for this box and LSS. In that case the caller's
    	// SSID is kept.
    	int newSSID = getESSStateMonitor().findSSID(boxName, lss, this);
		if (newSSID < 0)
		{
			Log.error(this, METHOD, "Could not resolve an SSID, will just use the one that was passed in.");
			return originalSSID;
		}
		else if (newSSID != originalSSID)
		{
			// Both branches return newSSID; the warning is logged only when it differs from the
			// SSID passed in.
			Log.warning(this, METHOD, "The SSID has probably changed, going to use: "+newSSID+" instead of "+ boxName + " lss " + lss + " orginal " + originalSSID);
			return newSSID;
		}
		return newSSID;
    }
	
	/**
	 * This method will execute a PPRC failover, pause, resume, or fail of specified source volume IDs on the given LSS.
	 *
	 * @param flags A bit map of all valid pprc options.
	 * @param sourceBoxName The name of the box from which you want to execute this command
	 * @param sourceLogicalSubsystem The Logical Subsystem you want to run these commands from
	 * @param sourceSSID The Subsystem ID of the sourceLogicalSubsystem
	 * @param sourceVolumeID An array of the volume ids to run command against
	 * @param targetBoxName The box name of the target storage system
	 * @param targetLogicalSubsystem The logical subsystem at the target storage system
	 * @param targetSSID The Subsystem ID of the target LSS
	 * @param targetVolumeID The target volume id
	 *
	 * @return The result object detailing which volume ids were successful and which failed along with return codes.
	 */
	public CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName, int sourceLogicalSubsystem,
									 int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID)
	{
		// sourceVolumeID and targetVolumeID get processed separately for the StringBuffers
		// then added once the overall StringBuffer is completed.
		// This will give more readable trace entries for high volume PPRC commands.
		int arrLen = sourceVolumeID.length;
		StringBuffer sourceVolumes = new StringBuffer();
		StringBuffer targetVolumes = new StringBuffer();
		// targetVolumeID must be at least as long as sourceVolumeID, because it is indexed by the
		// same i. Unlike the multi-LSS overload, this method does not validate its arrays.
		for (int i = 0; i < arrLen; i++)
		{
			sourceVolumes.append('[').append(i).append("]=").append(sourceVolumeID[i]).append(',');
			targetVolumes.append('[').append(i).append("]=").append(targetVolumeID[i]).append(',');
		}
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).
								   append(") Command Information: sourceBoxName=").append(sourceBoxName).
								   append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem).
								   append(", sourceSSID=").append(sourceSSID).
								   append(", targetBoxName=").append(targetBoxName).
								   append(", targetLogicalSubsystem=").append(targetLogicalSubsystem).
								   append(", targetSSID=").append(targetSSID).
								   append(", flags=").append(flags.toString()).
								   append(", sourceVolumeIDs=").append(sourceVolumes.toString()).
								   append(", targetVolumeIDs=").append(targetVolumes.toString());
        HWLog.log.entry(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", traceBuffer.toString());

		ESSConfig essBitmap = getESSConfig();
		int volDeviceType;
		// When option 1 is set, the device type comes from the target LSS; otherwise it comes from
		// the source LSS. In both cases an unknown LSS is reported against the source LSS.
		if (flags.hasOption(1)) volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, targetBoxName, targetLogicalSubsystem);
		else volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, sourceBoxName, sourceLogicalSubsystem);
		// A negative device type means the LSS was not found in the configuration. The method
		// returns before any SSID is resolved or any command is sent.
		if (volDeviceType < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem), getHardwareLocationAlias()});
			HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);
        // Updating the sourceSSID and targetSSID before the loop, as they should not change there.
        sourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem, sourceSSID);
        targetSSID = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem, targetSSID);
        long totalRuntime = 0;
        // Creating an ESSCommandBuffer object to assist us processing the results of the command.
        ESSCommandBuffer commandBuffer = new ESSCommandBuffer(sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
		// Each attempt rebuilds the CCW from the volume IDs the command buffer currently returns,
		// not from the caller's arrays. The results recorded by addResults decide what is sent
		// again.
		for(int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			HWLog.log.info(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", "retryAttempt: " + retryAttempt);
			// Building the CCW Buffer
			CCWBuffer command = null;
		    try
		    {
		        command = ESSCcwBuilder.pprcCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
		                    		  	   	    	commandBuffer.getSourceVolumeID(), targetBoxName, targetLogicalSubsystem, targetSSID,
		                    		  	   	    	commandBuffer.getTargetVolumeID(), ccwLssDeviceType);
		    }
		    catch (CommandCreationException ex) {
		        CommandResult theResult = new CommandResult("IWNH1551E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem)+"-"+
		        			              				                               ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem), getHardwareLocationAlias(), ex.getMessage()});
		        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
		        return theResult;
		    }
		    if (command == null)
		    {
		        CommandResult theResult = new CommandResult("IWNH1217E", new String[]{Integer.toString(flags.getCommand())});
		        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
		        return theResult;
		    }
		    // Issuing the command
		    long commandRuntime1 = System.currentTimeMillis();
		    PPRCResult ccwResult = (PPRCResult) apiClient.invokeCommand(command);
		    long commandRuntime2 = System.currentTimeMillis();
		    // Only time spent inside invokeCommand is counted, so the 2 second pauses are left out
		    // of CommandRuntime.
		    totalRuntime += (commandRuntime2 - commandRuntime1);
		    // Final iteration, if we have not succeeded by now then we probably won't.
			// Let's process the result immediately rather than check for success in the ESSCommandBuffer object again.
			if (retryAttempt < (MAX_LONG_BUSY_RETRY_ATTEMPTS - 1)) { // Normal case: retryAttempt starts at 0, so the last attempt is one less than the maximum
				commandBuffer.addResults(ccwResult);
			} else { // Last attempt
				commandBuffer.addResultsForce(ccwResult);
			}
			// If we don't have anything remaining to process then we're done. Analyze results.
			if (commandBuffer.getRemainingSize() == 0) break;
			
			// Refresh the cluster LSS configuration before redriving.
			if (commandBuffer.isClusterLSSRedrive())
			{
				// The cluster LSS configuration is refreshed before the pause, so the next attempt
				// builds its command against the refreshed state.
				runClusterLSSConfig();
			}
			// If we made it here, then we have an incomplete result.  We'll redrive.
			try
			{
				sleep(2000);
			}
			catch (InterruptedException e)
			{
				// An interrupt only cuts the pause short. The interrupt is logged and the next
				// attempt still runs.
				HWLog.log.exception(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", e);
			}
		}
		// If we made it here, then we have either iterated and processed however many attempts or we have gotten success results.
		StringBuffer returnCodeTracer = new StringBuffer();
		// analyzeCCWResults will generalize the results so that we can understand at the object level.  IWNH1000I, IWNH1001E, etc.
		CommandResult theResult = analyzeCCWResults(commandBuffer.getCcwReturn(), sourceBoxName, sourceLogicalSubsystem,
											  		sourceVolumeID, null, returnCodeTracer, null);
		// Trace Information.
        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int,int,int[],String,int,int,int[])", new StringBuffer("Result=").append(theResult.toString()).append(", CommandRuntime=").append(totalRuntime).append(", Trace=").append(traceBuffer.toString()).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
	}
	
	/**
	 * This method will execute a PPRC failover, pause, resume, or fail of specified source volume IDs on the given LSS.
	 *
	 * @param flags A bit map of all valid pprc options.
	 * @param sourceBoxName The name of the box from which you want to execute this command
	 * @param sourceLogicalSubsystem The Logical Subsystem you want to run these commands from
	 * @param sourceSSID The Subsystem ID of these LSS's
	 * @param sourceVolumeID An array of the volume ids to run command against
	 * @param targetBoxName The box name of the target storage system
	 * @param targetLogicalSubsystem The logical subsystem at the targer storage system
	 * @param targetSSID The Subsystem ID of each target LSS
	 * @param targetVolumeID The target volume ids
	 *
	 * @return The result object detailing which volume ids were successful and which failed along with return codes.
	 */
	public CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName, int[] sourceLogicalSubsystem, int[] sourceSSID, int[][] sourceVolumeID,
									 String targetBoxName, int[] targetLogicalSubsystem, int[] targetSSID, int[][] targetVolumeID)
	{
		// Gathering information necessary for logging/trace.
		// More than one loop through the arrays as we need a count for our ArrayList further down
		// and also need counts to validate the size of targetVolumeID.
		ESSConfig essBitmap = getESSConfig();
		// Every other array parameter is indexed by the same position i, so each must have at
		// least arrLen entries.
		int arrLen = sourceLogicalSubsystem.length;
		StringBuffer pairTrace = new StringBuffer();
		// Count of all volumes.  Used as an initial size for the Collection that tracks individual command results.
		int volumeCount = 0;
		int[] ccwLssDeviceType = new int[arrLen];
		for(int i = 0; i < arrLen; i++)
		{
			//Validation:
			if(sourceVolumeID[i] == null) return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID["+i+"]"});
			// The null checks must come before the length checks that dereference these arrays.
			// These early returns skip the entry and exit trace.
			if(targetVolumeID[i] == null) return new CommandResult("IWNH1210E", new String[]{"targetVolumeID["+i+"]"});
			if(sourceVolumeID[i].length == 0) return new CommandResult("IWNH1212E", new String[]{"sourceVolumeID["+i+"]"});
			// An empty target array is rejected here because its length differs from the non-empty
			// source array checked just above.
			if(sourceVolumeID[i].length != targetVolumeID[i].length) return new CommandResult("IWNH1211E", new String[]{"sourceVolumeID["+i+"]", "targetVolumeID["+i+"]"});
			int volumeArrLen = sourceVolumeID[i].length;
			for (int v = 0; v < volumeArrLen; v++)
			{
				volumeCount++;
				// The LSS index i is repeated for every volume pair of that LSS; the volume index
				// v is not written.
				pairTrace.append('[').append(i).append("]=").append(new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem[i], sourceVolumeID[i][v]).toString()).append("->").append(new ESSVolumeIdentification(targetBoxName, targetLogicalSubsystem[i], targetVolumeID[i][v]).toString());
			}
			int volDeviceType;
		    if (flags.hasOption(1)) volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, targetBoxName, targetLogicalSubsystem[i]);
		    else volDeviceType = ESSStateMonitor.getDeviceType(essBitmap, sourceBoxName, sourceLogicalSubsystem[i]);
		    // The first LSS with an unknown device type stops the whole request, and nothing is
		    // sent for any LSS.
		    if (volDeviceType < 0)
		    {
		        CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i]), getHardwareLocationAlias()});
		        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer("Result=").append(theResult).toString());
		        return theResult;
		    }
		    ccwLssDeviceType[i] = LSSConfig.getCcwLssDeviceType(volDeviceType);
		}
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
						   .append("sourceBoxName=").append(sourceBoxName)
						   .append(", targetBoxName=").append(targetBoxName)
						   .append(", flags=").append(flags.toString())
						   .append(", pairTrace=").append(pairTrace.toString());
        HWLog.log.entry(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", traceBuffer.toString());
        // End building/gathering trace information.
        // Building and issuing the api calls.
		long totalRuntime = 0;
		// Creating ESSCommandBuffer objects to assist us processing the results of the command.
        ESSCommandBuffer[] commandBuffers = new ESSCommandBuffer[arrLen];
        // Creating an array of CommandResult objects to track the success and failures of the commands for each sourceLSS.
        CommandResult[] theResultArray = new CommandResult[arrLen];
        // If the command fails to be created for the given LSS.
        // This will also flag that we have already created a result and do not need to call analyzeCCWResults with the CCW Returns.
        boolean[] failedCommandCreation = new boolean[arrLen];
        // Initializing our command buffers.
		for(int i = 0; i < arrLen; i++)
		{
			// This overwrites the caller's sourceSSID and targetSSID arrays in place, so after the
			// call the caller holds the resolved SSIDs and not the ones it passed in.
			sourceSSID[i] = resolveSSIDAcrossClients(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i]);
			targetSSID[i] = resolveSSIDAcrossClients(targetBoxName, targetLogicalSubsystem[i], targetSSID[i]);
			commandBuffers[i] = new ESSCommandBuffer(sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i], sourceVolumeID[i], targetBoxName, targetLogicalSubsystem[i], targetSSID[i], targetVolumeID[i]);
		}
		// Now that we know the command buffers are initialized, we attempt to send off the commands.
		
		for(int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			HWLog.log.info(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", "retryAttempt: " + retryAttempt);
			// A fresh array is built for every attempt. Entries stay null for LSSs that are
			// finished or whose command could not be built, and those LSSs are not sent.
			CCWBuffer[] command = new CCWBuffer[arrLen];
			for(int i = 0; i < arrLen; i++) {
				// In case we re-attempt this command due to a partial failure, any LSS that previously succeeded will not be re-attempted.
				if (commandBuffers[i].getRemainingSize() == 0) command[i] = null;
				else {
					try {
						command[i] = ESSCcwBuilder.pprcCommand(flags, sourceBoxName, sourceLogicalSubsystem[i], sourceSSID[i],
										  				   commandBuffers[i].getSourceVolumeID(),targetBoxName, targetLogicalSubsystem[i], targetSSID[i],
										  				   commandBuffers[i].getTargetVolumeID(), ccwLssDeviceType[i]);
					} catch (CommandCreationException ex) {
						theResultArray[i] = new CommandResult("IWNH1551E", new String[]{ESSElementCreator.getLssElementID(sourceBoxName, sourceLogicalSubsystem[i])+"-"+
											   									ESSElementCreator.getLssElementID(targetBoxName, targetLogicalSubsystem[i]), getHardwareLocationAlias(), ex.getMessage()});
						// This is logged as trace and not as exit, because the remaining LSSs are
						// still processed in this attempt.
						HWLog.log.trace(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResultArray[i]).toString());
						continue;
					}
					if (command[i] == null) {
						// Only a null command sets this flag. The final analysis then builds this
						// LSS's volume results from theResultArray[i] and does not read its CCW
						// returns.
						failedCommandCreation[i] = true;
						theResultArray[i] = new CommandResult("IWNH1217E", new String[]{Integer.toString(flags.getCommand())});
						HWLog.log.trace(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResultArray[i]).toString());
					}
				}
			} // END GATHERING COMMAND BUFFERS.  Ready to invoke command.
		    long commandRuntime1 = System.currentTimeMillis();
		    // The returned array lines up with command by index, so ccwResult[i] belongs to LSS i.
		    CCWReturn[] ccwResult = apiClient.invokeCommand(command);
		    long commandRuntime2 = System.currentTimeMillis();
		    totalRuntime += (commandRuntime2 - commandRuntime1);
		    // Flags to be set within the following loop.
		    boolean isClusterLSSRedrive = false;
		    // finished starts true and is cleared only by an LSS that returned a result and still
		    // has volumes left. An LSS whose return is null cannot force another attempt, so the
		    // loop also ends when every return is null.
		    boolean finished = true;
		    
		    for (int i = 0; i < arrLen; i++) {
		    	CCWReturn ccwReturn = ccwResult[i];
		    	// A null return, such as for an LSS that was not sent, leaves that LSS's buffer
		    	// and the attempt flags unchanged.
		    	if (null != ccwReturn) {
					// Final iteration, if we have not succeeded by now then we probably won't.
					// Let's process the result immediately rather than check for success in the ESSCommandBuffer object again.
					if (retryAttempt < (MAX_LONG_BUSY_RETRY_ATTEMPTS - 1)) commandBuffers[i].addResults(ccwReturn);
					else commandBuffers[i].addResultsForce(ccwReturn);
					// Setting flags for each of the indexes.
					if (commandBuffers[i].getRemainingSize() != 0) finished = false;
					if (commandBuffers[i].isClusterLSSRedrive()) isClusterLSSRedrive = true;
		    	} // If null != ccwResult[i]	
		    } // FOR EACH LSS (for commandBuffers).
			// If we don't have anything remaining to process for any LSS then we're done. Analyze results.
			if (finished) break;
			// We have LSS's remaining to redrive.
			if (isClusterLSSRedrive)
			{
				runClusterLSSConfig();
			}
			// Now that we've verified we want to continue, we'll wait for a moment and then iterate.
			try
			{
				sleep(2000);
			}
			catch (InterruptedException e)
			{
				HWLog.log.exception(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", e);
			}
		} // RETRY LOOP.
		// If we made it here, then we have either iterated and processed however many attemps or we have gotten success results.
		StringBuffer returnCodeTracer = new StringBuffer();
		// Per volume results.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(volumeCount);
		// Presume success unless not.
		boolean commandSuccessful = true;
		for(int i = 0; i < arrLen; i++)
		{
			// analyzeCCWResults will generalize the results so that we can understand at the object level.  IWNH1000I, IWNH1001E, etc.
			if (failedCommandCreation[i]) {
				// CommandResults are taken care of above.
				// Create and add the Volume level results directly.
				buildResultObjects(theResultArray[i], sourceBoxName, sourceLogicalSubsystem[i], sourceVolumeID[i], returnCodeTracer, volumeResultList);
				commandSuccessful = false;
			} else {
				theResultArray[i] = analyzeCCWResults(commandBuffers[i].getCcwReturn(), sourceBoxName, sourceLogicalSubsystem[i],
								  			  		  sourceVolumeID[i], null, returnCodeTracer, volumeResultList);
				// Any LSS whose result is not IWNH1000I marks the whole request as failed.
				if (!theResultArray[i].getMsgKey().equals("IWNH1000I")) commandSuccessful = false;
			}
		}
		// On success the caller gets a default CommandResult with no message key or inserts set
		// here. The per-volume list is attached only when some LSS failed.
		CommandResult overallResult = new CommandResult();
		if (!commandSuccessful) {
			overallResult.setMsgKey("IWNH1001E");
			// The overall failure carries no inserts; the details are in the per-volume results.
			overallResult.setInserts(new String[]{});
			overallResult.setTheResults(volumeResultList.toArray(new CommandResult[volumeResultList.size()]));
		}
		// Trace Information.
        HWLog.log.exit(this, "pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])", new StringBuffer("Result=").append(overallResult.toString()).append(", CommandRuntime=").append(totalRuntime).append(", Trace=").append(traceBuffer.toString()).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return overallResult;
	}
	/******************************PPRC Commands*****************************/
	
	/**************************FREEZE/THAW Commands**************************/
	
	public CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID)
	{
        // This passes no prebuilt CCW buffer, prepCCW false and sequence 0 to the full overload.
        return freezeThawCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID, null, false, 0);
	}
	
	public CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, CCWBuffer ccws, boolean prepCCW, int sequence)
	{
		// The source box is passed as the target box, with target LSS and SSID of 0.
		return freezeThawCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceBoxName, 0, 0, ccws, prepCCW, sequence);
	}
	
	/**************************FREEZE/THAW Commands**************************/
}
