package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.NIFilteredQueryAgent;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIAuxVolumeConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.ci.NICpssddInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIOutstandingRequestTable;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIPabsByteOS;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NISoftFenceResetResultsBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIStorageControllerQueryBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIVolInitStatusBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.ekm.NIVerifyKeyServerProtocolCommandHandler;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIByteArrayServices;
import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.application.results.NIAuxVolumeCapacityResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIFilter;
import com.ibm.storage.ess.ni.application.results.NIFilteredQueryResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolInitStatus;
import com.ibm.storage.ess.ni.application.results.NIQueryVolSfStatusResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.constants.NIConfigurationConstants;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.iou.NIEscrow;
import com.ibm.storage.ess.ni.iou.NIEscrowFactory;
import com.ibm.storage.ess.ni.option.config.NIAuxVolumeType;
import com.ibm.storage.ess.ni.resource.NIEncryptionGroupImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryVolSfStatusResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.util.NIByteArray;
import com.ibm.storage.ess.ni.util.NICCWBuilderUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent implements
        NILogicalConfigurationService {

    // Logger.
    private static final SmartLogger logger;
    static {
        logger = new SmartLogger(NILogicalConfigurationServiceAgent.class, false);
    }

    /** the com channel. */
    private NICpssddInterface ci;
    /** outstanding request table. */
    private NIOutstandingRequestTable ort;
    private static int id = 0;

    /**
     * Builds the 50-byte reset command for one LSS: byte 0 is 0x29, byte 2 selects the reset kind,
     * byte 16 is the LSS number, and bytes 18 to 49 are the volume bitmap. It matches
     * createCCWforResetSPIDFence except for byte 2.
     */
    private byte[] createCCWforResetSoftFence(int lssNumber, List volumes)
            throws NIServerException {

        byte[] commandArray = new byte[50];
        commandArray[0] = 0x29;
        // LSSs of type 1 get the 0x4 flag in byte 1.
        if (NIAgentCache.CACHE.isType(1, lssNumber)) {

            commandArray[1] |= 0x4;
        }

        // flag for reset soft fence ccw
        commandArray[2] = 0x02;
        // don't generate attention
        commandArray[4] |= 0x80;
        // LSSID
        commandArray[16] = (byte) lssNumber;

        // places bitmap in rest of ccw
        byte[] bitmap = new byte[32];

        // use NIByteArray to access bitmap in array
        NIByteArray bitArray = new NIByteArray(bitmap);

        // loops over requested volumes and sets bits in bitmap that correspond
        // with requested volumes
        for (int i = 0; i < volumes.size(); ++i) {
            // Volume number n sets bit n % 8 of bitmap byte n / 8. For example, volume 19 sets bit
            // 3 of byte 2, which lands in commandArray[20]. The bitmap holds 256 bits, so only
            // volume numbers 0 to 255 map into it. A duplicate volume sets the same bit again and
            // changes nothing.
            NIVolumeID volume = (NIVolumeID) volumes.get(i);
            int index = volume.getVolNumber() / 8;
            int bit = volume.getVolNumber() % 8;
            bitArray.setBit(index, bit);
        }

        // put filled bitmap in the ccw
        System.arraycopy(bitmap, 0, commandArray, 18, 32);

        return commandArray;
    }

    /**
     * Same layout as createCCWforResetSoftFence. Only byte 2, 0x04 here, differs.
     */
    private byte[] createCCWforResetSPIDFence(int lssNumber, List volumes)
            throws NIServerException {

        byte[] commandArray = new byte[50];
        commandArray[0] = 0x29;
        if (NIAgentCache.CACHE.isType(1, lssNumber)) {

            commandArray[1] |= 0x4;
        }

        // flag for reset SPID fence ccw
        commandArray[2] = 0x04;
        // don't generate attention
        commandArray[4] |= 0x80;
        // LSSID
        commandArray[16] = (byte) lssNumber;

        // place bitmap in the rest of ccw
        byte[] bitmap = new byte[32];

        // use NIByteArray to access bitmap in array
        NIByteArray bitArray = new NIByteArray(bitmap);

        // loops over requested volumes and sets bits in bitmap that correspond
        // with requested volumes
        for (int i = 0; i < volumes.size(); ++i) {
            NIVolumeID volume = (NIVolumeID) volumes.get(i);
            int index = volume.getVolNumber() / 8;
            int bit = volume.getVolNumber() % 8;
            bitArray.setBit(index, bit);
        }

        // put filled bitmap in the ccw
        System.arraycopy(bitmap, 0, commandArray, 18, 32);

        return commandArray;
    }

    @Override
    public NIQueryVolInitStatus[] queryVolInitStatus(NIVolumeID firstNIVolId,
            NIVolumeID lastNIVolId) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {
        // create ccw
        byte[] ccw = new byte[16];

        // establish request id
        Integer requestID = ort.getNIRequestID().generateRequestID();

        // wait for the next cache update
        try {
            // An interrupt does not stop the query. It is logged, and the query goes on with
            // whatever the cache holds.
            NIAgentCache.CACHE.waitForNextUpdate();
        } catch (InterruptedException e) {
            logger.warning("interrupted waiting for update...continuing");
            logger.throwable(e);
        }

        NIVolumeID[] volumeArray = NICCWBuilderUtil.getArrayOfOwnedVolumesFromRange(logger
                .getLogger(), firstNIVolId, lastNIVolId);

        logger.debug_general("CS >>> 46 FI: Size of list " + volumeArray.length);
        // An empty range returns an empty array before any request is stored or sent.
        if (volumeArray.length == 0) {
            logger.debug_general("CS >>> 46 FI: Result complete. volumeArray.length is 0.");
            return new NIQueryVolInitStatus[0];
        }

        // get the real escrow
        NIEscrow real = NIEscrowFactory.getRealIouEscrow(NIQueryVolInitStatus.class);

        // create command array
        byte[] commandArray = new byte[32];
        Arrays.fill(commandArray, (byte) 0);

        commandArray[0] = 0x18;

        // locate function in response buffer
        commandArray[6] = (byte) 0x46;

        NIVolInitStatusBuilder cb = new NIVolInitStatusBuilder(volumeArray);

        // store the outstanding request data for use upon retrieval of response
        ort.storeOutstandingRequest(requestID, real, cb, 120000L);

        // issue the iou to caller
        real.issueIou();

        // for each volume create ccw, up to 32 per chain
        NIPabsByteOS pabios = new NIPabsByteOS(247, requestID.intValue(), true);
        int outstandingEngines = 0;
        // Volumes go out in chains of up to 32. outstandingEngines counts down the entries left in
        // the current chain, including this one, so each entry's chainCount runs 32, 31, ... 1.
        // For 70 volumes the chains are 32, 32 and 6, and they are sent after indices 31, 63 and
        // 69.
        for (int i = 0; i < volumeArray.length; ++i) {

            if (outstandingEngines == 0) {
                if (i + 32 <= volumeArray.length) {
                    outstandingEngines = 32;
                } else {
                    outstandingEngines = volumeArray.length - i;
                }
            }

            // Bytes 2, 4 and 5 of the shared commandArray are rewritten for every volume. Byte 2
            // is 0x01 only for LSS type 1, and the LSS and volume numbers are cut to their low 8
            // bits.
            int[] lssVolNum = {volumeArray[i].getLSS().getLSSNumber(),
                    volumeArray[i].getVolNumber()};
            if (NIAgentCache.CACHE.getLssType(lssVolNum[0]) == 1) {
                commandArray[2] = (byte) 0x01;
            } else {
                commandArray[2] = (byte) 0x0;
            }

            commandArray[4] = (byte) lssVolNum[0];
            commandArray[5] = (byte) lssVolNum[1];

            commandArray[8] = (byte) 0x40;

            // store volume index in ccw
            NIByteArrayServices.storeNumberIntoCCW(ccw, 0, 4, i);

            byte[] ccwArray = commandArray;
            int chainCount = outstandingEngines;
            int commandLength = commandArray.length;
            int ccLSSNumber = lssVolNum[0];
            int ccVolumeNumber = lssVolNum[1];
            byte[] ccwPointer = ccw;

            pabios.addPabiArray(ccwArray, chainCount, commandLength, ccLSSNumber, ccVolumeNumber,
                    ccwPointer);

            // if last entry in the group
            if (outstandingEngines == 1) {
                // send request
                ci.sendRequest(pabios.toByteArray());

                // close PabiOutputStream
                pabios.closeOS();
            }

            --outstandingEngines;
        }

        // wait for results
        return new NIQueryVolInitStatus[] {(NIQueryVolInitStatus) real.issueIou()};
    }

    @Override
    public NIQueryVolInitStatus[] queryVolInitStatus(NIVolumeID[] volumeArray)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        // verify input parameters are allowed
        if (volumeArray == null || volumeArray.length == 0) {
            logger.debug_general("CS >>> 46 FI: Result complete. volumeArray is null or 0 length.");
            return new NIQueryVolInitStatus[0];
        }

        // create ccw
        byte[] ccw = new byte[16];

        // establish request id
        Integer requestID = ort.getNIRequestID().generateRequestID();

        // wait for the next cache update
        try {
            NIAgentCache.CACHE.waitForNextUpdate();
        } catch (InterruptedException e) {
            logger.warning("interrupted waiting for update...continuing");
            logger.throwable(e);
        }

        logger.debug_general("CS >>> 46: Size of list " + volumeArray.length);

        // get the real escrow
        NIEscrow real = NIEscrowFactory.getRealIouEscrow(NIQueryVolInitStatus.class);

        // create command array
        byte[] commandArray = new byte[32];
        Arrays.fill(commandArray, (byte) 0);

        commandArray[0] = 0x18;

        // locate function in response buffer
        commandArray[6] = (byte) 0x46;

        NIVolInitStatusBuilder cb = new NIVolInitStatusBuilder(volumeArray);

        // store the outstanding request data for use upon retrieval of response
        ort.storeOutstandingRequest(requestID, real, cb, 120000L);

        // issue the iou to caller
        real.issueIou();

        // for each volume create ccw, up to 32 per chain
        NIPabsByteOS pabios = new NIPabsByteOS(247, requestID.intValue());
        int outstandingEngines = 0;
        for (int i = 0; i < volumeArray.length; ++i) {

            if (outstandingEngines == 0) {
                if (i + 32 <= volumeArray.length) {
                    outstandingEngines = 32;
                } else {
                    outstandingEngines = volumeArray.length - i;
                }
            }

            int[] lssVolNum = {volumeArray[i].getLSS().getLSSNumber(),
                    volumeArray[i].getVolNumber()};
            if (NIAgentCache.CACHE.getLssType(lssVolNum[0]) == 1) {
                commandArray[2] = (byte) 0x01;
            } else {
                commandArray[2] = (byte) 0x0;
            }

            commandArray[4] = (byte) lssVolNum[0];
            commandArray[5] = (byte) lssVolNum[1];

            commandArray[8] = (byte) 0x40;

            // store volume index in ccw
            NIByteArrayServices.storeNumberIntoCCW(ccw, 0, 4, i);

            byte[] ccwArray = commandArray;
            int chainCount = outstandingEngines;
            int commandLength = commandArray.length;
            int ccLSSNumber = lssVolNum[0];
            int ccVolumeNumber = lssVolNum[1];
            byte[] ccwPointer = ccw;

            pabios.addPabiArray(ccwArray, chainCount, commandLength, ccLSSNumber, ccVolumeNumber,
                    ccwPointer);

            // if last entry in the group
            if (outstandingEngines == 1) {
                // send request
                ci.sendRequest(pabios.toByteArray());

                // close PabiOutputStream
                pabios.closeOS();
            }

            --outstandingEngines;
        }

        // wait for results
        return new NIQueryVolInitStatus[] {(NIQueryVolInitStatus) real.issueIou()};
    }

    @Override
    public NIQueryVolSfStatusResult[] queryVolSoftFenceStatus(NILSSID lssID)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException

    {
        NIConfigQueryResult qVols = getVolumes(lssID);
        // A failed volume query returns one result carrying that failure code. No request is sent.
        if (!qVols.isSuccessful()) {
            return new NIQueryVolSfStatusResult[] {new NIQueryVolSfStatusResultImpl(lssID, false,
                    qVols.getCode())};
        }

        List volState = qVols.getResourceList();
        // An LSS with no volumes returns an empty array, not a failure.
        if (volState.isEmpty()) {
            return new NIQueryVolSfStatusResult[0];
        }

        // establish request id
        NIEscrow real = NIEscrowFactory.getRealIouEscrow(NIQueryVolSfStatusResult.class);
        Integer requestID = ort.getNIRequestID().generateRequestID();
        NIStorageControllerQueryBuilder cb = new NIStorageControllerQueryBuilder(lssID, volState);
        ort.storeOutstandingRequest(requestID, real, cb, 120000L);

        int ccLSSNumber = lssID.getLSSNumber();
        int ccVolumeNumber = 0;
        // The command is addressed to the first defined volume of the LSS, or to volume 0 when
        // none is defined.
        if (NIAgentCache.CACHE.areVolumesDefined(ccLSSNumber)) {
            ccVolumeNumber = NIAgentCache.CACHE.getFirstVolNum(ccLSSNumber);
        }

        NIPabsByteOS pabios = new NIPabsByteOS(247, requestID.intValue(), true);
        byte[] ccwArray = createCCWforStorageControllerQuery(ccLSSNumber);

        // A single command forms its own chain, so chainCount is 1.
        pabios.addPabiArray(ccwArray, 1, ccwArray.length, ccLSSNumber, ccVolumeNumber);

        // send request
        ci.sendRequest(pabios.toByteArray());

        // close PabiOutputStream
        pabios.closeOS();

        // wait for results
        return new NIQueryVolSfStatusResult[] {(NIQueryVolSfStatusResult) real.issueIou()};
    }

    @Override
    public NIQueryVolSfStatusResult[] queryStorageControllerStatus(NILSSID lssID)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        return queryVolSoftFenceStatus(lssID);

    }

    @Override
    public NIConfigResult[] resetVolSoftFenceStatus(NIVolumeID[] volIDs)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        this.checkVolumeTypeIsAllowed(volIDs, "resetVolSoftFenceStatus",
                NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);

        return resetVolFenceState(volIDs, 0);
    }

    private NIConfigResult[] resetVolFenceState(NIVolumeID[] volIDs, int resetType)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        // divide volumes into differing LSSs
        Map divideVolList = divideVolumesIntoLSSs(volIDs);

        // get the real escrow
        NIEscrow real = NIEscrowFactory.getRealIouEscrow(NIConfigResult.class);

        // establish request id
        Integer requestID = ort.getNIRequestID().generateRequestID();

        // create ccw
        byte[] ccw = new byte[16];

        NISoftFenceResetResultsBuilder cb = new NISoftFenceResetResultsBuilder(divideVolList, volIDs.length);
        // The timeout is 840000 ms (14 minutes), longer than the 120000 ms (2 minutes) used by the
        // queries.
        ort.storeOutstandingRequest(requestID, real, cb, 840000L);

        // issue one ccw per LSS
        int count = 0;
        // One request goes out per LSS. Each has its own stream but shares the single request ID,
        // so all replies feed the one builder and escrow.
        for (Iterator i = divideVolList.entrySet().iterator(); i.hasNext();) {
            NIPabsByteOS pabios = new NIPabsByteOS(247, requestID.intValue());
            Map.Entry lssEntry = (Map.Entry) i.next();
            int ccLSSNumber = ((NILSSID) lssEntry.getKey()).getLSSNumber();

            List lssVolumeIdList = (List) lssEntry.getValue();
            int ccVolumeNumber = 0;
            if (NIAgentCache.CACHE.areVolumesDefined(ccLSSNumber)) {
                ccVolumeNumber = NIAgentCache.CACHE.getFirstVolNum(ccLSSNumber);
            }

            byte[] ccwArray = {};

            // resetType 1 builds the SPID fence reset. Any other value builds the soft fence
            // reset.
            if (resetType == 1) {
                ccwArray = createCCWforResetSPIDFence(ccLSSNumber, lssVolumeIdList);
            } else {
                ccwArray = createCCWforResetSoftFence(ccLSSNumber, lssVolumeIdList);
            }

            // Bytes 0 to 3 of ccw identify the LSS this request covers.
            NIByteArrayServices.storeNumberIntoCCW(ccw, 0, 4, ccLSSNumber);
            // Bytes 4 to 7 of ccw carry the running count of volumes sent in earlier LSS groups.
            // With 3 volumes in the first LSS and 2 in the second, the offsets are 0 and 3. The
            // LinkedHashMap keeps this in order of first appearance.
            NIByteArrayServices.storeNumberIntoCCW(ccw, 4, 4, count);

            count += lssVolumeIdList.size();

            pabios.addPabiArray(ccwArray, 1, ccwArray.length, ccLSSNumber, ccVolumeNumber, ccw);

            ci.sendRequest(pabios.toByteArray());
            // close PabiOutputStream
            pabios.closeOS();
        }

        // wait for results
        return new NIConfigResult[] {(NIConfigResult) real.issueIou()};
    }

    @Override
    public NIConfigResult[] resetVolSPIDFenceStatus(NIVolumeID[] volIDs)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        this.checkVolumeTypeIsAllowed(volIDs, "resetVolSPIDFenceStatus",
                NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);

        return resetVolFenceState(volIDs, 1);
    }

    /**
     * Groups the volumes by their LSS, in order of first appearance. A null array gives an empty
     * map, null entries are skipped, and duplicates are kept in the lists.
     */
    private Map divideVolumesIntoLSSs(NIVolumeID[] volIDs) {
        Map tempList = new LinkedHashMap();
        if (volIDs == null) {
            return tempList;
        }
        for (int i = 0; i < volIDs.length; ++i) {
            if (volIDs[i] == null)
                continue;

            NILSSID lssID = volIDs[i].getLSS();
            List volIdList = (List) tempList.get(lssID);
            if (volIdList != null) {
                volIdList.add(volIDs[i]);
            } else {

                List tempVolIDList = new ArrayList();
                tempVolIDList.add(volIDs[i]);

                tempList.put(lssID, tempVolIDList);
            }
        }
        return tempList;
    }

    @Override
    public NIAuxVolumeCapacityResult queryAuxVolumeCapacity(NIAuxVolumeType auxVolumeType,
            NIExtentPoolID extentPoolId, long capacity) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

        // The capacity is worked out locally. extentPoolId is not used and no request is sent.
        return NIConfigurationConstants.determineAuxVolumeCapacity(auxVolumeType, capacity);
    }

    @Override
    public NIFilteredQueryResult filterQueryVolumes(NILSSID[] lssIds, NIFilter filter)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        return NIFilteredQueryAgent.filterQueryVolumes(this, lssIds, filter, null);
    }

    @Override
    public NIFilteredQueryResult filterQueryVolumes(NILSSID[] lssIds, NIFilter filter,
            NIVolumeGroupID volumeGroupId) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {

        return NIFilteredQueryAgent.filterQueryVolumes(this, lssIds, filter, volumeGroupId);
    }

    @Override
    public NIResult validateAuxVolumeCapacities(NIExtentPoolID essExtentPoolID, long usableCapacity,
            long standardVolumeCapacity)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        NIAuxVolumeConverter nitc = new NIAuxVolumeConverter();

        return executeClassAction("IBM.EssAuxiliaryVolume", essExtentPoolID,
                nitc,
                "validate",
                nitc.toValidateAction(essExtentPoolID, usableCapacity, standardVolumeCapacity));
    }

    @Override
    public NIConfigResult createEncryptionGroup(NIEncryptionGroup encryptionGroup)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        if (encryptionGroup == null) {
            return new NIConfigResultImpl(null, false, -1099694077L);
        }

        // Group IDs above 0x10 are rejected, so 16 is the largest one accepted.
        if (encryptionGroup.getEncryptionGroupID() > 0x10) {
            return new NIConfigResultImpl(encryptionGroup.getID(), false,
                    -1099632604L);
        }

        // A missing type defaults to DAR. The default is written into the caller's object.
        if (encryptionGroup.getEncryptionGroupType() == null) {
            encryptionGroup.setEncryptionGroupType(NIEncryptionGroupType.DAR);
        }

        NIConfigResult r = checkForInvalidEncryptionGroup(encryptionGroup);
        if (!r.isSuccessful()) {
            return r;
        }

        NIESSConverter nitc = new NIESSConverter();
        // The labels are read before any defaults are applied, so the later checks see the values
        // the caller gave.
        String primaryKl = encryptionGroup.getKeyLabel();
        String secondaryKl = encryptionGroup.getSecondaryKeyLabel();
        // A missing protocol defaults to IPP. This cast means the object must be an
        // NIEncryptionGroupImpl whenever no protocol is set.
        if (encryptionGroup.getGroupProtocol() == null) {
            // default value.
            ((NIEncryptionGroupImpl) encryptionGroup).setGroupProtocol(NIKeyServerProtocol.IPP);
        }

        NIKeyServerProtocol protocol = encryptionGroup.getGroupProtocol();

        int verfiyProtocol = verifyEncryptionGroupProtocol(protocol, primaryKl, secondaryKl);

        if (verfiyProtocol != 0) {
            return new NIConfigResultImpl(encryptionGroup.getID(), false, verfiyProtocol);
        }

        if (protocol == NIKeyServerProtocol.IPP) {
            // secondary key label defaults to the primary one
            if (secondaryKl == null) {
                encryptionGroup.setSecondaryKeyLabel(primaryKl);
            } else {
                // The equality check is exact and untrimmed, so labels that differ only by
                // whitespace are accepted.
                if (secondaryKl.equals(primaryKl)) {
                    return new NIConfigResultImpl(encryptionGroup.getID(), false,
                            -1099688141L);
                }
            }
        } else {
            // protocol = KMIP
            encryptionGroup.setKeyLabel("");
            encryptionGroup.setSecondaryKeyLabel("");
        }

        NIConfigResult c = executeAction("IBM.EssStorageFacilityImage",
                encryptionGroup.getID().getESS(),
                nitc,
                "createEncryptionGroup",
                nitc.toCreateEncryptionGroupAction(encryptionGroup));

        // The group ID is taken from the request, and only success and code are taken from the
        // action's result.
        return new NIConfigResultImpl(encryptionGroup.getID(), c.isSuccessful(), c.getCode());

    }

    /**
     * Does pre-checking on the key server protocol.
     *
     * @param protocol
     * @return result code of the first failed check, 0 if none failed.
     */
    private int verifyKeyServerProtocol(NIKeyServerProtocol protocol) {
        NIVerifyKeyServerProtocolCommandHandler kch = new NIVerifyKeyServerProtocolCommandHandler(
                protocol);
        // Returns the code of the first failed result, in the order process() lists them.
        List rs = kch.process();
        NIResult[] rarray = (NIResult[]) rs.toArray(new NIResult[rs.size()]);
        for (int i = 0; i < rarray.length; i++) {
            if (!rarray[i].isSuccessful()) {
                return rarray[i].getCode();
            }
        }

        return 0; // No error
    }

    /**
     * This function is called by the encryption group "create" method.
     * It checks the key labels against the group protocol.
     *
     * @param protocol
     * @param primaryKl
     * @param secondaryKl
     * @return result code. 0 -> No error.
     */
    private int verifyEncryptionGroupProtocol(NIKeyServerProtocol protocol, String primaryKl,
            String secondaryKl) {

        // IPP requires a non-blank primary label, and KMIP forbids any non-blank label. Both label
        // errors share one code, and any other protocol, including null, gets a different code.
        if (protocol == NIKeyServerProtocol.IPP) {
            if (primaryKl == null || primaryKl.trim().length() == 0) {
                logger.error("For IPP encryption group, key label is required.");
                return -1106046954;
            }
        } else if (protocol == NIKeyServerProtocol.KMIP) {
            if ((primaryKl != null && primaryKl.trim().length() > 0)
                    || (secondaryKl != null && secondaryKl.trim().length() > 0)) {
                logger.error("For KMIP encryption group, cannot specify key label.");
                return -1106046954;
            }
        } else {
            logger.error("UNKNOWN group protocol");
            return -1106039552;
        }
        return 0;
    }

}
