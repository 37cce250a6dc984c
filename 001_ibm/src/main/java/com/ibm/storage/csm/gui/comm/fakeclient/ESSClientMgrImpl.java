package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.PPRCQueryVolumeResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCOutOfSyncStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileMapResult;
import com.ibm.csm.server.CSM;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.replication.hw.conn.Connection;

import java.util.Collection;
import java.util.List;

/**
 * ESS manager of the fake client. Each request is run through the client and delegated to the server's ESS hardware
 * manager.
 */
final class ESSClientMgrImpl extends HardwareMgrImpl implements ESSMgrInterface
{
	/**
	 * The same object passed to the superclass, kept here with its FakeClient type so every method
	 * can call client.cmd(...) on it.
	 */
	private final FakeClient client;

	/**
	 * Looked up on every call and never stored, so each request reaches whatever ESS manager CSM
	 * holds at that moment. Returns the same object as getHwMgr, typed as ESSMgrInterface so the
	 * ESS-specific calls below resolve without a cast.
	 */
	protected ESSMgrInterface getService()
	{
		return CSM.getEssHwMgr();
	}

	/**
	 * Supplies the manager used by HardwareMgrImpl. It reads the same CSM.getEssHwMgr() as
	 * getService, so inherited calls and ESS-specific calls reach one server-side manager.
	 */
	@Override
	protected IHwMgr getHwMgr()
	{
		return CSM.getEssHwMgr();
	}

	/**
	 * Package-private, so instances are created only inside this package, each wrapped around an
	 * existing FakeClient.
	 */
	ESSClientMgrImpl(FakeClient rmconn)
	{
		super(rmconn);
		// The superclass gets the same reference. This field only adds the FakeClient view of it
		// and never points anywhere else.
		client = rmconn;
	}

	/**
	 * Discovers and adds a hardware mapping from the given device parameters.
	 * 
	 * @param deviceParms The String array describing the device
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult addHardwareMapping(final String[] deviceParms) throws CSMClientException
	{
		// Nearly every method follows this pattern. The server call is wrapped in an SMAction and
		// handed to client.cmd, which decides when call() runs and what becomes of a CSMException
		// it throws. Parameters are final because the anonymous class captures them. The explicit
		// type argument ties cmd's result to this method's return type.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				// getService() runs inside call(), so the manager is resolved when the action
				// runs, not when it is built.
				return getService().addHardwareMapping(deviceParms);
			}
		});
	}

	/**
	 * Removes a storage system from the server's configuration.
	 */
	public ServerMappingResult removeStorageSystem(final String boxName) throws CSMException
	{
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return CSM.getEssHwMgr().removeStorageSystem(boxName);
			}
		});
	}

	/**
	 * Discovers and adds a hardware mapping from the given connection.
	 * 
	 * @param deviceConnection The Connection of the device
	 * @return {@link ServerMappingResult}
	 * @throws CSMException
	 */
	@Override
	public ServerMappingResult addHardwareMapping(final Connection deviceConnection) throws CSMException
	{
		// Same path as the String[] overload, with a Connection instead of parameter strings. It
		// declares CSMException where that overload declares CSMClientException.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().addHardwareMapping(deviceConnection);
			}
		});
	}

	/**
	 * Send Copy Services Requests with the parameters as described.
	 * 
	 * @param flags {@link FCFlags} describing the Copy Services flags.
	 * @param boxName The ESS name to send the Copy Services request to.
	 * @param sourceLogicalSubsystem The source LSS
	 * @param sourceVolumeID An int array of source volume ids
	 * @param targetLogicalSubsystem The target LSS
	 * @param targetVolumeID An int array of target volume ids
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLogicalSubsystem,
		final int[] sourceVolumeID, final int targetLogicalSubsystem, final int[] targetVolumeID)
		throws CSMClientException
	{
		// The int arrays are captured by reference, not copied. Any change the caller makes to
		// them before call() runs is what the server sees.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().fcCommand(flags, boxName, sourceLogicalSubsystem, sourceVolumeID,
					targetLogicalSubsystem, targetVolumeID);
			}
		});
	}

	/**
	 * Send Copy Services Requests with the parameters as described.
	 * 
	 * @param flags {@link FCFlags} describing the Copy Services flags.
	 * @param boxName The ESS name to send the Copy Services request to.
	 * @param sourceLogicalSubsystem An array of source LSS. These must be in the same order as the corresponding
	 *          array.
	 * @param sourceVolumeID An int array of an array of source volume ids
	 * @param targetLogicalSubsystem An array of target LSS.
	 * @param targetVolumeID An int array of an array of target volume ids
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult fcCommand(final FCFlags flags, final String boxName,
		final int[] sourceLogicalSubsystem, final int[][] sourceVolumeID, final int[] targetLogicalSubsystem,
		final int[][] targetVolumeID) throws CSMClientException
	{
		// The two-dimensional arrays are forwarded unchanged. Nothing here checks their lengths or
		// whether the source and target arrays pair up, so mismatched arrays reach the server as
		// given.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().fcCommand(flags, boxName, sourceLogicalSubsystem, sourceVolumeID,
					targetLogicalSubsystem, targetVolumeID);
			}
		});
	}

	/**
	 * Send Copy Services Requests with the parameters as described.
	 * 
	 * @param flags {@link FreezeThawFlags} describing the Copy Services flags.
	 * @param sourceBoxName The ESS name to send the Copy Services request to.
	 * @param sourceLogicalSubsystem The source LSS
	 * @param sourceSSID The source SSID
	 * @param targetBoxName The target ESS name
	 * @param targetLogicalSubsystem The target LSS
	 * @param targetSSID The target SSID
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult freezeThawCommand(final FreezeThawFlags flags, final String sourceBoxName,
		final int sourceLogicalSubsystem, final int sourceSSID, final String targetBoxName,
		final int targetLogicalSubsystem, final int targetSSID) throws CSMClientException
	{
		// The LSS and SSID values go through as given, with no range check on this side.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().freezeThawCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
					targetBoxName, targetLogicalSubsystem, targetSSID);
			}
		});
	}

	/**
	 * Send Copy Services Requests with the parameters as described.
	 * 
	 * @param flags {@link FreezeThawFlags} describing the Copy Services flags.
	 * @param sourceBoxName The ESS name to send the Copy Services request to.
	 * @param sourceLogicalSubsystem An array of source LSS. These must be in the same order as the corresponding
	 *          array.
	 * @param sourceSSID An int array of source SSIDs
	 * @param targetBoxName An array of target ESS names
	 * @param targetLogicalSubsystem An array of target LSS. These must be in the same order as the corresponding
	 *          array.
	 * @param targetSSID An int array of target SSIDs
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult freezeThawCommand(final FreezeThawFlags flags, final String sourceBoxName,
		final int[] sourceLogicalSubsystem, final int[] sourceSSID, final String[] targetBoxName,
		final int[] targetLogicalSubsystem, final int[] targetSSID) throws CSMClientException
	{
		// One source box name is sent with an array of target box names. The four arrays are
		// forwarded without any length check.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().freezeThawCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
					targetBoxName, targetLogicalSubsystem, targetSSID);
			}
		});
	}

	/**
	 * Starts a freeze heartbeat on the server.
	 * 
	 * @param flags {@link FreezeThawFlags}
	 * @param heartbeatName String name of the heartbeat
	 * @param sourceBoxName String name of the source ESS
	 * @param sourceLogicalSubsystem int LSS of the primary
	 * @param sourceSSID int SSID of the primary
	 * @param targetBoxName String name of the target ESS
	 * @param targetLogicalSubsystem int LSS of the secondary
	 * @param targetSSID int SSID of the secondary
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult startFreezeHeartbeat(final FreezeThawFlags flags, final String heartbeatName,
		final String sourceBoxName, final int sourceLogicalSubsystem, final int sourceSSID,
		final String targetBoxName, final int targetLogicalSubsystem, final int targetSSID)
		throws CSMClientException
	{
		// Starts a heartbeat identified by heartbeatName. stopFreezeHeartbeat takes that name and
		// the two box/LSS pairs, but no flags or SSIDs.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().startFreezeHeartbeat(flags, heartbeatName, sourceBoxName,
					sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID);
			}
		});
	}

	/**
	 * This command stops the heartbeat
	 * 
	 * @param heartbeatName String name of the heartbeat to stop
	 * @param sourceBoxName String name of the source ESS
	 * @param sourceLogicalSubsystem int LSS of the primary
	 * @param targetBoxName String name of the target ESS
	 * @param targetLogicalSubsystem int LSS of the secondary
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult stopFreezeHeartbeat(final String heartbeatName, final String sourceBoxName,
		final int sourceLogicalSubsystem, final String targetBoxName, final int targetLogicalSubsystem)
		throws CSMClientException
	{
		// Passes the heartbeat name and box/LSS pairs through unchanged. Whether they must match a
		// started heartbeat is decided by the server.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().stopFreezeHeartbeat(heartbeatName, sourceBoxName, sourceLogicalSubsystem,
					targetBoxName, targetLogicalSubsystem);
			}
		});
	}

	/**
	 * Manages an AsyncPPRC session.
	 * 
	 * @param flags ManageAsyncPPRCFlags for this PPRC session
	 * @param sessionNumber Integer session number
	 * @param masterESS String name of the masters' ESS
	 * @param masterLSS int LSS of the master for the session
	 * @param masterSSID int SSID of the master for the session
	 * @param controlPath {@link AsyncPPRCControlPaths} of the session
	 * @param consistencyGroupInterval int Consistency Group Interval time
	 * @param maxXDCCoordinationTime int Max XDC Coordination Time
	 * @param maxConsistencyGroupDrain int Max Consistency Group Drain Time
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult manageAsyncPPRC(final ManageAsyncPPRCFlags flags, final int sessionNumber,
		final String masterESS, final int masterLSS, final int masterSSID,
		final AsyncPPRCControlPaths controlPath, final int consistencyGroupInterval,
		final int maxXDCCoordinationTime, final int maxConsistencyGroupDrain) throws CSMClientException
	{
		// The three timing ints are forwarded as given. Nothing here converts, bounds or defaults
		// them.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().manageAsyncPPRC(flags, sessionNumber, masterESS, masterLSS, masterSSID,
					controlPath, consistencyGroupInterval, maxXDCCoordinationTime, maxConsistencyGroupDrain);
			}
		});
	}

	/**
	 * Manage the AsyncPPRC Session
	 * 
	 * @param flags {@link ManageSessionFlags}
	 * @param sessionNumber Integer of a valid Session
	 * @param essName String name of the ESS
	 * @param lssNumber int LSS for the session
	 * @param ssid int SSID for the Session
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult manageSession(final ManageSessionFlags flags, final int sessionNumber,
		final String essName, final int lssNumber, final int ssid) throws CSMClientException
	{
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().manageSession(flags, sessionNumber, essName, lssNumber, ssid);
			}
		});
	}

	/**
	 * Manage the volumes in the AsyncPPRC Session
	 * 
	 * @param flags {@link ManageSessionMemberFlags}
	 * @param sessionNumber Integer of a valid Session
	 * @param essName String name of the ESS
	 * @param lssNumber int LSS of the volume
	 * @param ssid int SSID of the volume
	 * @param volumeNumbers int Volume numbers
	 * @param tgtESSName String of the secondary name
	 * @param tgtLSSNumber int LSS of the secondary
	 * @param tgtVolumeNumbers int Secondary volume numbers
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult manageSessionMember(final ManageSessionMemberFlags flags, final int sessionNumber,
		final String essName, final int lssNumber, final int ssid, final int[] volumeNumbers,
		final String tgtESSName, final int tgtLSSNumber, final int[] tgtVolumeNumbers)
		throws CSMClientException
	{
		// volumeNumbers and tgtVolumeNumbers are forwarded without comparing their lengths.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().manageSessionMember(flags, sessionNumber, essName, lssNumber, ssid,
					volumeNumbers, tgtESSName, tgtLSSNumber, tgtVolumeNumbers);
			}
		});
	}

	/**
	 * Send a path request with the parameters as described.
	 * 
	 * @param flags {@link PathFlags} with the associated flags for this path request.
	 * @param thePath The {@link ESSPathIdentification} of the path to use.
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult pathCommand(final PathFlags flags, final ESSPathIdentification thePath)
		throws CSMClientException
	{
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().pathCommand(flags, thePath);
			}
		});
	}

	/**
	 * Send a bulk path request with the parameters as described.
	 * 
	 * @param flags {@link PathFlags} with the associated flags for this path request.
	 * @param thePaths A Collection of {@link ESSPathIdentification} containing the paths to use.
	 * @return {@link CommandResult}
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult pathCommandBulk(final PathFlags flags, final Collection<ESSPathIdentification> thePaths)
		throws CSMClientException
	{
		// The collection is passed by reference. It is not copied or iterated here, so an empty
		// collection reaches the server as is.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().pathCommandBulk(flags, thePaths);
			}
		});
	}

	/**
	 * Send a path request with the parameters as described.
	 * 
	 * @param flags PathFlags with the associated flags for this path request.
	 * @param sourceBoxName The ESS name to send the request to.
	 * @param thePaths An array of ESSPathIdentification containing the paths to
	 *          use.
	 * @return CommandResult
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult pathCommand(final PathFlags flags, final String sourceBoxName,
		final ESSPathIdentification[] thePaths) throws CSMClientException
	{
		// Unlike the single-path overload, this one names the source box explicitly and sends an
		// array of paths in a single request.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().pathCommand(flags, sourceBoxName, thePaths);
			}
		});
	}

	/**
	 * Send Copy Services Requests with the parameters as described.
	 * 
	 * @param flags PPRCFlags describing the Copy Services flags.
	 * @param sourceBoxName The ESS name to
	 *          send the Copy Services request to.
	 * @param sourceLogicalSubsystem The source LSS
	 * @param sourceSSID The source SSID
	 * @param sourceVolumeID An int array of source volume ids
	 * @param targetBoxName The target ESS name
	 * @param targetLogicalSubsystem The target LSS
	 * @param targetSSID The target SSID
	 * @param targetVolumeID An int array of target volume ids
	 * @return CommandResult
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult pprcCommand(final PPRCFlags flags, final String sourceBoxName,
		final int sourceLogicalSubsystem, final int sourceSSID, final int[] sourceVolumeID,
		final String targetBoxName, final int targetLogicalSubsystem, final int targetSSID,
		final int[] targetVolumeID) throws CSMClientException
	{

		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().pprcCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
					sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
			}
		});
	}

	/**
	 * Send Copy Services Requests with the parameters as described.
	 * 
	 * @param flags PPRCFlags describing the Copy Services flags.
	 * @param sourceBoxName The ESS name to
	 *          send the Copy Services request to.
	 * @param sourceLogicalSubsystem An array of source LSS. These must be in
	 *          the same order as the corresponding array.
	 * @param sourceSSID An int array of source SSIDs
	 * @param sourceVolumeID An int array of an array of
	 *          source volume ids
	 * @param targetBoxName The target ESS name
	 * @param targetLogicalSubsystem An array of target LSS.
	 * @param targetSSID An int array of target SSIDs
	 * @param targetVolumeID An int array of an array of
	 *          target volume ids
	 * @return CommandResult
	 * @throws CSMClientException
	 */
	@Override
	public CommandResult pprcCommand(final PPRCFlags flags, final String sourceBoxName,
		final int[] sourceLogicalSubsystem, final int[] sourceSSID, final int[][] sourceVolumeID,
		final String targetBoxName, final int[] targetLogicalSubsystem, final int[] targetSSID,
		final int[][] targetVolumeID) throws CSMClientException
	{
		// Same call shape as the scalar overload. The LSS, SSID and volume values come as parallel
		// arrays, forwarded without a length check.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().pprcCommand(flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
					sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
			}
		});
	}

	/**
	 * Queries all generic paths.
	 * 
	 * @return {@link GenericPathStateResult}
	 * @throws CSMClientException
	 */
	@Override
	public GenericPathStateResult queryAllGenericPaths() throws CSMClientException
	{
		// Takes no box name, so the single request covers every path the server knows about.
		return client.<GenericPathStateResult> cmd(new SMAction<GenericPathStateResult>() {
			@Override
			public GenericPathStateResult call() throws CSMException
			{
				return getService().queryAllGenericPaths();
			}
		});
	}

	/**
	 * Queries all paths of the given ESS.
	 * 
	 * @param sourceBoxName The ESS name to send the request to.
	 * @return {@link ESSPathStateResult}
	 * @throws CSMClientException
	 */
	@Override
	public ESSPathStateResult queryAllPaths(final String sourceBoxName) throws CSMClientException
	{
		return client.<ESSPathStateResult> cmd(new SMAction<ESSPathStateResult>() {
			@Override
			public ESSPathStateResult call() throws CSMException
			{
				return getService().queryAllPaths(sourceBoxName);
			}
		});
	}

	/**
	 * Queries all paths of the given ESS and LSS.
	 * 
	 * @param sourceBoxName The ESS name to send the request to.
	 * @param sourceLSS The source LSS
	 * @return {@link ESSPathStateResult}
	 * @throws CSMClientException
	 */
	@Override
	public ESSPathStateResult queryAllPaths(final String sourceBoxName, final int sourceLSS)
		throws CSMClientException
	{
		// Narrows the box-wide query to one source LSS. The int goes through unchecked.
		return client.<ESSPathStateResult> cmd(new SMAction<ESSPathStateResult>() {
			@Override
			public ESSPathStateResult call() throws CSMException
			{
				return getService().queryAllPaths(sourceBoxName, sourceLSS);
			}
		});
	}

	/**
	 * Queries the status of the async master of a session.
	 * 
	 * @param flags {@link SessionFlags}
	 * @param sessionNumber int of the session
	 * @param masterESS String name of the master ESS
	 * @param masterLSS int LSS of the master
	 * @param masterSSID int SSID of the master
	 * @return {@link QueryAsyncMasterStatusResultDetailed}
	 * @throws CSMClientException
	 */
	@Override
	public QueryAsyncMasterStatusResultDetailed queryAsyncMasterStatus(final SessionFlags flags,
		final int sessionNumber, final String masterESS, final int masterLSS, final int masterSSID)
		throws CSMClientException
	{
		// The explicit type argument repeats the long result type so that cmd returns it without a
		// cast.
		return client.<QueryAsyncMasterStatusResultDetailed> cmd(new SMAction<QueryAsyncMasterStatusResultDetailed>() {
			@Override
			public QueryAsyncMasterStatusResultDetailed call() throws CSMException
			{
				return getService().queryAsyncMasterStatus(flags, sessionNumber, masterESS, masterLSS,
					masterSSID);
			}
		});
	}

	/**
	 * Queries the AsyncPPRC status of a session.
	 * 
	 * @param flags {@link SessionFlags}
	 * @param sessionNumber int session number
	 * @param essName String name of the ESS
	 * @param lssNumber int LSS of the session
	 * @param ssid int SSID of the session
	 * @return QueryAsyncPPRCStatusResult The status of the session stated in the parameters
	 * @throws CSMClientException
	 */
	@Override
	public QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(final SessionFlags flags,
		final int sessionNumber, final String essName, final int lssNumber, final int ssid)
		throws CSMClientException
	{
		return client.<QueryAsyncPPRCStatusResult> cmd(new SMAction<QueryAsyncPPRCStatusResult>() {
			@Override
			public QueryAsyncPPRCStatusResult call() throws CSMException
			{
				return getService().queryAsyncPPRCStatus(flags, sessionNumber, essName, lssNumber, ssid);
			}
		});
	}

	/**
	 * Queries the candidate paths between two ESS.
	 * 
	 * @param pathType An integer representation of the path type
	 * @param sourceBoxName The source ESS Name
	 * @param sourceLSS An int that represents the source logical subsystem
	 * @param sourceSSID An int that represents the source subsystem identifier
	 * @param sourceWWNN The WWNN of the source ESS
	 * @param targetBoxName The target ESS name
	 * @param targetLSS An int that represents the target logical subsystem
	 * @param targetSSID An int that represents the target subsystem identifier
	 * @param targetWWNN The WWNN of the target ESS
	 * @return QueryCandidatePathsResult Contains the candidate paths
	 * @throws CSMClientException
	 */
	@Override
	public QueryCandidatePathsResult queryCandidatePaths(final int pathType, final String sourceBoxName,
		final int sourceLSS, final int sourceSSID, final String sourceWWNN, final String targetBoxName,
		final int targetLSS, final int targetSSID, final String targetWWNN) throws CSMClientException
	{
		// The long overload also carries the LSS, SSID and WWNN of each side. The short overload
		// further below sends only the path type and the two box names.
		return client.<QueryCandidatePathsResult> cmd(new SMAction<QueryCandidatePathsResult>() {
			@Override
			public QueryCandidatePathsResult call() throws CSMException
			{
				return getService().queryCandidatePaths(pathType, sourceBoxName, sourceLSS, sourceSSID,
					sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN);
			}
		});
	}

	/**
	 * Queries ESS Details
	 * 
	 * @param essName String of the ESS name
	 * @return {@link ESSDetailsResult}
	 * @throws CSMClientException
	 */
	@Override
	public ESSDetailsResult queryEssDetails(final String essName) throws CSMClientException
	{
		return client.<ESSDetailsResult> cmd(new SMAction<ESSDetailsResult>() {
			@Override
			public ESSDetailsResult call() throws CSMException
			{
				return getService().queryEssDetails(essName);
			}
		});
	}

	/**
	 * Queries the candidate paths between two ESS.
	 * 
	 * @param pathType An integer representation of the path type
	 * @param sourceBoxName The source ESS Name
	 * @param targetBoxName The target ESS name
	 * @return QueryCandidatePathsResult Contains the candidate paths
	 * @throws CSMClientException
	 */
	@Override
	public QueryCandidatePathsResult queryCandidatePaths(final int pathType, final String sourceBoxName,
		final String targetBoxName) throws CSMClientException
	{
		// Calls the server's three-argument method directly and does not route through the long
		// overload, so values for the omitted fields are chosen by the server.
		return client.<QueryCandidatePathsResult> cmd(new SMAction<QueryCandidatePathsResult>() {
			@Override
			public QueryCandidatePathsResult call() throws CSMException
			{
				return getService().queryCandidatePaths(pathType, sourceBoxName, targetBoxName);
			}
		});
	}

	/**
	 * Send Copy Services Relationship Queries on Flash Copy.
	 * 
	 * @param sourceBoxName The String ESS name to send the Copy Services request
	 *          to.
	 * @param sourceVolumes An array of {@link ESSVolumeIdentification} containing the
	 *          sources to query.
	 * @param targetVolumes An array of {@link ESSVolumeIdentification} containing the
	 *          targets to query.
	 * @return RelationshipResult The list of relationships
	 * @throws CSMClientException
	 */
	@Override
	public RelationshipResult queryFCRelationships(final String sourceBoxName,
		final ESSVolumeIdentification[] sourceVolumes, final ESSVolumeIdentification[] targetVolumes)
		throws CSMClientException
	{
		return client.<RelationshipResult> cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException
			{
				return getService().queryFCRelationships(sourceBoxName, sourceVolumes, targetVolumes);
			}
		});
	}

	/**
	 * Send Copy Services Relationship Queries on Flash Copy.
	 * 
	 * @param boxName The String ESS name representing the ESS.
	 * @param sourceLogicalSubsystem The source LSS
	 * @param sourceVolumeID An int array of source volume ids
	 * @param targetLogicalSubsystem The target LSS
	 * @param targetVolumeID An int array of target volume ids
	 * @return RelationshipResult
	 * @throws CSMClientException
	 */
	@Override
	public RelationshipResult queryFCRelationships(final String boxName, final int sourceLogicalSubsystem,
		final int[] sourceVolumeID, final int targetLogicalSubsystem, final int[] targetVolumeID)
		throws CSMClientException
	{
		return client.<RelationshipResult> cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException
			{
				return getService().queryFCRelationships(boxName, sourceLogicalSubsystem, sourceVolumeID,
					targetLogicalSubsystem, targetVolumeID);
			}
		});
	}

	/**
	 * Queries the hardware mapping of the server.
	 * 
	 * @return {@link ESSServerConfigResults}
	 * @throws CSMClientException
	 */
	@Override
	public ESSServerConfigResults queryHardwareMapping() throws CSMClientException
	{
		// Calls the server's no-argument method rather than the boolean overload with false. The
		// default for high-availability information is therefore the server's.
		return client.<ESSServerConfigResults> cmd(new SMAction<ESSServerConfigResults>() {
			@Override
			public ESSServerConfigResults call() throws CSMException
			{
				return getService().queryHardwareMapping();
			}
		});
	}

	/**
	 * Queries the hardware mapping of the server, optionally including High Availability information
	 * 
	 * @param includeHaInfo boolean - should High Availability info be included
	 *          or not
	 * @return {@link ESSServerConfigResults}
	 * @throws CSMClientException
	 */
	@Override
	public ESSServerConfigResults queryHardwareMapping(final boolean includeHaInfo) throws CSMClientException
	{
		// The flag is forwarded unchanged.
		return client.<ESSServerConfigResults> cmd(new SMAction<ESSServerConfigResults>() {
			@Override
			public ESSServerConfigResults call() throws CSMException
			{
				return getService().queryHardwareMapping(includeHaInfo);
			}
		});
	}

	/**
	 * Queries the state of the given path.
	 * 
	 * @param thePath The {@link ESSPathIdentification} of the path to query.
	 * @return {@link ESSPathStateResult}
	 * @throws CSMClientException
	 */
	@Override
	public ESSPathStateResult queryPathState(final ESSPathIdentification thePath) throws CSMClientException
	{
		// Queries one path, identified entirely by the ESSPathIdentification object.
		return client.<ESSPathStateResult> cmd(new SMAction<ESSPathStateResult>() {
			@Override
			public ESSPathStateResult call() throws CSMException
			{
				return getService().queryPathState(thePath);
			}
		});
	}

	/**
	 * Send Copy Services Relationship Queries on Flash Copy.
	 * 
	 * @param sourceBoxName The String ESS name to send the Copy Services request
	 *          to.
	 * @param sourceVolumes An array of {@link ESSVolumeIdentification} containing the
	 *          sources to query.
	 * @param targetVolumes An array of {@link ESSVolumeIdentification} containing the
	 *          targets to query.
	 * @return RelationshipResult results containing the list of relationships
	 * @throws CSMClientException
	 */
	public RelationshipResult queryPPRCRelationships(final String sourceBoxName,
		final ESSVolumeIdentification[] sourceVolumes, final ESSVolumeIdentification[] targetVolumes)
		throws CSMClientException
	{
		return client.<RelationshipResult> cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException
			{
				return getService().queryPPRCRelationships(sourceBoxName, sourceVolumes, targetVolumes, true);
			}
		});
	}

	@Override
	public RelationshipResult queryPPRCRelationships(final String sourceBoxName,
		final ESSVolumeIdentification[] sourceVolumes, final ESSVolumeIdentification[] targetVolumes,
		final boolean doRetry) throws CSMException
	{
		// This overload adds doRetry, forwarded unchanged, and declares CSMException rather than
		// CSMClientException.
		return client.<RelationshipResult> cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException
			{
				return getService().queryPPRCRelationships(sourceBoxName, sourceVolumes, targetVolumes, doRetry);
			}
		});
	}

	/**
	 * Send Copy Services Relationship Queries on PPRC Volumes.
	 * 
	 * @param sourceBoxName The String ESS name to send the Copy Services request
	 *          to.
	 * @param sourceLogicalSubsystem The source LSS
	 * @param sourceSSID The source SSID
	 * @param sourceVolumeID An int array of source volume ids
	 * @param targetBoxName The target ESS name
	 * @param targetLogicalSubsystem The target LSS
	 * @param targetSSID The target SSID
	 * @param targetVolumeID An int array of target volume ids
	 * @return RelationshipResult
	 * @throws CSMClientException
	 */
	@Override
	public RelationshipResult queryPPRCRelationships(final String sourceBoxName, final int sourceLogicalSubsystem,
		final int sourceSSID, final int[] sourceVolumeID, final String targetBoxName,
		final int targetLogicalSubsystem, final int targetSSID, final int[] targetVolumeID)
		throws CSMClientException
	{

		// Scalar LSS and SSID values with volume arrays for each side. The arrays are captured by
		// reference.
		return client.<RelationshipResult> cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException
			{
				return getService().queryPPRCRelationships(sourceBoxName, sourceLogicalSubsystem, sourceSSID,
					sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
			}
		});
	}

	/**
	 * Queries the Session increment status
	 * 
	 * @param flags {@link SessionFlags}
	 * @param sessionNumber int of the session
	 * @param essName String name of the ESS
	 * @param lssNumber int LSS of the session
	 * @param ssid int SSID of the session
	 * @return {@link QueryXDCIncrementStatusResult}
	 * @throws CSMClientException
	 */
	@Override
	public QueryXDCIncrementStatusResult queryXDCIncrementStatus(final SessionFlags flags,
		final int sessionNumber, final String essName, final int lssNumber, final int ssid)
		throws CSMClientException
	{
		// The session queries below share one argument shape: flags, session number, box, LSS,
		// SSID. Each forwards these unchanged to its own server method.
		return client.<QueryXDCIncrementStatusResult> cmd(new SMAction<QueryXDCIncrementStatusResult>() {
			@Override
			public QueryXDCIncrementStatusResult call() throws CSMException
			{
				return getService().queryXDCIncrementStatus(flags, sessionNumber, essName, lssNumber, ssid);
			}
		});
	}

	/**
	 * Get the XDC OutOfSync Status
	 * 
	 * @param flags {@link SessionFlags}
	 * @param sessionNumber int of the session
	 * @param essName String name of the ESS
	 * @param lssNumber int LSS of the session
	 * @param ssid int SSID of the session
	 * @return {@link QueryXDCOutOfSyncStatusResult}
	 * @throws CSMClientException
	 */
	@Override
	public QueryXDCOutOfSyncStatusResult queryXDCOutOfSyncStatus(final SessionFlags flags,
		final int sessionNumber, final String essName, final int lssNumber, final int ssid)
		throws CSMClientException
	{
		return client.<QueryXDCOutOfSyncStatusResult> cmd(new SMAction<QueryXDCOutOfSyncStatusResult>() {
			@Override
			public QueryXDCOutOfSyncStatusResult call() throws CSMException
			{
				return getService().queryXDCOutOfSyncStatus(flags, sessionNumber, essName, lssNumber, ssid);
			}
		});
	}

	/**
	 * Queries the Session/Device state information
	 * 
	 * @param flags {@link SessionFlags}
	 * @param sessionNumber int of the session
	 * @param essName String name of the ESS
	 * @param lssNumber int LSS of the session
	 * @param ssid int SSID of the session
	 * @return {@link QueryXDCSessionsAndDevicesResult}
	 * @throws CSMClientException
	 */
	@Override
	public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(final SessionFlags flags,
		final int sessionNumber, final String essName, final int lssNumber, final int ssid)
		throws CSMClientException
	{
		return client.<QueryXDCSessionsAndDevicesResult> cmd(new SMAction<QueryXDCSessionsAndDevicesResult>() {
			@Override
			public QueryXDCSessionsAndDevicesResult call() throws CSMException
			{
				return getService().queryXDCSessionsAndDevices(flags, sessionNumber, essName, lssNumber, ssid);
			}
		});
	}

	/**
	 * Queries the Session/Device state information for several LSSes
	 * 
	 * @param flags {@link SessionFlags}
	 * @param essName String name of the ESS
	 * @param lssNumber int array of LSSes
	 * @param ssid int array of SSIDs
	 * @return {@link QueryXDCSessionsAndDevicesResult}
	 * @throws CSMClientException
	 */
	@Override
	public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(final SessionFlags flags,
		final String essName, final int[] lssNumber, final int[] ssid) throws CSMClientException
	{
		// This overload has no session number. It sends parallel arrays of LSS numbers and SSIDs,
		// without a length check.
		return client.<QueryXDCSessionsAndDevicesResult> cmd(new SMAction<QueryXDCSessionsAndDevicesResult>() {
			@Override
			public QueryXDCSessionsAndDevicesResult call() throws CSMException
			{
				return getService().queryXDCSessionsAndDevices(flags, essName, lssNumber, ssid);
			}
		});
	}

	/**
	 * Query the ESS Storage system and return the Copy Services Bitmaps and Status
	 * 
	 * @param options Integer array of options
	 * @param essName String name of the ESS to query
	 * @param lssNumber Integer of the LSSNumber
	 * @param ssid Integer of the SSID of the LSSNumber
	 * @param volIDs Integer array of volume IDs to query.
	 * @param bitmapType Integer representing the type of bitmap to query
	 * @return QueryCSBitmapsResult The results
	 * @throws CSMException
	 */
	@Override
	public QueryCSBitmapsResult queryCSBitmaps(final int[] options, final String essName, final int lssNumber,
		final int ssid, final int[] volIDs, final int bitmapType) throws CSMException
	{
		// The options array and volume array are captured by reference and forwarded as given.
		return client.<QueryCSBitmapsResult> cmd(new SMAction<QueryCSBitmapsResult>() {
			@Override
			public QueryCSBitmapsResult call() throws CSMException
			{
				return getService().queryCSBitmaps(options, essName, lssNumber, ssid, volIDs, bitmapType);
			}
		});
	}

	/**
	 * Query the ESS Storage system and return the Copy Services Bitmaps and Status
	 * 
	 * @param options Integer array of options
	 * @param essName String name of the ESS to query
	 * @param lssNumber Integer of the LSSNumber
	 * @param ssid Integer of the SSID of the LSSNumber
	 * @param volID Integer of a volume ID to query.
	 * @param bitmapType Integer representing the type of bitmap to query
	 * @param companionVolID Integer of a companion volume ID to query.
	 * @param companionLSS Integer of the companion LSSNumber
	 * @param companionESSName String name of the companion ESS.
	 * @return QueryCSBitmapsResult The results
	 * @throws CSMException
	 */
	@Override
	public QueryCSBitmapsResult queryCSBitmaps(final int[] options, final String essName, final int lssNumber,
		final int ssid, final int volID, final int bitmapType, final int companionVolID,
		final int companionLSS, final String companionESSName) throws CSMException
	{
		// Queries a single volume together with a companion volume, LSS and box name, all
		// forwarded unchanged.
		return client.<QueryCSBitmapsResult> cmd(new SMAction<QueryCSBitmapsResult>() {
			@Override
			public QueryCSBitmapsResult call() throws CSMException
			{
				return getService().queryCSBitmaps(options, essName, lssNumber, ssid, volID, bitmapType,
					companionVolID, companionLSS, companionESSName);
			}
		});
	}

	/**
	 * Removes a hardware mapping
	 * 
	 * @param serverLocation The String name of the serverLocation.
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult removeHardwareMapping(final String serverLocation) throws CSMClientException
	{
		// Identifies the mapping to remove only by the serverLocation string.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().removeHardwareMapping(serverLocation);
			}
		});
	}

	/**
	 * Updates an existing hardware mapping from the given device parameters.
	 * 
	 * @param deviceParms The String array describing the device
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult updateHardwareMapping(final String[] deviceParms) throws CSMClientException
	{
		// Uses the same parameter-string form as addHardwareMapping(String[]).
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().updateHardwareMapping(deviceParms);
			}
		});
	}

	/**
	 * Returns the storage systems that can be added to a zOS connection.
	 * 
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult getCandidateZOSStorageSystems() throws CSMClientException
	{
		// Takes no arguments. The candidate list comes entirely from the server.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().getCandidateZOSStorageSystems();
			}
		});
	}

	/**
	 * Adds the given storage system to zOS.
	 * 
	 * @param boxName String name of the storage system
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult addStorageSystemToZOS(final String boxName) throws CSMClientException
	{
		// The trailing semicolons after this and some later method bodies are empty declarations
		// and have no effect.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().addStorageSystemToZOS(boxName);
			}
		});
	};

	/**
	 * Removes the given storage system from zOS.
	 * 
	 * @param boxName String name of the storage system
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult removeStorageSystemFromZOS(final String boxName) throws CSMClientException
	{
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().removeStorageSystemFromZOS(boxName);
			}
		});
	}

	/**
	 * Adds the given storage system to the given proxy.
	 * 
	 * @param proxyName String name of the proxy
	 * @param boxName String name of the storage system
	 * @param siteLocation String site location of the storage system
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult addStorageSystemToProxy(final String proxyName, final String boxName,
		final String siteLocation) throws CSMClientException
	{
		// All three strings are forwarded unchanged.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().addStorageSystemToProxy(proxyName, boxName, siteLocation);
			}
		});
	};

	/**
	 * Removes the given storage system from the given proxy.
	 * 
	 * @param proxyName String name of the proxy
	 * @param boxName String name of the storage system
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult removeStorageSystemFromProxy(final String proxyName, final String boxName)
		throws CSMClientException
	{
		// Names the proxy and box, but not the site location given when the box was added.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().removeStorageSystemFromProxy(proxyName, boxName);
			}
		});
	};

	/**
	 * Removes the given zOS connection.
	 * 
	 * @param connectionName String name of the connection
	 * @return {@link ServerMappingResult}
	 * @throws CSMClientException
	 */
	@Override
	public ServerMappingResult removeZOSConnection(final String connectionName) throws CSMClientException
	{
		// Removes by connection name only.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().removeZOSConnection(connectionName);
			}
		});
	};

	@Override
	public RelationshipResult queryPPRCRelationships(final boolean issueToSource, final String sourceBoxName,
		final int sourceLogicalSubsystem, final int sourceSSID, final int[] sourceVolumeID,
		final String targetBoxName, final int targetLogicalSubsystem, final int targetSSID,
		final int[] targetVolumeID) throws CSMClientException
	{
		// Same shape as the eight-argument queryPPRCRelationships with a leading issueToSource
		// flag, forwarded unchanged.
		return client.<RelationshipResult> cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException
			{
				return getService().queryPPRCRelationships(issueToSource, sourceBoxName, sourceLogicalSubsystem,
					sourceSSID, sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
			}
		});
	}

	@Override
	public PPRCQueryVolumeResult queryPPRCRelationships(final String sourceBoxName, final int sourceLogicalSubsystem,
		final int sourceSSID, final int[] sourceVolumeID) throws CSMClientException
	{
		// Sends only the source side, so the result type is PPRCQueryVolumeResult, not
		// RelationshipResult.
		return client.<PPRCQueryVolumeResult> cmd(new SMAction<PPRCQueryVolumeResult>() {
			@Override
			public PPRCQueryVolumeResult call() throws CSMException
			{
				return getService().queryPPRCRelationships(sourceBoxName, sourceLogicalSubsystem, sourceSSID,
					sourceVolumeID);
			}
		});
	}

	/**
	 * Queries the Feature Codes of the ESS storage system
	 * 
	 * @param essName String name of the ESS
	 * @return {@link QueryFeatureCodeResult}
	 * @throws CSMClientException
	 */
	@Override
	public QueryFeatureCodeResult queryFeatureCodes(final String essName) throws CSMClientException
	{
		return client.<QueryFeatureCodeResult> cmd(new SMAction<QueryFeatureCodeResult>() {
			@Override
			public QueryFeatureCodeResult call() throws CSMException
			{
				// Needs only the box name.
				return getService().queryFeatureCodes(essName);
			}
		});
	}

	@Override
	public CmdResult createStateSave(final String essName, final boolean disruptive) throws CSMException
	{
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				// The disruptive flag is forwarded as given. Nothing here asks for confirmation.
				return getService().createStateSave(essName, disruptive);
			}
		});
	}

	@Override
	public ServerMappingResult updateHardwareMapping(final Connection deviceConnection) throws CSMException
	{
		// Connection-based counterpart of updateHardwareMapping(String[]). It declares
		// CSMException.
		return client.<ServerMappingResult> cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException
			{
				return getService().updateHardwareMapping(deviceConnection);
			}
		});
	}

	@Override
	public CmdResult updateVolumeInformation(final List<String> volumeIds) throws CSMClientException
	{
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				// The list is captured by reference and not copied.
				return getService().updateVolumeInformation(volumeIds);
			}
		});
	}

	@Override
	public RelationshipResult queryFCRelationships(final String boxName, final int sourceLogicalSubsystem,
		final int[] sourceVolumeID, final int targetLogicalSubsystem, final int[] targetVolumeID,
		final boolean isFRR, final boolean isSGC) throws CSMException
	{
		// Adds the isFRR and isSGC flags to the five-argument FlashCopy query. Both are forwarded
		// unchanged.
		return client.<RelationshipResult> cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException
			{
				return getService().queryFCRelationships(boxName, sourceLogicalSubsystem, sourceVolumeID,
					targetLogicalSubsystem, targetVolumeID, isFRR, isSGC);
			}
		});
	}

	/**
	 * The three write-monitor methods share one argument shape: box, LSS, one volume. Each maps to
	 * its own server method.
	 */
	@Override
	public CmdResult startWriteMonitor(final String essName, final int lss, final int volume) throws CSMException
	{
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				return getService().startWriteMonitor(essName, lss, volume);
			}
		});
	}

	@Override
	public CmdResult stopWriteMonitor(final String essName, final int lss, final int volume) throws CSMException
	{
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				return getService().stopWriteMonitor(essName, lss, volume);
			}
		});
	}

	@Override
	public CmdResult resetWriteMonitor(final String essName, final int lss, final int volume) throws CSMException
	{
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				return getService().resetWriteMonitor(essName, lss, volume);
			}
		});
	}

	/**
	 * Soft-fence set and reset take an array of volumes on one LSS, captured by reference.
	 */
	@Override
	public CmdResult setSoftFence(final String essName, final int lss, final int[] volumes) throws CSMException
	{
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				return getService().setSoftFence(essName, lss, volumes);
			}
		});
	}

	@Override
	public CmdResult resetSoftFence(final String essName, final int lss, final int[] volumes) throws CSMException
	{
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				return getService().resetSoftFence(essName, lss, volumes);
			}
		});
	}

	@Override
	public FileMapResult getConfigurationDataFiles(final String essName) throws CSMException
	{
		// Reads configuration data for one box. The result is whatever FileMapResult the server
		// returns.
		return client.<FileMapResult> cmd(new SMAction<FileMapResult>() {
			@Override
			public FileMapResult call() throws CSMException
			{
				return getService().getConfigurationDataFiles(essName);
			}
		});
	}

	@Override
	public FileDataCmdResult getPortPairingCSV() throws CSMException
	{
		// Takes no arguments. The CSV data comes back inside a FileDataCmdResult.
		return client.<FileDataCmdResult> cmd(new SMAction<FileDataCmdResult>() {
			@Override
			public FileDataCmdResult call() throws CSMException
			{
				return getService().getPortPairingCSV();
			}
		});
	}

	@Override
	public CmdResult setPortPairingCSV(final String data) throws CSMException
	{
		// The CSV text is forwarded as one string. Nothing here parses or checks it.
		return client.<CmdResult> cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException
			{
				return getService().setPortPairingCSV(data);
			}
		});
	}

	@Override
	public CommandResult setCharacteristicCommand(final PPRCSetCharacteristicsFlags flags,
		final String sourceBoxName, final int sourceLogicalSubsystem, final int[] sourceVolumeID,
		final String targetBoxName, final int targetLogicalSubsystem, final int[] targetVolumeID)
		throws CSMException
	{
		// Single LSS per side, with volume arrays forwarded without a length check.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().setCharacteristicCommand(flags, sourceBoxName, sourceLogicalSubsystem,
					sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetVolumeID);
			}
		});
	}

	@Override
	public CommandResult prepFCCommand(final int backupID, final FCFlags flags, final String boxName,
		final int sourceLogicalSubsystem, final int[] sourceVolumeIDs, final int targetLogicalSubsystem,
		final int[] targetVolumeIDs)
	{
		// The prep and invoke methods below declare no checked exception, yet still run through
		// client.cmd like the rest. backupID is forwarded unchanged in each.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().prepFCCommand(backupID, flags, boxName, sourceLogicalSubsystem,
					sourceVolumeIDs, targetLogicalSubsystem, targetVolumeIDs);
			}
		});
	}

	@Override
	public CommandResult prepFreezeThawCommand(final int backupID, final FreezeThawFlags flags,
		final String sourceBoxName, final int sourceLogicalSubsystem, final int sourceSSID)
	{
		// The source-only overload. The one below adds the target box, LSS and SSID.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().prepFreezeThawCommand(backupID, flags, sourceBoxName, sourceLogicalSubsystem,
					sourceSSID);
			}
		});
	}

	@Override
	public CommandResult prepFreezeThawCommand(final int backupID, final FreezeThawFlags flags,
		final String sourceBoxName, final int sourceLogicalSubsystem, final int sourceSSID,
		final String targetBoxName, final int targetLogicalSubsystem, final int targetSSID)
	{
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().prepFreezeThawCommand(backupID, flags, sourceBoxName, sourceLogicalSubsystem,
					sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID);
			}
		});
	}

	@Override
	public CommandResult prepCheckinCommand(final int backupID, final SGCFlags flags, final String boxName,
		final int sourceLogicalSubsystem, final int[] sourceVolumeIDs)
	{
		// Prepares a check-in for the given source volumes. backupID and SGCFlags go through
		// unchanged.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().prepCheckinCommand(backupID, flags, boxName, sourceLogicalSubsystem,
					sourceVolumeIDs);
			}
		});
	}

	@Override
	public CommandResult invokeCheckinCommand(final int backupID, final CCWBuffer ccws, final SGCFlags flags,
		final String boxName, final int sourceLogicalSubsystem, final int[] sourceVolumeIDs)
	{
		// The CCWBuffer is captured by reference and not copied, so the server gets the caller's
		// buffer object.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().invokeCheckinCommand(backupID, ccws, flags, boxName, sourceLogicalSubsystem,
					sourceVolumeIDs);
			}
		});
	}

	@Override
	public CommandResult invokeFreezeThawCommand(final int backupID, final CCWBuffer ccws,
		final FreezeThawFlags flags, final String boxName, final int sourceLogicalSubsystem,
		final int sourceSSID)
	{
		// Counterpart of prepFreezeThawCommand. It takes a CCWBuffer and one source LSS/SSID.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().invokeFreezeThawCommand(backupID, ccws, flags, boxName, sourceLogicalSubsystem,
					sourceSSID);
			}
		});
	}

	@Override
	public CommandResult invokeFCCommand(final int backupID, final CCWBuffer ccws, final FCFlags flags,
		final String boxName, final int sourceLogicalSubsystem, final int[] sourceVolumeIDs)
	{
		// FlashCopy counterpart of the invoke methods. It has no target LSS or volumes.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().invokeFCCommand(backupID, ccws, flags, boxName, sourceLogicalSubsystem,
					sourceVolumeIDs);
			}
		});
	}

	@Override
	public QuerySGCVolumesResult querySGCVolumes(final String sourceBoxName, final int sourceLogicalSubsystem,
		final int[] sourceVolumeID) throws CSMClientException
	{
		// Declares CSMClientException, unlike the SGC prep and recovery methods around it.
		return client.<QuerySGCVolumesResult> cmd(new SMAction<QuerySGCVolumesResult>() {
			@Override
			public QuerySGCVolumesResult call() throws CSMException
			{
				return getService().querySGCVolumes(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID);
			}
		});
	}

	@Override
	public CommandResult sgcRecoveryCommand(final int backupID, final SGCFlags flags, final String boxName,
		final int sourceLogicalSubsystem, final int[] sourceVolumeIDs, final int targetLogicalSubsystem,
		final int[] targetVolumeIDs) throws CSMException
	{
		// Same source/target shape as fcCommand, with backupID and SGCFlags in front.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().sgcRecoveryCommand(backupID, flags, boxName, sourceLogicalSubsystem,
					sourceVolumeIDs, targetLogicalSubsystem, targetVolumeIDs);
			}
		});
	}

	/**
	 * Unlike the other methods, this call is not wrapped in client.cmd. It runs directly on the
	 * calling thread against the server manager, and any CSMException propagates unchanged.
	 */
	@Override
	public void checkForSinglePathCondition(String boxName) throws CSMException
	{
		getService().checkForSinglePathCondition(boxName);
	}

	/**
	 * Also called directly on the server manager, without client.cmd, so it runs on the calling
	 * thread like checkForSinglePathCondition.
	 */
	@Override
	public void refreshPathConfiguration(String boxName) throws CSMException
	{
		getService().refreshPathConfiguration(boxName);
	}

	@Override
	public CommandResult[] invokeSyncPITCopyFreezeThawCommand(final CCWBuffer[] ccwBuffers,
		final String[] boxNames, final int[] logicalSubsystems, final int[][] sourceVolumeIDs, final int timeout)
		throws CSMException
	{
		// The result is an array, so the type argument is CommandResult[].
		return client.<CommandResult[]> cmd(new SMAction<CommandResult[]>() {
			@Override
			public CommandResult[] call() throws CSMException
			{
				// Four parallel arrays, one entry per box, are forwarded without a length check.
				// The timeout int is passed through unchanged.
				return getService().invokeSyncPITCopyFreezeThawCommand(ccwBuffers, boxNames, logicalSubsystems,
					sourceVolumeIDs, timeout);
			}
		});
	}

	@Override
	public CommandResult prepQuerySGCVolumesCommand(final String sourceBoxName, final int sourceLogicalSubsystem,
		final int[] sourceVolumeID) throws CSMException
	{
		// Source-only arguments, returning a CommandResult rather than the QuerySGCVolumesResult
		// of querySGCVolumes.
		return client.<CommandResult> cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException
			{
				return getService().prepQuerySGCVolumesCommand(sourceBoxName, sourceLogicalSubsystem,
					sourceVolumeID);
			}
		});
	}

}
