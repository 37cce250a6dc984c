package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCOutOfSyncStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.query.ReadCSBitmapQueryOptions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager {

	private ESSHardwareLayer essHwLayer;

	public final CommandResult manageAsyncPPRC(ManageAsyncPPRCFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID, AsyncPPRCControlPaths controlPath,
			int consistencyGroupInterval, int maxXDCCoordinationTime, int maxConsistencyGroupDrain) {

		// Arguments are checked in a fixed order (flags, masterESS, controlPath), and only the
		// first null one is reported in IWNH1210E.
		if (flags == null) {
			return new CommandResult("IWNH1210E", new String[] { "flags" });
		} else if (masterESS == null) {
			return new CommandResult("IWNH1210E", new String[] { "masterESS" });
		} else if (controlPath == null) {
			return new CommandResult("IWNH1210E", new String[] { "controlPath" });
		}

		// range checks only apply to command 1
		if (flags.getCommand() == 1) {
			if (consistencyGroupInterval < 0 || consistencyGroupInterval > 65535) {
				return new CommandResult("IWNH1440E", new String[] { Integer.toString(consistencyGroupInterval), Integer.toString(0),
						Integer.toString(65535) });
			}
			if (maxXDCCoordinationTime < 0 || maxXDCCoordinationTime > 65535) {
				return new CommandResult("IWNH1441E", new String[] { Integer.toString(maxXDCCoordinationTime), Integer.toString(0),
						Integer.toString(65535) });
			}
			if (maxConsistencyGroupDrain < 0 || maxConsistencyGroupDrain > 65535) {
				return new CommandResult("IWNH1442E", new String[] { Integer.toString(maxConsistencyGroupDrain), Integer.toString(0),
						Integer.toString(65535) });
			}
		}

		// A null location means no server mapping is known for this storage system. The command is
		// not sent and IWNH1200E names the system.
		String[] serverLocation = findESSLocation(masterESS);

		if (serverLocation == null) {
			return new CommandResult("IWNH1200E", new String[] { masterESS });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, masterESS);

		CommandResult result = null;

		try {
			result = essHwLayer.manageAsyncPPRC(serverMapping, flags, sessionNumber, masterESS, masterLSS, masterSSID, controlPath, consistencyGroupInterval, maxXDCCoordinationTime, maxConsistencyGroupDrain);
			return result;
		} catch (Throwable ex) {
			// Any Throwable from the hardware layer is logged here and turned into the generic
			// IWNH1215E result, so callers get a result object instead of an exception.
			HWLog.log.exception(this, "manageAsyncPPRC()", ex);
		}
		return new CommandResult("IWNH1215E", new String[] {});
	}

	@Override
	public final QueryCSBitmapsResult queryCSBitmaps(int[] options, String essName, int lssNumber, int ssid, int volIDs[], int bitmapType) {

		if (essName == null) {
			return new QueryCSBitmapsResult("IWNH1210E", new String[] { "essName" });
		}
		QueryCSBitmapsResult result = null;

		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null) {
			return new QueryCSBitmapsResult("IWNH1200E", new String[] { essName });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		try {
			result = essHwLayer.queryCSBitmaps(serverMapping, options, essName, lssNumber, ssid, volIDs, getCSBitmapQueryOptions(bitmapType));
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryCSBitmaps()", ex);
		}
		return new QueryCSBitmapsResult("IWNH1215E", new String[] {});
	}

	/**
	 * Form for one volume plus a companion volume. The companion ESS name is passed through
	 * without a null check; only essName is checked.
	 */
	public final QueryCSBitmapsResult queryCSBitmaps(int[] options, String essName, int lssNumber, int ssid, int volID, int bitmapType, int companionVolID, int companionLSS,
			String companionESSName) {

		if (essName == null) {
			return new QueryCSBitmapsResult("IWNH1210E", new String[] { "essName" });
		}

		QueryCSBitmapsResult result = null;

		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null) {
			return new QueryCSBitmapsResult("IWNH1200E", new String[] { essName });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		try {
			result = essHwLayer.queryCSBitmaps(serverMapping, options, essName, lssNumber, ssid, volID, getCSBitmapQueryOptions(bitmapType), companionVolID, companionLSS,
					companionESSName);
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryCSBitmaps()", ex);
		}
		return new QueryCSBitmapsResult("IWNH1215E", new String[] {});
	}

	// maps the numeric bitmap type to the query option; unknown types fall back to PPRC out-of-sync
	private ReadCSBitmapQueryOptions getCSBitmapQueryOptions(int bitmapType) {
		switch (bitmapType) {
			case 5:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_CHANGE_RECORDING_N;
			case 6:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_CHANGE_RECORDING_N_1;
			case 7:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_FLASHCOPY_TARGET;
			case 8:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_MULTI_TARGET_OOS;
			case 2:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_PPRC_OOS;
			case 9:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_SPACE_RELEASE;
			case 10:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_WRITE_MONITOR;
			case 1:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_XRC;
		}
		// Types 2 and any unmapped value both end here. Removing case 2 would not change
		// behaviour, but adding a case for a new type would.
		return ReadCSBitmapQueryOptions.BITMAP_TYPE_PPRC_OOS;
	}

	@Override
	public final QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "essName" });
		}

		QueryXDCSessionsAndDevicesResult result = null;
		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCSessionsAndDevicesResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCSessionsAndDevices(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
				// The retry manager decides from this result whether another attempt is needed.
				// After the sleep the attempt counter moves on. finish() is what ends the loop
				// after a result that needs no retry.
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				// An exception on any attempt ends the call with IWNH1215E; only results the retry
				// manager flags are retried, never exceptions.
				HWLog.log.exception(this, "queryXDCSessionsAndDevices()", ex);
				return new QueryXDCSessionsAndDevicesResult("IWNH1215E", new String[] {});
			}
		}

		// Returns the last result taken from the hardware layer, which may be the one that still
		// asked for a retry.
		return result;
	}

	/**
	 * Multi-LSS form. lssNumber[i] is paired with ssid[i], so both arrays must be non-null,
	 * lssNumber must be non-empty (IWNH1212E), and the lengths must match (IWNH1211E).
	 */
	public final QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, String essName, int[] lssNumber, int ssid[]) {

		if (flags == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "essName" });
		} else if (lssNumber == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "lssNumber" });
		} else if (ssid == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "ssid" });
		}

		else if (lssNumber.length == 0) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1212E", new String[] { "lssNumber" });
		} else if (lssNumber.length != ssid.length) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1211E", new String[] { "lssNumber", "ssid" });
		}

		QueryXDCSessionsAndDevicesResult result = null;
		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCSessionsAndDevicesResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCSessionsAndDevices(serverMapping, flags, essName, lssNumber, ssid);
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				// The "[]" suffix in the log name tells this array form apart from the single-LSS
				// form in the log.
				HWLog.log.exception(this, "queryXDCSessionsAndDevices()[]", ex);
				return new QueryXDCSessionsAndDevicesResult("IWNH1215E", new String[] {});
			}
		}
		return result;
	}

	/**
	 * Same 3-attempt retry pattern as queryXDCSessionsAndDevices. Exceptions are not retried.
	 */
	public final QueryXDCOutOfSyncStatusResult queryXDCOutOfSyncStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryXDCOutOfSyncStatusResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCOutOfSyncStatusResult("IWNH1210E", new String[] { "essName" });
		}
		QueryXDCOutOfSyncStatusResult result = null;

		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCOutOfSyncStatusResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCOutOfSyncStatus(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				HWLog.log.exception(this, "queryXDCOutOfSyncStatus()", ex);
				return new QueryXDCOutOfSyncStatusResult("IWNH1215E", new String[] {});
			}
		}

		return result;

	}

	/**
	 * Unlike the XDC queries, this one makes a single attempt with no retry manager.
	 */
	public final QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryAsyncPPRCStatusResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryAsyncPPRCStatusResult("IWNH1210E", new String[] { "essName" });
		}

		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null) {
			return new QueryAsyncPPRCStatusResult("IWNH1200E", new String[] { essName });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		QueryAsyncPPRCStatusResult result = null;

		try {
			result = essHwLayer.queryAsyncPPRCStatus(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryAsyncPPRCStatus()", ex);
		}
		return new QueryAsyncPPRCStatusResult("IWNH1215E", new String[] {});
	}

	public final QueryXDCIncrementStatusResult queryXDCIncrementStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryXDCIncrementStatusResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCIncrementStatusResult("IWNH1210E", new String[] { "essName" });
		}

		QueryXDCIncrementStatusResult result = null;
		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCIncrementStatusResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCIncrementStatus(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				HWLog.log.exception(this, "queryXDCIncrementStatus()", ex);
				return new QueryXDCIncrementStatusResult("IWNH1215E", new String[] {});
			}
		}

		return result;
	}

	/**
	 * Negative sessionNumber, masterLSS and masterSSID are rejected with the same IWNH1210E code
	 * used for null arguments. No server location is looked up here; the hardware layer gets the
	 * master identifiers directly. Every result, including error results, carries the request's
	 * identifiers.
	 */
	public QueryAsyncMasterStatusResultDetailed queryAsyncMasterStatus(SessionFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID) {
		if (flags == null) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "flags" });
		} else if (sessionNumber < 0) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "sessionNumber" });
		} else if (masterESS == null) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "masterESS" });
		} else if (masterLSS < 0) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "masterLSS" });
		} else if (masterSSID < 0) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "masterSSID" });
		}

		QueryAsyncMasterStatusResultDetailed result = null;

		try {
			result = essHwLayer.queryAsyncMasterStatus(flags, sessionNumber, masterESS, masterLSS, masterSSID);
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryAsyncMasterStatus()", ex);
		}

		return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1215E", new String[] {});
	}

	@Override
	public final void addDeviceStatusListener(DeviceStatusListener listener) {
		throw new RuntimeException("addDeviceStatusListener(): This method is not supported on the server side");
	}

	@Override
	public final void removeDeviceStatusListener(DeviceStatusListener listener) {
		throw new RuntimeException("removeDeviceStatusListener(): This method is not supported on the server side");
	}

	public final void addElementStatusListener(ElementStatusListener listener) {
		throw new RuntimeException("addElementStatusListener(): This method is not supported on the server side");
	}

	public final void removeElementStatusListener(ElementStatusListener listener) {
		throw new RuntimeException("removeElementStatusListener(): This method is not supported on the server side");
	}

	public final void addElementCatalogPopulationListener(ElementCatalogPopulationListener listener) {
		throw new RuntimeException("addElementCatalogPopulationListener(): This method is not supported on the server side");
	}

	public final void removeElementCatalogPopulationListener(ElementCatalogPopulationListener listener) {
		throw new RuntimeException("removeElementCatalogPopulationListener(): This method is not supported on the server side");
	}

	/**
	 * The permission check runs before the z/OS connection test, so a caller without permission is
	 * never told whether a z/OS connection exists.
	 */
	public ServerMappingResult getCandidateZOSStorageSystems() {
		final String METHOD_NAME = "getCandidateZOSStorageSystems";

		// TRACE THE BEGINNING OF THIS METHOD
		HWLog.log.entry(this, METHOD_NAME);

		// CHECK PERMISSION TO RUN THE COMMAND
		CSMAccessController.checkPermission(new HardwareMappingPermission());

		// FIRST OF ALL, IF THERE IS NO Z/OS CONNECTION, THEN RETURN NOW
		if (!ZOSUtility.isAnyConnectedTozOS()) {
			HWLog.log.error(this, METHOD_NAME, "UnsupportedOperatingSystem --- This command may only be run on z/OS");
			// IWNH1701E is returned when no z/OS connection is available at all.
			return new ServerMappingResult("IWNH1701E", new String[] {});
		}

		// DO THE UNDERLYING WORK...
		ServerMappingResult result = getZOSCandidates(false);

		// TRACE THE END OF THIS METHOD
		HWLog.log.exit(this, METHOD_NAME, result.getMsgKey());

		// AND RETURN
		return result;
	}

	/**
	 * resultList and uniqueBoxes are created once and handed to every monitor's call, so
	 * candidates from all connected monitors build up in the same collections.
	 */
	protected ServerMappingResult getZOSCandidates(boolean includeAlreadyPresent) {
		final String METHOD_NAME = "getZOSCandidates";

		// DEFINE A LIST OF RESULTS
		List<ServerMappingResult> resultList = new ArrayList<ServerMappingResult>();

		// DEFINE A SET OF CANDIDATE BOX IDS
		Set<String> uniqueBoxes = new HashSet<String>();

		// ITERATE OVER EACH Z/OS CONNECTION MONITOR...
		for (IZOSConnectionMonitor monitor : ZOSConnectionManager.getAll()) {
			// IF THIS MONITOR IS NOT CONNECTED THEN SKIP IT
			if (!monitor.isConnected()) {
				// Disconnected monitors are skipped without error. If none are connected, the
				// method still succeeds with an empty candidate array.
				Log.debug(this, METHOD_NAME, "monitor" + monitor.getID() + "is not connected");
				continue;
			}

			// GET THE CANDIDATES FOR THIS MONITOR
			ServerMappingResult result = getCandidatesForZOSID(includeAlreadyPresent, monitor, resultList, uniqueBoxes);

			// IF THIS DID NOT COMPLETE SUCCESSFULLY, THEN RETURN IMMEDIATELY
			if (!result.isSuccessful()) {
				// The first monitor that fails ends the scan. Its result is returned and the
				// candidates gathered from earlier monitors are dropped.
				return result;
			}
		}

		// AND RETURN SUCCESS
		ServerMappingResult result = new ServerMappingResult("IWNH1700I", new String[0], resultList.toArray(new ServerMappingResult[resultList.size()]));
		return result;
	}

}
