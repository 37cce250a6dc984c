package com.ibm.storage.ess.ni.agent.sfiserver;

import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcLogicalConfigQuery53Result;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseDetailedInfoVer3;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseSummaryInfo;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckService;
import com.ibm.storage.ess.ni.application.resource.NIEKMServer;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIExtentAvailabilityResult;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryResult;
import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryAllocResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRsControlsResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.application.results.NISoftwareInstallResult;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NIMRCommandCommunicator;
import com.ibm.storage.ess.ni.converters.NIMiscConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.iou.NIIou;
import com.ibm.storage.ess.ni.messageRouter.NIInternalMessageRouterSender;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.option.NICapacityUnitMBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentSummaryResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryExtentPoolRepositoryAllocResultImpl;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.results.NISoftwareInstallResultImpl;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Agent for the logical configuration service: extent pool repository and extent queries, rs
 * control lookups, encryption group checks, and commands routed to an HMC over the message router.
 */
public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent
    implements NILogicalConfigurationService
{
    private static final SmartLogger logger = new SmartLogger(NILogicalConfigurationServiceAgent.class,
        false);
    private NIMRCommandCommunicator responseInterface;
    /**
     * Written by the listener thread in processResponse and read by the sender after waiting on
     * lock. Both accesses happen inside synchronized(lock).
     */
    private NISoftwareInstallResult[] currResult = null;
    private Object lock = new Object();
    /**
     * Static, so command IDs are shared by all agents in the process. Every send to an HMC
     * advances it.
     */
    private static int id = 0;
    /**
     * Minimum bundle level as {first, second} dot-separated field; 88.50 and 89.0 pass, 88.49 does
     * not.
     */
    private static final int[] R8_5_MAIN_BUNDLE_VRMF = new int[]{88, 50};
    /**
     * Static and starts as null. It must be assigned before allowTurnOnETSpaceReservation is
     * called, because that method dereferences it.
     */
    private static NIOverProvisioningRatioPrecheckService overprovisioningPrecheckService = null;

    /**
     * Returns one result per entry the detailed query reports, not per requested ID. The result is
     * an empty array when this CEC has no pool to process.
     */
    public NIQueryExtentPoolRepositoryAllocResult[] queryExtentPoolRepositoryAlloc(NIExtentPoolID[] ids,
        NICapacityUnitOption unitOption) throws NIUnavailableServerException, NIServerException, 
            NIUnsupportedException, NIUnauthorizedServerException
    {
        NIMcLogicalConfigQuery53Result[] detailedInfoResult;
        try {
        	// Level 3 must match the cast to NIMcQuery53ResponseDetailedInfoVer3 below.
        	detailedInfoResult = mcQuery53DetailedInfo(ids, 3, unitOption);
        	// A deferred answer arrives as an IOU in the first slot. redeem blocks until the real
        	// array is available. An interrupt is mapped to an unavailable-server exception with
        	// code 6.
        	if (detailedInfoResult.length > 0 && detailedInfoResult[0] instanceof NIIou) {
                detailedInfoResult = (NIMcLogicalConfigQuery53Result[]) ((NIIou)detailedInfoResult [0]).redeem();
                
            }
        } catch (InterruptedException e) {
    		throw new NIUnavailableServerException(6);
    	}
    	NIQueryExtentPoolRepositoryAllocResult[] queryResult;
        if (detailedInfoResult.length > 0) {
            queryResult = new NIQueryExtentPoolRepositoryAllocResult[detailedInfoResult.length];

            for(int i = 0; i < detailedInfoResult.length; ++i) {
                NIMcQuery53ResponseSummaryInfo summaryinfo = null;
                NIMcQuery53ResponseDetailedInfoVer3 detailedInfo = (NIMcQuery53ResponseDetailedInfoVer3)detailedInfoResult[i].getDetailedInfo();
                NIESSID essID = (NIESSID)detailedInfoResult[i].getResourceID();
                // The pool ID is built before the success check so failed entries still name their
                // pool.
                NIExtentPoolID poolID = new NIExtentPoolID(essID, detailedInfo.getExtentPoolID());
                if (detailedInfoResult[i].isSuccessful()) {
                    NIMcQuery53ResponseSummaryInfo[] summaryinfos = detailedInfoResult[i].getSummaryInfoArray();

                    for(int j = 0; j < summaryinfos.length; ++j) {
                        // Summaries are matched to the detailed entry by extent pool ID, and the
                        // first match is used.
                        if (summaryinfos[j].getExtentPoolID() == detailedInfo.getExtentPoolID()) {
                            summaryinfo = summaryinfos[j];
                            break;
                        }
                    }

                    if (summaryinfo != null) {
                        // The (int) casts keep only the low 32 bits of each capacity value.
                        queryResult[i] = new NIQueryExtentPoolRepositoryAllocResultImpl(poolID, true,
                            detailedInfoResult[i].getCode(), poolID,
                            summaryinfo.getRepCapAvailableWarningPercentage(),
                            summaryinfo.getRealExtThresholdPercentage(),
                            summaryinfo.repositoryConfigured(), !summaryinfo.isPoolOfFBType(),
                            summaryinfo.eseVolsConfigured(), summaryinfo.isRepAtWarningPercentage(),
                            summaryinfo.noAvailableRealCap(),
                            (int)detailedInfo.getSizeOfExtentPool(),
                            (int)detailedInfo.getSpaceAllocatedInExtentPool(),
                            (int)detailedInfo.getSizeOfRepository(),
                            (int)detailedInfo.getSpaceAllocatedInRepository(),
                            (int)detailedInfo.getGuaranteedSpaceInRepository(),
                            (int)detailedInfo.getRealCapConsumedForESE(),
                            (int)detailedInfo.getEseVolsVirCapConfigured(),
                            (int)detailedInfo.getTseVolsVirCapConfigured(),
                            (int)detailedInfo.getRealCapConsumedForVR(),
                            detailedInfo.IsRepCapNotAvailable(),
                            detailedInfo.IsRepAtWarningPercentage(),
                            detailedInfo.noAvailableRepCap());
                        logger.debug_general(queryResult[i].toString());
                    } else {
                        logger.error("Config >>> No Summary Info found on local Lpar for pool: "
                            + poolID.toString());
                        // Fixed failure code when this LPAR reports no summary for the pool.
                        queryResult[i] = new NIQueryExtentPoolRepositoryAllocResultImpl(poolID, false,
                            -1099694075L);
                    }
                } else {
                    queryResult[i] = new NIQueryExtentPoolRepositoryAllocResultImpl(poolID, false,
                        detailedInfoResult[i].getCode());
                }
            }
        } else {
            logger.debug_general("Config >>> Extent pool Repository Alloc Query Completed.No Extent Pool to be processed on this CEC");
            queryResult = new NIQueryExtentPoolRepositoryAllocResultImpl[0];
        }

        return queryResult;
    }

    /**
     * The unit option must be MB and non-null. Results line up with arIDs by index.
     */
    public NIExtentAvailabilityResult[] queryExtentAvailability(NIExtentPoolID[] arIDs,
        NICapacityUnitOption unitOption) throws NIUnavailableServerException, NIServerException, 
            NIUnsupportedException, NIUnauthorizedServerException
    {
        if (!isMBOption(unitOption)) {
            throw new NIUnsupportedException("The prarameter unitOption passed is not invalid!");
        } else {
            NIExtentAvailabilityResult[] availabilityResult = new NIExtentAvailabilityResult[arIDs.length];

            for(int i = 0; i < arIDs.length; ++i) {
                availabilityResult[i] = this.queryExtentAvailability(arIDs[i], unitOption);
            }

            return availabilityResult;
        }
    }

    /**
     * Queries every volume once, then re-queries the volumes whose code is -1101839214. The unit
     * option must be MB and non-null; an empty ids array returns an empty array.
     */
    public NIExtentSummaryResult[] queryExtentSummary(NIVolumeID[] ids, NICapacityUnitOption unitOption)throws  NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
        if (!isMBOption(unitOption)) {
            throw new NIUnsupportedException("The prarameter unitOption passed is not invalid!");
        } else {
            NIVolumeConverter converter = new NIVolumeConverter();
            long startTime = System.currentTimeMillis();
            NIExtentSummaryResult[] results = new NIExtentSummaryResult[ids.length];

            for(int index = 0; index < ids.length; ++index) {
                 results[index] = (NIExtentSummaryResult)this.executeQueryAction("IBM.EssLogicalVolume", ids[index], converter, "queryExtentSummary", converter.toQueryExtentSummaryAction(ids[index].getIntegerVolumeBackupType()), NIExtentSummaryResultImpl.class);
                
            }

            int retryTimes = 0;

            // Re-query volumes that returned the retry code, every 10 seconds for up to 5 minutes
            while(System.currentTimeMillis() - startTime < 300000L) {
                boolean needRetry = false;

                for(int index = 0; index < ids.length; ++index) {
                    if (results[index] != null && results[index].getCode() == -1101839214) {
                        needRetry = true;
                        // retryTimes counts rounds, not volumes, because the scan stops at the
                        // first volume that needs a retry.
                        ++retryTimes;
                        logger.debug_general("Query Extent Summary for Volume " + ids[index] + " Need Retry. retryTimes= " + retryTimes + ".");
                        break;
                    }
                }

                if (!needRetry) {
                    break;
                }

                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    logger.debug_general("Retry is interrupted by others.");
                    break;
                }
                
                for(int index = 0; index < ids.length; ++index) {
                    if (results[index] != null && results[index].getCode() == -1101839214) {
                    	results[index] = (NIExtentSummaryResult)this.executeQueryAction("IBM.EssLogicalVolume", ids[index], converter, "queryExtentSummary", converter.toQueryExtentSummaryAction(ids[index].getIntegerVolumeBackupType()), NIExtentSummaryResultImpl.class);
                    }
                }
            }

            return results;
        }
    }

    /**
     * equals is called on unitOption, so null throws NullPointerException.
     */
    public static boolean isMBOption(NICapacityUnitOption unitOption) {
        return unitOption.equals(NICapacityUnitMBOption.OPTION);
    }

    /**
     * Runs on the listener thread for every received command, including null after a failed
     * receive. A response that is not an NISoftwareInstallResult array leaves currResult
     * unchanged; if nothing has been stored yet, a failure with code 2 is stored so the waiting
     * sender gets a result. notify wakes a single waiter.
     */
    private void processResponse(NICommand response) {
        synchronized(this.lock) {
            logger.debug_general("Prcessing Response: " + response);
            if (response != null && response.retrieveResponseData() instanceof NISoftwareInstallResult[]) {
                this.currResult = (NISoftwareInstallResult[])((NISoftwareInstallResult[])response.retrieveResponseData());
            }

            if (this.currResult == null) {
                this.currResult = new NISoftwareInstallResult[]
                {
                    new NISoftwareInstallResultImpl(false, 2L, 1)
                };
            }
            this.lock.notify();
        }
    }

    /**
     * Synchronized, so one send per agent at a time. HMC1 is used when it has a routing entry,
     * otherwise HMC2. With neither, a failure result is stored in currResult and returned without
     * sending.
     */
    private synchronized NISoftwareInstallResult[] sendModifyCSMKeyCommandToHMC(Method m, Object[] params) {
        NISoftwareInstallResult[] returnVal = null;
        String hmcName = "";
        if (NIRoutingTable.getRoutingTable().get("HMC1") == null) {
            if (NIRoutingTable.getRoutingTable().get("HMC2") == null) {
                logger.error("No hmc entries found, cannot send the command to HMC");
                returnVal = new NISoftwareInstallResult[]
                {
                new NISoftwareInstallResultImpl(false,
                    -1099632587L)
                };
                this.currResult = returnVal;
                return returnVal;
            }

            hmcName = "HMC2";
        } else {
            hmcName = "HMC1";
        }
        NIMessageRouterAddress sourceAddress = new NIMessageRouterAddress(25,
            NIMessageRouterMetaData.getEssServerName());
        NIMessageRouterAddress destinationAddress = new NIMessageRouterAddress(2, hmcName);
        NICommand commandBuffer = new NICommand(m, params);
        commandBuffer.getAddress().setDestinationAddress(destinationAddress);
        commandBuffer.getAddress().setReturnAddress(sourceAddress);
        NICommandID commandID = new NICommandID();
        commandID.setCommandID(id++);
        commandBuffer.setID(commandID);
        // The lock is held from send until wait, so the listener's processResponse cannot call
        // notify before this thread is waiting; wait releases the lock while blocked, for up to 10
        // minutes (600000 ms).
        synchronized(this.lock) {
            boolean success = this.responseInterface.send(commandBuffer);
            if (success) {
                try {
                    this.lock.wait(600000L);
                } catch (InterruptedException e) {
                    logger.error("Interrupted");
                    logger.throwable(e);
                }
            }

            // The fallback failure result is set only for modifyCSMLICKey. For other methods the
            // result can still be null.
            if (this.currResult == null && m.getName().equals("modifyCSMLICKey")) {
                this.currResult = new NISoftwareInstallResult[]
                {
                new NISoftwareInstallResultImpl(false,
                    -1099632587L) };
            }
        }
        return this.currResult;
    }

    public NIConfigQueryResult supportRAID5LE1TB(NIESSID essID) throws NIUnavailableServerException, NIServerException, 
    	NIUnsupportedException, NIUnauthorizedServerException {
        List<Integer> l = new ArrayList();
        int errorCode = 0;
        // Reads the rsRaid5ArrayLargeCapacity control. On success the list holds its converted
        // value as a single entry.
        NIResult r = this.getRsControlsByName(essID, "getRsControls", "rsRaid5ArrayLargeCapacity");
        if (r != null && r instanceof NIQueryRsControlsResult && r.isSuccessful()) {
            int rs_raid5ArrayLargeCapacity = NIMiscConverter.toNIRaid5ArrayLargeCapacity(((NIQueryRsControlsResult)r).getRsControlValue());
            l.add(Integer.valueOf(rs_raid5ArrayLargeCapacity));
            return new NIConfigQueryResultImpl(l, true, 0L);
        } else {
            // A null result maps to code 2; otherwise the query's own code is returned.
            return r != null ? new NIConfigQueryResultImpl(l, false, r.getCode()) : new NIConfigQueryResultImpl(l, false, 2L);
        }
    }

    /**
     * Selects the storage facility image by ESS ID and runs the query on the local RMC session.
     */
    public NIResult getRsControlsByName(NIESSID essID, String methodName, String controlName) throws NIServerException {
        NIESSConverter essConverter = new NIESSConverter();
        String selectStr = essConverter.toSelectStringWithESSID(essID);
        return this.executeQueryAction("IBM.EssStorageFacilityImage", essID, essConverter, methodName,
            new CtStructuredData(new CtDataType[]{new CtString(controlName)}), NIQueryRsControlsResult.class, selectStr,
            NIMcSessionManager.localSession);
    }

    public NIResult allowTurnOnETSpaceReservation(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
        try {
            // 0 means allowed. Any other value is returned as the failure code. A server exception
            // becomes the fixed code -1099688095.
            int result = overprovisioningPrecheckService.precheckForEnableETReservedSpace(essID);
            return new NIResultImpl(result == 0, (long)result);
        } catch (NIServerException e) {
            return new NIResultImpl(false, -1099688095L);
        }
    }

    /**
     * Check in two stages. First, if no ESS reports a bundle version of at least 88.50, every type
     * except DAR is rejected. Second, enough key servers must carry the same group ID, type and
     * protocol.
     */
    public NIConfigResult checkForInvalidEncryptionGroup(NIEncryptionGroup encryptionGroup) throws NIServerException {
        int code = 0;
        NIEncryptionGroupType type = encryptionGroup.getEncryptionGroupType();
        int encryptionGroupID = encryptionGroup.getEncryptionGroupID();
        NIKeyServerProtocol protocyol = encryptionGroup.getGroupProtocol();
        if (code == 0) {
            NIConfigQueryResult rr = this.getESSs();
            boolean result = false;
            Iterator essIterator = rr.getResourceList().iterator();

            while(essIterator.hasNext()) {
                NIESS s = (NIESS)essIterator.next();
                String bundleVersion = s.getBundleVersion();
                if (bundleVersion != null && bundleVersion.length() > 0) {
                    String version = "\\.";
                    String[] tokens = bundleVersion.split(version);
                    int VERSION = Integer.parseInt(tokens[0]);
                    int REVISON = Integer.parseInt(tokens[1]);
                    if (VERSION > R8_5_MAIN_BUNDLE_VRMF[0] || VERSION == R8_5_MAIN_BUNDLE_VRMF[0] && REVISON >= R8_5_MAIN_BUNDLE_VRMF[1]) {
                        result = true;
                    }
                }
            }

            if (!result && type != NIEncryptionGroupType.DAR) {
                code = -1099688104;
                NIConfigResult encryptionResult = new NIConfigResultImpl(encryptionGroup.getID(), false, (long)code);
                return encryptionResult;
            }
        }

        // If the key server query fails, matched stays 0 and the group is rejected. EDIF needs at
        // least one matching server; every other type needs at least two.
        if (code == 0) {
            int matched = 0;
            NIConfigQueryResult ekmsqr = this.getEKMServersOnHMC();
            if (ekmsqr.isSuccessful()) {
                HashMap dcMessagesHt = new HashMap();
                Iterator serverIterator = ekmsqr.getResourceList().iterator();

                while(serverIterator.hasNext()) {
                    NIEKMServer eke = (NIEKMServer)serverIterator.next();
                    int[] groupID = eke.getEncryptionGroupIDs();
                    NIEncryptionGroupType[] groupTypes = eke.getEncryptionGroupTypes();

                    // groupTypes is read with the same index as groupID, so each server's two
                    // arrays must be the same length.
                    for(int i = 0; i < groupID.length; ++i) {
                        if (groupID[i] == encryptionGroupID && groupTypes[i] == type && protocyol == eke.getKeyProtocol()) {
                            ++matched;
                        }
                    }
                }
            }

            if (type == NIEncryptionGroupType.EDIF && matched < 1) {
                logger.error("The specified encryption group ID does not match the key manager association  group id: " + encryptionGroupID + (Object)type);
                code = -1099688098;
            } else if (matched < 2 && type != NIEncryptionGroupType.EDIF) {
                logger.error("The specified encryption group ID does not match the key manager association group id: " + encryptionGroupID + (Object)type);
                code = -1099688098;
            }
        }

        NIConfigResult encryptionResult = new NIConfigResultImpl(encryptionGroup.getID(), code == 0, (long)code);
        return encryptionResult;
    }

    /**
     * Finds getEkmServers on NIDomainService by name, using the first match, and sends it to the
     * HMC with no arguments. If it is not found, a failure with -1099688097 is returned.
     */
    public NIConfigQueryResult getEKMServersOnHMC() throws NIServerException {
        Method method = null;

        try {
            Method[] allMethods = NIDomainService.class.getMethods();
            if (allMethods != null) {
                for(int i = 0; i < allMethods.length; ++i) {
                    if (allMethods[i].getName().equals("getEkmServers")) {
                        method = allMethods[i];
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.throwable(e);
            logger.error("Service method unavailable for getEkmServers");
            return new NIConfigQueryResultImpl((List)null, false, -1099688097L);
        }

        if (method == null) {
            logger.error("Service method unavailable for enable CSM LIC key");
            return new NIConfigQueryResultImpl((List)null, false, -1099688097L);
        } else {
            return this.sendCommandToHMC(method, new Object[0]);
        }
    }

    /**
     * Sends synchronously with a 60 s timeout. A failure result with -1099688097 is returned when
     * no HMC is routable or no response carries data. When several responses carry data, the last
     * one wins.
     */
    private synchronized NIConfigQueryResult sendCommandToHMC(Method m, Object[] params) throws NIServerException {
        NIConfigQueryResult returnVal = new NIConfigQueryResultImpl((List)null, false, -1099688097L);
        String hmcName = "";
        if (NIRoutingTable.getRoutingTable().get("HMC1") == null) {
            if (NIRoutingTable.getRoutingTable().get("HMC2") == null) {
                logger.error("No hmc entries found, cannot send the command to HMC");
                returnVal = new NIConfigQueryResultImpl((List)null, false, -1099688097L);
                return returnVal;
            }

            hmcName = "HMC2";
        } else {
            hmcName = "HMC1";
        }

        NICommand[] commandBuffer = new NICommand[1];
        NIMessageRouterAddress sourceAddress = new NIMessageRouterAddress(25, NIMessageRouterMetaData.getEssServerName());
        NIMessageRouterAddress destinationAddress = new NIMessageRouterAddress(2, hmcName);
        NICommand commandBuffer1 = new NICommand(m, params);
        commandBuffer1.getAddress().setDestinationAddress(destinationAddress);
        commandBuffer1.getAddress().setReturnAddress(sourceAddress);
        NICommandID commandID = new NICommandID();
        commandID.setCommandID(id++);
        commandBuffer1.setID(commandID);
        commandBuffer[0] = commandBuffer1;
        NICommand[] ResponseObj = NIInternalMessageRouterSender.getInstance().send(commandBuffer, 60000L);

        for(int i = 0; i < ResponseObj.length; ++i) {
            if (ResponseObj[i] != null) {
                try {
                	
                	// An exception carried by the response is rethrown. An NIServerException keeps
                	// its type; any other exception becomes an NIServerException with code 2.
                	ResponseObj[i].checkException();
                	
                } catch (Exception e) {
                    logger.error("Exception caught for NO_DEFERRED_SERVICE RPQ query response " + i);
                    logger.throwable(e);
                    if (e instanceof NIServerException) {
                        throw (NIServerException)e;
                    }

                    throw new NIServerException(2, e.getMessage());
                }

                Object data = ResponseObj[i].retrieveResponseData();
                if (data != null) {
                    returnVal = (NIConfigQueryResult)data;
                    if (returnVal.isSuccessful()) {
                        // Every element is cast to NIEKMServer, so an element of any other type
                        // throws ClassCastException here.
                        for(int j = 0; j < returnVal.getResourceList().size(); ++j) {
                            NIEKMServer eke = (NIEKMServer)returnVal.getResourceList().get(j);
                        }
                    }
                }
            }
        }

        return returnVal;
    }

    /**
     * Receives responses until shutdown and passes each to processResponse. After a failed
     * receive, command still holds the previous value, or null on the first pass, and that value
     * is passed on again.
     */
    class NIListenHMCResultThread extends Thread {
        /**
         * Checked once per loop, so a thread blocked in receive stops only after that receive
         * returns.
         */
        private boolean shutdown = false;

        public NIListenHMCResultThread() {
        }

        public void run() {
            NICommand command = null;

            while(!this.shutdown) {
                try {
                    command = NILogicalConfigurationServiceAgent.this.responseInterface.receive();
                } catch (InterruptedException e) {
                    NILogicalConfigurationServiceAgent.logger.error("Interrupted exception when reading object from security mode change response channel");
                    NILogicalConfigurationServiceAgent.logger.throwable(e);
                } catch (NIMessageRouterException e) {
                    NILogicalConfigurationServiceAgent.logger.error("Message router exception when reading object from security mode change response channel");
                    NILogicalConfigurationServiceAgent.logger.throwable(e);
                } catch (Exception e) {
                    NILogicalConfigurationServiceAgent.logger.error("Exception when dealing with object from security mode change response channel");
                    NILogicalConfigurationServiceAgent.logger.throwable(e);
                }

                NILogicalConfigurationServiceAgent.this.processResponse(command);
            }

        }

        public void shutdown() {
            this.shutdown = true;
        }
    }
}
