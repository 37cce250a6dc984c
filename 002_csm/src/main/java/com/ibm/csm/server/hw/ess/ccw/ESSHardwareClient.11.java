package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSSGCConsistencyGroup;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.results.CCWBufferResult;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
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
import com.ibm.ess.api.command.result.CheckinCGResult;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.SGCVolumeQuery;
import com.ibm.ess.api.query.result.SGCVolumeQueryResult;

/**
 * Implementation of HardwareClient for the ESS.
 */
public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC {

	/** Number of attempts to retry a long busy status. */
	public static int MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get( "csm.server.ess.longbusy.retry.attempts", 10 );

	/** The CCW communication client that will interact with the command result sets. */
	private ESSAPIClient apiClient;

	/**
	 * Issue a PPRC set characteristic command.
	 * @param flags the {@link PPRCSetCharacteristicsFlags}
	 * @param sourceBoxName the name of the source box
	 * @param sourceLogicalSubsystem the source logical subsystem
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @param targetBoxName the name of the target box
	 * @param targetLogicalSubsystem the target logical subsystem
	 * @param targetVolumeID the target volumes for which the command should be issued
	 * @return {@link CommandResult}
	 * @throws CSMException - Thrown if the command could not be issued due to communication issues or a failure on
	 *         the ESS
	 */
	public CommandResult setCharacteristicCommand( PPRCSetCharacteristicsFlags flags, String sourceBoxName, int sourceLogicalSubsystem,
			int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem, int targetVolumeID[] ) throws CSMException {
		final String METHOD = "setCharacteristicCommand";

		int arrLen = sourceVolumeID.length;
		CommandResult theResult;
		StringBuffer sourceVolumes = new StringBuffer(), targetVolumes = new StringBuffer(), traceBuffer;
		// Target volumes are indexed by the source array's length, so the target array must be at
		// least as long as the source array.
		for (int i = 0; i < arrLen; i++) {
			sourceVolumes.append( '[' ).append( i ).append( "]=" ).append( sourceVolumeID[i] ).append( ',' );
			targetVolumes.append( '[' ).append( i ).append( "]=" ).append( targetVolumeID[i] ).append( ',' );
		}

		traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() ).append( ") Command Information: sourceBoxName=" ).append( sourceBoxName ).append( ", sourceLogicalSubsystem=" )
				.append( sourceLogicalSubsystem ).append( ", targetBoxName=" ).append( targetBoxName ).append( ", targetLogicalSubsystem=" ).append( targetLogicalSubsystem ).append( ", sourceVolumeID=" )
				.append( sourceVolumes.toString() ).append( ", targetVolumeID=" ).append( targetVolumes.toString() ).append( ", flags=" ).append( flags.toString() );

		HWLog.log.entry( this, METHOD, traceBuffer.toString() );

		// Live CCW
		ESSConfig essBitmap = getESSConfig();
		int volDeviceType = getVolumeDeviceType( essBitmap, sourceBoxName, sourceLogicalSubsystem );
		// A negative device type means the source LSS was not found in the configuration. Nothing
		// is sent to the hardware in that case.
		if (volDeviceType < 0) {
			theResult = new CommandResult( "IWNH1039E", new String[] { ESSElementCreator.getLssElementID( sourceBoxName, sourceLogicalSubsystem ), getHardwareLocationAlias() } );
			HWLog.log.exit( this, METHOD, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
			return theResult;
		}
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType( volDeviceType );

		long commandRuntime1, commandRuntime2, totalRuntime = 0;
		PPRCResult ccwResult;
		ESSCommandBuffer commandBuffer = new ESSCommandBuffer( sourceBoxName, sourceLogicalSubsystem, 0, sourceVolumeID, targetBoxName, targetLogicalSubsystem, 0, targetVolumeID );
		CCWBuffer command;
		// If the configured limit is 0 or less, no command is issued and the results are analyzed
		// from an empty buffer.
		for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			HWLog.log.info( this, METHOD, "retryAttempt: " + retryAttempt );

			command = null;
			try {
				// Each attempt rebuilds the command from the buffer's current source and target
				// lists, so a retry can carry fewer volumes than the first attempt.
				command = ESSCcwBuilder.setCharacteristicCommand( flags, sourceBoxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(), targetBoxName, targetLogicalSubsystem,
						commandBuffer.getTargetVolumeID(), ccwLssDeviceType );
			} catch (CommandCreationException ex) {
				theResult = new CommandResult( "IWNH1551E",
						new String[] { ESSElementCreator.getLssElementID( sourceBoxName, sourceLogicalSubsystem ) + "-" + ESSElementCreator.getLssElementID( targetBoxName, targetLogicalSubsystem ),
								getHardwareLocationAlias(), ex.getMessage() } );
				HWLog.log.exit( this, METHOD, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
				return theResult;
			}
			// A null command from the builder is reported under the flags' command code.
			if (null == command) {
				theResult = new CommandResult( "IWNH1217E", new String[] { Integer.toString( flags.getCommand() ) } );
				HWLog.log.exit( this, METHOD, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
				return theResult;
			}

			commandRuntime1 = System.currentTimeMillis();
			ccwResult = (PPRCResult) apiClient.invokeCommand( command );
			commandRuntime2 = System.currentTimeMillis();
			// The total counts only time spent in invokeCommand, not the waits between attempts.
			totalRuntime += (commandRuntime2 - commandRuntime1);

			// The last attempt records its results with addResultsForce because no later attempt
			// will follow. With a limit of 1, the first attempt is already the last.
			if (retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS - 1) {
				commandBuffer.addResults( ccwResult );
			} else {
				commandBuffer.addResultsForce( ccwResult );
			}
			// The loop stops as soon as no volumes remain. Otherwise it waits 2 seconds, even
			// after the last attempt, so the default 10 attempts can add about 20 seconds of
			// waiting.
			if (commandBuffer.getRemainingSize() == 0) break;

			if (commandBuffer.isClusterLSSRedrive()) {
				runClusterLSSConfig();
			}
			// wait a quick short time before trying the command again
			try {
				sleep( 2000 );
			} catch (InterruptedException ieException) {
				// An interrupt is only logged. The retry loop keeps going.
				HWLog.log.exception( this, METHOD, ieException );
			}

		} // for-retryAttempt

		StringBuffer returnCodeTracer = new StringBuffer();
		// The outcome is analyzed from the returns collected across all attempts, not from the
		// last invocation alone.
		theResult = analyzeCCWResults( commandBuffer.getCcwReturn(), sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null );

		HWLog.log.exit( this, METHOD, new StringBuffer( "Result=" ).append( theResult.toString() ).append( ", CommandRuntime=" ).append( totalRuntime ).append( ", Trace=" )
				.append( traceBuffer.toString() ).append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
		return theResult;
	}

	/**
	 * Issue a Safeguarded Copy check-in consistency group command.
	 * @param flags the {@link SGCFlags}
	 * @param boxName the name of the box on which the command should be issued
	 * @param sourceLogicalSubsystem the source logical subsystem on which the command should be issued
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @param ccws prebuilt CCWs to issue, or null to build them
	 * @param sequence the backup ID
	 * @param prepCCW true if CCWs are being prepped, consinstent with false being execution
	 * @return {@link CommandResult}
	 */
	public CommandResult checkinCGCommand( SGCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID, CCWBuffer ccws, int sequence, boolean prepCCW ) {
		// This delegates with target LSS 0 and no target volumes.
		return checkinCGCommand( flags, boxName, sourceLogicalSubsystem, sourceVolumeID, 0, null, ccws, sequence, prepCCW );
	}

	/**
	 * Issue a Safeguarded Copy check-in consistency group command.
	 * @param flags the {@link SGCFlags}
	 * @param boxName the name of the box on which the command should be issued
	 * @param sourceLogicalSubsystem the source logical subsystem on which the command should be issued
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @param targetLogicalSubsystem the target logical subsystem on which the command should be issued
	 * @param targetVolumeID the target volumes for which the command should be issued
	 * @param ccws prebuilt CCWs to issue, or null to build them
	 * @param sequence the backup ID
	 * @param prepCCW true if CCWs are being prepped, consinstent with false being execution
	 * @return {@link CommandResult}
	 */
	public CommandResult checkinCGCommand( SGCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID, int targetLogicalSubsystem, int targetVolumeID[], CCWBuffer ccws, int sequence,
			boolean prepCCW ) {
		final String METHOD = "checkinGGCommand";
		final String PARMS = "(SGCFlags,String,int,int[],int,int[],CCWBuffer,int,boolean)";

		int arrLen = sourceVolumeID.length;
		long commandRuntime1, commandRuntime2, totalRuntime = 0;
		CommandResult theResult;
		StringBuffer sourceVolumes = new StringBuffer();
		StringBuffer targetVolumes = new StringBuffer();
		for (int i = 0; i < arrLen; i++) {
			sourceVolumes.append( '[' ).append( i ).append( "]=" ).append( sourceVolumeID[i] ).append( ',' );
			// Target volumes may be null here. When they are present, the array must be at least
			// as long as the source array.
			if (targetVolumeID != null) {
				targetVolumes.append( '[' ).append( i ).append( "]=" ).append( targetVolumeID[i] ).append( ',' );
			}
		}
		StringBuffer traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() ).append( ") Command Information: boxName=" ).append( boxName ).append( ", sourceLogicalSubsystem=" )
				.append( sourceLogicalSubsystem ).append( ", targetLogicalSubsystem=" ).append( targetLogicalSubsystem ).append( ", sourceVolumeID=" ).append( sourceVolumes.toString() )
				.append( ", targetVolumeID=" ).append( targetVolumes.toString() ).append( ", flags=" ).append( flags.toString() ).append( ", ccws Passed IN=" ).append(
						(null==ccws)?"No":"Yes"
						).append( ", backupID IN=" ).append( sequence );
		Log.entry( this, METHOD + PARMS, traceBuffer.toString() );

		// option 18 selects bitmap usage
		ESSCommandBuffer commandBuffer = new ESSCommandBuffer( boxName, sourceLogicalSubsystem, 0, sourceVolumeID, boxName, targetLogicalSubsystem, 0, targetVolumeID, flags.hasOption( 18 ) );
		if (flags.hasOption( 18 )) {
			Log.debug( this, METHOD + PARMS, "setting bitmap in commandBuffer" );
			commandBuffer.setUsingBitmap( true );
		} else {
			Log.debug( this, METHOD + PARMS, "removing bitmap in commandBuffer" );
			commandBuffer.setUsingBitmap( false );
		}
		// Live CCW
		ESSConfig essBitmap = getESSConfig();
		int volDeviceType = getVolumeDeviceType( essBitmap, boxName, sourceLogicalSubsystem );
		// A negative device type means the LSS was not found, and the method returns before any
		// CCW is built or issued.
		if (volDeviceType < 0) {
			theResult = new CommandResult( "IWNH1039E", new String[] { ESSElementCreator.getLssElementID( boxName, sourceLogicalSubsystem ), getHardwareLocationAlias() } );
			Log.exit( this, METHOD + PARMS, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
			return theResult;
		}
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType( volDeviceType );

		// This reloads the shared static field on every call, so a changed setting also applies to
		// later setCharacteristicCommand calls made through any instance.
		MAX_LONG_BUSY_RETRY_ATTEMPTS = CSMConfiguration.get( "csm.server.ess.longbusy.retry.attempts", 10 );

		CCWBuffer command = ccws;
		CheckinCGResult ccwResult;

		for (int retryAttempt = 0; retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS; retryAttempt++) {
			if (null == command) {
				try {
					command = ESSCcwBuilder.sgcCheckinCommand( flags, boxName, sourceLogicalSubsystem, commandBuffer.getSourceVolumeID(), targetLogicalSubsystem,
					commandBuffer.getTargetVolumeID(), ccwLssDeviceType, sequence );
				} catch (CommandCreationException ex) {
					theResult = new CommandResult( "IWNH1551E", new String[] {
							ESSElementCreator.getLssElementID( boxName, sourceLogicalSubsystem ) + "-" + ESSElementCreator.getLssElementID( boxName, targetLogicalSubsystem ), getHardwareLocationAlias(),
							ex.getMessage() } );
					Log.exit( this, METHOD + PARMS, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
					return theResult;
				}
				if (null == command) {
					theResult = new CommandResult( "IWNH1217E", new String[] { Integer.toString( flags.getCommand() ) } );
					Log.exit( this, METHOD + PARMS, new StringBuffer( traceBuffer.toString() ).append( ", Result=" ).append( theResult ).toString() );
					return theResult;
				}
				// A rebuilt command is returned unissued whenever prepCCW is true. This can happen
				// on a retry even when prebuilt CCWs were passed in and already issued once.
				if (prepCCW) {
					Log.exit( this, "checkinGGCommand", "returning CCW" );
					return new CCWBufferResult( command );
				}
			}
			Log.info( this, METHOD + PARMS, "retryAttempt: " + retryAttempt );

			commandRuntime1 = System.currentTimeMillis();
			ccwResult = (CheckinCGResult) apiClient.invokeCommand( command );
			commandRuntime2 = System.currentTimeMillis();
			totalRuntime += (commandRuntime2 - commandRuntime1);

			if (retryAttempt < MAX_LONG_BUSY_RETRY_ATTEMPTS - 1) {
				commandBuffer.addResults( ccwResult );
			} else {
				commandBuffer.addResultsForce( ccwResult );
			}
			if (commandBuffer.getRemainingSize() == 0) break;

			// Only the first attempt can use the CCWs passed in. Clearing the command here makes
			// each later attempt rebuild it from the buffer's current volume lists.
			command = null;
			if (commandBuffer.isClusterLSSRedrive()) {
				runClusterLSSConfig();
			}
			// wait a quick short time before trying the command again
			try {
				sleep( 2000 );
			} catch (InterruptedException ieException) {
				Log.exception( this, METHOD + PARMS, ieException );
			}

		} // for-retryAttempt

		StringBuffer returnCodeTracer = new StringBuffer();
		theResult = analyzeCCWResults( commandBuffer.getCcwReturn(), boxName, sourceLogicalSubsystem, sourceVolumeID, null, returnCodeTracer, null );

		Log.exit( this, METHOD + PARMS, new StringBuffer( "Result=" ).append( theResult.toString() ).append( ", CommandRuntime=" ).append( totalRuntime ).append( ", Trace=" ).append( traceBuffer.toString() )
				.append( ", ReturnCodes=" ).append( returnCodeTracer ).toString() );
		return theResult;
	}

	/**
	 * Issue a query command to return information about Safeguarded Copy volumes
	 * @param boxName the name of the box on which the command should be issued
	 * @param sourceLogicalSubsystem the source logical subsystem to query
	 * @param sourceVolumeID the source volumes for which the command should be issued
	 * @return {@link QuerySGCVolumesResult}
	 */
	public QuerySGCVolumesResult querySGCVolumes( String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID ) {
		final String METHOD = "querySGCVolumes";

		long timeStamp1 = System.currentTimeMillis(), timeStamp2;
		int arrLen = sourceVolumeID.length;
		QuerySGCVolumesResult theResult;
		String queryID = HardwareLayer.createGUID();

		StringBuffer traceBuffer = new StringBuffer( "(" ).append( getHardwareLocation() ).append( ") Command Information: boxName=" ).append( boxName ).append( ", sourceLogicalSubsystem=" )
				.append( sourceLogicalSubsystem ).append( ", queryID=" ).append( queryID ).append( ", sourceVolumeID=" ).append( sourceVolumeID.toString() );
		HWLog.log.entry( this, METHOD, traceBuffer.toString() );

		ESSConfig essBitmap = ((ESSMemoryMap) getMemoryMap()).getEssBitmap();
		theResult = new QuerySGCVolumesResult();
		// There is one result slot per requested volume, at the same index as the volume.
		theResult.setTheResults( new QuerySGCVolumesResult[arrLen] );

		SGCVolumeQuery[] sgcQuery = new SGCVolumeQuery[arrLen];
		for (int i = 0; i < arrLen; i++) {
			int deviceType = ESSStateMonitor.getDeviceType( essBitmap, boxName, sourceLogicalSubsystem, sourceVolumeID[i] );
			// A volume missing from the bitmap gets its own IWNH1035E entry. The overall result is
			// marked IWNH1001E, and that mark stays for the rest of the method.
			if (deviceType < 0) {
				theResult.getTheResults()[i] = new QuerySGCVolumesResult( "IWNH1035E",
						new String[] { new ESSVolumeIdentification( boxName, sourceLogicalSubsystem, sourceVolumeID[i] ).toString(), getHardwareLocation() } );
				theResult.setMsgKey( "IWNH1001E" );
				HWLog.log.error( this, METHOD, theResult.getTheResults()[i].toString() );
				sgcQuery[i] = null;
			} else {
				int ccwDeviceType = 0;
				// Fixed-block volumes are queried with CCW device type 1, all others with 0.
				if (VolumeConfig.isDeviceTypeFixedBlock( deviceType )) {
					ccwDeviceType = 1;
				}
				try {
					sgcQuery[i] = new SGCVolumeQuery( new int[0], ccwDeviceType, sourceLogicalSubsystem, sourceVolumeID[i] );
				} catch (CommandCreationException ex) {
					theResult.getTheResults()[i] = new QuerySGCVolumesResult( "IWNH1214E", new String[0] );
					theResult.setMsgKey( "IWNH1001E" );
					HWLog.log.error( this, "queryFCRelationships(String,int,int[],int,int[])", theResult.getTheResults()[i].toString() );
					sgcQuery[i] = null;
				}
			}
		} // for-sgcQuery
		// All queries go out in one call. Slots left null for failed volumes are passed as they
		// are, and results are read back by the same index.
		CCWReturn[] hwResults = apiClient.invokeCommand( sourceLogicalSubsystem, sgcQuery );

		for (int i = 0; i < arrLen; i++) {
			ESSVolumeIdentification sourceVolume = new ESSVolumeIdentification( boxName, sourceLogicalSubsystem, sourceVolumeID[i] );
			// For a null hardware result, any per-volume error recorded before the query is kept.
			// Otherwise IWNH1215E is recorded. In both cases the volume is attached.
			if (hwResults[i] == null) {
				HWLog.log.error( this, METHOD,
						new StringBuffer( "The result was null for the CCW command at index " ).append( i ).append( " for the volume " ).append( sourceVolumeID[i] ).append( " on lss " )
								.append( sourceLogicalSubsystem ).append( " at the location " ).append( this.getHardwareLocation() ).toString() );
				if (theResult.getTheResults()[i] == null) {
					theResult.getTheResults()[i] = new QuerySGCVolumesResult();
					theResult.getTheResults()[i].setMsgKey( "IWNH1215E" );
					theResult.getTheResults()[i].setInserts( new String[0] );
					theResult.setMsgKey( "IWNH1001E" );
				}
				theResult.getTheResults()[i].setVolume( sourceVolume );
				HWLog.log.error( this, METHOD,
						new StringBuffer( "[" ).append( i ).append( "] Internal Query Failure for the Volume " ).append( sourceVolume.toString() ).append( ": " )
								.append( theResult.getTheResults()[i].toString() ).toString() );
			} else {
				SGCVolumeQueryResult sgcResult = (SGCVolumeQueryResult) hwResults[i];

				int returnCode = sgcResult.getReturnCode();

				// empty or inaccessible response data is reported as return code 260
				if (returnCode == 0 && sgcResult.getResponseData().length == 0) returnCode = 260;
				// The value defaults to inaccessible, so an out-of-bounds parse of the response
				// still maps a zero return code to 260.
				boolean isInAccessible = true;
				try {
					isInAccessible = sgcResult.isDataInAccessible();
				} catch (ArrayIndexOutOfBoundsException aobe) {
					Log.error( this, METHOD, aobe.getMessage() );
				}
				if (returnCode == 0 && isInAccessible) returnCode = 260;

				// This replaces whatever the slot held before the query, including any pre-query
				// error.
				theResult.getTheResults()[i] = new QuerySGCVolumesResult( sourceVolume );
				theResult.getTheResults()[i].setCommandReturnCode( returnCode );
				// A non-zero return code fills in the message, sense string and sense bytes for
				// that volume and marks the overall result as failed.
				if (returnCode != 0) {
					byte[] senseData = sgcResult.getSenseData( sourceVolumeID[i] );
					setMessageKey( theResult.getTheResults()[i], returnCode, sourceVolume.toString(), senseData );
					theResult.setMsgKey( "IWNH1001E" );
					String senseDataStr = sgcResult.getSenseDataString( sourceVolumeID[i] );
					theResult.getTheResults()[i].setStringReturnCode( senseDataStr );
					theResult.getTheResults()[i].setByteArrayReturnInfo( senseData );
					HWLog.log.error( this, METHOD,
							new StringBuffer( "[" ).append( i ).append( "] Query Failure for the Volume " ).append( sourceVolume.toString() ).append( ": " )
									.append( theResult.getTheResults()[i].toString() ).append( "; returnCode=" ).append( returnCode ).append( ", senseData=" ).append( senseDataStr ).toString() );
				} else {
					theResult.getTheResults()[i].setSgcRelationship( sgcResult.isInSafeGuardRelationship() );
					theResult.getTheResults()[i].setSgcRelationshipState( sgcResult.getRelationShipState() );
					theResult.getTheResults()[i].setSgcRelationshipFailedState( sgcResult.isRelationshipFailedState() );
					theResult.getTheResults()[i].setSgcRecoveryRelationshipFailedState( sgcResult.isRecoveryRelationshipInFailedState() );
					theResult.getTheResults()[i].setBackupCapacityExpanding( sgcResult.isBackupCapacityExpanding() );
					ESSSGCConsistencyGroup[] theConsistencyGroups = null;
					try {
						theConsistencyGroups = buildSGCConsistencyGroups( sgcResult.getConsistencyGroups() );
					} catch (HardwareException ex) {
						HWLog.log.debug( this, METHOD, ex.getMessage() );
						theResult.setMsgKey( "IWNH1001E" );
						theResult.getTheResults()[i].setMsgKey( ex.hwMessage() );
						theResult.getTheResults()[i].setInserts( ex.messageInserts() );
					}
					// The consistency group array is never null. A failure or missing data yields
					// an empty array.
					if (null == theConsistencyGroups) theConsistencyGroups = new ESSSGCConsistencyGroup[0];
					theResult.getTheResults()[i].setTheConsistencyGroups( theConsistencyGroups );
				}
			}
		} // for-sgc

		timeStamp2 = System.currentTimeMillis();
		// The runtime reported here is measured from method entry and includes building the
		// queries.
		HWLog.log.exit( this, METHOD, new StringBuffer( "queryID=" ).append( queryID ).append( ", " ).append( theResult.toString() ).append( ", totalRuntime=" ).append( (timeStamp2 - timeStamp1) ).toString() );
		return theResult;
	}
}
