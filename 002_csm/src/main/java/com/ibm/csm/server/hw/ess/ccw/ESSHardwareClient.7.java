package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.ConsistencyGroupTimeoutResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.ManagePPRCSession;
import com.ibm.ess.api.command.ManagePPRCSessionMembers;
import com.ibm.ess.api.command.PauseTerminateAXDC;
import com.ibm.ess.api.command.StartResumeAXDC;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import java.util.List;

/**
 * Builds CCW command buffers for PPRC session, session member and asynchronous PPRC operations and
 * sends them through apiClient. Each command method logs one entry trace and exactly one exit
 * trace on every return path. Expected failures come back as a CommandResult with a message key
 * and are not thrown.
 */
public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC
{
	
        /**
	    Max number of times to retry if Long Busy Sense Data is returned from CC
        */
	public static int MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.ess.longbusy.retry.attempts", 10);

	/**
	 * Every command buffer built by this class is sent through this client. manageAsyncPPRC is the
	 * only method that may send more than once per call.
	 */
	private ESSAPIClient apiClient;

	private ESSPathStateProcessor pathStateProcessor;
	
	/**
	 * Query one or more candidate paths information on what paths or types of paths we can
	 * establish between LSSes.
	 *
	 * @param pathType		 PathType using ESSPathType values. For PPRC path, 
	 * 						 create a PRIMARYPPRCPATH, for Asynchronous PPRC, create
	 * 						 ASYNCPPRCCONTROLPATH
	 * @param sourceBoxName  Source Machine BoxName of ESS/DS as string in CCWUtils.buildCCWBoxName(machinetype, plant, name) format
	 * @param sourceLSS      Source LSS
	 * @param sourceSSID     Source SSID
	 * @param sourceWWNN     Source WWNN of source ESS/DS
	 * @param targetBoxName  Target Machine BoxName of ESS/DS as string in CCWUtils.buildCCWBoxName(machinetype, plant, name) format
	 * @param targetLSS      Target LSS
	 * @param targetSSID     Target SSID
	 * @param targetWWNN     Target WWNN of target ESS/DS
	 * @return Instance of QueryCandidatePathsResult
	 */
	public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID, String sourceWWNN, String targetBoxName, int targetLSS, int targetSSID, String targetWWNN)
	{
		// This is pure delegation, with none of the entry and exit tracing the command methods do.
		return pathStateProcessor.queryCandidatePaths(pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN);		
	}

	/**
	 * Query the Consistency Group Timeout settings Value.
	 * @param essName    Ess this LSS is on
	 * @param lssNumber  LSS Number to use.
	 * @return Instance of ConsistencyGroupTimeoutResult
	 */
	public ConsistencyGroupTimeoutResult queryConsistencyGroupSetting(String essName, int lssNumber)
	{
		return new ConsistencyGroupTimeoutResult("IWNH1006E",new String[] {"queryConsistencyGroupSetting"});
	}
	
	/**
	 * Set the Consistency Group Timeout settings Value.
	 * @param essName    Ess this LSS is on
	 * @param lssNumber  LSS Number to use.
	 * @param timeoutValue  Timeout Setting
	 * @return Instance of ConsistencyGroupTimeoutResult
	 */
	public ConsistencyGroupTimeoutResult setConsistencyGroupSetting(String essName, int lssNumber, int timeoutValue)
	{
		return new ConsistencyGroupTimeoutResult("IWNH1006E",new String[] {"setConsistencyGroupSetting"});

	}
	
	/**
	 * This command allows to establish, term, or change setting on a session. 
	 * 
	 * @param flags           	Flags indicating help to exeucte the command. This is required.
	 * @param sessionNumber   	Session number
	 * @param essName     		EssName this Command Prefered LSS is on.
	 * @param lssNumber        	Prefered LSS Number to use. LSS used for the command.
	 * @param ssid             	SSID.
	 * 
	 * @return CommandResult  
	 */
	public CommandResult manageSession(ManageSessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid)
	{

		// The trace is built first so that every exit log, including early failures, repeats the
		// full input, with LSS and SSID in hex. flags must be non-null.
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
		.append("essName=").append(essName)
		.append(", lssNumber=0x").append(Integer.toHexString(lssNumber))
		.append(", ssid=0x").append(Integer.toHexString(ssid))
		.append(", sessionNumber=").append(sessionNumber)
		.append(", flags=").append(flags.toString());
		
		HWLog.log.entry(this, "manageSession(ManageSessionFlags,int,String,int,int)", traceBuffer.toString());
				
		/*
		 * Get the Prefered Device Address from the LSS.
		 */
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber,this);
		
		// A negative address means no device was found on the LSS. The call returns before
		// building a command.
		if (deviceAddress < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1552E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
		
		/*
		 * Get Device Type from the main bitmap.
		 */
		ESSConfig essBitmap = getESSConfig();
		// The device type is read from the cached configuration. A negative value means the LSS
		// type is unknown, and nothing is sent.
		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
		if (deviceType < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}

		// The CCW device type code is 2 for CKD and changes to 3 only when the LSS type is fixed
		// block.
		int ccwDeviceType = 2;  // CKD
		if (VolumeConfig.isDeviceTypeFixedBlock(deviceType))
		{
			ccwDeviceType = 3;  // FB
		}		

		CCWBuffer command = null;
		
		try
		{
			
			// The command code is added to the option set before getAllOptionsArray is read, so it
			// is encoded in the command. This changes the caller's flags object.
			flags.addOption(flags.getCommand());
			
			// Codes 0 and 1 build the same command and differ only in the options array. Any other
			// code is rejected with IWNH1217E before anything is sent.
			if (flags.getCommand() == 0)
			{
				/*
				 * Run Establish Session.
				 */
				command = new ManagePPRCSession(flags.getAllOptionsArray(),
												CCWUtils.parseEssName(essName),
												lssNumber,
												ccwDeviceType,
												sessionNumber,
												deviceAddress);		
				
			}
			else if (flags.getCommand() == 1)
			{
				command = new ManagePPRCSession(flags.getAllOptionsArray(),
										CCWUtils.parseEssName(essName),
										lssNumber,
										ccwDeviceType,
										sessionNumber,
										deviceAddress);		
			}
			else
			{
				CommandResult theResult = new CommandResult("IWNH1217E", new String[] {Integer.toString(flags.getCommand())});
				HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
				return theResult;			
			}			
		}
		catch (CommandCreationException ex)
		{
			CommandResult theResult = new CommandResult("IWNH1551E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias(), ex.getMessage()});
			HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
				
		// The runtime measures only invokeCommand and is reported in the exit trace.
		long commandRuntime1 = System.currentTimeMillis();
		CCWReturn ccwResult = apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();
		StringBuffer	returnCodeTracer = new StringBuffer();

		// When the return code is 0 this default result is returned, and no sense data is read.
		CommandResult theResult = new CommandResult();
		
		/*
		 * Check Return Code
		 */
		if (ccwResult.getReturnCode() != 0)
		{
			/*
			 * Set Return code back to caller.
			 */
			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			// Sense data is read for the same device address the command was sent to.
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID(essName, lssNumber), senseData);
			
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			theResult.setByteArrayReturnInfo(senseData);
			// Each sense string ends with '|' in the exit trace.
			returnCodeTracer.append(senseDataStr).append('|');

		}
				
		HWLog.log.exit(this, "manageSession(ManageSessionFlags,int,String,int,int)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).append(", CommandRuntime=").append((commandRuntime2-commandRuntime1)).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
		
	}
	
	
	/**
	 * This command allows to add Members to a Session (previously established by manageSession). 
	 * 
	 * @param flags           	Flags indicating help to exeucte the command. This is required.
	 * @param sessionNumber   	Session number 
	 * @param essName     		EssName this Command Prefered LSS is on.
	 * @param lssNumber        	Prefered LSS Number to use. LSS used for the command.
	 * @param ssid             	Source SSID.
	 * @param volumeNumbers	    Source Volumes to be used.
	 * @param tgtESSName		Target EssName.
	 * @param tgtLSSNumber		Target LSS Number. 
	 * @param tgtVolumeNumbers  Target Volumes to be used.
	 * 
	 * @return CommandResult  
	 */
	public CommandResult manageSessionMember(ManageSessionMemberFlags flags, int sessionNumber, String essName, int lssNumber, int ssid, int[] volumeNumbers, String tgtESSName, int tgtLSSNumber, int[] tgtVolumeNumbers)
	{

		// volumeNumbers must be non-null. An empty array is allowed here.
		int arrLen = volumeNumbers.length;		
		StringBuffer volumes = new StringBuffer();		
		for (int i=0; i < arrLen; i++)		
			volumes.append('[').append(i).append("]=").append(volumeNumbers[i]).append(',');
		
		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
		.append("srcESSName=").append(essName)
		.append(", srclssNumber=0x").append(Integer.toHexString(lssNumber))
		.append(", tgtESSName=").append(tgtESSName)
		.append(", tgtLSSNumber=0x").append(Integer.toHexString(tgtLSSNumber))
		.append(", ssid=0x").append(Integer.toHexString(ssid))
		.append(", sessionNumber=").append(sessionNumber)
		.append(", flags=").append(flags.toString())
		.append(", volumes=").append(volumes.toString());
		
		// Target volumes are traced only when option 4 is set. They are indexed by the source
		// array length, so a failure while listing them is logged and the trace goes on without
		// them instead of ending the call.
		if (flags.hasOption(4))
		{
			try
			{
				StringBuffer tgtVolumes = new StringBuffer();		
				for (int i=0; i < arrLen; i++)
					tgtVolumes.append('[').append(i).append("]=").append(tgtVolumeNumbers[i]).append(',');
				
				traceBuffer.append(", tgtVolumes=").append(tgtVolumes.toString());
			}
			catch (Exception e)
			{
				HWLog.log.exception(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", e);
			}
			
		}
		
		HWLog.log.entry(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", traceBuffer.toString());
			
		
		/*
		 * Get the Prefered Device Address: the first source volume, else one from the LSS.
		 */
		int deviceAddress = -1;
		// A volume number is used directly as the device address. For example, volumeNumbers
		// {0x10, 0x11} addresses the command to 0x10 and reads sense data for 0x10. Only an empty
		// array falls back to the LSS lookup.
		if (volumeNumbers.length > 0)
		{
			deviceAddress = volumeNumbers[0];
		}
		else
			deviceAddress = getESSStateMonitor().findLssDeviceAddress(essName, lssNumber, this);
		
		if (deviceAddress < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1552E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}		
		
		/*
		 * Get Device Type from the main bitmap.
		 */
		ESSConfig essBitmap = getESSConfig();
		// The device type comes from the LSS, not from the chosen volume.
		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lssNumber);
		if (deviceType < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}

		int ccwDeviceType = 2;  // CKD
		if (VolumeConfig.isDeviceTypeFixedBlock(deviceType))
		{
			ccwDeviceType = 3;  // FB
		}		

		CCWBuffer command = null;
		
		try
		{
			
			flags.addOption(flags.getCommand());
			
			// As in manageSession, codes 0 and 1 share one constructor call, and other codes are
			// rejected before sending.
			if (flags.getCommand() == 0)
			{
				command = new ManagePPRCSessionMembers(flags.getAllOptionsArray(),
													   CCWUtils.parseEssName(essName),
													   lssNumber,
													   ccwDeviceType,
													   sessionNumber,
													   volumeNumbers,
													   deviceAddress,
													   CCWUtils.parseEssName(tgtESSName),
													   tgtLSSNumber,
													   tgtVolumeNumbers);		
				
			}
			else if (flags.getCommand() == 1)
			{
				command = new ManagePPRCSessionMembers(flags.getAllOptionsArray(),
												    CCWUtils.parseEssName(essName),
												    lssNumber,
												    ccwDeviceType,
												    sessionNumber,
												    volumeNumbers,
												    deviceAddress,
												    CCWUtils.parseEssName(tgtESSName),
												    tgtLSSNumber,
												    tgtVolumeNumbers);		
			}
			else
			{
				CommandResult theResult = new CommandResult("IWNH1217E", new String[] {Integer.toString(flags.getCommand())});
				HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
				return theResult;			
			}			
		}
		catch (CommandCreationException ex)
		{
			CommandResult theResult = new CommandResult("IWNH1551E", new String[] {ESSElementCreator.getLssElementID(essName, lssNumber), getHardwareLocationAlias(), ex.getMessage()});
			HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
				
		long commandRuntime1 = System.currentTimeMillis();
		CCWReturn ccwResult = apiClient.invokeCommand(command);
		long commandRuntime2 = System.currentTimeMillis();
		StringBuffer	returnCodeTracer = new StringBuffer();

		CommandResult theResult = new CommandResult();
		
		/*
		 * Check Return Code
		 */
		if (ccwResult.getReturnCode() != 0)
		{
			/*
			 * Set Return code back to caller.
			 */
			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID(essName, lssNumber), senseData);
			
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			theResult.setByteArrayReturnInfo(senseData);
			returnCodeTracer.append(senseDataStr).append('|');

		}
				
		HWLog.log.exit(this, "manageSessionMember(ManageSessionMemberFlags,int,String,int,int,int[])", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).append(", CommandRuntime=").append((commandRuntime2-commandRuntime1)).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
		
	}

	
	
	/**
	 * This command manages Asynchronous PPRC environments.
	 * 
	 * @param flags           	Flags indicating help to exeucte the command. This is required.
	 * @param sessionNumber   	Session number
	 * @param masterESS         EssName this Command Prefered LSS is on.
	 * @param masterLSS         Prefered LSS Number to use. LSS used for the command.
	 * @param masterSSID        SSID.
	 * @param controlPath       Control paths to the subordinates.
	 * @param consistencyGroupInterval  Consistency Group Interval.
	 * @param maxXDCCoordinationTime    Max XDC Coordination Time.
	 * @param maxConsistencyGroupDrain  Max Consistency Group Drain.
	 * 
	 * @return CommandResult  
	 */
	public CommandResult manageAsyncPPRC(ManageAsyncPPRCFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID, AsyncPPRCControlPaths controlPath, int consistencyGroupInterval, int maxXDCCoordinationTime, int maxConsistencyGroupDrain)
	{

		StringBuffer traceBuffer = new StringBuffer("(").append(getHardwareLocation()).append(") Command Information: ")
		.append("sessionNumber=").append(sessionNumber)
		.append(", masterESS=").append(masterESS)
		.append(", masterLSS=0x").append(Integer.toHexString(masterLSS))
		.append(", masterSSID=0x").append(Integer.toHexString(masterSSID))
		.append(", controlPath=").append(controlPath.toString())
		.append(", consistencyGroupInterval=").append(consistencyGroupInterval)
		.append(", maxXDCCoordinationTime=").append(maxXDCCoordinationTime)
		.append(", maxConsistencyGroupDrain=").append(maxConsistencyGroupDrain)
		.append(", flags=").append(flags.toString());

		HWLog.log.entry(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", traceBuffer.toString());
		
		long commandRuntime1 = 0;
		long commandRuntime2 = 0;
		CCWReturn ccwResult = null;
		ESSPathIdentification[] controlPaths;
		try
		{
			// A failure of any kind while converting control paths becomes IWNH1042E, before any
			// device lookup. controlPath must be non-null, since its toString is already used in
			// the trace.
			controlPaths = controlPath.getAllControlPathsAsPaths();
		}
		catch (Exception ex)
		{
			CommandResult theResult = new CommandResult("IWNH1042E", new String[] {ESSElementCreator.getLssElementID(masterESS, masterLSS), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;			
		}

		int arrLen = controlPaths.length;
		int type = 0;
		String plant = "00";
		boolean isEss800Master = false;
		// With no control paths, type stays 0. The master is then treated as an ESS 800 with plant
		// "00", and all the arrays below are empty.
		if (arrLen > 0)
		{
			type = controlPaths[0].getSourceMachineType();
			plant = controlPaths[0].getSourcePlantOfManufacture();
		}
		/*
		 * No machine type: treat the master as an ESS 800.
		 */
		if (0 == type)
		{
			// Plant is forced to "00" whenever type is 0, even if the first path reported a plant.
			plant = "00";
			isEss800Master = true;
		}
		String masterBoxName = CCWUtils.buildCCWBoxName(type, plant, masterESS);
		HWLog.log.info(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", "masterBoxName=" + masterBoxName + ", type=" + type + ", plant=" + plant + ", masteESS=" + masterESS);

		// These are parallel arrays of length arrLen. Index i of each one comes from control path
		// i.
		int[] masterSSIDArr = new int[arrLen];
		String[] slaveBoxNameArr = new String[arrLen];
		int[] slaveSSIDArr = new int[arrLen];
		int[] slaveLSSArr = new int[arrLen];

		for (int i=0; i < arrLen; i++)
		{
			type = controlPaths[i].getTargetMachineType();
			plant = controlPaths[i].getTargetPlantOfManufacture();

			masterSSIDArr[i] = controlPaths[i].getSourceSSID();
			
			// Under an ESS 800 master, every subordinate box name is also built with type 0 and
			// plant "00", whatever the path reports.
			if (isEss800Master)
			{			
				type = 0;
				plant = "00";
			}
			slaveBoxNameArr[i] = CCWUtils.buildCCWBoxName(type, plant, controlPaths[i].getTargetBoxName());
			HWLog.log.info(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", "subordBoxName=" + slaveBoxNameArr[i] + ", type=" + type + ", plant=" + plant + ", subordESS=" + controlPaths[i].getTargetBoxName());
			slaveSSIDArr[i] = controlPaths[i].getTargetSSID();
			slaveLSSArr[i] = controlPaths[i].getTargetLSS();
		}
		
		// This address is resolved once, before the retry loop. It is used for every attempt and
		// for reading the sense data afterwards.
		int deviceAddress = getESSStateMonitor().findLssDeviceAddress(masterESS, masterLSS, this);
		if (deviceAddress < 0)
		{
			CommandResult theResult = new CommandResult("IWNH1552E", new String[] {ESSElementCreator.getLssElementID(masterESS, masterLSS), getHardwareLocationAlias()});
			HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
			return theResult;
		}
		
		// Each attempt rebuilds the command and sends it again; the loop ends early once a result
		// carries no long-busy sense. With the default of 10 this means up to 10 invokeCommand
		// calls, and every long-busy result is followed by sleep(2000), including the last one.
		// When the attempts run out, the last result is reported as it stands.
		// MAX_LONG_BUSY_RETRY_ATTEMPTS must be at least 1, or ccwResult stays null.
		for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++)
		{
			HWLog.log.info(this, "manageAsyncPPRC(ManageAsyncPPRCFlags", "retryAttempt: " + retryAttempt);

			CCWBuffer command = null;
			
			try
			{
				
				// This runs again on every retry, against the same caller-owned flags object.
				flags.addOption(flags.getCommand());
				
				if ((flags.getCommand() == 1) ||
					(flags.getCommand() == 1))
				{
					/*
					 * Run Start/Resume.
					 */
					command = new StartResumeAXDC(flags.getAllOptionsArray(),
												  masterBoxName,
												  masterLSS,
												  masterSSIDArr,
												  slaveBoxNameArr,
												  slaveLSSArr,
												  slaveSSIDArr,
												  sessionNumber, 
												  consistencyGroupInterval,
												  maxXDCCoordinationTime,
												  maxConsistencyGroupDrain, 
												  deviceAddress);
				}
				else if ((flags.getCommand() == 22) ||
						 (flags.getCommand() == 23) ||
						 (flags.getCommand() == 24))
				{
					/*
					 * Run Pause/Terminate.
					 */
					flags.addOption(flags.getCommand());
					// Code 24 also carries option 23 in the options array.
					if (flags.getCommand() == 24)
					{
						flags.addOption(23);
					}
					command = new PauseTerminateAXDC(flags.getAllOptionsArray(),
													 masterBoxName,
													 masterLSS,
													 masterSSIDArr,
													 slaveBoxNameArr,
													 slaveLSSArr,
													 slaveSSIDArr,
													 sessionNumber, 
													 deviceAddress);

				}
				else
				{
					CommandResult theResult = new CommandResult("IWNH1217E", new String[] {Integer.toString(flags.getCommand())});
					HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
					return theResult;			
				}			
			}
			catch (CommandCreationException ex)
			{
				CommandResult theResult = new CommandResult("IWNH1551E", new String[] {ESSElementCreator.getLssElementID(masterESS, masterLSS), getHardwareLocationAlias(), ex.getMessage()});
				HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).toString());
				return theResult;
			}
			
			commandRuntime1 = System.currentTimeMillis();
			ccwResult = apiClient.invokeCommand(command);
			commandRuntime2 = System.currentTimeMillis();
			
			/*
			 * Check for Long Busy Redrive.
			 */
			ESSCommandBuffer ecb = new ESSCommandBuffer();
			// A null or empty list ends the loop. Any other non-zero return code with no long-busy
			// volumes is therefore final, with no retry.
			List<Integer> volumesWithLongBusy = ecb.extractVolumesWithLongBusySense(ccwResult);
			if (null == volumesWithLongBusy || volumesWithLongBusy.size() == 0)
			{
				break;
			}

			// A cluster LSS redrive reloads the cluster LSS configuration before the next attempt
			// reuses the same box names and device address.
			if (ecb.isClusterLSSRedrive())
			{
				runClusterLSSConfig();
			}
			try
			{
				// An InterruptedException is only logged, and the loop goes on to the next
				// attempt.
				sleep(2000);
			}
			catch (InterruptedException e)
			{
				HWLog.log.exception(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", e);
			}
		}
		
		// This assert is checked only when assertions are enabled. Without them, a null here fails
		// at getReturnCode.
		assert(ccwResult!=null);
		
		StringBuffer	returnCodeTracer = new StringBuffer();
		CommandResult theResult = new CommandResult();
		
		/*
		 * Check Return Code
		 */
		if (ccwResult.getReturnCode() != 0)
		{
			/*
			 * Set Return code back to caller.
			 */
			theResult.setCommandReturnCode(ccwResult.getReturnCode());
			
			byte[] senseData = ccwResult.getSenseData(deviceAddress);
			
			setMessageKey(theResult, ccwResult.getReturnCode(), ESSElementCreator.getLssElementID(masterESS, masterLSS), senseData);
			
			String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
			
			theResult.setStringReturnCode(senseDataStr);
			theResult.setByteArrayReturnInfo(senseData);
			returnCodeTracer.append(senseDataStr).append('|');

		}
				
		// CommandRuntime covers only the last attempt, not the sleeps or the earlier attempts.
		HWLog.log.exit(this, "manageAsyncPPRC(ManageAsyncPPRCFlags)", new StringBuffer(traceBuffer.toString()).append(", Result=").append(theResult).append(", CommandRuntime=").append((commandRuntime2-commandRuntime1)).append(", ReturnCodes=").append(returnCodeTracer).toString());
		return theResult;
		
	}
			
}
