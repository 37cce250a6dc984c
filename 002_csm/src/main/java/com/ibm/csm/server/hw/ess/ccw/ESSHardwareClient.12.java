package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSSGCConsistencyGroup;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.result.SGCPerformRecoveryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.SGCVolumeQuery;
import com.ibm.ess.api.query.result.SGCVolumeConsistencyGroupEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC
{

	// number of attempts made while the box reports long busy
	public static int MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.ess.longbusy.retry.attempts", 10);

	//member data
	private ESSAPIClient apiClient;
	
	
	/**
	 * Returns null for null input. Null entries are logged and skipped, so the result can be
	 * shorter than the input; three entries with one null give two groups.
	 */
	public final ESSSGCConsistencyGroup[] buildSGCConsistencyGroups(SGCVolumeConsistencyGroupEntry[] cgEntrys) throws HardwareException
	{
	
		if (cgEntrys == null)
		{
			return null;
		}
	
		Collection<ESSSGCConsistencyGroup> theCGs = new ArrayList<ESSSGCConsistencyGroup>();
	
		int cgArrLen = cgEntrys.length;
		ESSSGCConsistencyGroup cg = null;
	
		for (int j = 0; j < cgArrLen; j++)
		{
			if (cgEntrys[j] == null)
			{
				HWLog.log.error(this,"buildFCRelationship(FlashCopyRelationship[],ESSVolumeIdentification,ESSVolumeIdentification)",	"Relationship is NULL from the FC result");
			}
			else
			{
				// The CG timestamp is read as milliseconds since the epoch and stored as
				// Date.toString(), so the text follows the JVM default time zone.
				Date timestamp = new Date(cgEntrys[j].getCGTimeStamp());
				cg = new ESSSGCConsistencyGroup(getHardwareLocation(), cgEntrys[j].getSequenceNumber(), cgEntrys[j].getConsistencyGroupState(),timestamp.toString(), cgEntrys[j].getNumTracksStored(), cgEntrys[j].isCapacityExpansionBlocked());
				theCGs.add(cg);
			}
		}
	
		return (ESSSGCConsistencyGroup[]) theCGs.toArray(new ESSSGCConsistencyGroup[theCGs.size()]);
	}
	
	
	/**
	 * Perform a SGC Recovery command, retrying while volumes remain to be processed.
	 * 
	 * @param flags the SGC flags of the command
	 * @param backup the backup ID passed to the command
	 */
	public CommandResult sgcRecoveryCommand(SGCFlags flags,	final String boxName, final int sourceLogicalSubsystem, final int[] sourceVolumeID,	final int targetLogicalSubsystem, final int[] targetVolumeID, final int backup)
	{
		final String METHOD = "sgcRecoveryCommand"; 
		final String PARMS =  "(SGCFlags,String,int,int[],int,int[],int)";

		// sourceVolumeID must not be null. targetVolumeID may be null; when it is given, it must
		// be at least as long as sourceVolumeID.
		int arrLen = sourceVolumeID.length;
		long totalRuntime = 0;

		StringBuffer sourceVolumes = new StringBuffer();
		StringBuffer targetVolumes = new StringBuffer();

		for (int i = 0; i < arrLen; i++)
		{
			
			sourceVolumes.append('[').append(i).append("]=").append(sourceVolumeID[i]).append(',');

			if (targetVolumeID != null)
			{
				targetVolumes.append('[').append(i).append("]=").append(targetVolumeID[i]).append(',');
			}
		}

		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation())
            .append(") Command Information: boxName=").append(boxName)
            .append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem)
            .append(", targetLogicalSubsystem=").append(targetLogicalSubsystem)
            .append(", sourceVolumeID=").append(sourceVolumes.toString())
            .append(", targetVolumeID=").append(targetVolumes.toString())
            .append(", flags=").append(flags.toString())
            .append(", backupID IN=").append(backup);
		
		Log.entry(this,METHOD+PARMS, traceBuffer.toString());

		ESSCommandBuffer commandBuffer = new ESSCommandBuffer(boxName, sourceLogicalSubsystem, 0, sourceVolumeID, boxName, targetLogicalSubsystem, 0, targetVolumeID);
		CCWBuffer command = null;

        //Get the ESS config to find the lss ccw device type
	    ESSConfig essBitmap = getESSConfig();
        // The device type is looked up once, before any attempt, and the same CCW LSS device type
        // is used for every retry.
        int volDeviceType = getVolumeDeviceType(essBitmap, boxName, sourceLogicalSubsystem); 
        // A negative value means the LSS device type could not be resolved, so the command fails
        // before any attempt is made.
        if(volDeviceType < 0)
        {
        	// We can't get the device type for whatever reason, fail the command with a message
      		CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(boxName,sourceLogicalSubsystem), getHardwareLocationAlias()}); 

         	Log.exit(this,METHOD+PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
            return theResult;
        }
        int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);

		// The command runs at most MAX_LONG_BUSY_RETRY_ATTEMPTS times, with a 2 second wait
		// between runs. At the default of 10 this adds up to 9 waits, about 18 seconds. If the
		// setting is 0 or less, the loop never runs and the buffer is analyzed without any command
		// being sent.
		for (int retryAttempt =0 ; retryAttempt< MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++)
		{
			command = null;

			try
			{

				// The command is rebuilt on every pass from the volume lists held in
				// commandBuffer, not from the caller's arrays, so a retry sends whatever volumes
				// the buffer still holds.
				command = ESSCcwBuilder.sgcRecoveryCommand(flags, boxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(), targetLogicalSubsystem,commandBuffer.getTargetVolumeID(),ccwLssDeviceType, backup);
			}
			catch (CommandCreationException ex)
			{
				CommandResult theResult = new CommandResult("IWNH1551E", new String[]{ESSElementCreator.getLssElementID(boxName,sourceLogicalSubsystem)+"-"+ESSElementCreator.getLssElementID(boxName,targetLogicalSubsystem), getHardwareLocationAlias(), ex.getMessage()});

             	Log.exit(this,METHOD+PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());

				return theResult;
			}

			if (command == null)
			{
				CommandResult theResult = new CommandResult("IWNH1217E", new String[]{Integer.toString(flags.getCommand())});

             	Log.exit(this,METHOD+PARMS, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());

				return theResult;
			}

			Log.info(this, METHOD+PARMS, "retryAttempt: "+retryAttempt);

			long commandRuntime1 = System.currentTimeMillis();		
			SGCPerformRecoveryResult ccwResult = (SGCPerformRecoveryResult) apiClient.invokeCommand(command);
			long commandRuntime2 = System.currentTimeMillis();
			// totalRuntime counts only the time spent in invokeCommand. The 2 second waits and any
			// cluster LSS config runs are not included.
			totalRuntime += (commandRuntime2 - commandRuntime1);
			
			// Every attempt except the last goes through addResults; the last goes through
			// addResultsForce, because no attempt follows it. With the default of 10 attempts,
			// attempts 0 to 8 use addResults and attempt 9 uses addResultsForce.
			if(retryAttempt < (MAX_LONG_BUSY_RETRY_ATTEMPTS-1))
				commandBuffer.addResults(ccwResult);
			else
				commandBuffer.addResultsForce(ccwResult);
			
			// Once no volumes remain, the loop stops at once and skips both the cluster LSS config
			// and the wait.
			if(commandBuffer.getRemainingSize() == 0)
				break;
			
			// if it's a cluster lss redrive then run a lss config
			if(commandBuffer.isClusterLSSRedrive())
			   runClusterLSSConfig();
			
			// wait before retrying
			try
			{
				this.sleep(2000);
			}
			catch (InterruptedException e)
			{
				Log.exception(this,METHOD+PARMS,e);
			}
		}	
		
		StringBuffer returnCodeTracer = new StringBuffer();
		// The result is built from the return that commandBuffer has collected over all attempts,
		// not from the last ccwResult alone.
		CommandResult theResult = analyzeCCWResults(commandBuffer.getCcwReturn(), boxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null);

		Log.exit(this,METHOD+PARMS, new StringBuffer("Result=").append(theResult.toString())
				.append(", CommandRuntime=").append(totalRuntime)
				.append(", Trace=").append(traceBuffer.toString())
				.append(", ReturnCodes=").append(returnCodeTracer).toString());

		return theResult;
	}	
	
	
	/**
    * Freeze/Thaw sychronously - this function does NOT perform retries in an attempt to handle long busy situations.
    * When using this function the client is responsible for firing the command and keeping track of the long busy
    * and re-firing as necessary.
    * <p>
    * This method calls ESSAPIClient.invokeSyncCommand(...)
    * <p>
    *
    * @param ccwBuffers
    * @param boxNames = list of boxes that we want to process, same order and number as ccwBuffers
    * @param logicalSubsystems = list of lss that we want to process, same order and number as ccwBuffers   
    * @param sourceVolumeIDs = list of source volumes per group
    * @param timeout = the timeout passed to the box
    * @return one CommandResult per group
    * @throws CSMException
    */	

	public CommandResult[] invokeSyncPITCopyFreezeThawCommand(CCWBuffer[] ccwBuffers, final String[] boxNames, final int[] logicalSubsystems, final int[][] sourceVolumeIDs, int timeout) throws CSMException
	{
		final String METHOD = "invokeSyncPITCopyFreezeThawCommand";
		// ccwBuffers, boxNames, logicalSubsystems and sourceVolumeIDs are indexed in parallel and
		// must all be at least numGroups long.
		final int numGroups = ccwBuffers.length;
		long totalRuntime = 0;
		
		// Trace buffer, used for entry tracing
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(", ")
				.append("number of ccw groups=").append(String.valueOf(numGroups)).append(", ")
				.append("timeout=").append(timeout).append(" - ");	

		// Build a string of the the boxes, lss and volumes, used for entry/exit tracing
		String[] boxLssTrace = new String[numGroups];
		
		for (int i = 0; i < numGroups; i++)
		{
			boxLssTrace[i] = "Group=" + String.valueOf(i) + ", "
					+ "boxName=" + boxNames[i] + ", "
					+ "sourceLogicalSubsystem=" + logicalSubsystems[i];  		
			
			StringBuffer sourceVolumes = new StringBuffer();
			if(sourceVolumeIDs[i] != null && sourceVolumeIDs[i].length != 0)
			   for (int j = 0; j < sourceVolumeIDs[i].length; j++)
			   {
				sourceVolumes.append('[').append(j).append("]=").append(sourceVolumeIDs[i][j]).append(',');
			   }
			else
				sourceVolumes.append("none");
			
			traceBuffer.append(boxLssTrace[i]).append(", ").append("sourceVolumes=").append(sourceVolumes.toString()).append(" | ");
		}

		traceBuffer.append(") ");

		Log.entry(this,METHOD, traceBuffer.toString());
		
		long commandRuntime1 = System.currentTimeMillis();
		// All groups go out in one call and are never retried here. The caller handles long busy
		// by firing the command again.
		CCWReturn[] ccwResult = apiClient.invokeSyncCommand(50, ccwBuffers, boxNames, timeout);
		
	    // an array of CCWReturns are passed back from invokeSynCommand() that correspond to the boxNames
		// or the ccwBuffers one-to-one and in the exact order 
		
		long commandRuntime2 = System.currentTimeMillis();
		totalRuntime += (commandRuntime2 - commandRuntime1);
		
		StringBuffer returnCodeTracer = new StringBuffer();
		// Slots past ccwResult.length are never filled and stay null.
		CommandResult theResults[] = new CommandResult[numGroups];
		// this loop is based on the idea that the CCWReturn list returned matches the ccwBuffers & boxNames one-to-one and in the same order
		for (int i=0; i < ccwResult.length; i++)
		{
			returnCodeTracer.append(boxLssTrace[i]).append(",");
			CommandResult groupResult = new CommandResult();
			
			// A group with volumes is analyzed per volume. A group whose volume list is null or
			// empty is judged by its LSS-level return code and sense data.
			if(sourceVolumeIDs[i] != null && sourceVolumeIDs[i].length != 0)
			{
			   groupResult = analyzeCCWResults(ccwResult[i], boxNames[i], logicalSubsystems[i], sourceVolumeIDs[i], null, returnCodeTracer, null);
			}
			else
			{ 
		    	returnCodeTracer.append("RC=").append(ccwResult[i] == null ? "null" : String.valueOf(ccwResult[i].getReturnCode())); 
		       			
				// A null return or a return code of 0 leaves the group with a default
				// CommandResult.
				if(null != ccwResult[i] && ccwResult[i].getReturnCode() != 0)
				{
	            	// The LSS device address selects which sense data in the return belongs to
	            	// this LSS.
	            	int deviceAddress = getESSStateMonitor().findLssDeviceAddress(boxNames[i], logicalSubsystems[i], this);
	            	groupResult.setCommandReturnCode(ccwResult[i].getReturnCode());
	                
	                //Get the sense data and set the message key for the LSS
	        	    byte[] senseData = ccwResult[i].getSenseData(deviceAddress);
	           		setMessageKey(groupResult, ccwResult[i].getReturnCode(), ESSElementCreator.getLssElementID(boxNames[i],logicalSubsystems[i]), senseData);
	           		
	    	   		//Set the sense data string as the return code
	    		   	String senseDataStr = ccwResult[i].getSenseDataString(deviceAddress);		    		   	
	            	groupResult.setStringReturnCode(senseDataStr);
	            	
	            	//Set the raw byte array
	            	groupResult.setByteArrayReturnInfo(senseData);
	            	
	            	returnCodeTracer.append(",sense=").append(senseDataStr);
				}
			}
				
			theResults[i] = groupResult; 
			
			returnCodeTracer.append('|');
		}
		
		Log.exit(this,METHOD, new StringBuffer("CommandRuntime=").append(totalRuntime)
				.append(", ReturnCodes=").append(returnCodeTracer).toString());
			
		return theResults;
	}
	
	/**
	 * Builds an SGC volume query for the given LSS and source volumes.
	 * 
	 * @param boxName - the box that we are examining
	 * @param sourceLogicalSubsystem - the LSS that we are examing
	 * @param sourceVolumeID - the source volumes to query
	 * @return CommandResult holding the query, or an error result
	 */	
	public CommandResult prepQuerySGCVolumesCommand(final String boxName, final int sourceLogicalSubsystem, final int[] sourceVolumeID)
	{
		final String METHOD = "prepQuerySGCVolumesCmd";
	
		String queryID = HardwareLayer.createGUID();

		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation())
			.append(") Command Information: boxName=").append(boxName)
			.append(", sourceLogicalSubsystem=").append(sourceLogicalSubsystem)
			.append(", queryID=").append(queryID)
			.append(", sourceVolumeID=").append(sourceVolumeID.toString());

		HWLog.log.entry(this,METHOD, traceBuffer.toString());

		ESSConfig essBitmap = ((ESSMemoryMap) getMemoryMap()).getEssBitmap();
		CCWBuffer command = null;

		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, boxName, sourceLogicalSubsystem);
	    // A negative device type means the LSS could not be resolved, so no query is built.
	    if(deviceType < 0)
	    {
	    	// We can't get the device type for whatever reason, fail the command with a message
	    	CommandResult theResult = new CommandResult("IWNH1039E", new String[]{ESSElementCreator.getLssElementID(boxName,sourceLogicalSubsystem), getHardwareLocationAlias()});

	    	Log.exit(this,METHOD, new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
		    return theResult;
	    }
			
		int ccwDeviceType = 0;

	    //Switch the command based on the type of LSS: 1 for fixed block, 0 otherwise
	    if(VolumeConfig.isDeviceTypeFixedBlock(deviceType))
	    {
	       ccwDeviceType = 1;
	    }

	    SGCVolumeQuery query = null;
		try
		{			
		   query = new SGCVolumeQuery(new int[0], ccwDeviceType, sourceLogicalSubsystem, sourceVolumeID);
		}
		catch (CommandCreationException ex)
		{		
			CommandResult theResult = new CommandResult("IWNH1214E", new String[]{});

			HWLog.log.error(this,METHOD, theResult.toString());

			return theResult;
		}
		
		return new CCWBufferResult((CCWBuffer) (Object) query);
	}
}
