package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.events.PathChangeBulkEvent;
import com.ibm.csm.common.hw.events.PathChangeEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.ess.db.ESSPathManagement;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.ESSFeatureCodeService;
import com.ibm.csm.server.hw.lic.ess.EightPortFeatureCodeService;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSBaseDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.PathEstablish;
import com.ibm.ess.api.command.PathRemove;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC {

	private ESSAPIClient apiClient;

	private ESSPathMatchingProcessor pathMatchingProcessor;

	private ESSPathStateProcessor pathStateProcessor;

	// represents two things
	// 1) we cannot have path related changes occur while query the state of paths, at the same time we must allow multiple
	// queries to
	// occur at the same time.
	// 2) we cannot have path related changes occur while making path related changes
	final private ReentrantReadWriteLock pathLock = new ReentrantReadWriteLock();

	public CommandResult pathCommand( PathFlags flags, ESSPathIdentification thePath )
	{
		final String METHOD = "pathCommand(PathFlags, ESSPathIdentification)";

		StringBuffer buffer = new StringBuffer();
		buffer.append( "(" ).append( getHardwareLocation() ).append( ") Command Information: thePath=" ).append(
				thePath.getPathString() ).append( ", flags= " ).append( flags.toString() );
		Log.entry( this, METHOD, buffer.toString() );

		// The result to be returned to the caller
		CommandResult theResult = new CommandResult();

		// The write lock keeps out all path queries and every other path change until the finally
		// block releases it. It is held across the hardware command, the retry waits and the
		// database update.
		pathLock.writeLock().lock();

		String establishPathForSessName = flags.getSessionName();
		String establishPathForSeqName = flags.getSequenceName();
		
		try
		{
			long totalTime = 0;
			int deviceAddress = 0;
			CCWReturn ccwResult = null;
			
			// Every attempt looks up the device address, decides the CG option, resolves SSIDs and
			// rebuilds the command again. If all attempts stay long busy, the last ccwResult is
			// still judged below.
			for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++)
			{
				Log.debug(this, METHOD, "retryAttempt: " + retryAttempt);
				deviceAddress = getESSStateMonitor().findLssDeviceAddress( thePath.getSourceBoxName(),
						thePath.getSourceLSS(), this );
				// A negative address means no device exists on the source LSS to carry the
				// command, so the method fails before anything is sent.
				if ( deviceAddress < 0 )
				{
					// could not find a device to issue the command to, so return a failure result
					theResult = new CommandResult( "IWNH1552E", new String[] {
							ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), thePath.getSourceLSS() ),
							getHardwareLocationAlias() } );

					Log.exit( this, METHOD, buffer + ", Result=" + theResult );

					return theResult;
				}

				// link type option: 3 for path type 1, otherwise 2
				if ( thePath.getPathType() == 1 )
				{
					flags.addOption( 3 );
				}
				else
				{
					flags.addOption( 2 );
				}
				
				// if no controlgroup bit (option 1) has been explicitly set and this is not a remove (command 0), check it out ...
				if (!flags.hasOption(1) && flags.getCommand() != 0) 
				{
					Log.info(this, "pathCommand", "Path being created is specifying no CG bit -> sourceBox: " + thePath.getSourceBoxName() + " sourceLSS: " 
							+ thePath.getSourceLSS() + " targetBox: " + thePath.getTargetBoxName() + " targetLSS: " + thePath.getTargetLSS());

					// lookup the drivers using the paths between this source and target lss
					String driverQ1 = "%:" + thePath.getSourceBoxName() + "%:" + thePath.getSourceLSS() + "::%" + thePath.getTargetBoxName() + "%:" + thePath.getTargetLSS();
					// The second pattern swaps source and target, so drivers are found whichever
					// way their sequence runs. For source box B1 LSS 4 and target box B2 LSS 5,
					// the patterns are "%:B1%:4::%B2%:5" and "%:B2%:5::%B1%:4".
					String driverQ2 = "%:" + thePath.getTargetBoxName() + "%:" + thePath.getTargetLSS() + "::%" + thePath.getSourceBoxName() + "%:" + thePath.getSourceLSS();
					Collection<DriverLocal> driverCollection = Repository.driver.findAllDrivers(driverQ1, driverQ2);
					boolean needCGOn = false;

					// The scan stops at the first driver that needs the CG bit. An exception from
					// one driver is logged and that driver is skipped, so it cannot block the path
					// command.
					for (DriverLocal driver : driverCollection) {
						try {
							// if driver is in the same session/seq as the path being established, it should not prevent 
							// the other drivers and paths from having the CG turned on ...
							StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(driver.getSessionName());
							// A driver in the same session and sequence as the path being
							// established never forces the CG bit on.
							boolean thisDriver = isDriverInSameSessionAndSequence(driver, establishPathForSessName, establishPathForSeqName);
							
							// there is a driver currently using this path -- check out if we need to turn the cg bit on
							if (!thisDriver)
							{	
								// Only sequences that still have shadowing pairs and a base copy
								// type of "MM" or "HSIB" can require the CG bit.
								SequenceInfo si = sm.getSequenceInfo(driver.getSequenceName());
								if (si != null && Repository.pair.findNumPairsInSequenceByShadowing(driver.getSessionName(), driver.getSequenceName(), true)>0)
								{
									if ("MM".equals(si.getBaseCopyType()) || "HSIB".equals(si.getBaseCopyType()))
									{
										boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(driver.getSessionName(), driver.getSequenceName());
										ESSBaseDriver ebd = (ESSBaseDriver) driver.getCgInfo();
										
										// With sequenceDirection true, the driver's source must
										// match this path's source. With it false, the sequence
										// runs reversed, so the driver's source is compared with
										// this path's target.
										if ((sequenceDirection && ebd.compareSourceBoxAndLSS(thePath.getSourceBoxName(), thePath.getSourceLSS())) ||
												(!sequenceDirection && ebd.compareSourceBoxAndLSS(thePath.getTargetBoxName(), thePath.getTargetLSS())))
										{
											Log.info(this, "pathCommand", "we found a driver that requires the cg bit: " + 
													driver.getSessionName() + ":" + driver.getDriverName());
											needCGOn = true;
											break;
										}
									}
								}
							}
						} catch (Exception e) {
							Log.exception(this, "exception processing drivers to determine cg setting for path", e);
						}
					}
					
					if (needCGOn)
						flags.addOption(1);
				}
				
				/*
				 * Check with SSID Resolution Service for SSID changes
				 */
				String sourceBoxName = thePath.getSourceBoxName();
				int sourceLSS = thePath.getSourceLSS();
				int currentSourceSSID = thePath.getSourceSSID();
				// The resolved SSIDs are written back into thePath, so the caller's object carries
				// them after the call. They are also what the command and the database update use.
				int resolvedSourceSSID = resolveSSIDAcrossClients(sourceBoxName, sourceLSS, currentSourceSSID);
				thePath.setSourceSSID(resolvedSourceSSID);
				
				String targetBoxName = thePath.getTargetBoxName();
				int targetLSS = thePath.getTargetLSS();
				int currentTargetSSID = thePath.getTargetSSID();
				int resolvedTargetSSID = resolveSSIDAcrossClients(targetBoxName, targetLSS, currentTargetSSID);
				thePath.setTargetSSID(resolvedTargetSSID);
				
				CCWBuffer command = null;
				// build the command buffer based on the command type in the path flags (1 = establish, 0 = remove)
				try
				{
					if ( flags.getCommand() == 1 )
					{
						int[] sourcePorts = thePath.getPathSourcePorts();
						if ( sourcePorts == null || sourcePorts.length == 0 )
						{
							// An establish without source ports goes to the matching processor,
							// and its result is returned as is. The retry loop, database update
							// and event posting here are skipped.
							return pathMatchingProcessor.establishPath( flags, thePath );
						}
	
						// The eight-port conversion runs on this copy, and the establish command
						// takes its target ports from the copy rather than from thePath.
						ESSPathIdentification modifiedPath = new ESSPathIdentification( thePath );
						
						handleEightPortSupport(modifiedPath);
	
						// Build the command.
						command = new PathEstablish( flags.getAllOptionsArray(), Long.parseLong( modifiedPath
								.getSourceWWNN() ), modifiedPath.getSourceLSS(), modifiedPath.getSourceSSID(), Long
								.parseLong( modifiedPath.getTargetWWNN() ), modifiedPath.getTargetLSS(), modifiedPath
								.getTargetSSID(), sourcePorts, modifiedPath.getPathTargetPorts(), deviceAddress );
					}
					else if ( flags.getCommand() == 0 )
					{
						command = new PathRemove( flags.getAllOptionsArray(), Long
								.parseLong( thePath.getSourceWWNN() ), thePath.getSourceLSS(), thePath.getSourceSSID(), Long
								.parseLong( thePath.getTargetWWNN() ), thePath.getTargetLSS(), thePath.getTargetSSID(), deviceAddress );
					}
					else
					{
						// Any command other than 1 or 0 is rejected before anything is sent to the
						// hardware.
						theResult = new CommandResult( "IWNH1217E", new String[] { Integer.toString( flags
								.getCommand() ) } );
	
						Log.exit( this, METHOD, buffer + ", Result=" + theResult );
	
						return theResult;
					}
				}
				catch (CommandCreationException ex)
				{
					// if there is any problem with the CCWBuffer itself, e.g. invalid source or target wwnn,
					// won't have a return code and will need to throw an exception, so catch it ...
					theResult = new CommandResult( "IWNH1551E", new String[] { thePath.toString(),
							getHardwareLocationAlias(),
							ex.getMessage() } );
					Log.exit( this, METHOD, buffer + ", Result=" + theResult);
					return theResult;
				}
	
				long commandRuntime1 = System.currentTimeMillis();
	
				// Issue the command.
				ccwResult = apiClient.invokeCommand(command);
	
				long commandRuntime2 = System.currentTimeMillis();
				// Runtime adds up over all attempts and excludes the sleeps, so the logged
				// CommandRuntime covers only hardware time.
				totalTime += (commandRuntime2 - commandRuntime1);
				
				ESSCommandBuffer ecb = new ESSCommandBuffer();
				
				// extract the device addresses that have long busy on them
				List<Integer> volumesWithLongBusy = ecb.extractVolumesWithLongBusySense(ccwResult);
				// A null or empty list means no device reported long busy, so this attempt's
				// result is final.
				if (null == volumesWithLongBusy || volumesWithLongBusy.size() == 0)
				{
					// if we don't have long busy on any of the devices within this command
					// get out of this for loop and proceed
					break;
				} else
				{
					// When the sense data asks for a cluster LSS redrive, the configuration is
					// rerun before the next attempt.
					if (ecb.isClusterLSSRedrive())
					{
						runClusterLSSConfig();
					}
					// else we know we have a longbusy response
					// so sleep for 2 seconds and try again ...
					try
					{
						// An interruption only cuts the wait short. The loop still goes on to the
						// next attempt.
						this.sleep(2000);
					} catch (InterruptedException e)
					{
						Log.exception(this, METHOD, e);
					}
				}
			}
			
			StringBuffer returnCodeTracer = new StringBuffer();
			
			// if there is any failure anywhere, then return at this point and not update the database since
			// we do not know what has failed
			if (ccwResult != null && ccwResult.getReturnCode() != 0)
			{
				// With a nonzero return code, the database is not touched and no event is posted,
				// because it is unknown what part failed. The sense data is read for the single
				// device the command was addressed to.
				theResult.setCommandReturnCode(ccwResult.getReturnCode());
	
				// single server addressable
				byte[] senseData = ccwResult.getSenseData(deviceAddress);
	
				// set the message key based on the return code from the server command
				setMessageKey(theResult, ccwResult.getReturnCode(), thePath.toString(), senseData);
	
				String senseDataStr = ccwResult.getSenseDataString(deviceAddress);
				theResult.setStringReturnCode(senseDataStr);
				theResult.setByteArrayReturnInfo(senseData);
	
				returnCodeTracer.append(senseDataStr).append('|');
			}
			else 
			{
				// Only commands 1 and 0 reach this point. Command 1 records and announces an
				// establish, and command 0 destroys the database path and posts event 2.
				if (flags.getCommand() == 1)
				{
					// A database failure here is only logged. The establish is still reported as
					// successful and the event is still posted.
					try
					{
						// update the information for the initial establish.
						ESSPathManagement.updatePath( thePath, this.getHardwareLocation(), true );
					}
					catch ( Exception ex )
					{
						Log.error( this, METHOD, new StringBuffer("Unable to update the path in the database: ").append(ex.getMessage()).toString() );
						Log.exception( this, METHOD, ex );
					}
		
					// Publish the path change event (1 = established).
					EventService.postEvent( new PathChangeBulkEvent( new PathChangeEvent[] { new PathChangeEvent(
							1, thePath, thePath.getNumberOfPaths() ) } ) );
		
					// Set the 'success' message.
					theResult.setMsgKey( "IWNH1620I" );
					// The first insert is the number of source ports, so 4 source ports give "4".
					theResult.setInserts( new String[] { Integer.toString( thePath.getPathSourcePorts().length ),
							ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), thePath.getSourceLSS() ),
							ESSElementCreator.getLssElementID( thePath.getTargetBoxName(), thePath.getTargetLSS() ) } );
				}
				else
				{
					// remove the path from the database
					ESSPathManagement.destroyPath(thePath, this.getHardwareLocation());
		
					// Publish the path change event (2 = destroyed).
					EventService.postEvent( new PathChangeBulkEvent( new PathChangeEvent[] { new PathChangeEvent(
							2, thePath, thePath.getNumberOfPaths() ) } ) );
		
					// Set the 'success' message.
					theResult.setMsgKey( "IWNH1621I" );
					theResult.setInserts( new String[] {
							ESSElementCreator.getLssElementID( thePath.getSourceBoxName(), thePath.getSourceLSS() ),
							ESSElementCreator.getLssElementID( thePath.getTargetBoxName(), thePath.getTargetLSS() ) } );
				}
			}
	
			Log.exit( this, METHOD, buffer + ", Result=" + theResult + ", CommandRuntime=" + totalTime + ", ReturnCodes=" + returnCodeTracer);
	
			return theResult;
			
		} finally { 
			// release the write lock
			pathLock.writeLock().unlock();
		}
	}

	/**
	 * Returns true only when both the session name and the sequence name match. A null driver
	 * counts as not matching.
	 */
	private boolean isDriverInSameSessionAndSequence(DriverLocal driver, String establishPathForSessName, String establishPathForSeqName) {
		if (driver == null)
			return false;
		
		if ((driver.getSessionName().equals(establishPathForSessName)) && driver.getSequenceName().equals(establishPathForSeqName))
			return true;
		return false;
	}

	/**
	 * Configurable attempt count with a default of 10. Each long-busy attempt is followed by a
	 * 2000 ms wait, including the last one, so 10 long-busy attempts add about 20 s of waiting on
	 * top of command time.
	 */
	public static int MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.ess.longbusy.retry.attempts", 10);
	/**
	 * Rewrites the target ports only when the target is found in the element catalog, its
	 * manufacturer is "IBM", and the source box lacks the eight-port feature code. In every other
	 * case the ports are left as they are.
	 */
	private void handleEightPortSupport(ESSPathIdentification thePath)
	{
		final String METHOD = "handleEightPortSupport()";
		Log.entry(this, METHOD);
		
		int[] targetPorts = thePath.getPathTargetPorts();
		FeatureCodeServiceLocator serviceLocator = FeatureCodeServiceLocator.getInstance();
		
		//determine box type for target
		String realName = ESSElementCreator.getEssElementID(thePath.getTargetBoxName());
		ElementCatalogResult res = ECMgr.getInstance().getElement(realName, false);
		// If the catalog lookup fails or returns nothing, the ports are sent unchanged.
		if (res.isSuccessful() && 
				res.getEntities().length > 0)
		{
			// only IBM targets are checked against the source's feature codes
			if ("IBM".equals(((Element)res.getEntities()[0]).getManufacturer()))
			{
		
				// check the source and see if the feature code is installed
				ESSFeatureCodeService featureCodeService = (ESSFeatureCodeService) serviceLocator
						.getFeatureCodeService(thePath.getSourceBoxName());
				
				// if the 8-port switch is not on ...
				if (!featureCodeService.isFeatureCodeInstalled(new EightPortFeatureCodeService()))
				{
					// convert any target port whose low nibble is above 3
					for (int tgtIndex = 0; tgtIndex < targetPorts.length; tgtIndex++)
					{
						int targetPort = targetPorts[tgtIndex];
						
						// Only ports whose low nibble is 4 to F are moved. For example 0x0005 +
						// 0x7fc = 0x0801 and 0x0004 becomes 0x0800, while 0x0003 stays unchanged.
						if ((targetPort & 0xF) > 3)
						{
							// port is in the upper half, offset it by 0x7fc
							targetPorts[tgtIndex] = targetPort + 0x7fc;
							Log.debug(this, METHOD, "Converted port at index " + tgtIndex + " number " + Integer.toHexString(targetPort)
									+ " to " + targetPorts[tgtIndex]);
						}
						else
						{
							targetPorts[tgtIndex] = targetPort;
						}
					}

					// set the new target port information back into the pathIdentification object
					thePath.setPathPorts(thePath.getPathSourcePorts(), targetPorts);
				}
			}
			else
			{
				Log.debug(this, METHOD, "Manufacturer was: " + ((Element)res.getEntities()[0]).getManufacturer());
			}
		}
		
		Log.exit(this, METHOD);
	}

	/*
	 * No longer supported; always returns an error result.
	 */
	@Deprecated
	public CommandResult pathCommand( PathFlags flags, String sourceBoxName, ESSPathIdentification[] thePaths )
	{
		return new CommandResult( "IWNH1006E", new String[] { "pathCommand" } );
	}

	/**
	 * Takes no pathLock, so this single-path query can run while a path command is in progress.
	 */
	public ESSPathStateResult queryPathState( ESSPathIdentification thePath )
	{
		HWLog.log.entry(this, "queryPathState(ESSPathIdentification)",
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering parameters: thePath=")
				.append(thePath.getPathString()).toString() );

		long commandRuntime1 = System.currentTimeMillis();

		ESSPathStateResult theResult = pathStateProcessor.queryPathState( thePath );
				
		// write out the list of any paths as a trace buffer
		StringBuffer pathTraceResult = new StringBuffer();
		
		ESSPathIdentification[] pathList = theResult.getThePaths();
		
		if (pathList != null)
			for (int i=0; i < pathList.length; i++)
				pathTraceResult.append(pathList[i].getPathString()).append("|");

		HWLog.log.exit( this, "queryPathState(ESSPathIdentification)",
				new StringBuffer("(").append(getHardwareLocation()).append(") Exiting parameters: thePath=")
				.append(thePath.toString()).append(", Resulting Paths=").append(pathTraceResult.toString())
				.append(", theResult=").append(theResult).append("; runtime=").append(System.currentTimeMillis() - commandRuntime1).toString() );
		
		return theResult;
	}
	
	/**
	 * Like queryPathState, this takes no pathLock.
	 */
	public ESSPathStateResult queryPathStateESSNI( String connectionLocation, ESSPathIdentification thePath )
	{
		final String METHOD = "queryPathStateESSNI";
		HWLog.log.entry( this, METHOD, 
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering parameters: thePath=")
				.append(thePath.getPathString()).append(", connectionLocation=").append(connectionLocation).toString() );

		long commandRuntime1 = System.currentTimeMillis();

		ESSPathStateResult theResult = pathStateProcessor.queryPathStateESSNI( connectionLocation, thePath );

		// write out the list of any paths as a trace buffer
		StringBuffer pathTraceResult = new StringBuffer();
				
		ESSPathIdentification[] pathList = theResult.getThePaths();

		if (pathList != null)
			for (int i=0; i < pathList.length; i++)
				pathTraceResult.append(pathList[i].getPathString()).append("|");
		
		HWLog.log.exit( this, METHOD,
				new StringBuffer("(").append(getHardwareLocation()).append(") Exiting parameters: thePath=")
				.append(thePath.toString()).append(", Resulting Paths=").append(pathTraceResult.toString())
				.append(", theResult=").append(theResult).append("; runtime=").append(System.currentTimeMillis()-commandRuntime1).toString() );
		
		return theResult;
	}
	
	/**
	 * The read lock lets several queries run together, but each one waits while pathCommand holds
	 * the write lock.
	 */
	public ESSPathStateResult queryAllPaths()
	{
		HWLog.log.entry( this, "queryAllPaths()",
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering Method to query all paths").toString() );
			
		// represents two things
		// 1) we cannot have path related changes occur while query the state of paths, at the same time we must allow multiple queries to occur at the same time.
		// 2) we cannot have path related changes occur while making path related changes
		pathLock.readLock().lock();
		
		try {
		
			ESSPathStateResult theResult = pathStateProcessor.queryAllPaths();
			
			int pathLen = 0;
			StringBuffer pathTraceResult = new StringBuffer();
			if (theResult.getThePaths() != null)
			{
				pathLen = theResult.getThePaths().length;
				for (int i = 0; i < pathLen; i++)
				{
					// Null entries in the result are skipped when building the trace.
					if (theResult.getThePaths()[i] != null)
						pathTraceResult.append(theResult.getThePaths()[i].getPathString()).append("|");
				}
			}
			
			HWLog.log.exit( this, "queryAllPaths()",
					new StringBuffer("(").append(getHardwareLocation()).append(") Exiting Method with ").append(pathLen)
					.append(" paths; ").append(", Resulting Paths=").append(pathTraceResult.toString())
					.append(", TheResult=").append(theResult).toString() );
			return theResult;
			
		} finally {
			pathLock.readLock().unlock();
		}
	}
	
	public ESSPathStateResult queryAllPaths(int sourceLSS) {
		HWLog.log.entry( this, "queryAllPaths(int)",
				new StringBuffer("(").append(getHardwareLocation()).append(") Entering Method to query all paths: sourceLSS=").append(sourceLSS).toString() );
		
		// represents two things
		// 1) we cannot have path related changes occur while query the state of paths, at the same time we must allow multiple queries to occur at the same time.
		// 2) we cannot have path related changes occur while making path related changes
		pathLock.readLock().lock();
		
		try {
			ESSPathStateResult theResult = pathStateProcessor.queryAllPaths(sourceLSS);
			
			int pathLen = 0;
			StringBuffer pathTraceResult = new StringBuffer();
			
			if (theResult.getThePaths() != null)
			{
				pathLen = theResult.getThePaths().length;
				for (int i = 0; i < pathLen; i++)
				{
					if (theResult.getThePaths()[i] != null)
						pathTraceResult.append(theResult.getThePaths()[i].getPathString()).append("|");
				}
			}
			
			HWLog.log.exit( this, "queryAllPaths(int)",
					new StringBuffer("(").append(getHardwareLocation()).append(") Exiting Method with ").append(pathLen)
					.append(" paths; sourceLSS=").append(sourceLSS).append(", Resulting Paths=")
					.append(pathTraceResult.toString()).append(", TheResult=").append(theResult).toString() );
			
			return theResult;
		
		} finally {
			pathLock.readLock().unlock();
		}
	}
	
	@Override
	public GenericPathStateResult queryAllGenericPaths() 
	{
		HWLog.log.entry( this, "queryAllGenericPaths()",
				new StringBuffer("(").append(getHardwareLocation()).append(")) Entering Method...").toString() );

		// This message key and its inserts are only a starting value. Both are replaced by those
		// of the ESS query result.
		GenericPathStateResult theResult = new GenericPathStateResult("IWNH1000I", new String[0]);
		
		// lock them down;
		pathLock.readLock().lock();
		
		try
		{
			ESSPathStateResult essPathResult = pathStateProcessor.queryAllPaths();

			// get the list of ess paths
			ESSPathIdentification[] thePaths = essPathResult.getThePaths();

			int numberPathsReturned = 0;
			if (thePaths != null)
			{
				int arrLen = thePaths.length;
				List<GenericPathIdentification> genPathList = new ArrayList<GenericPathIdentification>(arrLen);
				
				for (int i = 0; i < arrLen; i++)
				{
					if (thePaths[i] != null)
						genPathList.addAll(Arrays.asList(ESSPathStateProcessor.buildGenericPath(thePaths[i])));
				}
				
				
				numberPathsReturned = genPathList.size();
				// generate paths as a list of generic paths
				theResult.setThePaths(genPathList.toArray(new GenericPathIdentification[numberPathsReturned]));
			}
			
			// copy the message key and inserts of the ess result
			theResult.setMsgKey( essPathResult.getMsgKey() );
			theResult.setInserts( essPathResult.getInserts() );

			// add the failure results into this output ...
			ESSPathStateResult[] failureReports = essPathResult.getTheResults();
			if (failureReports != null)
			{
				int arrLen = failureReports.length;
				List<GenericPathStateResult> failureList = new ArrayList<GenericPathStateResult>(arrLen);
				
				for (int i = 0; i < arrLen; i++)
				{
					// Each failure report keeps only its message key and inserts.
					GenericPathStateResult failureResult = new GenericPathStateResult(failureReports[i].getMsgKey(), failureReports[i].getInserts());
					failureList.add(failureResult);
				}
								
				theResult.setFailureReport(failureList.toArray(new GenericPathStateResult[arrLen]));
			}
			
			HWLog.log.exit( this, "queryAllGenericPaths()",
					new StringBuffer("(").append(getHardwareLocation()).append(") TheResult=").append(theResult).toString() );
		}
		finally
		{
			// release the read lock
			pathLock.readLock().unlock();
		}
			
		return theResult;
	}
	
}
