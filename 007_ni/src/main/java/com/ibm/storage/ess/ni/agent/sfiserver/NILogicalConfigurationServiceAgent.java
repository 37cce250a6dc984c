package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIArrayConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIArraySiteConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIRankConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.ci.NICpssddInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIOutstandingRequestTable;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckResult;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckService;
import com.ibm.storage.ess.ni.application.resource.NIArray;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.resource.NIRank;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRankVolumesResult;
import com.ibm.storage.ess.ni.application.results.NISoftwareInstallResult;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NIMRCommandCommunicator;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.option.config.NIDeleteRankOption;
import com.ibm.storage.ess.ni.option.config.NIDeleteRankWithoutExtents;
import com.ibm.storage.ess.ni.option.config.NIRaidType5;
import com.ibm.storage.ess.ni.option.config.NIReserveNormalRank;
import com.ibm.storage.ess.ni.option.config.NIReserveRankOption;
import com.ibm.storage.ess.ni.option.config.NIUnassignRankOption;
import com.ibm.storage.ess.ni.option.config.NIUnassignReservedRank;
import com.ibm.storage.ess.ni.resource.NIRankImpl;
import com.ibm.storage.ess.ni.results.NIConfigCreatedResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRankVolumesResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;
import com.ibm.storage.ess.ni.util.NIDisclaimerInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent implements NILogicalConfigurationService {

    private static final SmartLogger logger = new SmartLogger(NILogicalConfigurationServiceAgent.class, false);
    private static final int VOLUME_QUERY_CHUNK = 500;
    private NICpssddInterface ci;
    private NIOutstandingRequestTable ort;
    // system event service agent for exception handling and
    // reporting of logical configuration service
    private NISystemEventAgent systemEventAgent;

    private NIHostConfigurationServiceAgent hostAgent;

    private static final long VOL_HARD_TIMEOUT = 60000L;

    private static final byte OPCODE_RELEASE_ALLOC_SPACE = (byte) 0x81;

    private static final byte OPCODE_PRSD_QUERY = (byte) 0x18;

    private static final byte OPCODE_RESET_SOFT_FENCE = (byte) 0x29;

    private static final byte OPCODE_RESET_SPID_FENCE = (byte) 0x29;

    private static final byte PRSD_VOLUME_HOST_ACCESS_QUERY = (byte) 0x1C;

    private static final byte PRSD_SPACE_EFFICIENT_VOLUME_QUERY = (byte) 0x52;

    private static final byte PRSD_REPOSITORY_ALLOCATION_QUERY = (byte) 0x53;

    private static final byte PRSD_FLASHCOPY_QUERY = (byte) 0x46;

    private static final byte PRSD_STORAGE_CONTROLLER_QUERY = (byte) 0x55;

    private static final int MAX_CCW_SIZE_OF_RELEASE_ALLOC_SPACE = (byte) 32;

    private static final int MAX_CCW_SIZE_OF_PRSD_QUERY = (byte) 12;

    private static final int SUB_ORDER_FC_RELATIONSHIP_TABLE_CCW_LEN = 32;

    private static final int MAX_CCW_SIZE_OF_RESET_SOFT_FENCE = 50;

    private static final byte BITFLAG_RELASE_ALLOC_SPACE_B1_FB = (byte) (1 << 4);

    private static final byte BITFLAG_RELASE_ALLOC_SPACE_FORCE = (byte) (1 << 3);

    private static final byte BITFLAG_PRSD_QUERY_B2_FB = (byte) (1 << 0);

    private static final byte BITFLAG_EXTENT_POOL_ID_VALID = (byte) (1 << 7);

    private static final byte BITFLAG_DETAILED_INFO_V2 = (byte) (1 << 6);

    private static final byte BITFLAG_DETAILED_INFO_V3 = (byte) (1 << 5);

    private static final byte BITFLAG_RESET_SOFT_FENCE_B1_FB = (byte) (1 << 2);

    private static final byte BITFLAG_RESET_SOFT_FENCE_B2_RESET = (byte) (1 << 1);

    private static final byte BITFLAG_RESET_SOFT_FENCE_B4_LSS = (byte) (1 << 7);

    private static final byte BITFLAG_RESET_SPID_FENCE_B1_FB = (byte) (1 << 2);

    private static final byte BITFLAG_RESET_SPID_FENCE_B2_RESET = (byte) (1 << 2);

    private static final byte BITFLAG_RESET_SPID_FENCE_B4_FORCE = (byte) (1 << 7);

    private static final long DEFAULT_TIMEOUT = 120000L;

    private static final long DEFAULT_LONG_TIMEOUT = 840000L;

    private static final int CCW_TYPE_PSF = 0xF7;

    private static final int COMMANDS_TO_BUNDLE = 32;

    private static final byte CKD = (byte) 0x00;

    private static final byte FIXED_BLOCK = (byte) 0x01;

    private static final byte UNKNOWN_TYPE = (byte) 0xFF;

    private static final String BATCH_VOL_CONFIG_FILE = "/essni/etc/noBatchVolumeConfig";

    private static final int BATCH_MAX_VOLUMES_FOR_CREATE = 64;

    private static final int BATCH_MAX_VOLUMES_FOR_DELETE = 32;

    private static final int MAX_ECRYPTION_GROUP_ID = 16;

    // touch this file to make this agent enter laboratory mode.
    private static final String LPAR_LAB_MODE_TOUCH_FILE = "/var/adm/searas/config/noLIC";

    private static final int SOFT_FENCE = 0;

    private static final int SPID_FENCE = 1;

    private NIMRCommandCommunicator responseInterface;

    private NISoftwareInstallResult[] currResult = null;

    NIListenHMCResultThread thread = null;

    private Object lock = new Object();
    
    private static int id = 0;

    private static final int BUILDING_MIGRATION_PLAN_WAITING_MINUTES = 5;

    private static final int BUILDING_MIGRATION_PLAN_INTERVAL_IN_SECONDS = 10;

    private static final int[] R8_5_MAIN_BUNDLE_VRMF = new int[]
                                                               { 0x58, 0x32 };

    private static NIOverProvisioningRatioPrecheckService overprovisioningPrecheckService = null;

    private static NILogicalConfigurationServiceAgent agent = null;

    // constructor. Start the thread to listen HMC results.
    private NILogicalConfigurationServiceAgent() {
        ci = NICpssddInterface.getInstance();
        ort = NIOutstandingRequestTable.getInstance();
        NIMessageRouterAddress near = new NIMessageRouterAddress(25, NIMessageRouterMetaData
                .getEssServerName());
        responseInterface = new NIMRCommandCommunicator(near);
        // A failed connect is only logged. The constructor still finishes and starts the listener
        // thread, so the agent exists even without a working router connection.
        try {
            responseInterface.connect();
            logger.debug_general("HMC command transfer start.");
        } catch (NIMessageRouterException e) {
            logger.throwable(e);
        }
        thread = new NIListenHMCResultThread();
        thread.start();
    }

    /**
     * Returns the single instance of the NILogicalConfigurationService.
     * 
     * @return NILogicalConfigurationServiceAgent
     */
    public static NILogicalConfigurationServiceAgent getInstance() {
        // The constructor is private, so an instance only exists through here. That means
        // overprovisioningPrecheckService is already set whenever reserveRank or unassignRanks
        // runs on it.
        if (null == agent) {
            agent = new NILogicalConfigurationServiceAgent();
            overprovisioningPrecheckService = NIOverProvisioningRatioPrecheckService
                    .getOverProvisioningRatioPrecheckService(agent);
        }

        return agent;
    }

    public void setSystemEventAgent(NISystemEventAgent systemEventAgent) {
        this.systemEventAgent = systemEventAgent;
    }

    public NIConfigQueryResult getArraySites(NIESSID essID) throws NIServerException {
        NIConfigQueryResult result = executeQuery("IBM.EssArraySite", (String) null, new NIArraySiteConverter());
        setDualLoop(result);
        return result;
    }

    public NIConfigQueryResult getArraySites(NIArraySiteID[] arraySiteIds) throws NIServerException {
        NIConfigQueryResult result = executeQuery("IBM.EssArraySite", createIdQueryString(arraySiteIds,
                new NIArraySiteConverter()), new NIArraySiteConverter());
        setDualLoop(result);
        return result;
    }

    public NIConfigQueryResult getArrays(NIESSID essID) throws NIServerException {
        return executeQuery("IBM.EssArray", (String) null, new NIArrayConverter());
    }

    public NIConfigQueryResult getArrays(NIArrayID[] arrayIds) throws NIServerException {
        return executeQuery("IBM.EssArray", createIdQueryString(arrayIds, new NIArrayConverter()), new NIArrayConverter());
    }

    public NIConfigCreatedResult createArray(NIArray array) throws NIServerException {
        return createArray(array, null);
    }

    public NIConfigCreatedResult createArray(NIArray array, NIDisclaimerInfo disclaimer) throws NIServerException {
        NIESSID theEss = array.getID().getESS();
        String model = null;
        if (array.getRaidType() instanceof NIRaidType5) {
            NIConfigQueryResult r = getESSs();
            if (r != null && r.isSuccessful() && r.getResourceList() != null) {
                Iterator iter = r.getResourceList().iterator();
                while (iter.hasNext()) {
                    NIESS e = (NIESS) iter.next();
                    if (e.getID().equals(theEss)) {
                        model = e.getModel();
                        break;
                    }
                }
            }
            // A RAID 5 array on an ESS that getESSs did not list, or whose query failed, is
            // refused with code 2 before any create is sent.
            if (model == null) {
                return new NIConfigCreatedResultImpl(array.getID(), false, 2L);
            }
            // compareToIgnoreCase compares text, not numbers. "984" gives 0, and "985" or "98A"
            // give a positive value, so both need a disclaimer. "1000" gives a negative value
            // because '1' sorts before '9'.
            int result = model.compareToIgnoreCase("984");
            if (result >= 0) {
                // From model "984" upward, a RAID 5 array is created only when a disclaimer is
                // passed. Without one, the call fails with the fixed code here and nothing is
                // created.
                if (disclaimer == null) {
                    return new NIConfigCreatedResultImpl(array.getID(), false, -1099632572L);
                }
            }
        }
        return executeCreate("IBM.EssArray", array, new NIArrayConverter());
    }

    public NIConfigResult deleteArray(NIArrayID arrayId) throws NIServerException {
        return executeDelete("IBM.EssArray", arrayId, new NIArrayConverter());
    }

    public NIConfigQueryResult getRanks(NIESSID essID) throws NIServerException {
        NIConfigQueryResult result = executeQuery("IBM.EssRank", (String) null, new NIRankConverter());
        // Only a successful query with a list gets its ranks filled in, and each rank costs one
        // more getMArrayIDs call. The cast relies on NIRankConverter producing NIRankImpl objects.
        if (result.isSuccessful() && result.getResourceList() != null) {
            for (int i = 0; i < result.getResourceList().size(); i++) {
                NIRankImpl rank = (NIRankImpl) result.getResourceList().get(i);
                rank.setMarrayIDs(getMArrayIDs(rank));
            }
        }
        return result;
    }

    public NIConfigQueryResult getRanks(NIRankID[] rankIds) throws NIServerException {
        NIConfigQueryResult result = executeQuery("IBM.EssRank", createIdQueryString(rankIds, new NIRankConverter()),
                new NIRankConverter());
        // This is the same per-rank fill-in of marray IDs as in getRanks(NIESSID).
        if (result.isSuccessful() && result.getResourceList() != null) {
            for (int i = 0; i < result.getResourceList().size(); i++) {
                NIRankImpl rank = (NIRankImpl) result.getResourceList().get(i);
                rank.setMarrayIDs(getMArrayIDs(rank));
            }
        }
        return result;
    }

    public NIConfigCreatedResult createRank(NIRank rank) throws NIServerException {
        return executeCreate("IBM.EssRank", rank, new NIRankConverter());
    }

    public NIConfigCreatedResult createRank(NIRank rank, NIExtentPool pool) throws NIServerException {
        return executeCreate("IBM.EssRank", rank, new NIRankConverter(pool));
    }

    public NIConfigResult[] deleteRank(NIRankID[] rankIds) throws NIServerException {
        return deleteRank(rankIds, NIDeleteRankWithoutExtents.option);
    }

    public NIConfigResult[] deleteRank(NIRankID[] rankIds, NIDeleteRankOption option) throws NIServerException {
        NIConfigResult[] results = new NIConfigResult[rankIds.length];
        Vector<NIConfigResult> result = new Vector<NIConfigResult>();
        NIConfigQueryResult queryResult = getRanks(rankIds);

        // If the state query fails, nothing is changed. Every requested ID gets the query's
        // failure code, keeping one entry per input in input order.
        if (!queryResult.isSuccessful()) {
            for (int i = 0; i < rankIds.length; i++) {
                results[i] = new NIConfigResultImpl(rankIds[i], queryResult.isSuccessful(), queryResult.getCode());
            }
            return results;
        }

        // create the full rank id list.
        Vector<NIRankID> fullList = new Vector<NIRankID>();
        for (int i = 0; i < rankIds.length; i++) {
            fullList.add(rankIds[i]);
        }

        Vector<NIRankID> removeList = new Vector<NIRankID>();
        Vector<NIRankID> unassignedList = new Vector<NIRankID>();
        Vector<NIRankID> reservedList = new Vector<NIRankID>();
        Vector<NIRankID> assignedList = new Vector<NIRankID>();

        // classify the ranks by their configuration state
        for (int k = 0; k < queryResult.getResourceList().size(); k++) {
            int state = ((NIRankImpl) queryResult.getResourceList().get(k)).getConfigurationState();
            if (state == 0x03) {
                reservedList.add(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
                // Every branch takes the ID out of fullList, so after this loop fullList holds
                // only the requested IDs that the query did not return. Vector.remove drops just
                // the first match, so an ID listed twice in rankIds keeps one copy here and is
                // later reported as successful.
                fullList.remove(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
            } else if (state == 0x0C || state == 0x00) {
                unassignedList.add(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
                fullList.remove(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
            } else if (state == 0x07) {
                assignedList.add(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
                fullList.remove(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
            } else {
                removeList.add(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
                fullList.remove(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
            }
        }

        Vector<NIRankID> toUnassign = new Vector<NIRankID>();
        // Ranks in state 0x0C or 0x00 must be reserved and then unassigned before they can be
        // deleted. reserveRank runs the over-provisioning precheck, so a rank it rejects is
        // reported with that code and left in place.
        if (unassignedList.size() > 0) {
            // reserve first
            NIConfigResult[] reserveResults = reserveRank(
                    unassignedList.toArray(new NIRankID[unassignedList.size()]), NIReserveNormalRank.option);
            for (int k = 0; k < reserveResults.length; k++) {
                if (reserveResults[k].isSuccessful()) {
                    /* add to the list of things to unassign */
                    toUnassign.add((NIRankID) reserveResults[k].getResourceID());
                } else {
                    result.add(reserveResults[k]);
                }
            }
        }

        if (toUnassign.size() > 0) {
            // unassign the rank
            NIConfigResult[] unassignResults = unassignRanks(toUnassign.toArray(new NIRankID[toUnassign.size()]),
                    NIUnassignReservedRank.option);
            for (int k = 0; k < unassignResults.length; k++) {
                if (unassignResults[k].isSuccessful()) {
                    /* add to the remove list */
                    removeList.add((NIRankID) unassignResults[k].getResourceID());
                } else {
                    // Unassigning a rank that this method has just reserved failed, so the
                    // reservation is released again. If that release works, the rank is reported
                    // with the unassign failure code; if not, the release failure is reported
                    // instead. Either way the rank is not deleted.
                    NIConfigResult releaseResult = releaseRank((NIRankID) unassignResults[k].getResourceID());
                    if (releaseResult.isSuccessful()) {
                        result.add(new NIConfigResultImpl(unassignResults[k].getResourceID(), false,
                                unassignResults[k].getCode()));
                    } else {
                        result.add(releaseResult);
                    }

                }
            }
        }

        // Assigned ranks are released one at a time and deleted only when the release succeeds.
        // Otherwise the release failure is reported.
        if (assignedList.size() > 0) {
            for (int k = 0; k < assignedList.size(); k++) {
                NIConfigResult releaseResult = releaseRank(assignedList.get(k));
                if (releaseResult.isSuccessful()) {
                    removeList.add((NIRankID) releaseResult.getResourceID());
                } else {
                    result.add(releaseResult);
                }
            }
        }
        // Ranks that are already reserved skip the reserve step and go straight to unassign.
        // unassignRanks still applies the precheck.
        if (reservedList.size() > 0) {
            NIConfigResult[] unassignResults = unassignRanks(reservedList.toArray(new NIRankID[reservedList.size()]),
                    NIUnassignReservedRank.option);
            for (int k = 0; k < unassignResults.length; k++) {
                if (unassignResults[k].isSuccessful()) {
                    removeList.add((NIRankID) unassignResults[k].getResourceID());
                } else {
                    result.add(unassignResults[k]);
                }
            }
        }

        if (removeList.size() > 0) {
            NIConfigResult[] deleteResults = null;

            NIConfigResult deleteResult = null;

            // Each rank is deleted separately, and its delete result is reported whether it
            // succeeded or not.
            for (int k = 0; k < removeList.size(); k++) {
                deleteResult = executeDelete("IBM.EssRank", removeList.get(k), new NIRankConverter());
                result.add(deleteResult);
            }
        }

        // ranks not returned by the query are reported as successful.
        for (int k = 0; k < fullList.size(); k++) {
            result.add(new NIConfigResultImpl(fullList.get(k), true, 0L));
        }

        // Entries come out grouped by stage rather than in rankIds order: reserve, unassign and
        // release failures first, then one delete result per rank that reached removeList, then
        // the IDs the query did not return. Callers must match entries by resource ID, not by
        // index.
        return result.toArray(new NIConfigResult[result.size()]);

    }

    public NIConfigResult reserveRank(NIRankID rankId) throws NIServerException {
        // Single-rank reservation always uses the normal reservation option and returns the only
        // entry of the batch result.
        return (reserveRank(new NIRankID[]
                                         { rankId }, NIReserveNormalRank.option))[0];
    }

    public NIConfigResult[] reserveRank(NIRankID[] rankIds, NIReserveRankOption option) throws NIServerException {
        NIConfigResult[] results = new NIConfigResult[rankIds.length];

        NIOverProvisioningRatioPrecheckResult preCheckResult = overprovisioningPrecheckService
                .precheckForReserveRank(rankIds);

        NIRankConverter converter = new NIRankConverter();
        // The precheck runs once for the whole batch. A nonzero code for an ID becomes that ID's
        // failure result, and no reserve action is sent for it. results[i] always belongs to
        // rankIds[i].
        for (int i = 0; i < rankIds.length; i++) {
            int errorCode = preCheckResult.getResult(rankIds[i]);
            if (errorCode == 0) {
                results[i] = executeAction("IBM.EssRank", rankIds[i], converter, "reserve", converter
                        .toReserveAction(option));
            } else {
                results[i] = new NIConfigResultImpl(rankIds[i], false, errorCode);
            }
        }

        return results;
    }

    public NIConfigResult releaseRank(NIRankID rankId) throws NIServerException {
        NIRankConverter converter = new NIRankConverter();
        return executeAction("IBM.EssRank", rankId, converter, "release", converter.toReleaseAction());
    }

    public NIConfigResult[] assignRanks(NIExtentPool pool, NIRankID[] rankIds) throws NIServerException {
        NIRankConverter converter = new NIRankConverter();
        NIConfigResult[] results = new NIConfigResult[rankIds.length];
        // Unlike reserve and unassign, assignment runs no precheck. Each rank is assigned
        // separately, and results[i] matches rankIds[i].
        for (int i = 0; i < rankIds.length; i++) {
            results[i] = executeAction("IBM.EssRank", rankIds[i], converter, "assign", converter.toAssignAction(pool));
        }

        return results;
    }

    public NIConfigResult[] unassignRanks(NIRankID[] rankIds) throws NIServerException {
        return unassignRanks(rankIds, NIUnassignReservedRank.option);
    }

    public NIConfigResult[] unassignRanks(NIRankID[] rankIds, NIUnassignRankOption option) throws NIServerException {
        NIOverProvisioningRatioPrecheckResult preCheckResult = overprovisioningPrecheckService
                .precheckForUnassignRank(rankIds);

        NIRankConverter converter = new NIRankConverter();
        NIConfigResult[] results = new NIConfigResult[rankIds.length];
        // As in reserveRank, there is one batch precheck, and IDs with a nonzero code are failed
        // locally without an unassign action being sent.
        for (int i = 0; i < rankIds.length; i++) {
            int errorCode = preCheckResult.getResult(rankIds[i]);
            if (errorCode == 0) {
                results[i] = executeAction("IBM.EssRank", rankIds[i], converter, "unassign", converter
                        .toUnassignAction(option));
            } else {
                results[i] = new NIConfigResultImpl(rankIds[i], false, errorCode);
            }
        }

        return results;
    }

    public NIConfigQueryResult queryVolumes(NIRankID rankId) throws NIServerException {
        NIRankConverter converter = new NIRankConverter();
        return (NIConfigQueryResult) executeQueryAction("IBM.EssRank", rankId, converter, "queryLogicalVolumes",
                converter.toQueryVolumesAction(), NIConfigQueryResultImpl.class);
    }

    public NIConfigQueryResult queryVolumes(NIRankID[] rankIds) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {

        List<Object> volumeList = new ArrayList<Object>();

        // The loop stops at the first rank whose query fails and returns that failure alone,
        // discarding volumes already collected. An empty rankIds gives a successful, empty list.
        for (int i = 0; i < rankIds.length; i++) {
            NIConfigQueryResult queryResult = queryVolumes(rankIds[i]);
            if (queryResult.isSuccessful()) {
                volumeList.addAll(queryResult.getResourceList());
            } else {
                // if one of volume query with given rank failed, return the
                // query failed result directly
                return queryResult;
            }
        }

        NIConfigQueryResult result = new NIConfigQueryResultImpl(volumeList, true, 0L);

        return result;
    }

    public NIQueryRankVolumesResult[] queryRankVolumes(NIRankID[] rankIds) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

        NIQueryRankVolumesResult[] results = new NIQueryRankVolumesResult[rankIds.length];

        // Unlike queryVolumes(NIRankID[]), a failed rank does not stop the loop. Its entry carries
        // the failure code and a null volume list.
        for (int i = 0; i < rankIds.length; i++) {
            List<Object> volumeList = new ArrayList<Object>();
            NIRankConverter converter = new NIRankConverter();
            NIConfigQueryResult queryResult = (NIConfigQueryResult) executeQueryAction("IBM.EssRank", rankIds[i],
                    converter, "queryLogicalVolumes", converter.toQueryVolumesAction(), NIConfigQueryResultImpl.class);
            if (queryResult.isSuccessful()) {
                volumeList.addAll(queryResult.getResourceList());
                results[i] = new NIQueryRankVolumesResultImpl(rankIds[i], volumeList, true, 0L);
            } else {
                results[i] = new NIQueryRankVolumesResultImpl(rankIds[i], null, false, queryResult.getCode());
            }
        }

        return results;
    }

}
