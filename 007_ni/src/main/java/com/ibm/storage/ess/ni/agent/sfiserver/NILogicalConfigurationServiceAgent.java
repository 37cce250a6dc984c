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
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIDDMConverter;
import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.resource.NIStorageDeviceFRU;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Protected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520ProtectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Unprotected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520UnprotectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeCKD;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeUnknown;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDBase;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDCrossCUAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDSingleCuAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockBase;
import com.ibm.storage.ess.ni.resource.NIArraySiteImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.security.common.NICustomRolesSpecialCommandRules;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NILSSConverter;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.option.config.NIVolumeDelete;
import com.ibm.storage.ess.ni.option.config.NIVolumeDeleteCKDOnly;
import com.ibm.storage.ess.ni.option.config.NIVolumeDeleteFBOnly;
import com.ibm.storage.ess.ni.option.config.NIVolumeDeleteForced;
import com.ibm.storage.ess.ni.resource.NILSSImpl;
import com.ibm.storage.ess.ni.results.NIConfigBatchResultImpl;
import java.io.File;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIAddressGroupConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeGroupConverter;
import com.ibm.storage.ess.ni.application.resource.NIHostVolumeMap;
import com.ibm.storage.ess.ni.application.resource.NISCSIHost;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupMap;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupVolumeList;
import com.ibm.storage.ess.ni.application.resource.NIVolumeMap;
import com.ibm.storage.ess.ni.application.results.NIExtentUsageResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeTritonStatusResult;
import com.ibm.storage.ess.ni.application.results.NIVolumeGroupUsageResult;
import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupType;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSI520Map256;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSIMap256;
import com.ibm.storage.ess.ni.results.NIExtentUsageResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryVolumeTritonStatusResultImpl;
import com.ibm.storage.ess.ni.util.NIByteArray;
import java.util.Set;
import java.util.TreeSet;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIExtentPoolConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcLogicalConfigQuery53Result;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseDetailedInfoVer3;
import com.ibm.storage.ess.ni.application.results.NIExtentAvailabilityResult;
import com.ibm.storage.ess.ni.application.results.NIExtentDescriptorsResult;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryResult;
import com.ibm.storage.ess.ni.application.results.NILICFeatureKeyDescriptor;
import com.ibm.storage.ess.ni.application.results.NIQueryLICFeatureKeysResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsResult;
import com.ibm.storage.ess.ni.application.results.NIRealExtentDescriptor;
import com.ibm.storage.ess.ni.application.results.NIVirtualExtentDescriptor;
import com.ibm.storage.ess.ni.application.results.NIVolumeMapQueryResult;
import com.ibm.storage.ess.ni.iou.NIIou;
import com.ibm.storage.ess.ni.option.NICapacityUnitGBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitMBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.resource.NIExtentPoolImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.results.NIExtentAvailabilityResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentDescriptorsResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRankExtentsResultImpl;
import com.ibm.storage.ess.ni.results.NIVolumeMapQueryResultImpl;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventConverter;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventUtil;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import com.ibm.storage.ess.ni.agent.common.NIQueryVolSerAgent;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIAuxVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVirtualRankConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIPabsByteOS;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIQueryVolumeHostAccessResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIFbIoctlLunHard;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIQueryVolumeHARDResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIQueryVolumeHARDResultRangeBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.fb.NIVolumeHARDResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIByteArrayServices;
import com.ibm.storage.ess.ni.application.resource.NIAuxVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeHARDData;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryAuxVolResult;
import com.ibm.storage.ess.ni.application.results.NIExtentUsageVRResult;
import com.ibm.storage.ess.ni.application.results.NIFbHARDExtent;
import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsAuxVolResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeGroupResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeHARDResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeHostAccessResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeSerialResult;
import com.ibm.storage.ess.ni.identifiers.NIAuxVolumeID;
import com.ibm.storage.ess.ni.identifiers.NIVirtualRankID;
import com.ibm.storage.ess.ni.iou.NIEscrow;
import com.ibm.storage.ess.ni.iou.NIEscrowFactory;
import com.ibm.storage.ess.ni.results.NIExtentSummaryAuxVolResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentUsageVRResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryLICFeatureKeysResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRankExtentsAuxVolResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryVolumeGroupResultImpl;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIConfigResultsBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseDetailedInfoVer2;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseSummaryInfo;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NISpaceEfficientVolumeQueryBuilder;
import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryAllocResult;
import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryResult;
import com.ibm.storage.ess.ni.application.results.NIQuerySpaceEfficientVolumeResult;
import com.ibm.storage.ess.ni.option.NIVolReleaseSpaceForceOption;
import com.ibm.storage.ess.ni.option.NIVolReleaseSpaceOption;
import com.ibm.storage.ess.ni.results.NIQueryExtentPoolRepositoryAllocResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryExtentPoolRepositoryResultImpl;
import com.ibm.storage.ess.ni.results.NIQuerySpaceEfficientVolumeResultImpl;
import com.ibm.storage.ess.ni.agent.common.NIFilteredQueryAgent;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NISoftFenceResetResultsBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIStorageControllerQueryBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIVolInitStatusBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.ekm.NIVerifyKeyServerProtocolCommandHandler;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIKeyServerProtocol;
import com.ibm.storage.ess.ni.application.results.NIAuxVolumeCapacityResult;
import com.ibm.storage.ess.ni.application.results.NIFilter;
import com.ibm.storage.ess.ni.application.results.NIFilteredQueryResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolInitStatus;
import com.ibm.storage.ess.ni.application.results.NIQueryVolSfStatusResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.constants.NIConfigurationConstants;
import com.ibm.storage.ess.ni.option.config.NIAuxVolumeType;
import com.ibm.storage.ess.ni.resource.NIEncryptionGroupImpl;
import com.ibm.storage.ess.ni.results.NIQueryVolSfStatusResultImpl;
import com.ibm.storage.ess.ni.util.NICCWBuilderUtil;
import java.util.Arrays;
import java.util.LinkedHashMap;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.resource.NIEGCertDetails;
import com.ibm.storage.ess.ni.application.resource.NIEncyptionGroupCertType;
import com.ibm.storage.ess.ni.application.results.NIQueryEncryptionGroupsResult;
import com.ibm.storage.ess.ni.application.results.NISefcStorageConfigResult;
import com.ibm.storage.ess.ni.ca.sestg.NISefcStorage;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupCertificateUpdate;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupDeactivate;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupOption;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupRelable;
import com.ibm.storage.ess.ni.resource.NIESSImpl;
import com.ibm.storage.ess.ni.results.NIDeviceCertificateResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryEncryptionGroupsResultImpl;
import java.util.Calendar;
import java.util.TimeZone;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIResourceGroupConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcLogicalConfigQuery53ResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.common.NISledRunnerInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.common.NISledRunnerKpipeInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.group.NISledRunnerQueryPerfGroupRequest;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.group.NISledRunnerQueryPerfGroupResponse;
import com.ibm.storage.ess.ni.application.resource.NIPerformanceGroup;
import com.ibm.storage.ess.ni.application.resource.NIResourceGroup;
import com.ibm.storage.ess.ni.exception.NITimeoutServerException;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.results.NIQueryConfigActionsResultImpl;
import com.ibm.storage.ess.ni.agent.sfiserver.ekm.NIEKMKeyRetrieval;
import com.ibm.storage.ess.ni.application.results.NIDeviceCertificateResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRsControlsResult;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupOption;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupSafeLastIOWindow;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtString;
import com.ibm.storage.ess.ni.application.resource.NIEKMServer;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.converters.NIMiscConverter;
import com.ibm.storage.ess.ni.messageRouter.NIInternalMessageRouterSender;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.results.NIExtentSummaryResultImpl;
import com.ibm.storage.ess.ni.results.NISoftwareInstallResultImpl;

/**
 * The constructor is private, so every instance comes from getInstance; the static fields below
 * are therefore shared by the single agent and by its listener thread.
 */
public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent implements NILogicalConfigurationService {

    private static final SmartLogger logger = new SmartLogger(NILogicalConfigurationServiceAgent.class, false);
    /**
     * Largest number of volume IDs put into one logical volume query by getVolumes(NIVolumeID[]);
     * a longer regular or backup list is split into pages of this size, each sent as its own
     * query.
     */
    private static final int VOLUME_QUERY_CHUNK = 500;
    /**
     * Taken from NICpssddInterface.getInstance in the constructor; every byte-level request built
     * in this class is sent through it with sendRequest or sendSyncRequest, after it has been
     * stored with ort.
     */
    private NICpssddInterface ci;
    /**
     * Taken from NIOutstandingRequestTable.getInstance in the constructor; every byte-level
     * request gets its request ID here and is stored here with its escrow, builder and timeout
     * before its first chain is sent.
     */
    private NIOutstandingRequestTable ort;
    // system event service agent for exception handling and
    // reporting of logical configuration service
    private NISystemEventAgent systemEventAgent;

    /**
     * Set through setHostServiceAgent; while it is null, deleteVolumeGroup,
     * processVolumeGroupDeletion and precheckForVolumeGroup skip every host and cluster check and
     * go straight to the server call or to success.
     */
    private NIHostConfigurationServiceAgent hostAgent;

    /**
     * Timeout in milliseconds (60 s) given when storing the HARD query and HARD apply requests, in
     * place of the 120 s DEFAULT_TIMEOUT used by the other byte-level requests.
     */
    private static final long VOL_HARD_TIMEOUT = 60000L;

    /**
     * Opcode written into byte 0 of the 32-byte release-allocated-space command built by
     * createCCWforReleaseAllocSpace.
     */
    private static final byte OPCODE_RELEASE_ALLOC_SPACE = (byte) 0x81;

    /**
     * Opcode written into byte 0 of every PRSD query command built here; the query kind itself
     * goes into byte 6, either one of the PRSD_ values below or 0x46 written directly by
     * queryVolInitStatus.
     */
    private static final byte OPCODE_PRSD_QUERY = (byte) 0x18;

    /**
     * The soft fence and SPID fence reset commands share this opcode value 0x29; what tells them
     * apart is the flag written into byte 2 (0x02 for soft fence, 0x04 for SPID fence).
     */
    private static final byte OPCODE_RESET_SOFT_FENCE = (byte) 0x29;

    private static final byte OPCODE_RESET_SPID_FENCE = (byte) 0x29;

    /**
     * The PRSD_ values below are ORed into byte 6 of a PRSD query to choose which query the
     * command performs; the builder registered for the request must match the kind chosen.
     */
    private static final byte PRSD_VOLUME_HOST_ACCESS_QUERY = (byte) 0x1C;

    private static final byte PRSD_SPACE_EFFICIENT_VOLUME_QUERY = (byte) 0x52;

    private static final byte PRSD_REPOSITORY_ALLOCATION_QUERY = (byte) 0x53;

    private static final byte PRSD_FLASHCOPY_QUERY = (byte) 0x46;

    private static final byte PRSD_STORAGE_CONTROLLER_QUERY = (byte) 0x55;

    /**
     * Command block sizes in bytes: 32 for release-allocated-space and 12 for PRSD queries; the
     * (byte) casts keep these values, since both fit in a signed byte.
     */
    private static final int MAX_CCW_SIZE_OF_RELEASE_ALLOC_SPACE = (byte) 32;

    private static final int MAX_CCW_SIZE_OF_PRSD_QUERY = (byte) 12;

    private static final int SUB_ORDER_FC_RELATIONSHIP_TABLE_CCW_LEN = 32;

    /**
     * 50 bytes for a reset fence command: 18 header bytes followed by a 32-byte volume bitmap
     * copied in at offset 18, so 18 + 32 = 50.
     */
    private static final int MAX_CCW_SIZE_OF_RESET_SOFT_FENCE = 50;

    /**
     * Flags are given as shifts: 1 << 4 is 0x10, written into byte 1 for fixed-block LSSs, and 1
     * << 3 is 0x08, written into byte 2 when the force option is present.
     */
    private static final byte BITFLAG_RELASE_ALLOC_SPACE_B1_FB = (byte) (1 << 4);

    private static final byte BITFLAG_RELASE_ALLOC_SPACE_FORCE = (byte) (1 << 3);

    /**
     * 1 << 0 is 0x01; every PRSD query builder here ORs it into byte 2 when the cache reports the
     * LSS as FIXED_BLOCK, and leaves byte 2 clear otherwise.
     */
    private static final byte BITFLAG_PRSD_QUERY_B2_FB = (byte) (1 << 0);

    /**
     * Flags for byte 8 of the detailed repository query: 0x80 marks the pool number in bytes 10
     * and 11 as valid, 0x40 asks for detail level 2 and 0x20 for detail level 3.
     */
    private static final byte BITFLAG_EXTENT_POOL_ID_VALID = (byte) (1 << 7);

    private static final byte BITFLAG_DETAILED_INFO_V2 = (byte) (1 << 6);

    private static final byte BITFLAG_DETAILED_INFO_V3 = (byte) (1 << 5);

    /**
     * Soft fence reset flags: 0x04 goes into byte 1 for a fixed-block LSS and 0x02 is assigned to
     * byte 2 to request the reset.
     */
    private static final byte BITFLAG_RESET_SOFT_FENCE_B1_FB = (byte) (1 << 2);

    private static final byte BITFLAG_RESET_SOFT_FENCE_B2_RESET = (byte) (1 << 1);

    private static final byte BITFLAG_RESET_SOFT_FENCE_B4_LSS = (byte) (1 << 7);

    /**
     * SPID fence reset flags: 0x04 into byte 1 for a fixed-block LSS and 0x04 assigned to byte 2;
     * the byte 2 value is the only layout difference from the soft fence command.
     */
    private static final byte BITFLAG_RESET_SPID_FENCE_B1_FB = (byte) (1 << 2);

    private static final byte BITFLAG_RESET_SPID_FENCE_B2_RESET = (byte) (1 << 2);

    private static final byte BITFLAG_RESET_SPID_FENCE_B4_FORCE = (byte) (1 << 7);

    /**
     * 120000 ms (2 minutes) for most stored requests; the listener thread also sleeps this long
     * after a receive that failed before trying again.
     */
    private static final long DEFAULT_TIMEOUT = 120000L;

    /**
     * 840000 ms (14 minutes), used only by resetVolFenceState when it stores the reset fence
     * request.
     */
    private static final long DEFAULT_LONG_TIMEOUT = 840000L;

    /**
     * Command type handed to every NIPabsByteOS built here; the mcQuery53 methods pass the same
     * value written as the literal 0xf7.
     */
    private static final int CCW_TYPE_PSF = 0xF7;

    /**
     * Largest number of sub-requests chained into one NIPabsByteOS before it is sent; lists longer
     * than this are sent as several chains under the same request ID.
     */
    private static final int COMMANDS_TO_BUNDLE = 32;

    /**
     * LSS type codes compared against NIAgentCache.CACHE.getLssType and isType when deciding
     * whether to set the fixed-block flag in a command.
     */
    private static final byte CKD = (byte) 0x00;

    private static final byte FIXED_BLOCK = (byte) 0x01;

    private static final byte UNKNOWN_TYPE = (byte) 0xFF;

    /**
     * Marker file checked by isBatchSupported on every create or delete of several volumes; while
     * it exists those volumes are handled one at a time.
     */
    private static final String BATCH_VOL_CONFIG_FILE = "/essni/etc/noBatchVolumeConfig";

    /**
     * Batch limits for multi-volume class actions: createVolumes puts at most 64 volumes of one
     * LSS into a batch, deleteVolumes at most 32.
     */
    private static final int BATCH_MAX_VOLUMES_FOR_CREATE = 64;

    private static final int BATCH_MAX_VOLUMES_FOR_DELETE = 32;

    /**
     * Highest encryption group ID accepted; create, delete, relabel and export reject any larger
     * ID with a failed result before any server call.
     */
    private static final int MAX_ECRYPTION_GROUP_ID = 16;

    // touch this file to make this agent enter laboratory mode.
    private static final String LPAR_LAB_MODE_TOUCH_FILE = "/var/adm/searas/config/noLIC";

    /**
     * Selectors passed to resetVolFenceState; SPID_FENCE picks createCCWforResetSPIDFence and any
     * other value the soft fence builder.
     */
    private static final int SOFT_FENCE = 0;

    private static final int SPID_FENCE = 1;

    /**
     * Connected in the constructor; sendModifyCSMKeyCommandToHMC sends on it and the listener
     * thread receives the answers from it.
     */
    private NIMRCommandCommunicator responseInterface;

    /**
     * Latest answer from the HMC channel, written by processResponse and by
     * sendModifyCSMKeyCommandToHMC and returned by the latter; nothing resets it to null, so it
     * holds the previous answer until a new one is stored.
     */
    private NISoftwareInstallResult[] currResult = null;

    /**
     * Created and started by the constructor and never replaced; it runs for the lifetime of the
     * agent.
     */
    NIListenHMCResultThread thread = null;

    /**
     * Monitor for the hand-off: sendModifyCSMKeyCommandToHMC waits on it after sending, and
     * processResponse stores the answer and notifies on it.
     */
    private Object lock = new Object();
    
    /**
     * Shared counter for command IDs; both HMC senders take the current value and then increment
     * it, so each command sent gets the next number.
     */
    private static int id = 0;

    private static final int BUILDING_MIGRATION_PLAN_WAITING_MINUTES = 5;

    private static final int BUILDING_MIGRATION_PLAN_INTERVAL_IN_SECONDS = 10;

    /**
     * Bundle version threshold for checkForInvalidEncryptionGroup: 0x58 is 88 and 0x32 is 50, so a
     * bundle version whose first two dot-separated fields are 88.50 or higher passes.
     */
    private static final int[] R8_5_MAIN_BUNDLE_VRMF = new int[]
                                                               { 0x58, 0x32 };

    /**
     * Set by getInstance right after the agent is built; every precheck on ranks, volumes, pools
     * and merges, and the over-provisioning ratio in queryExtentDescriptors, go through it.
     */
    private static NIOverProvisioningRatioPrecheckService overprovisioningPrecheckService = null;

    private static NILogicalConfigurationServiceAgent agent = null;

    // constructor. Start the thread to listen HMC results.
    private NILogicalConfigurationServiceAgent() {
        ci = NICpssddInterface.getInstance();
        ort = NIOutstandingRequestTable.getInstance();
        // Address type 25 with this server's name; both HMC senders use the same pair as the
        // return address of their commands.
        NIMessageRouterAddress near = new NIMessageRouterAddress(25, NIMessageRouterMetaData
                .getEssServerName());
        responseInterface = new NIMRCommandCommunicator(near);
        // A failed connect is only logged; construction goes on and the listener thread is still
        // started, so later receive errors are handled inside its loop.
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
        // The agent is built on the first call; the precheck service is created from the new agent
        // right after the constructor returns, so it is set before the instance is handed to a
        // caller.
        if (null == agent) {
            agent = new NILogicalConfigurationServiceAgent();
            overprovisioningPrecheckService = NIOverProvisioningRatioPrecheckService
                    .getOverProvisioningRatioPrecheckService(agent);
        }

        return agent;
    }

    /**
     * mergeExtentPool reads this field for pool names and for posting its event; while it is null,
     * no merge event is posted.
     */
    public void setSystemEventAgent(NISystemEventAgent systemEventAgent) {
        this.systemEventAgent = systemEventAgent;
    }

    public NIConfigQueryResult getArraySites(NIESSID essID) throws NIServerException {
        // No select string is given, so every array site is returned whatever essID is;
        // setDualLoop then fills in each site's dual loop value from the DDM query.
        NIConfigQueryResult result = executeQuery("IBM.EssArraySite", (String) null, new NIArraySiteConverter());
        setDualLoop(result);
        return result;
    }

    public NIConfigQueryResult getArraySites(NIArraySiteID[] arraySiteIds) throws NIServerException {
        // The converter formats the IDs into the select string and a second converter instance
        // parses the query result.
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
        // For RAID 5 only, the model of the storage image owning the array is looked up among
        // getESSs. A model that compares at or after "984" without regard to case needs a
        // disclaimer, or the create is refused with -1099632572. The test is a string comparison:
        // "985" and "99" both count as at or after, "983" does not.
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
            // model stays null when getESSs fails, returns no list, or has no image whose ID
            // equals the array's ESS ID; that case fails with code 2 and nothing is created.
            if (model == null) {
                return new NIConfigCreatedResultImpl(array.getID(), false, 2L);
            }
            int result = model.compareToIgnoreCase("984");
            if (result >= 0) {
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
        // Each rank gets its MArray IDs from getMArrayIDs, which sends one array query per rank,
        // so a large rank list costs as many extra queries.
        NIConfigQueryResult result = executeQuery("IBM.EssRank", (String) null, new NIRankConverter());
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
        // The pool is handed to the converter so it is built into the create request together with
        // the rank.
        return executeCreate("IBM.EssRank", rank, new NIRankConverter(pool));
    }

    public NIConfigResult[] deleteRank(NIRankID[] rankIds) throws NIServerException {
        // Delegates with NIDeleteRankWithoutExtents as the option.
        return deleteRank(rankIds, NIDeleteRankWithoutExtents.option);
    }

    public NIConfigResult[] deleteRank(NIRankID[] rankIds, NIDeleteRankOption option) throws NIServerException {
        // Drives each rank through the steps its current configuration state needs before it can
        // be deleted, collecting the outcome in result. The returned array is grouped by path
        // (reserve failures, unassign failures, release failures, deletes, then ranks not found),
        // not in the order of rankIds, and a rank that fails an intermediate step is reported with
        // that step's result and is not deleted.
        NIConfigResult[] results = new NIConfigResult[rankIds.length];
        Vector<NIConfigResult> result = new Vector<NIConfigResult>();
        NIConfigQueryResult queryResult = getRanks(rankIds);

        // When the rank query itself fails, every requested rank gets the query's failure code, in
        // input order, and no state change is attempted.
        if (!queryResult.isSuccessful()) {
            for (int i = 0; i < rankIds.length; i++) {
                results[i] = new NIConfigResultImpl(rankIds[i], queryResult.isSuccessful(), queryResult.getCode());
            }
            return results;
        }

        // create the full rank id list.
        Vector<NIRankID> fullList = new Vector<NIRankID>();
        // fullList starts with every requested ID; each ID the query returns is removed from it
        // below, so what remains are the IDs the query did not find.
        for (int i = 0; i < rankIds.length; i++) {
            fullList.add(rankIds[i]);
        }

        Vector<NIRankID> removeList = new Vector<NIRankID>();
        Vector<NIRankID> unassignedList = new Vector<NIRankID>();
        Vector<NIRankID> reservedList = new Vector<NIRankID>();
        Vector<NIRankID> assignedList = new Vector<NIRankID>();

        // classify the ranks by their configuration state
        for (int k = 0; k < queryResult.getResourceList().size(); k++) {
            // State 0x03 goes to reservedList, 0x0C or 0x00 to unassignedList, 0x07 to
            // assignedList, and any other state straight to removeList. For example, ranks in
            // states 0x07 and 0x05 take the release path and the direct delete path respectively.
            int state = ((NIRankImpl) queryResult.getResourceList().get(k)).getConfigurationState();
            if (state == 0x03) {
                reservedList.add(((NIRankImpl) queryResult.getResourceList().get(k)).getID());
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
        // Ranks in unassignedList are reserved first, through reserveRank with its
        // over-provisioning precheck; only those reserved successfully move on to be unassigned,
        // and a failed reserve is reported as it came back.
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

        // A successful unassign queues the rank for deletion. On failure the rank is released; if
        // the release works the unassign failure code is reported, otherwise the release failure
        // is reported instead.
        if (toUnassign.size() > 0) {
            // unassign the rank
            NIConfigResult[] unassignResults = unassignRanks(toUnassign.toArray(new NIRankID[toUnassign.size()]),
                    NIUnassignReservedRank.option);
            for (int k = 0; k < unassignResults.length; k++) {
                if (unassignResults[k].isSuccessful()) {
                    /* add to the remove list */
                    removeList.add((NIRankID) unassignResults[k].getResourceID());
                } else {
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

        if (assignedList.size() > 0) {
            // Ranks in state 0x07 are released one at a time; a released rank is queued for
            // deletion and a failed release is reported, leaving the rank in place.
            for (int k = 0; k < assignedList.size(); k++) {
                NIConfigResult releaseResult = releaseRank(assignedList.get(k));
                if (releaseResult.isSuccessful()) {
                    removeList.add((NIRankID) releaseResult.getResourceID());
                } else {
                    result.add(releaseResult);
                }
            }
        }
        if (reservedList.size() > 0) {
            // Ranks in state 0x03 are unassigned directly with NIUnassignReservedRank; successes
            // are queued for deletion and failures reported as they came back.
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

            // Each queued rank is deleted on its own and every delete result, successful or not,
            // is added, so a delete failure does not stop the rest.
            for (int k = 0; k < removeList.size(); k++) {
                deleteResult = executeDelete("IBM.EssRank", removeList.get(k), new NIRankConverter());
                result.add(deleteResult);
            }
        }

        // ranks not returned by the query are reported as successful.
        for (int k = 0; k < fullList.size(); k++) {
            result.add(new NIConfigResultImpl(fullList.get(k), true, 0L));
        }

        return result.toArray(new NIConfigResult[result.size()]);

    }

    public NIConfigResult reserveRank(NIRankID rankId) throws NIServerException {
        // Wraps the single ID in a one-element array and returns the only result, so the
        // over-provisioning precheck also applies on this path.
        return (reserveRank(new NIRankID[]
                                         { rankId }, NIReserveNormalRank.option))[0];
    }

    public NIConfigResult[] reserveRank(NIRankID[] rankIds, NIReserveRankOption option) throws NIServerException {
        NIConfigResult[] results = new NIConfigResult[rankIds.length];

        // The precheck runs once for all ranks. A rank whose precheck code is 0 gets the reserve
        // action; any other code becomes that rank's failure result and no action is sent for it.
        // results keeps the order of rankIds.
        NIOverProvisioningRatioPrecheckResult preCheckResult = overprovisioningPrecheckService
                .precheckForReserveRank(rankIds);

        NIRankConverter converter = new NIRankConverter();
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
        // No precheck is run before a release; the converter builds the release action for the
        // rank.
        return executeAction("IBM.EssRank", rankId, converter, "release", converter.toReleaseAction());
    }

    public NIConfigResult[] assignRanks(NIExtentPool pool, NIRankID[] rankIds) throws NIServerException {
        // Each rank is assigned to the same pool by its own action; results keep input order and a
        // failure does not stop the loop.
        NIRankConverter converter = new NIRankConverter();
        NIConfigResult[] results = new NIConfigResult[rankIds.length];
        for (int i = 0; i < rankIds.length; i++) {
            results[i] = executeAction("IBM.EssRank", rankIds[i], converter, "assign", converter.toAssignAction(pool));
        }

        return results;
    }

    public NIConfigResult[] unassignRanks(NIRankID[] rankIds) throws NIServerException {
        // Delegates with NIUnassignReservedRank as the option.
        return unassignRanks(rankIds, NIUnassignReservedRank.option);
    }

    public NIConfigResult[] unassignRanks(NIRankID[] rankIds, NIUnassignRankOption option) throws NIServerException {
        // Same pattern as reserveRank: one precheck for the whole array, then the unassign action
        // only for ranks whose precheck code is 0, with results in input order.
        NIOverProvisioningRatioPrecheckResult preCheckResult = overprovisioningPrecheckService
                .precheckForUnassignRank(rankIds);

        NIRankConverter converter = new NIRankConverter();
        NIConfigResult[] results = new NIConfigResult[rankIds.length];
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
        // Runs the queryLogicalVolumes action on the rank and casts its parsed result, built as
        // NIConfigQueryResultImpl, to a query result.
        return (NIConfigQueryResult) executeQueryAction("IBM.EssRank", rankId, converter, "queryLogicalVolumes",
                converter.toQueryVolumesAction(), NIConfigQueryResultImpl.class);
    }

    public NIConfigQueryResult queryVolumes(NIRankID[] rankIds) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {

        // Volumes of all ranks are concatenated in rank order. The first failing rank ends the
        // loop and its result is returned as it is, discarding the volumes already gathered.
        List<Object> volumeList = new ArrayList<Object>();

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

        // Unlike queryVolumes(NIRankID[]), a failure is recorded for that rank and the loop goes
        // on, so results[i] always belongs to rankIds[i].
        NIQueryRankVolumesResult[] results = new NIQueryRankVolumesResult[rankIds.length];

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

	
	@Override
	public NIConfigQueryResult getVolumes(NIESSID essImage) throws NIServerException {
		NIConfigQueryResult result;
		// LSSs are queried first because getLogicalSubsystems rebuilds their IDs with the storage
		// image ID; those IDs then replace the LSS part of each volume ID. A failed LSS query is
		// returned as the whole result.
		NIConfigQueryResult lssResult = getLogicalSubsystems(essImage);

		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			result = executeQuery("IBM.EssLogicalVolume", null, new NIVolumeConverter());
			if (result.getCode() == 0) {
				for (Iterator<NIVolumeImpl> ir = result.getResourceList().iterator(); ir.hasNext();) {
					NIVolumeImpl volume = ir.next();
					NIVolumeID volumeID = (NIVolumeID) volume.getID();
					NILSSID volumeLSSID = volumeID.getLSS();
					// Linear search per volume; a volume whose LSS is not in the list keeps the
					// LSS ID it came with. For V volumes and L LSSs this is up to V × L
					// comparisons.
					for (Iterator<NILSS> il = lssResult.getResourceList().iterator(); il.hasNext();) {
						NILSSID currentLSSID = (NILSSID) il.next().getID();
						if (currentLSSID.equals(volumeLSSID)) {
							volumeLSSID = currentLSSID;
							break;
						}
					}
					// The ID is rebuilt from the matched LSS ID, the volume number and the base
					// volume number; no backup type is passed on this path.
					volume.setID(new NIVolumeID(volumeLSSID, volumeID.getVolNumber(), volumeID.getBaseVolumeNum()));
				}
			}			
		}
		
		return result;		
	}

	@Override
	public NIConfigQueryResult getVolumes(NIESSID essImage, NIDeviceType capabilityClass) throws NIServerException {
		NIConfigQueryResult result;
		// Same as getVolumes(NIESSID), but both the LSS query and the volume query are limited to
		// capabilityClass by select strings that the converters build from it.
		NIConfigQueryResult lssResult = getLogicalSubsystems(essImage, capabilityClass);

		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			result = executeQuery("IBM.EssLogicalVolume", new NIVolumeConverter().toSelectStringWithDeviceType(capabilityClass), new NIVolumeConverter());
			if (result.getCode() == 0) {
				for (Iterator<NIVolumeImpl> ir = result.getResourceList().iterator(); ir.hasNext();) {
					NIVolumeImpl volume = ir.next();
					NIVolumeID volumeID = (NIVolumeID) volume.getID();
					NILSSID volumeLSSID = volumeID.getLSS();
					for (Iterator<NILSS> il = lssResult.getResourceList().iterator(); il.hasNext();) {
						NILSSID currentLSSID = (NILSSID) il.next().getID();
						if (currentLSSID.equals(volumeLSSID)) {
							volumeLSSID = currentLSSID;
							break;
						}
					}
					volume.setID(new NIVolumeID(volumeLSSID, volumeID.getVolNumber(), volumeID.getBaseVolumeNum()));
				}
			}			
		}
				
		return result;
	}

	@Override
	public NIConfigQueryResult getVolumes(NILSSID lss) throws NIServerException {
		// Every call logs a warning, then queries the LSS's regular, non-backup volumes through
		// the backup-type variant.
		logger.warning("getVolumes(NILSSID lss)");
		return getVolumes(lss, NIVolumeBackupType.REGULAR);
	}

	@Override
	public NIConfigQueryResult getVolumes(NILSSID lss, NIVolumeBackupType deviceSpec) throws NIServerException {
		NIConfigQueryResult result;
		// The one-LSS query checks the LSS and supplies its ID with the storage image filled in; a
		// failed LSS query is returned as the result.
		NIConfigQueryResult lssResult = getLogicalSubsystems(new NILSSID[] {lss});
		
		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			result = executeQuery("IBM.EssLogicalVolume", new NIVolumeConverter().toSelectString(lss, deviceSpec), new NIVolumeConverter());
			// volSize counts the LSSs found, not volumes; when the LSS query returned nothing the
			// volume result is returned untouched, after a warning.
			int volSize =lssResult.getResourceList().size();
			if (volSize == 0) {
				logger.warning("The elements in the volume array is empty.");
			} else {
				if (result.getCode() == 0) {
					// Every volume gets the one LSS ID from the LSS query while keeping its backup
					// type; the list is then sorted, which needs the volume objects to be
					// Comparable.
					NILSSID id = (NILSSID) ((NILSS) lssResult.getResourceList().get(0)).getID();
					for (Iterator<NIVolumeImpl> ir = result.getResourceList().iterator(); ir.hasNext();) {
						NIVolumeImpl volume = ir.next();
						NIVolumeID volumeID = (NIVolumeID) volume.getID();
						volume.setID(new NIVolumeID(id, volumeID.getVolNumber(), volumeID.getBaseVolumeNum(), volumeID.getVolumeBackupType()));
					}
			
					// sort the volume list
					Collections.sort(result.getResourceList());
				}
			}
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getVolumes(NILSSID lss, NIDeviceType capabilityClass) throws NIServerException {
		NIConfigQueryResult result = null;
		// An LSS whose device type differs from capabilityClass yields an empty successful list
		// rather than an error; a matching one falls through to getVolumes(NILSSID), which queries
		// the LSS a second time.
		NIConfigQueryResult lssResult = getLogicalSubsystems(new NILSSID[] {lss});
		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			// A missing LSS returns the empty, successful LSS query result itself, so the caller
			// receives an empty list that is typed as LSSs.
			if (lssResult.getResourceList().size() == 0) {
				// no such LSS: hand back the (empty) LSS query result
				result = lssResult;
			} else {
				// get lss type -- make sure it is the same as capability class/device type
				NIDeviceType type = ((NILSS) lssResult.getResourceList().get(0)).getDeviceType();
				if (!compareTypes(type, capabilityClass)) {
					result = new NIConfigQueryResultImpl(new Vector<NIVolumeImpl>(0), true, 0L);
				} else {
					result = getVolumes(lss);
				}
			}
		}

		return result;
	}
	
	private boolean compareTypes(NIDeviceType type1, NIDeviceType type2) {
		// Two types match only when both are CKD, both FB or both unknown, tested with instanceof;
		// a null on either side never matches, since instanceof is false for null.
		boolean result = false;
		if ((type1 instanceof NIDeviceTypeCKD) && (type2 instanceof NIDeviceTypeCKD)) {
			result = true;
		} else if ((type1 instanceof NIDeviceTypeFB) && (type2 instanceof NIDeviceTypeFB)) {
			result = true;
		} else if ((type1 instanceof NIDeviceTypeUnknown) && (type2 instanceof NIDeviceTypeUnknown)) {
			result = true;
		}
		return result;
	}
	
	/*
	 * Sets the dual loop attribute of each array site from the OR of the dual loop
	 * values of the DDMs that are used in that array site.
	 */
	private void setDualLoop(NIConfigQueryResult result) {
		// Map of array -> dual loop
		Map dlMap = new HashMap();
		
		// If still null, was unable to retrieve DDMs
		NIConfigQueryResult ddmResult = null;
		
		// Nothing happens when there is no result or no resource list; otherwise the DDMs are
		// queried once for all array sites.
		if ((result != null) && (result.getResourceList() != null)) {
		
			// Get all DDMs
			try {
				// A failed DDM query is caught and logged; the array sites then keep whatever dual
				// loop value the converter gave them.
				ddmResult = executeQuery("IBM.EssDDM", null, new NIDDMConverter());
			} catch (Exception e) {
				logger.debug_general("getArraySites(NIESSID essImage): Unable to set dual loop attribute");
			}
				
			if (ddmResult != null) {			
				for (int i = 0; i < ddmResult.getResourceList().size(); i++) {
					NIStorageDeviceFRU ddm = (NIStorageDeviceFRU) ddmResult.getResourceList().get(i);
					// Only DDMs whose disk usage equals DISK_USAGE_SPARE_REQUIRED count. Their
					// dual loop values are ORed per array site, so DDM values 0 and 1 on the same
					// site give 1.
					if (ddm.getDiskUsage() == NIStorageDeviceFRU.DISK_USAGE_SPARE_REQUIRED) {
						NIArraySiteID array = ddm.getArraySite();
						if (dlMap.containsKey(array)) {
							int dl = ((Integer) dlMap.get(array)).intValue() | ddm.getDualLoop();
							dlMap.put(array, new Integer(dl));
						} else {
							dlMap.put(array, new Integer(ddm.getDualLoop()));
						}
					}
				}
			}
		
			// Update arrays with dual loop attribute
			// No DDMs, assume worse case (single loop)
			NIArraySiteID array;
			for (int i = 0; i < result.getResourceList().size(); i++) {
				NIArraySiteImpl arraySite = (NIArraySiteImpl) result.getResourceList().get(i);
				array = arraySite.getID();
				// Sites with no counted DDM are left with their converted value.
				if (dlMap.containsKey(array)) {
					arraySite.setDualLoop(((Integer) dlMap.get(array)).intValue());
				}
			}
		}
	}
	
	private NILSSID[] parseVolumes(NIVolumeID[] volumeIDs) {
		
		NILSSID lssids[];
		
		// Returns the distinct LSS IDs of the volumes in HashSet order; null, an empty array or a
		// null first element gives an empty array. Duplicates collapse through the LSS ID's equals
		// and hashCode.
		if((volumeIDs == null) || (volumeIDs.length==0) || (volumeIDs[0] == null) ){
			return new NILSSID[0];
		}
		
		java.util.HashSet<NILSSID> hs = new HashSet<NILSSID>();
		
		for(int i=0;i<volumeIDs.length;i++){
			hs.add(volumeIDs[i].getLSS());
		}

		lssids =hs.toArray(new NILSSID[0]);
		return lssids;		
	}
	
	@Override
	public NIConfigQueryResult getVolumes(NIVolumeID[] volumeIDs) throws NIServerException {
		// Splits the IDs into regular and backup lists, queries each list in pages of
		// VOLUME_QUERY_CHUNK, patches each returned volume's LSS ID from one LSS query, and
		// returns all volumes in one sorted list. IDs of any other backup type are not queried.
		NIConfigQueryResult result = null;
		NIConfigQueryResult lssResult;
		
		List<NIVolumeImpl> volumes0 = new ArrayList<NIVolumeImpl>();
		boolean isSuccessful = true;
		int ndResultCode = 0;
		
		// A null or empty list, or one whose first element is null, gives an empty successful
		// result without any server call.
		if((volumeIDs == null) || (volumeIDs.length==0) || (volumeIDs[0] == null) ){
			result = new NIConfigQueryResultImpl(new ArrayList<NIVolumeImpl>(0), true, 0L);
			return result;
		}
		
		NILSSID[] lssids = parseVolumes(volumeIDs);
		
		List<NIVolumeID> cgVolumes = new ArrayList<NIVolumeID>();
		List<NIVolumeID> cpVolumes = new ArrayList<NIVolumeID>();
		List<List<NIVolumeID>> subLists = new ArrayList<List<NIVolumeID>>();
		
		for(int i=0;i<volumeIDs.length;i++){
			if (volumeIDs[i].getVolumeBackupType() == NIVolumeBackupType.REGULAR) 
				cgVolumes.add(volumeIDs[i]);
			else if (volumeIDs[i].getVolumeBackupType() == NIVolumeBackupType.BACKUP) 
				cpVolumes.add(volumeIDs[i]);
		}
	
		subLists.add(cgVolumes);
		subLists.add(cpVolumes);
		
		// One LSS query covers every LSS named by the input; if it fails its result is returned
		// and no volume query is sent.
		lssResult = getLogicalSubsystems(lssids);
		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			
			for(int iListOfVolIDs = 0 ; iListOfVolIDs < subLists.size(); iListOfVolIDs++) {
				//
				// Make a list of the backup ids or regular ids.
				List<NIVolumeID> volIDs = subLists.get(iListOfVolIDs);
								
				//
				// MAX NUM OF IDS TO BE SENT TO ESSNI SERVER
				// if the number of IDs are greater than, 500, we send them in multiple requests
				//
				int MAX_NUM_VOLUMEIDS_PER_REQUEST = VOLUME_QUERY_CHUNK;
				// The page count rounds up: 1201 IDs give ceil(1201 / 500) = 3 pages covering
				// [0,500), [500,1000) and [1000,1201). An empty list gives 0 pages, so no query is
				// sent for it.
				int numPagesForID = (int) Math.ceil(volIDs.size() / (double) MAX_NUM_VOLUMEIDS_PER_REQUEST);
				
				for (int i = 0; i < numPagesForID; i++) {
					
					// so a sub list of the IDs are created.
					int maxFromIndex = MAX_NUM_VOLUMEIDS_PER_REQUEST * i;
					int maxToIndex   = Math.min((MAX_NUM_VOLUMEIDS_PER_REQUEST * i) + MAX_NUM_VOLUMEIDS_PER_REQUEST, volIDs.size());
					
					List<NIVolumeID> subList = volIDs.subList(maxFromIndex, maxToIndex);

					// The backup type of the page's first ID goes into the select string; every ID
					// in the page shares that type because the lists were split by it.
					NIConfigQueryResult ndResult = executeQuery("IBM.EssLogicalVolume", createIdQueryString(subList.toArray(new NIVolumeID[0]), new NIVolumeConverter(), subList.get(0).getVolumeBackupType()), new NIVolumeConverter());
					
					//
					// Take the result of each request and put them together.
					ndResultCode = ndResult.getCode();
					// ndResultCode and isSuccessful are overwritten on each page, so the final
					// result carries the status of the last page queried. A page error stops only
					// the current list; the other list is still queried.
					isSuccessful = ndResult.isSuccessful();
					
					if (ndResultCode != 0) {
						// on error, keep what was returned and stop this group
						volumes0.addAll(ndResult.getResourceList());
						break;
					}
					
					// Same LSS patching as the other variants, this time keeping each volume's
					// backup type in the rebuilt ID.
					for (Iterator<NIVolumeImpl> ir = ndResult.getResourceList().iterator(); ir.hasNext();) {
						NIVolumeImpl volume = ir.next();
						NIVolumeID volumeID = (NIVolumeID) volume.getID();
						NILSSID volumeLSSID = volumeID.getLSS();
						for (Iterator<NILSS> il = lssResult.getResourceList().iterator(); il.hasNext();) {
							NILSSID currentLSSID = (NILSSID) il.next().getID();
							if (currentLSSID.equals(volumeLSSID)) {
								volumeLSSID = currentLSSID;
								break;
							}
						}
						volume.setID(new NIVolumeID(volumeLSSID, volumeID.getVolNumber(), volumeID.getBaseVolumeNum(), volumeID.getVolumeBackupType()));
					}
					
					volumes0.addAll(ndResult.getResourceList());
					
				} // per sub group end.

				// - Merge the Results..
				Collections.sort(volumes0);

			} // end of for list of ids (regular/backup) end
		}
		// result is set earlier only when the LSS query failed; otherwise the combined list is
		// wrapped here.
		if (result == null) {
			result = new NIConfigQueryResultImpl(volumes0, isSuccessful, ndResultCode);
		}
		
		return result;
	}
    
	private ArrayList createVolumesSerially(NIVolume lpaVolumes[],  Map vraMap) throws NIServerException {

	    // Creates volumes one at a time and returns results only for volumes whose LSS this server
	    // owns; other volumes are skipped with no result, so the list can be shorter than the
	    // input. Each result passes through updateVolumeResultWithVRAVRet, which may replace a
	    // failure code with the VRA/VRAV return value of the volume's pool.
	    ArrayList nixVolumes = new ArrayList();

	    NIConfigCreatedResult updateRlt;
	    NIConfigCreatedResult createRlt;

	    NIVolumeConverter volConverter = new NIVolumeConverter();

	    for (int iVol = 0; iVol < lpaVolumes.length; iVol++) {
	    	
	    	NILSSID lssID = ((NIVolumeID)lpaVolumes[iVol].getID()).getLSS();
	    	int lssnum = lssID.getLSSNumber();
	    	if ( !NIAgentCache.CACHE.isLocallyOwned(lssnum) )
	    		continue;
	    	
	    	// if the capacity is not valid, don't try to create
	    	if (!((NIVolumeImpl)lpaVolumes[iVol]).isCapacityValid()) {
	    		// A volume whose capacity is not valid gets -1101829735 without a create call; the
	    		// VRA/VRAV check still runs on that result.
	    		createRlt = new NIConfigCreatedResultImpl(lpaVolumes[iVol].getID(), false, -1101829735);
	    		updateRlt = (NIConfigCreatedResult) updateVolumeResultWithVRAVRet (lpaVolumes[iVol], vraMap, createRlt);
	    		nixVolumes.add(updateRlt);
	    	} else {
                createRlt  = executeCreate("IBM.EssLogicalVolume",  lpaVolumes[iVol], volConverter);
                updateRlt = (NIConfigCreatedResult) updateVolumeResultWithVRAVRet (lpaVolumes[iVol], vraMap, createRlt);
                nixVolumes.add(updateRlt);	    		
	    	}
    		
	    }

	    return nixVolumes;
	}
	
	public NIConfigQueryResult getVolumes(NIExtentPoolID extentPool) throws NIServerException {
		// Selects volumes by their segmentPool attribute, for example segmentPool==3 for pool 3;
		// unlike the other getVolumes variants no LSS ID patching is done.
		return executeQuery("IBM.EssLogicalVolume", "segmentPool==" + extentPool.getExtentPoolNumber(), new NIVolumeConverter());
	}

	public NIConfigQueryResult getRanks(NIExtentPoolID extentPool) throws NIServerException {
		// Ranks of one pool, selected the same way; each gets its MArray IDs as in getRanks.
		NIConfigQueryResult result = executeQuery("IBM.EssRank", "segmentPool==" + extentPool.getExtentPoolNumber(), new NIRankConverter());
		if (result.isSuccessful()) {
			if (result.getResourceList() != null) {
				for (int i = 0; i < result.getResourceList().size(); i++) {
					NIRankImpl rank = (NIRankImpl) result.getResourceList().get(i);
					rank.setMarrayIDs(getMArrayIDs(rank));
				}
			}
		}
		return result;
	}
    
    private void checkVolumeTypeIsAllowed(NIVolume[] volumes, String operation, NICustomRolesPermissions openSystemPermission, NICustomRolesPermissions zOSPermission, NICustomRolesPermissions iOSPermission ) throws NIUnauthorizedServerException {
    	// Throws NIUnauthorizedServerException with codes 2 and 1 when the caller's custom-role
    	// rules forbid one of the volumes' types. The authorization info comes from the current
    	// thread, so this must run on an NICommandProcessor thread, or the cast fails with
    	// ClassCastException.
    	NIAuthorizationInfo authInfo = ((NICommandProcessor)Thread.currentThread()).getAuthorizationInfo();
    	List<Class<?>> paramTypes = new ArrayList<Class<?>>();

    	// The parameter type must match the signature checked by the rules: ID-based operations
    	// are looked up with NIVolumeID[], the others with NIVolume[].
    	if(operation.equals("deleteVolumes") || operation.equals("resetVolSoftFenceStatus") || operation.equals("resetVolSPIDFenceStatus") || operation.equals("cancelMigration") || operation.equals("pauseMigration") || operation.equals("resumeMigration")) {
    		paramTypes.add(NIVolumeID[].class);
    	} else {
    		paramTypes.add(NIVolume[].class);
    	}

    	
    	Map res = NICustomRolesSpecialCommandRules.checkUserPermissions(authInfo.getUserGroups(), operation, NILogicalConfigurationService.class, paramTypes );
    	
    	// checkUserPermissions returns a map keyed by Boolean; an entry under true carries the
    	// internal parameters, and its absence means no special rule applies, so every volume is
    	// allowed.
    	boolean rulesExists = res.containsKey(true);
    	Map internalParms = rulesExists ? (Map) res.get(rulesExists) : null;
    	
    	// When rules exist but hasAllPermisionsRequired reports all permissions held, nothing is
    	// checked. Otherwise the first volume that breaks a rule stops the loop and its message is
    	// thrown.
    	if(rulesExists && !NICustomRolesSpecialCommandRules.hasAllPermisionsRequired(internalParms)) {
    		boolean allVolsAllowed = true;
    		String errorMessage ="";
    		for(NIVolume vol: volumes) {
    			NIVolumeType type = vol.getVolumeType();
    			// Holding the first permission argument allows only CKD base and CKD alias
    			// volumes; any other type stops the check.
    			if(((List)internalParms.get("user_perm")).contains(openSystemPermission) && 
    				!(type.equals(NIVolumeTypeCKDBase.Option) || type.equals(NIVolumeTypeCKDCrossCUAlias.Option) || type.equals(NIVolumeTypeCKDSingleCuAlias.Option)) ) {
    				allVolsAllowed = false;
    				errorMessage = "User is not allowed to "+operation+" can not operate Open System Volumes (FB)";
    				break;
    				
    			}
    			// Holding the second permission argument allows only fixed-block base volumes
    			// whose data type is none of the four 520-byte variants.
    			if(((List)internalParms.get("user_perm")).contains(zOSPermission)) {
    				if(!vol.getVolumeType().equals(NIVolumeTypeFixedBlockBase.Option)) {
    					allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate IBM z Volumes (CKD)";
    					break;
    				
    				} else if(vol.getDataType().equals(NIDataTypeBlock520UnprotectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Protected.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520ProtectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Unprotected.Option)) {
    					allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate IBM i Volumes (FB -os400)";
    					break;
    				}
    			}
    			// Holding the third permission argument allows only fixed-block base volumes with
    			// one of the four 520-byte data types. A user holding both the second and third
    			// permissions is refused for every volume, since no volume can pass both tests.
    			if (((List)internalParms.get("user_perm")).contains(iOSPermission)) {
					if(!vol.getVolumeType().equals(NIVolumeTypeFixedBlockBase.Option)) {
						allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate IBM z Volumes (CKD)";
    					break;
    				} else if ( !(vol.getDataType().equals(NIDataTypeBlock520UnprotectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Protected.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520ProtectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Unprotected.Option)) ) {
    					allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate Open System Volumes (FB)";
    					break;
    				}
    			}
    		}
    		if(allVolsAllowed) {
    			return;
    		} else {
    			throw new NIUnauthorizedServerException(2, 1, errorMessage);
    		}
	    } else {
	    	return;
	    }
	    
    }
    private void checkVolumeTypeIsAllowed(NIVolumeID[] vols, String operation, NICustomRolesPermissions openSystemPermission, NICustomRolesPermissions zSystemPermission, NICustomRolesPermissions iSystemPermission) throws NIServerException{
    	// The volumes are fetched first with getVolumes so their types are known; IDs the query
    	// does not return are not checked at all.
    	List<NIVolume> volumes = getVolumes(vols).getResourceList();
    	NIVolume[] volumes1 = new NIVolume[volumes.size()];

    	int count=0;
    	for(NIVolume vol: volumes) {
    		volumes1[count++] = vol;
    	}
    	
    	checkVolumeTypeIsAllowed(volumes1,operation,openSystemPermission,zSystemPermission,iSystemPermission);
    }


    @Override
    public NIConfigCreatedResult[] createVolumes(NIVolume[] createVolumeSet) throws NIServerException {

        // Creates volumes after a permission check and a precheck. Under the agent's monitor it
        // configures VRA/VRAV for the pools and then creates the volumes, in batches of up to 64
        // per LSS when every volume in that LSS has the same attributes, otherwise one by one.
        checkVolumeTypeIsAllowed(createVolumeSet, "createVolumes",
                NICustomRolesPermissions.CREATE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_CONFIGURE_OPEN_SYSTEMS_CONFIGURATION);
        ArrayList<NIConfigCreatedResult> creationResultList = new ArrayList<>();

        NIVolumeConverter volumeConverter = new NIVolumeConverter();

        // Pre-check.
        NIOverProvisioningRatioPrecheckResult precheckResult =
                overprovisioningPrecheckService.precheckForCreateVolume(createVolumeSet);

        // Filter the failed precheck, add it into the create result.
        List<NIVolume> validVolumes = new ArrayList<>();
        // Precheck failures are recorded first, each as a failed created-result with the precheck
        // code.
        for (NIVolume volume : createVolumeSet) {
            int precheckResultForVolume = precheckResult.getResult(volume);

            if (precheckResultForVolume == 0) {
                validVolumes.add(volume);
            } else {
                creationResultList.add(new NIConfigCreatedResultImpl(volume.getID(), false, precheckResultForVolume));
            }
        }
        // If every volume failed the precheck, only those failures are returned and nothing is
        // sent to the server.
        if (validVolumes.size() == 0) {
            return creationResultList.toArray(new NIConfigCreatedResult[creationResultList.size()]);
        }

        // Temporarily convert the list to array.
        NIVolume[] volumes = validVolumes.toArray(new NIVolume[validVolumes.size()]);
        // synchronized(this) serializes VRA/VRAV configuration and creation with modifyVolumes and
        // with any other code synchronized on this agent.
        synchronized (this) {
            // The returned map is keyed by extent pool and holds the VRA/VRAV return value that
            // updateVolumeResultWithVRAVRet may use to replace a creation failure.
            Map vraVraRet = NISefcStorageAgent.configureVRAV(this, volumes, false);
            if (volumes.length == 1) {
                logger.debug_general("Only one volume is specified. Create volume serially");
                creationResultList = createVolumesSerially(volumes, vraVraRet);
            } else if (!isBatchSupported()) {
                // Create the volumes individually.
                logger.debug_general("File /essni/etc/noBatchVolumeConfig exists. Create volumes "
                        + "serially.");
                creationResultList = createVolumesSerially(volumes, vraVraRet);
            } else {
                /**
                 *  Sort the locally owned volumes based on LSS and call SEFC multiClassAction.
                 */
                HashMap<NILSSID, ArrayList<NIVolume>> volumeMap = new HashMap<>();
                // Only volumes on locally owned LSSs are grouped; volumes on other LSSs get no
                // result on this path.
                for (int i = 0; i < volumes.length; i++) {
                    NILSSID lssID = ((NIVolumeID) (volumes[i].getID())).getLSS();

                    int lssNumber = lssID.getLSSNumber();
                    if (NIAgentCache.CACHE.isLocallyOwned(lssNumber)) {
                        if (volumeMap.get(lssID) == null) {
                            volumeMap.put(lssID, new ArrayList<>());
                        }
                        volumeMap.get(lssID).add(volumes[i]);
                    }
                }

                // Create the volumes in each LSS.
                for (Object lsskey : volumeMap.keySet()) {

                    ArrayList<NIVolume> volumesPerLSS = volumeMap.get(lsskey);
                    ArrayList<NIConfigCreatedResult> creationResultPerLSSList = new ArrayList<>();
                    /**
                     * if there is only one volume in the lss,
                     * create it serially
                     */
                    if (volumesPerLSS.size() == 1) {
                        // A lone volume in its LSS is created serially, since a batch of one gains
                        // nothing.
                        logger.debug_general(
                                "Only one volume in LSS " + ((NIVolumeID) ((volumesPerLSS.get(0).getID())))
                                        .getLSS() + ". Create volume serially");
                        creationResultPerLSSList =
                                createVolumesSerially(volumesPerLSS.toArray(new NIVolume[volumesPerLSS.size()]),
                                        vraVraRet);
                    } else {
                        // If there are more than one volume in the lss, check if all the volumes in the lss
                        // are the same.
                        boolean isDifferent = true;
                        // isDifferent receives isAttriEquals, so true here means every volume so
                        // far matched volume 0; the loop stops at the first mismatch, leaving it
                        // false.
                        for (int i = 0; i < volumesPerLSS.size(); i++) {
                            isDifferent = ((NIVolumeImpl) volumesPerLSS.get(0)).isAttriEquals(
                                    (NIVolumeImpl) volumesPerLSS.get(i));
                            if (isDifferent == false) {
                                break;
                            }
                        }
                        // If the attributes are different, create the volumes individually.
                        if (isDifferent == false) {
                            logger.debug_general("The attributes of volumes in same LSS are different. Create volumes "
                                    + "serially");
                            creationResultPerLSSList =
                                    createVolumesSerially(volumesPerLSS.toArray(new NIVolume[volumesPerLSS.size()]),
                                            vraVraRet);
                        } else {
                            // The attributes are the same, call multiClassAction. The maximum number of resources
                            // that can be created in one batch is 64.
                            for (int m = 0; m < volumesPerLSS.size(); ) {
                                // Slices step through the LSS list at most 64 at a time: 150
                                // volumes give [0,64), [64,128) and [128,150). m is advanced
                                // inside the body, not in the for header.
                                NIConfigBatchResultImpl[] batchResults;
                                // Temporary variables for each batch.
                                List<NIVolume> volumesPerBatch = new ArrayList<>();

                                if ((volumesPerLSS.size() - m) < BATCH_MAX_VOLUMES_FOR_CREATE) {
                                    volumesPerBatch = volumesPerLSS.subList(m, volumesPerLSS.size());
                                    m = volumesPerLSS.size();
                                } else {
                                    volumesPerBatch = volumesPerLSS.subList(m, m + BATCH_MAX_VOLUMES_FOR_CREATE);
                                    m += BATCH_MAX_VOLUMES_FOR_CREATE;
                                }
                                // The first volume's ID addresses the batch class action, and the
                                // converter builds one create action covering every volume in the
                                // slice.
                                batchResults =
                                        (NIConfigBatchResultImpl[]) executeBatchClassAction(
                                                "IBM.EssLogicalVolume",
                                                (volumesPerBatch.get(0)).getID(),
                                                volumeConverter, "createVolumes",
                                                volumeConverter.toMutipleVolumesCreateAction(
                                                        volumesPerBatch.toArray(new NIVolume[volumesPerBatch.size()])));

                                // If the batch asks for a retry, create the volumes of this batch separately.
                                if (batchResults[0].needsReTry() == true) {
                                    // A retry request in the first batch result sends this whole
                                    // slice through createVolumesSerially instead.
                                    logger.warning("Batch creation failed. Retry the operation serially.");
                                    creationResultPerLSSList.addAll(
                                            createVolumesSerially(volumesPerBatch.toArray(new
                                                    NIVolume[volumesPerBatch.size()]), vraVraRet));
                                } else if (batchResults.length == 1) {
                                    // Only one result is returned: it applies to all the volumes of the batch.
                                    for (int i = 0; i < volumesPerBatch.size(); i++) {
                                        // Set the correct error code for all the resources only if VRA/VRAV reported
                                        // an error.
                                        NIConfigCreatedResultImpl resultInfo = new NIConfigCreatedResultImpl(
                                                (volumesPerBatch.get(i)).getID(), batchResults[0].isSuccessful(),
                                                batchResults[0].getCode());
                                        // A single batch result applies to the whole slice: every
                                        // volume gets its success flag and code, each then checked
                                        // against VRA/VRAV.
                                        NIConfigCreatedResult vraVravRetResult =
                                                (NIConfigCreatedResult) updateVolumeResultWithVRAVRet
                                                        (volumesPerBatch.get(i), vraVraRet, resultInfo);
                                        creationResultPerLSSList.add(vraVravRetResult);
                                    }
                                } else {
                                    // One result per volume, add the result to the result list.
                                    for (int p = 0; p < batchResults.length; p++) {
                                        // Otherwise results and volumes are paired by position,
                                        // the p-th result with the p-th volume of the slice, for
                                        // the VRA/VRAV check, while the result ID comes from the
                                        // batch result itself.
                                        NIConfigCreatedResultImpl resultInfo = new NIConfigCreatedResultImpl(
                                                batchResults[p].getResourceID(), batchResults[p].isSuccessful(),
                                                batchResults[p].getCode());
                                        // Set the correct error code for all the resources only if VRA/VRAV reported
                                        // an error.
                                        NIConfigCreatedResult vraVravRetResult =
                                                (NIConfigCreatedResult) updateVolumeResultWithVRAVRet
                                                        (volumesPerBatch.get(p), vraVraRet, resultInfo);
                                        creationResultPerLSSList.add(vraVravRetResult);
                                    }
                                }
                            }
                        }
                    }
                    creationResultList.addAll(creationResultPerLSSList);
                }
            }
        }

        // Callers must handle null when no result was produced, for example when every valid
        // volume sits on an LSS this server does not own.
        NIConfigCreatedResult[] outCreationResult = null;
        if (!creationResultList.isEmpty()) {
            outCreationResult = creationResultList.toArray(new NIConfigCreatedResult[creationResultList.size()]);
        }

        return outCreationResult;
    }

    private NIConfigResult
    updateVolumeResultWithVRAVRet(NIVolume volume, Map vraVraRet,
                                  NIConfigResult result) {

        // Replaces a failed result with the VRA/VRAV value recorded for the volume's extent pool,
        // but only for non-alias volumes with storage allocation method 0, 1 or 2, only for the
        // four failure codes listed below, and only when the recorded value is neither 0 nor 1.
        // Without a map entry the value stays 1, which leaves the result unchanged.
        if (volume != null && volume.isAlias()) {
            return result;
        }

        boolean setVraVravRet = false;
        int vraVravRetValue = 1;

        if (volume.getStorageAllocationMethod() == 1
                || volume.getStorageAllocationMethod() == 2
                || volume.getStorageAllocationMethod() == 0) {
            setVraVravRet = true;

            if ((vraVraRet != null) && (volume.getExtentPool() != null)
                    && (vraVraRet.get(volume.getExtentPool()) != null)) {
                vraVravRetValue = (Integer) vraVraRet.get(volume.getExtentPool());
            }
        }

        // If it is not success and there is the error caused by VRA/VRAV, overwrite the code with the
        // VRA/VRAV return value.
        if (setVraVravRet == true && result.isSuccessful() == false
                && (result.getCode() == -1101839271
                || result.getCode() == -1101851547
                || result.getCode() == -1101839270
                || result.getCode() == -1101835195)
                && (vraVravRetValue != 0 && vraVravRetValue != 1)) {
            // The replacement keeps the kind of result it replaces, so callers can still cast it
            // to NIConfigCreatedResult.
            if (result instanceof NIConfigCreatedResult) {
                result = new NIConfigCreatedResultImpl(volume.getID(), false, vraVravRetValue);
            } else {
                result = new NIConfigResultImpl(volume.getID(), false, vraVravRetValue);
            }
        }
        return result;
    }

    /**
     * Batch operation is disabled when file "/essni/etc/noBatchVolumeConfig" exists.
     *
     * @return whether batch operation is enabled
     */
    private boolean isBatchSupported() {

        boolean batchSupported = true;

        // The file is tested on every call, so creating or removing it takes effect on the next
        // request without a restart.
        File noBatchVolumeConfig = new File(BATCH_VOL_CONFIG_FILE);
        if (noBatchVolumeConfig.exists()) {
            batchSupported = false;
        }

        return batchSupported;
    }

    @Override
    public NIConfigCreatedResult[] createAliasVolumes(NIVolume[] volumes) throws NIServerException {

        // Each alias is a separate create call; results keep input order and a failure does not
        // stop the loop.
        NIConfigCreatedResult[] result = new NIConfigCreatedResult[volumes.length];
        NIVolumeConverter converter = new NIVolumeConverter();
        /*
         * alias volumes are created one at a time
         */
        for (int i = 0; i < volumes.length; i++) {
            result[i] = executeCreate("IBM.EssLogicalVolume", volumes[i], converter);
        }

        return result;
    }

    @Override
    public NIConfigResult[] deleteVolumes(NIVolumeID[] ids) throws NIServerException {
        // An empty option array means no type filter and no force.
        return deleteVolumes(ids, new NIVolumeDelete[]{});
    }

    @Override
    public NIConfigResult[] deleteVolumes(NIVolumeID[] ids, NIVolumeDelete option)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        NIVolumeDelete[] options = new NIVolumeDelete[1];
        options[0] = option;
        return this.deleteVolumes(ids, options);
    }

    private ArrayList deleteVolumesSerially(NIVolumeID[] ids, NIVolumeDelete[] options)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        // Deletes volumes one by one. The options are scanned for a CKD-only or FB-only filter
        // (type 0 or 1, the last such option wins) and a forced option; a volume whose LSS is
        // known to the cache but of the other type gets -1099694066 without a delete call.
        int type = -1;
        NIVolumeDelete forced_opt = null;

        for (int j = 0; j < options.length; j++) {
            if (options[j] instanceof NIVolumeDeleteCKDOnly) {
                type = 0;
            } else if (options[j] instanceof NIVolumeDeleteFBOnly) {
                type = 1;
            } else if (options[j] instanceof NIVolumeDeleteForced) {
                forced_opt = options[j];
            }
        }

        ArrayList deletionResultList = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            /*
             * Check LSS type:
             * If the LSS is known and its type does not match the requested volume type,
             * return the mismatch code
             */
            int lssID = ids[i].getLSS().getLSSNumber();
            // An LSS unknown to the cache is not filtered; the delete is sent and the server
            // decides.
            if (type != -1 && NIAgentCache.CACHE.exists(lssID) && (
                    !NIAgentCache.CACHE.isType(type, lssID))) {
                deletionResultList.add(
                        new NIConfigResultImpl(ids[i], false, -1099694066L));
                continue;
            }

            NIVolumeConverter converter = new NIVolumeConverter();
            CtStructuredData data = converter.toDeleteOption(forced_opt);
            NIConfigResult result =
                    executeDelete("IBM.EssLogicalVolume", ids[i], data, converter);
            deletionResultList.add(result);
        }

        return deletionResultList;
    }

    @Override
    public NIConfigResult[] deleteVolumes(NIVolumeID[] ids, NIVolumeDelete[] options)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        // The permission check runs first; it fetches the volumes to learn their types, so it
        // costs one volume query.
        checkVolumeTypeIsAllowed(ids, "deleteVolumes", NICustomRolesPermissions.DELETE_REINITIALIZE_IBM_Z_VOLUMES,
                NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_DELETE_OPEN_SYSTEMS_CONFIGURATION);
        ArrayList deletionResultList = new ArrayList();
        NIVolumeConverter converter = new NIVolumeConverter();
        NIVolumeDelete forced_opt = null;

        // A single volume, or batching turned off by the marker file, means serial deletion.
        if (ids.length == 1) {
            logger.debug_general("Only one volume is specified. Delete volume serially");
            deletionResultList.addAll(deleteVolumesSerially(ids, options));
        } else if (!isBatchSupported()) {
            // Delete the volumes individually.
            logger.debug_general(
                    "File /essni/etc/noBatchVolumeConfig exists. Delete volumes " +
                            "serially.");
            deletionResultList.addAll(deleteVolumesSerially(ids, options));
        } else {
            /*
             * sort the volume according to LSS
             */
            HashMap volumeMap = new HashMap();
            // IDs are grouped by LSS in a HashMap, so LSS order in the results does not follow the
            // input order.
            for (int i = 0; i < ids.length; i++) {
                if (volumeMap.get(ids[i].getLSS()) == null) {
                    volumeMap.put(ids[i].getLSS(), new ArrayList());
                }
                ((ArrayList) volumeMap.get(ids[i].getLSS())).add(ids[i]);
            }

            int type = -1;
            /*
             * check if it is to delete CKD or FB volumes
             */
            for (int j = 0; j < options.length; j++) {
                if (options[j] instanceof NIVolumeDeleteCKDOnly) {
                    type = 0;
                } else if (options[j] instanceof NIVolumeDeleteFBOnly) {
                    type = 1;
                } else if (options[j] instanceof NIVolumeDeleteForced) {
                    forced_opt = options[j];
                }
            }

            for (Object volIDs : volumeMap.keySet()) {
                ArrayList l = (ArrayList) volumeMap.get(volIDs);
                /*
                 * Check LSS type:
                 * If the LSS is known and its type does not match the requested volume type,
                 * return the mismatch code
                 */
                int lssID = ((NIVolumeID) (l.get(0))).getLSS().getLSSNumber();
                // A type mismatch fails every ID of that LSS at once with -1099694066.
                if (type != -1 && NIAgentCache.CACHE.exists(lssID) && (
                        !NIAgentCache.CACHE.isType(type, lssID))) {
                    for (int m = 0; m < l.size(); m++) {
                        deletionResultList.add(
                                new NIConfigResultImpl((NIResourceID) l.get(m), false, -1099694066L));
                    }
                    continue;
                }

                if (l.size() == 1) {
                    /*
                     * if it is only one volume in the lss,
                     * delete it serially
                     */
                    logger.debug_general("Only one volume in LSS" + ((NIVolumeID) (l.get(0))).getLSS() +
                            ". Delete volume serially.");
                    deletionResultList.addAll(deleteVolumesSerially((NIVolumeID[]) l.toArray(new NIVolumeID[1]),
                            options));
                } else {
                    /*
                     * if there are more than one volume in the lss, call multiClassAction
                     */
                    NIConfigBatchResultImpl[] result;
                    // The maximum number of resources that can be deleted in one batch is 32.
                    for (int m = 0; m < l.size(); ) {

                        // Slices of at most 32: 70 IDs on one LSS give [0,32), [32,64) and
                        // [64,70); m is advanced in the body.
                        List<NIResourceID> volumesPerBatch = new ArrayList<>();

                        if ((l.size() - m) < BATCH_MAX_VOLUMES_FOR_DELETE) {
                            volumesPerBatch = l.subList(m, l.size());
                            m = l.size();
                        } else {
                            volumesPerBatch = l.subList(m, m + BATCH_MAX_VOLUMES_FOR_DELETE);
                            m += BATCH_MAX_VOLUMES_FOR_DELETE;
                        }

                        // The batch is sent without a local ownership test; only the LSS type
                        // filter above applies.
                        result =
                                (NIConfigBatchResultImpl[]) executeBatchClassAction(
                                        "IBM.EssLogicalVolume",
                                        volumesPerBatch.get(0),
                                        converter, "deleteVolumes",
                                        converter.toMutipleVolumesDeleteAction(volumesPerBatch.toArray
                                                        (new NIVolumeID[volumesPerBatch.size()]),
                                                forced_opt));

                        // If the batch asks for a retry, delete the volumes of this batch separately.
                        if (result[0].needsReTry() == true) {
                            // A retry request sends this slice through deleteVolumesSerially with
                            // the same options.
                            logger.warning("Deletion failed. Retry the operation serially.");
                            deletionResultList.addAll(
                                    deleteVolumesSerially(volumesPerBatch.toArray(new
                                            NIVolumeID[volumesPerBatch.size()]), options));
                        } else if (result.length == 1) {
                            /*
                             * Only one result is returned: it applies to all the volumes of the batch.
                             */
                            for (int n = 0; n < volumesPerBatch.size(); n++) {
                                // A single batch result applies to every ID of the slice.
                                deletionResultList.add(
                                        new NIConfigResultImpl(volumesPerBatch.get(n),
                                                result[0].isSuccessful(), result[0].getCode()));
                            }
                        } else {
                            // One result per volume, add the result to the result list.
                            for (int p = 0; p < result.length; p++) {
                                // Otherwise each batch result is copied with its own resource ID,
                                // success flag and code.
                                NIConfigResultImpl resultInfo = new NIConfigResultImpl(result[p].getResourceID(),
                                        result[p].isSuccessful(), result[p].getCode());
                                deletionResultList.add(resultInfo);
                            }
                        }
                    }
                }
            }
        }

        return (NIConfigResult[]) deletionResultList.toArray(
                new NIConfigResult[deletionResultList.size()]);

    }

    @Override
    public NIConfigResult[] modifyVolumes(NIVolume[] modVolumeSet) throws NIServerException {

        // Permission check with the manage permissions; it fetches volume types from the volumes
        // given, not from the server.
        checkVolumeTypeIsAllowed(modVolumeSet, "modifyVolumes",
                NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
        List<NIConfigResult> modifyResultList = new ArrayList<>();

        // When isAllTSEMigration reports true, no modify is sent: each locally owned volume gets
        // -1101835166 and the other volumes get no result.
        if (NISefcStorageAgent.isAllTSEMigration(this, modVolumeSet)) {
            // The migration is refused for every locally owned volume.
            for (int i = 0; i < modVolumeSet.length; i++) {
                int lssID = ((NIVolumeID) modVolumeSet[i].getID()).getLSS().getLSSNumber();
                if (NIAgentCache.CACHE.isLocallyOwned(lssID)) {
                    modifyResultList.add(new NIConfigResultImpl(modVolumeSet[i].getID(),
                            false, -1101835166L));
                }
            }
        } else {
            NIOverProvisioningRatioPrecheckResult precheckResult =
                    overprovisioningPrecheckService.precheckForModifyVolume(modVolumeSet);

            // Filter the failed precheck volume and add it into the modification result.
            List<NIVolume> validVolumes = new ArrayList<>();
            // Precheck failures are recorded first; if every volume fails, only those results are
            // returned.
            for (NIVolume volume : modVolumeSet) {
                int precheckResultForVolume = precheckResult.getResult(volume);

                if (precheckResultForVolume == 0) {
                    validVolumes.add(volume);
                } else {
                    modifyResultList.add(new NIConfigResultImpl(volume.getID(), false, precheckResultForVolume));
                }
            }
            if (validVolumes.size() == 0) {
                return modifyResultList.toArray(new NIConfigResultImpl[modifyResultList.size()]);
            }

            // Temporarily convert the list to array.
            NIVolume[] volumes = validVolumes.toArray(new NIVolume[validVolumes.size()]);

            // Same monitor as createVolumes; VRA/VRAV is configured with true on this path.
            synchronized (this) {
                Map vraVraRet = NISefcStorageAgent.configureVRAV(this, volumes, true);

                for (int i = 0; i < volumes.length; i++) {
                    int lssID = ((NIVolumeID) volumes[i].getID()).getLSS().getLSSNumber();

                    // Only locally owned volumes are modified or reported; others get no result.
                    if (NIAgentCache.CACHE.isLocallyOwned(lssID)) {
                        // Check if the volume is iSystem Volumes.
                        int precheckResultForVolume = precheckForISystemVolume(volumes[i]);

                        NIConfigResult modResult = null;

                        // precheckForISystemVolume refuses data type or capacity changes on
                        // 520-byte volumes before the capacity-valid test; only a volume passing
                        // both is modified.
                        if (precheckResultForVolume == 0) {
                            if (((NIVolumeImpl) volumes[i]).isCapacityValid()) {
                                modResult = executeModify("IBM.EssLogicalVolume", volumes[i],
                                        new NIVolumeConverter());
                            } else {
                                modResult = new
                                        NIConfigResultImpl(volumes[i].getID(), false, -1101829735L);
                            }

                            modResult = updateVolumeResultWithVRAVRet(volumes[i], vraVraRet, modResult);
                        } else {
                            modResult = new NIConfigResultImpl(volumes[i].getID(), false, precheckResultForVolume);
                        }

                        modifyResultList.add(modResult);
                    }
                }
            }
        }

        // null is returned when no volume produced a result.
        NIConfigResult[] outModifyResult = null;
        if (!modifyResultList.isEmpty()) {
            outModifyResult = modifyResultList.toArray(new NIConfigResult[modifyResultList.size()]);
        }

        return outModifyResult;
    }

    private int precheckForISystemVolume(NIVolume volume) {
        // Checks only volumes with one of the four 520-byte data types, using the setter names
        // recorded in getSetMethods: a data type change returns -1101831097, otherwise a capacity
        // change returns -1101831056; everything else returns 0.
        NIVolumeImpl volumeImpl = (NIVolumeImpl) volume;

        if (volumeImpl.getDataType().equals(NIDataTypeBlock520Protected.Option)
                || volumeImpl.getDataType().equals(NIDataTypeBlock520ProtectedVarSize.Option)
                || volumeImpl.getDataType().equals(NIDataTypeBlock520Unprotected.Option)
                || volumeImpl.getDataType().equals(NIDataTypeBlock520UnprotectedVarSize.Option)) {
            if (volumeImpl.getSetMethods().contains("setDataType")) {
                return -1101831097;
            } else if (volumeImpl.getSetMethods().contains("setRequestedCapacity")) {
                return -1101831056;
            }
        }

        return 0;
    }

    @Override
    public NIConfigQueryResult getLogicalSubsystems(NIESSID id) throws NIServerException {

        // The storage image is queried first, and every returned LSS ID is rebuilt with the
        // image's ID from element 0; the id argument itself is not used. A failed image query is
        // returned in place of the LSS result.
        NIConfigQueryResult essQueryResult =
                executeQuery("IBM.EssStorageFacilityImage", null, new NIESSConverter());
        if (essQueryResult.getCode() != 0) {
            return essQueryResult;
        }
        NIConfigQueryResult queryResult =
                executeQuery("IBM.EssLogicalSubsystem", null, new NILSSConverter());
        if (queryResult.getCode() == 0
                && queryResult.getResourceList().size() > 0) {
            // fill in the correct LSS ID returned from SEFC
            List<?> lss = queryResult.getResourceList();
            NIESSID sfiID = (NIESSID) ((NIESS) essQueryResult.getResourceList().get(0)).getID();

            for (NILSSImpl i : (List<NILSSImpl>) lss) {
                i.setID(new NILSSID(sfiID, i.getID().getLSSNumber(),
                        i.getID().getSSID()));
            }
        }
        return queryResult;
    }


    /*----------------------------------------------------------*
     *                Logical Configuration Service methods
     *----------------------------------------------------------*/
    
    public NIConfigQueryResult getLogicalSubsystems(NIESSID ness, NIDeviceType deviceType) 
        throws NIServerException
    {
        //first get ESS image
        NIConfigQueryResult essResult = executeQuery("IBM.EssStorageFacilityImage", null, new NIESSConverter());
        // A failed image query is returned as the result; the LSS query then uses a select string
        // built from deviceType.
        if (essResult.getCode() != 0)
        {
            return essResult;
        }
        //then get LSS
        String lssQueryClause = new NILSSConverter().toSelectStringWithDeviceType(deviceType);
        NIConfigQueryResult lssResult = executeQuery("IBM.EssLogicalSubsystem", lssQueryClause, new NILSSConverter());
        if (lssResult.getCode() != 0)
        {
            return lssResult;
        }

        List<NILSSImpl> lsss = (List<NILSSImpl>)lssResult.getResourceList(); 
        // Same ID rebuilding as getLogicalSubsystems(NIESSID), applied to the device-type-filtered
        // LSS list.
        for (NILSSImpl oneLss : lsss)
        {
            //set id of lsss 
            NILSSID lssNewId = new NILSSID((NIESSID)((NIESS)essResult.getResourceList().get(0)).getID(),
                                           oneLss.getID().getLSSNumber(),
                                           oneLss.getID().getSSID());
            oneLss.setID(lssNewId);
        }
        return lssResult;
    }
    
    public NIConfigQueryResult getLogicalSubsystems(NILSSID[] lssIds) 
        throws NIServerException
    {
        // Unlike the other variants no storage image query is made. The ESS ID is rebuilt from the
        // first LSS ID's fields plus the WWNN held in NIAgentCache and used for every LSS
        // returned. Null, empty or null-first input gives an empty successful result.
        if ((lssIds == null) || (lssIds.length == 0) || (lssIds[0] == null))
        {
            return new NIConfigQueryResultImpl(new ArrayList<NIESS>(0), true, 0);
        }
        NIESSID ess = lssIds[0].getESS();
        NIESSID newESS = new NIESSID(ess.getType(),
                                      ess.getManufacturePlant(), 
                                      ess.getSequence(), 
                                      ess.getModel(), 
                                      NIAgentCache.CACHE.getWWNN());
        //then get LSS
        String subhead = createIdQueryString(lssIds, new NILSSConverter());
        NIConfigQueryResult lssResult = executeQuery("IBM.EssLogicalSubsystem", subhead, new NILSSConverter());
        if (lssResult.getCode() != 0)
        {
            return lssResult;
        }

        List<NILSSImpl> lsss = (List<NILSSImpl>)lssResult.getResourceList(); 
        for (NILSSImpl oneLss : lsss)
        {
            //set id of lsss 
            NILSSID lssNewId = new NILSSID(newESS,
                                           oneLss.getID().getLSSNumber(),
                                           oneLss.getID().getSSID());
            oneLss.setID(lssNewId);
        }
        return lssResult;
    }
    
    public NIConfigCreatedResult createLogicalSubsystem(NILSS lss)
        throws NIServerException
    {
        return executeCreate("IBM.EssLogicalSubsystem", lss, new NILSSConverter());
    }
    
    public NIConfigResult[] deleteLogicalSubsystems(NILSSID[] lssIds)
        throws NIServerException
    {
        NIConfigResult[] results = new NIConfigResult[lssIds.length];
        // One delete per ID; results keep input order and a failure does not stop the loop.
        for (int idx = 0; idx < lssIds.length; idx++)
        {
            results[idx] = executeDelete("IBM.EssLogicalSubsystem", lssIds[idx], new NILSSConverter());  
        }
        return results;
    }
    

    public NIConfigResult[] modifyLogicalSubsystems(NILSS[] lsss)
        throws NIServerException
    {
        // One modify per LSS; results keep input order.
        NIConfigResult[] results = new NIConfigResult[lsss.length];
        for (int idx = 0; idx < lsss.length; idx++)
        {
            results[idx] = executeModify("IBM.EssLogicalSubsystem", lsss[idx], new NILSSConverter());  
        }
        return results;
    }

    public NIConfigQueryResult getAddressGroups(NIESSID ness)
        throws NIServerException
    {
        return executeQuery("IBM.EssAddressGroup", null, new NIAddressGroupConverter());
    }
    
    public NIConfigQueryResult getAddressGroups(NIAddressGroupID[] agids)
        throws NIServerException
    {
        return executeQuery("IBM.EssAddressGroup", 
                            createIdQueryString(agids, new NIAddressGroupConverter()).toString(), 
                            new NIAddressGroupConverter());
    }

    public NIConfigQueryResult getVolumeGroups(NIESSID ness)
        throws NIServerException
    {
        // After the group query, each group's volume list is fetched by a second action:
        // getVolumeMap for the two SCSI map-256 types, getVolumeMask for the rest.
        NIConfigQueryResult result =
            executeQuery("IBM.EssVolumeGroup", null, new NIVolumeGroupConverter());
        if (result.getCode() != 0)
        {
            return result;
        }
   
        for (NIVolumeGroup volGroup : (List<NIVolumeGroup>)result.getResourceList())
        {
            NIVolumeGroupVolumeList volgrplist = null;
            //the action used to get the volume list depends on the NIVolumeGroupType
            NIVolumeGroupType type = volGroup.getType();
            String action = null;
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256))
            {
                action = "getVolumeMap";
            }
            else 
            {
                action = "getVolumeMask";
            }
            NIConfigQueryResult subResult =
                (NIConfigQueryResult)executeQueryAction("IBM.EssVolumeGroup", volGroup.getID(),
                                   new NIVolumeGroupConverter(), action,
                                   null, NIConfigQueryResultImpl.class);
            // A failed sub-query does not stop the loop; it replaces result with a failed copy of
            // the same list, so the last failing code wins and groups after it are still filled
            // in.
            if (subResult.getCode() != 0)
            {
                //no exception is thrown here; the result is marked as only partly successful
                logger.warning("Volume Map/Mask did not get retrieved successfully.");
                result =
                    new NIConfigQueryResultImpl(result.getResourceList(), false, subResult.getCode());
            }
            else
            {
                //replace with the volumelist we try to get by qualified GETACTION
                volGroup.setVolumeGroupList((NIVolumeGroupVolumeList)subResult.getResourceList().get(0));                
            }
        }
        return result;
    }
    
    public NIConfigQueryResult getVolumeGroups(NIVolumeGroupID[] vgids)
        throws NIServerException
    {
        // Same as getVolumeGroups(NIESSID), for the selected IDs only.
        NIConfigQueryResult result =
            executeQuery("IBM.EssVolumeGroup",
                         createIdQueryString(vgids, new NIVolumeGroupConverter()),
                         new NIVolumeGroupConverter());
        if (result.getCode() != 0)
        {
            return result;
        }
   
        for (NIVolumeGroup volGroup : (List<NIVolumeGroup>)result.getResourceList())
        {
            NIVolumeGroupVolumeList volgrplist = null;
            //the action used to get the volume list depends on the NIVolumeGroupType
            NIVolumeGroupType type = volGroup.getType();
            String action = null;
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256))
            {
                action = "getVolumeMap";
            }
            else 
            {
                action = "getVolumeMask";
            }
            NIConfigQueryResult subResult =
                (NIConfigQueryResult)executeQueryAction("IBM.EssVolumeGroup", volGroup.getID(),
                                   new NIVolumeGroupConverter(), action,
                                   null, NIConfigQueryResultImpl.class);
            if (subResult.getCode() != 0)
            {
                //no exception is thrown here; the result is marked as only partly successful
                logger.warning("Volume Map/Mask did not get retrieved successfully.");
                result =
                    new NIConfigQueryResultImpl(result.getResourceList(), false, subResult.getCode());
            }
            else
            {
                //replace with the volumelist we try to get by qualified GETACTION
                volGroup.setVolumeGroupList((NIVolumeGroupVolumeList)subResult.getResourceList().get(0));                
            }
        }
        return result;
    }
    
    public NIQueryVolumeTritonStatusResult[] queryVolumesWithTritonStatus(NIVolumeGroupID[] vgids)
        throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        // Reports, per volume group, the cooperative caching state of each of its volumes. If the
        // group query fails every requested ID gets that code; otherwise there is one result per
        // group found, which may differ in count and order from vgids.
        NIConfigQueryResult vgqresult = getVolumeGroups(vgids);
        
        if (!vgqresult.isSuccessful())
        {
            NIQueryVolumeTritonStatusResult[] tritonResults = new NIQueryVolumeTritonStatusResult[vgids.length];
            for (int idx = 0; idx < vgids.length; idx++)
            {
                tritonResults[idx] = new NIQueryVolumeTritonStatusResultImpl(vgids[idx], null, null, false,
                                                                             vgqresult.getCode());
            }
            return tritonResults;
        }
        
        // One queryCooperativeCachingEnabled result is cached per LSS across all groups, so an LSS
        // shared by several groups is queried only once.
        Map<NILSSID, NIConfigQueryResult> lssTritonResultMap = new HashMap<NILSSID, NIConfigQueryResult>();
        NIQueryVolumeTritonStatusResult[] results = new NIQueryVolumeTritonStatusResult[vgqresult.getResourceList().size()];
        for (int idx = 0; idx < vgqresult.getResourceList().size(); idx++)
        {
            NIVolumeGroup vg = (NIVolumeGroup)vgqresult.getResourceList().get(idx);
            List<NIVolumeID> volIdList = vg.getVolumeGroupList().getVolumesInVolumeGroup();
            
            // A group with no volumes gets an empty successful result.
            if ((volIdList == null) || (volIdList.isEmpty()))
            {
                results[idx] = new NIQueryVolumeTritonStatusResultImpl((NIVolumeGroupID)vg.getID(),
                                                                       new ArrayList<NIVolumeID>(),
                                                                       new int[0],
                                                                       true, 0);
                continue;
            }
            
            {
                //batch LSS possible
                Set<NILSSID> lssIdSet = new TreeSet<NILSSID>();
                // The TreeSet gives the group's distinct LSSs in sorted order; failed LSS queries
                // are logged in hex and still cached, so generateTritonStatusResult can map their
                // codes.
                for (int volIdx = 0; volIdx < volIdList.size(); volIdx++)
                {
                    lssIdSet.add((volIdList.get(volIdx)).getLSS());
                }
                
                for (NILSSID lssId: lssIdSet)
                {
                    if (!lssTritonResultMap.containsKey(lssId))
                    {
                        NIConfigQueryResult lssTritonResult =
                            (NIConfigQueryResult)executeQueryAction("IBM.EssLogicalSubsystem", lssId,
                                                          new NILSSConverter(), "queryCooperativeCachingEnabled",
                                                          null, NIConfigQueryResultImpl.class);
                        
                        if (!lssTritonResult.isSuccessful())
                        {
                            logger.debug_general("Query triton bitmap on LSS " + lssId + ", sense code " + Integer.toHexString(lssTritonResult.getCode()));
                        }
                            
                        lssTritonResultMap.put(lssId, lssTritonResult);
                    }
                }
                
                results[idx] = generateTritonStatusResult((NIVolumeGroupID)vg.getID(), volIdList, lssTritonResultMap);

                //release resource for the next VG loop
                lssIdSet.clear();
            }
        }
        
        //release resource for this method
        lssTritonResultMap.clear();

        return results;
    }
    
    private NIQueryVolumeTritonStatusResult generateTritonStatusResult(NIVolumeGroupID vgid, List<NIVolumeID> volIds,
                                                                      Map<NILSSID, NIConfigQueryResult> lssTritonResultMap)
    {
        // Builds one state per volume: -1 unknown, 1 and 4 from specific LSS failure codes, 2 when
        // the volume's bit is set in the LSS bitmap and 3 when it is clear. The first other LSS
        // failure code becomes the result's error code and marks it unsuccessful; volumes under
        // that LSS stay at -1.
        long errCode = 0;
        int[] tritonStates = new int[volIds.size()];
        
        for (int volIdx = 0; volIdx < tritonStates.length; volIdx++)
        {
            NIVolumeID volId = volIds.get(volIdx);
            // -1: unknown state
            tritonStates[volIdx] = -1;
            //for whole VG
            NIConfigQueryResult result = lssTritonResultMap.get(volId.getLSS());
            if (result == null)
            {
                continue;
            }
            if (!result.isSuccessful())
            {
                if (result.getCode() == -1101766652)
                {
                    tritonStates[volIdx] = 1;
                }
                else if ((result.getCode() == -1101766651) ||
                         (result.getCode() == -1101766648))
                {
                    tritonStates[volIdx] = 4;
                }
                else
                {
                    //else all throw into unknown
                    if (errCode == 0)
                    {
                        errCode = result.getCode();
                    }
                }
            }
            else 
            {
                //read the bit of this volume from the returned bitmap
                if (!result.getResourceList().isEmpty())
                {
                    NIByteArray rDccArray = (NIByteArray)result.getResourceList().get(0);
                    // The bit is read at byte volNum / 8 and bit volNum % 8; volume 27 reads byte
                    // 3, bit 3.
                    boolean bDCCState = ((rDccArray.bitIsSet(volId.getVolNumber()/8, volId.getVolNumber()%8))?true:false);
                    if (bDCCState)
                    {
                        tritonStates[volIdx] = 2;
                    }
                    else
                    {
                        tritonStates[volIdx] = 3;
                    }
                }
            }
            
        }
        
        NIQueryVolumeTritonStatusResult tritonResult =
            new NIQueryVolumeTritonStatusResultImpl(vgid, volIds, tritonStates, (errCode == 0), errCode);
        
        return tritonResult;
    }

    public NIVolumeGroupUsageResult queryVolumeGroupUsage(NIVolumeGroupID vgid, int maxVolumes, int maxHosts)
        throws NIServerException
    {
        // Always throws; no partial result is returned.
        throw new NIUnsupportedException("The method is unsupported.");
    }
    
    public NIConfigCreatedResult createVolumeGroup(NIVolumeGroup vg)
    	throws NIServerException
    {
        // Map type volume groups cannot be created without a volume group list
        NIVolumeGroupType type = vg.getType();
        // Map-type groups need a volume group list; without one the request is refused as a
        // downlevel application before any server call.
        if (vg.getVolumeGroupList() == null &&
            ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
             (type instanceof NIVolumeGroupTypeSCSI520Map256)))
        {
            throw new NIUnsupportedException("Unsupported downlevel application.");
        }
        return executeCreate("IBM.EssVolumeGroup", vg, new NIVolumeGroupConverter());
    }
    
    /*----------------------------------------------------------*
     *                The deleteVolumeGroup methods
     *----------------------------------------------------------*/
    /**
     * Deletes the selected volume group.
     * 
     * @param vgid representing the volume group to be deleted. 
     * @return the result of deleting the volume group.
     * @throws NIServerException if cannot access the resource.
     */
    public NIConfigResult deleteVolumeGroup(NIVolumeGroupID vgid) 
        throws NIServerException
    {
    	// With a host agent set, deletion is refused while the group belongs to a SCSI cluster
    	// (-1099689431), or while the cluster of the first host using it still maps volumes
    	// (-1099689430); any failed lookup returns that lookup's code.
    	if (hostAgent != null)
    	{
    		// If this volgrp belongs to a SCSI cluster
        	NIConfigQueryResult result = hostAgent.getSCSIClustersBasicInfo(vgid);
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl(vgid, false, result.getCode());
        	}
        	if (result.getResourceList().size() > 0)
        	{
        		return new NIConfigResultImpl(vgid, false, -1099689431L);
        	}
        	
            // If this volgrp is associated with a host
        	result = hostAgent.getHosts(vgid);
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl(vgid, false, result.getCode());
        	}
        	if (result.getResourceList().size() > 0)
        	{
        		// If the host belongs to a cluster, check the volume map of the cluster 
        		NISCSIHost scsiHost = (NISCSIHost) result.getResourceList().get(0);
        		// Only the first host returned is checked for a cluster.
        		if (scsiHost.getCluster() != null)
        		{
        			result = hostAgent.queryClusterVolumeMap(scsiHost.getCluster());
                	if (!result.isSuccessful())
                	{
                		return new NIConfigResultImpl(vgid, false, result.getCode());
                	}
                	if (result.getResourceList().size() > 0)
                	{
                		if (((NIHostVolumeMap) result.getResourceList().get(0)).getVolumes().size() > 0)
                		{
                    		return new NIConfigResultImpl(vgid, false, -1099689430L);
                		}
                	}
        		} 
        	}
    	}
    	
    	return processVolumeGroupDeletion(vgid);
    }

    /**
     * Unmaps the selected volume group from a nomadic host and deletes it.
     * 
     * @param vgid representing the volume group to be deleted. 
     * @return the result of deleting the volume group.
     * @throws NIServerException if cannot access the resource.
     */
    public NIConfigResult processVolumeGroupDeletion(NIVolumeGroupID vgid) 
        throws NIServerException
    {
    	if (hostAgent != null)
    	{
    		// The unmap outcome is not checked; the delete is sent either way.
    		hostAgent.unmapVolgrpFromNomadicHost(vgid);
    	}
        return executeDelete("IBM.EssVolumeGroup", vgid, new NIVolumeGroupConverter());
    }
    
    private NIConfigResult precheckForVolumeGroup(NIVolumeGroup vg)
    	throws NIServerException
    {
    	// Checks a modification against the group's cluster: it fails like deleteVolumeGroup when
    	// the group is in a SCSI cluster, and when the first host's cluster maps a volume that the
    	// new content drops (-1099689440) or, for map types, puts at a different LUN
    	// (-1099689439). With no host agent it always succeeds.
    	if (hostAgent != null)
    	{
    		// If this volgrp belongs to a SCSI cluster
        	NIConfigQueryResult result = hostAgent.getSCSIClustersBasicInfo((NIVolumeGroupID)vg.getID());
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, result.getCode());
        	}
        	if (result.getResourceList().size() > 0)
        	{
        		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689431L);
        	}
        	
            // If this volgrp is associated with a host
        	result = hostAgent.getHosts((NIVolumeGroupID)vg.getID());
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, result.getCode());
        	}
        	if (result.getResourceList().size() > 0)
        	{
        		// If the host belongs to a cluster, check the volume map of the cluster 
        		NISCSIHost scsiHost = (NISCSIHost) result.getResourceList().get(0);
        		if (scsiHost.getCluster() != null)
        		{
        			result = hostAgent.queryClusterVolumeMap(scsiHost.getCluster());
                	if (!result.isSuccessful())
                	{
                		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, result.getCode());
                	}
                	
                	if (result.getResourceList().size() > 0)
                	{
                		NIHostVolumeMap tmp = (NIHostVolumeMap) result.getResourceList().get(0);
                		
                		NIHostVolumeMap newVolumeMap = null;
                		// newVolumeMap is built only when a volume group list is given and is read
                		// only on that branch.
                		if (vg.getVolumeGroupList() != null)
                		{
                    		// newVolumeMap will be used in the loop to look up new specified lun numbers.
                			newVolumeMap = new NIHostVolumeMap(vg.getVolumeGroupList());
                		}
                		
                		for (NIVolumeID vol : (List<NIVolumeID>) tmp.getVolumes())
                		{
                			// Without a list, the older NIVolumeMap is checked for membership
                			// only; LUNs are not compared.
                			if (vg.getVolumeGroupList() == null)
                			{
                				// Use the old path of checking virtual volume ids
                				if (!vg.getVolumeMap().contains(vol))
                				{
                        			return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689440L);
                				}
                			}
                			else
                			{
                				if (!vg.getVolumeGroupList().contains(vol))
                				{
                        			return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689440L);
                				}
                				else 
                				{
                                    //for map type volume groups the LUN numbers must match as well
                                    if ((vg.getType() instanceof NIVolumeGroupTypeSCSIMap256) ||
                                        (vg.getType() instanceof NIVolumeGroupTypeSCSI520Map256) )
                                    {
                                        // Example: a volume at LUN 5 in the cluster map and LUN 7
                                        // in the new map fails the check.
                                        if (tmp.getLun(vol) != newVolumeMap.getLun(vol))
                                        {
                                            return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689439L);
                                        }
                                    }
                				}
                			}
                		}
                	}
        		}
        	}
    	}
    	
    	return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), true, 0);
    }

    
    /*----------------------------------------------------------*
     *                The modifyVolumeGroup methods
     *----------------------------------------------------------*/

    /**
     * Modify the volume group.
     * 
     * @param vg representing the new modified volume group.
     * @return the result of modifying the volume group.
     * @throws NIServerException if cannot access the resource.
     */
    public NIConfigResult modifyVolumeGroup(NIVolumeGroup vg)
        throws NIServerException
    {
        // A failed precheck is returned as the result and nothing is changed.
        NIConfigResult result = precheckForVolumeGroup(vg);
        if (!result.isSuccessful()) {
            return result;
        }

        return processVolumeGroupModification(vg);
    }

    NIConfigResult processVolumeGroupModification(NIVolumeGroup vg)
        throws NIServerException
    {
        // Two steps: the group's attributes are modified first and, if that worked, its content is
        // replaced with changeVolumeMap or changeVolumeMask. If the second step fails, the
        // attribute change already made stays in place and a failed created-result with the
        // action's code is returned.
        NIConfigResult configResult = null;
        NIConfigResult actionResult = null;

        configResult = executeModify("IBM.EssVolumeGroup", vg, new NIVolumeGroupConverter());
        if (configResult.getCode() != 0)
        {
            return configResult;
        }

        NIVolumeGroupID vgid = (NIVolumeGroupID)configResult.getResourceID();

        //invoke action: changeVolumeMask or changeVolumeMap
        NIVolumeGroupType type = vg.getType();
        NIVolumeID[] newVolumeIds = new NIVolumeID[0];
        // Content source: a map type without a list is refused; a mask type without a list uses
        // the older NIVolumeMap, or an empty array when it is null; with a list, map types use the
        // map contents and mask types the volumes in the group.
        if (vg.getVolumeGroupList() == null)
        {
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256) )
            {
                throw new NIUnsupportedException("Unsupported downlevel application.");
            }
            else
            {
                NIVolumeMap volumeMap = vg.getVolumeMap();
                if (volumeMap != null) {
                    newVolumeIds = volumeMap.toArray();
                }
            }
        }
        else
        {
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256) )
            {
                newVolumeIds = (NIVolumeID[])((NIVolumeGroupMap)vg.getVolumeGroupList()).getMapContents().toArray(new NIVolumeID[0]);
            }
            else
            {
                newVolumeIds = (NIVolumeID[])(vg.getVolumeGroupList().getVolumesInVolumeGroup().toArray(new NIVolumeID[0]));
            }
        }

        if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
            (type instanceof NIVolumeGroupTypeSCSI520Map256) )
        {
            // The extra arguments here are false, 0 and null, whereas the option-taking variant
            // passes true, a last-IO window and the volumes that leave the group.
            actionResult = executeAction("IBM.EssVolumeGroup", vgid, new NIVolumeGroupConverter(),
                                            "changeVolumeMap",
                                            NItoMcConverter.toChangeVolumeMap(newVolumeIds, false, 0, null));
        }
        else
        {
            //by default
            actionResult = executeAction("IBM.EssVolumeGroup", vgid, new NIVolumeGroupConverter(),
                                            "changeVolumeMask",
                                            NItoMcConverter.toChangeVolumeMask(newVolumeIds, false, 0, null));
        }

        if (actionResult.getCode() != 0)
        {
            //NO roll back operation support
            return new NIConfigCreatedResultImpl(vgid, false, actionResult.getCode());
        }

        return configResult;
    }

    public NIExtentUsageResult queryExtentUsage(NIRankID rankID)
        throws NIServerException
    {
        NIRankConverter converter = new NIRankConverter();
        // Runs queryExtentUsage on the rank and casts the parsed result.
        return (NIExtentUsageResult)executeQueryAction("IBM.EssRank", 
                                                       rankID, 
                                                       converter, 
                                                       "queryExtentUsage",
                                                       converter.toQueryExtentUsageAction(),
                                                       NIExtentUsageResultImpl.class);
    }

    public NIExtentUsageResult[] queryExtentUsage(NIRankID[] rankIDs)
        throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        // One query per rank; results keep input order.
        NIExtentUsageResult[] results = new NIExtentUsageResult[rankIDs.length];
        for (int idx = 0; idx < rankIDs.length; idx++)
        {
            results[idx] = queryExtentUsage(rankIDs[idx]);
        }
        return results;
    }


	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getExtentPools(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	public NIConfigQueryResult getExtentPools(NIESSID essID)
			throws NIServerException {
		String associator = "IBM.EssSegmentPool";
		// No select string, so every extent pool is returned.
		return this.executeQuery(associator, null , new NIExtentPoolConverter() );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getExtentPools(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 */
	public NIConfigQueryResult getExtentPools(NIExtentPoolID[] id)
			throws NIServerException {
		String associator = "IBM.EssSegmentPool";
		return this.executeQuery(associator, createIdQueryString(id,  new NIExtentPoolConverter() ) , new NIExtentPoolConverter() );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#createExtentPool(com.ibm.storage.ess.ni.application.resource.NIExtentPool)
	 */
	public NIConfigCreatedResult createExtentPool(NIExtentPool pool)
			throws NIServerException {
		String associator = "IBM.EssSegmentPool";
		return this.executeCreate(associator, pool , new NIExtentPoolConverter() );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#deleteExtentPool(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 */
	public NIConfigResult[] deleteExtentPool(NIExtentPoolID[] ids)
			throws NIServerException {
		// One delete per pool; results keep input order.
		NIConfigResult[] results = new NIConfigResult[ids.length];
		for (int i=0; i<ids.length; i++) {
			String associator = "IBM.EssSegmentPool";
			results[i] = this.executeDelete(associator, ids[i], new NIExtentPoolConverter() );
		}
		return results;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#modifyExtentPool(com.ibm.storage.ess.ni.application.resource.NIExtentPool[])
	 */
	public NIConfigResult[] modifyExtentPool(NIExtentPool[] pools)
			throws NIServerException {
		NIConfigResult[] results = new NIConfigResult[pools.length];
		Object objToModify = null;
		// The precheck runs once for all pools; a non-zero code fails that pool and no modify is
		// sent for it.
		NIOverProvisioningRatioPrecheckResult prcResult = overprovisioningPrecheckService.precheckForModifyExtentPool(pools);

		for (int i=0; i<pools.length; i++) {
			NIExtentPoolImpl pool = (NIExtentPoolImpl) pools[i];
			// A non-zero precheck result fails the modification of this pool
			NIExtentPoolID id = pool.getID();
			int retCode = prcResult.getResult(id);
			if ( retCode != 0 ) {
				results[i] = new NIConfigResultImpl(id, false, retCode);
			}
			else if (pool.getSetMethods().contains("setExtentLimit")
							  && (pool.getEseMaxLimit() != pool.getEseMinLimit() 
							  		|| (pool.getEseMaxLimit() == 0 && pool.getEseMinLimit() == 0)) ) {
				// The extent limit is modified and the maximum and minimum limits differ
				// (or both are 0); the limits are then modified in two steps.
				if ( pool.getExtentLimit() < pool.getEseMaxLimit() ) {
					// First step: lower the maximum limit to the requested extent limit
					pool.setEseMaxLimit(pool.getExtentLimit());
					// Removing setExtentLimit from the recorded setters keeps the extent limit out
					// of the first modify, so only the lowered maximum is sent. Example: limit 80,
					// max 100, min 50 first sets max to 80, then sets the re-read pool's extent
					// limit to its stored max, 80.
					pool.getSetMethods().remove("setExtentLimit");
					results[i] = this.executeModify("IBM.EssSegmentPool", pool, new NIExtentPoolConverter());
					if ( results[i].isSuccessful() ) {
						// Second step: re-read the pool and set its extent limit to the stored maximum limit
						NIExtentPoolID[] idlist = new NIExtentPoolID[1];
						idlist[0] = (NIExtentPoolID) pools[i].getID();
						// The re-read gives the values the server stored; if it fails or is empty,
						// the first step's result stands.
						NIConfigQueryResult currentPools = getExtentPools(idlist);
						if ( currentPools.isSuccessful() && currentPools.getResourceList().size() != 0) {
							// The result of the second step is returned as the request result
							NIExtentPoolImpl secondRequest = (NIExtentPoolImpl) currentPools.getResourceList().get(0);
							secondRequest.setExtentLimit(secondRequest.getEseMaxLimit());
							results[i] = this.executeModify("IBM.EssSegmentPool", secondRequest, new NIExtentPoolConverter());
						}
					}
					else {
						logger.debug_general("modify extent pool failed, due to error code: " +
								Integer.toHexString(results[i].getCode()));
						// Fix the error return code of the first step
						if ( results[i].getCode() == -1101901001) {
							// Only this one code is converted; every other failure is returned as
							// it came back.
							logger.debug_general("Convert error code: " + Integer.toHexString(results[i].getCode()) + " to " + Integer.toHexString(-1099688123));
							results[i] = new NIConfigResultImpl(results[i].getResourceID(),
									false, -1099688123L);
						}
					}
				}
				else if (pool.getExtentLimit() > pool.getEseMaxLimit() ) {
					// First step: raise the extent limit
					results[i] = this.executeModify("IBM.EssSegmentPool", pool, new NIExtentPoolConverter());
					// Example: limit 120 with max 100 sends the new limit first, then sets max to
					// the re-read extent limit, 120.
					if ( results[i].isSuccessful() ) {
						// Second step: re-read the pool and set its maximum limit to the stored extent limit
						NIExtentPoolID[] idlist = new NIExtentPoolID[1];
						idlist[0] = (NIExtentPoolID)pools[i].getID();
						NIConfigQueryResult currentPools = getExtentPools(idlist);
						if ( currentPools.isSuccessful() && currentPools.getResourceList().size() != 0) {
							NIExtentPoolImpl secondRequest = (NIExtentPoolImpl) currentPools.getResourceList().get(0);
							secondRequest.setEseMaxLimit(secondRequest.getExtentLimit());
							results[i] = this.executeModify("IBM.EssSegmentPool", secondRequest,
									new NIExtentPoolConverter());
						}
					}
				}
				else { // Extent limit is equal to the maximum limit
					// An extent limit equal to the maximum needs a single modify.
					results[i] = this.executeModify("IBM.EssSegmentPool", pool, new NIExtentPoolConverter() );
				}
			}
			else {
				// The extent limit is not modified, or the maximum and minimum limits are equal and non-zero
				results[i] = this.executeModify("IBM.EssSegmentPool", pools[i], new NIExtentPoolConverter() );
				// Failures are only logged and, for one code, converted; nothing is retried.
				if ( !results[i].isSuccessful() ) {
					// Fix the error return code
					logger.debug_general("modify extent pool failed, due to error code: " +
							Integer.toHexString(results[i].getCode()));
					if ( results[i].getCode() == -1101901003) {
						logger.debug_general("Convert error code: " + Integer.toHexString(results[i].getCode()) + " to "+Integer.toHexString(-1101901017));
						results[i] = new NIConfigResultImpl(results[i].getResourceID(),
								false, -1101901017L);
					}
				}
			}
		}
		return results;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentAvailability(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID)
	 */
	public NIExtentAvailabilityResult queryExtentAvailability(
			NIExtentPoolID extentPool) throws NIServerException {
		// Defaults to MB units.
		return queryExtentAvailability(extentPool, NICapacityUnitMBOption.OPTION);
	}

	/**
	 * @throws NIServerException
	 * @throws NIUnavailableServerException
	 * @throws NIUnsupportedException
	 * @throws NIUnauthorizedServerException
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentAvailability(NIExtentPoolID extentPoolID, NICapacityUnitOption unitOption)
	 */
	public NIExtentAvailabilityResult queryExtentAvailability(NIExtentPoolID extentPoolID,
			NICapacityUnitOption unitOption)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Only the MB option passes; any other option throws before a query is sent.
		if ( !NILogicalConfigurationServiceAgent.isMBOption( unitOption ) ) {
			String msg = "The prarameter unitOption passed is not invalid!";
			throw new NIUnsupportedException( msg );
		}

		NIExtentPoolConverter converter =
			new NIExtentPoolConverter();
		String associator = "IBM.EssSegmentPool";
		return (NIExtentAvailabilityResult)this.executeQueryAction( associator, extentPoolID,
				converter,
				"queryExtentAvailability",
				converter.toQueryExtentAvailabilityAction(),
				NIExtentAvailabilityResultImpl.class );

	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentAvailability(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 */
	public NIExtentAvailabilityResult[] queryExtentAvailability(
			NIExtentPoolID[] list) throws NIServerException {
		// Each pool is queried on its own in MB; results keep input order.
		NIExtentAvailabilityResult[] results = new NIExtentAvailabilityResult[list.length];
		for (int i=0; i<list.length; i++) {
		 results [i] = queryExtentAvailability(list[i], NICapacityUnitMBOption.OPTION);
		}
		return results;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentDescriptors(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 *  This method is deprecated
	 */
	@Deprecated
	public NIExtentDescriptorsResult[] queryExtentDescriptors(
			NIExtentPoolID[] ids) throws NIServerException {

		// Refuses to answer when any pool is a small-extent pool or the pool query fails: each ID
		// then gets a failed result with that code, or 1 when there was no result. Otherwise it
		// answers in GB units without the ratio.
		NIConfigQueryResult result = checkSmallExtent( ids );
		if ( result == null || !result.isSuccessful() ) {
			List listResult = new ArrayList();
			for ( int i = 0; i < ids.length; i++ ) {
				int returnCode = 1;
				if ( result != null ) {
					returnCode = result.getCode();
				}
				listResult.add( new NIExtentDescriptorsResultImpl( false,
						returnCode,
						ids[i],
						null,
						null
						)
						);
			}
			NIExtentDescriptorsResult[] resultArray = (NIExtentDescriptorsResult[])listResult.toArray(new
					NIExtentDescriptorsResult[0]);
			return resultArray;
		}
		return queryExtentDescriptors( ids, NICapacityUnitGBOption.OPTION );
	}


    /**
     * Queries the detail information of the extent pools.
     * 
     * @param ids  A non-null, non-empty array of extent
     *        pools for which to obtain information.
     * @param unitOption The capacity unit option.
     * @param supportOverProvisioningRatio Indicates whether the over-provisioning
     *                        ratio and the total volume capacity are included.
     *
     * @return an array of NIExtentDescriptorResult indicating success or failure and
     *         the corresponding extent descriptor information for the requested IBM.EssExtentPool identifiers.
     * 
     * @throws NIUnavailableServerException if the underlying server could
     *          not complete the request.
     * @throws NIServerException if the server failed to complete the
     *         request for some reason.
     */
	public NIExtentDescriptorsResult[] queryExtentDescriptors( NIExtentPoolID[] ids,
			NICapacityUnitOption unitOption,
			boolean supportOverProvisioningRatio
			) throws NIServerException {

		NIMcLogicalConfigQuery53Result[] query53Result;
		try {
			// Detail level 3 is requested, which is why getDetailedInfo is cast to the version 3
			// class below. When the first element is an IOU, redeeming it replaces the whole
			// array.
			query53Result = mcQuery53DetailedInfo( ids, 3, unitOption );
			if ( query53Result.length > 0 && query53Result[0] instanceof NIIou )
			{
				query53Result = (NIMcLogicalConfigQuery53Result[])((NIIou)query53Result[0]).redeem();
			}
		}
		catch (InterruptedException e) {
			// An interrupt while redeeming is reported as unavailable with code 6.
			throw new NIUnavailableServerException(6);
		}
		// One entry per element of the redeemed array, which may not match the input IDs one to
		// one.
		NIExtentDescriptorsResultImpl[] result = new NIExtentDescriptorsResultImpl[query53Result.length];
		for ( int i = 0; i < query53Result.length; i++ ) {
			if ( query53Result[i].isSuccessful() ) {
				logger.debug_detailed( "query53Result[" + i + "] == {" +
				query53Result[i] + "}." );
				NIRealExtentDescriptor realExtent = null;
				NIVirtualExtentDescriptor virtualExtent = null;
				NIMcQuery53ResponseDetailedInfoVer3 mcDetailedResult =
					(NIMcQuery53ResponseDetailedInfoVer3)query53Result[i].
									   getDetailedInfo();
				// The pool ID is rebuilt from the result's storage image ID and the pool number in
				// the detailed info.
				NIExtentPoolID eppID = new NIExtentPoolID(
						(NIESSID)query53Result[i].getResourceID(),
						mcDetailedResult.getExtentPoolID());
				realExtent = new NIRealExtentDescriptor(
					eppID,
					mcDetailedResult.getSizeOfExtentPool(),
					mcDetailedResult.getAvailableRealCapacity(),
					mcDetailedResult.getAllocatedRealCap(),
					mcDetailedResult.getStdVolsCapConfigured(),
					mcDetailedResult.getRealCapConsumedForESE(),
					mcDetailedResult.getSGCBackupVolumeAllocatedRealCapacity(),
					mcDetailedResult.getAllocatedRealCapacityForRepostory(),
					mcDetailedResult.getRealCapConsumedForVR(),
					mcDetailedResult.getSizeOfRepository(),
					mcDetailedResult.getRealCapInPreparationPhase(),
					mcDetailedResult.getAllocatedRealCapForSrcDer(),
					mcDetailedResult.getAllocatedRealCapForTgtDer(),
					mcDetailedResult.getSpaceAllocatedInRepository(),
					mcDetailedResult.getRestrictedRealCapacity(),
					mcDetailedResult.getReservedRealCapacity()
					);
				// 0: extent size unknown, 1: 1GB extents, 2: 16MB extents
				int extentSize = 0;
				// 16MB is tested before 1GB, so a response with both flags set reports 2; invalid
				// sizes leave 0.
				if ( mcDetailedResult.isExtentSizesValid() ) {
					if ( mcDetailedResult.isFlag16MBExtents() ) {
						extentSize = 2;
					} else if ( mcDetailedResult.isFlag1GBExtents() ) {
						extentSize = 1;
					}
				}
				virtualExtent = new NIVirtualExtentDescriptor(
					eppID,
					mcDetailedResult.getSizeOfVirCap(),
					mcDetailedResult.getEseVolsVirCapConfigured(),
					mcDetailedResult.getTseVolsVirCapConfigured(),
					mcDetailedResult.getVirCapInPreparationPhase(),
					mcDetailedResult.getAllocatedVirtualCapacity(),
					mcDetailedResult.getReservedVirtualCapacity(),
					mcDetailedResult.getAvailableVirtualCapacity(),
					extentSize
					);
				
				// The ratio comes from the precheck service, using this pool's total volume
				// capacity and four capacities from the detailed info, then is rounded half-up to
				// two decimals: 1.236 becomes 1.24, 1.234 becomes 1.23.
				if ( supportOverProvisioningRatio ) {
					long totalVolumeCapByPool =
						overprovisioningPrecheckService.getTotalVolumeCapByPool(eppID);
					double overProvisioningRatio = overprovisioningPrecheckService.getRatio(
						totalVolumeCapByPool,
						mcDetailedResult.getSizeOfExtentPool(),
						mcDetailedResult.getRestrictedRealCapacity(),
						mcDetailedResult.getReservedRealCapacity(),
						mcDetailedResult.getRealCapConsumedForVR()
						);
					BigDecimal bigDecimal = new BigDecimal( overProvisioningRatio );
					result[i] =
						new NIExtentDescriptorsResultImpl(
							true, 0L, eppID, realExtent, virtualExtent,
							bigDecimal.setScale( 2, 
								BigDecimal.ROUND_HALF_UP).floatValue(),
							totalVolumeCapByPool
							);
				}
				else {
					result[i] =
						new NIExtentDescriptorsResultImpl(
							true, 0L, eppID, realExtent, virtualExtent
							);
				}
			} else {
				// A failed element carries no pool ID, since none can be read from it.
				result[i] =
					new NIExtentDescriptorsResultImpl( false, query53Result[i].getCode(), null, null, null );
			}
		}
		return result;
	}

    /**
     * Queries the detail information of the extent pools.
     * 
     * @param ids  A non-null, non-empty array of extent
     *        pools for which to obtain information.
     * @param unitOption The capacity unit option.
     *
     * @return an array of NIExtentDescriptorResult indicating success or failure and
     *         the corresponding extent descriptor information for the requested IBM.EssExtentPool identifiers.
     * 
     * @throws NIUnavailableServerException if the underlying server could
     *          not complete the request.
     * @throws NIServerException if the server failed to complete the
     *         request for some reason.
     */
	public NIExtentDescriptorsResult[] queryExtentDescriptors( NIExtentPoolID[] ids,
		NICapacityUnitOption unitOption ) throws NIServerException {
		// Delegates without the over-provisioning ratio.
		return queryExtentDescriptors( ids, unitOption, false );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryRankExtents(com.ibm.storage.ess.ni.identifiers.NIVolumeID)
	 */
	public NIQueryRankExtentsResult queryRankExtents( NIVolumeID id )
			throws NIServerException {
		NIVolumeConverter converter = new NIVolumeConverter();
		String associatorName = "IBM.EssLogicalVolume";

		// Runs queryRankExtents on the volume and casts the parsed result.
		return (NIQueryRankExtentsResult)this.executeQueryAction( associatorName,
				id ,
				converter,
				"queryRankExtents",
				converter.toQueryRankExtentsAction(),
				NIQueryRankExtentsResultImpl.class );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryRankExtents(com.ibm.storage.ess.ni.identifiers.NIVolumeID[])
	 */
	public NIQueryRankExtentsResult[] queryRankExtents(NIVolumeID[] ids)
			throws NIServerException {
		// One query per volume; results keep input order.
		NIQueryRankExtentsResult[] result = new NIQueryRankExtentsResult[ids.length];
		for (int i=0; i<ids.length; ++i) {
		 result[i] = this.queryRankExtents(ids[i]);
		}
		return result;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentSummary(com.ibm.storage.ess.ni.identifiers.NIVolumeID[])
	 */
	public NIExtentSummaryResult[] queryExtentSummary(NIVolumeID[] ids)
			throws NIServerException {
		// Defaults to MB units.
		return queryExtentSummary(ids, NICapacityUnitMBOption.OPTION);
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getFBVolumeFormatStatus(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	public NIConfigResult getFBVolumeFormatStatus(NIESSID id)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		// Always throws; no format status is returned.
		throw new NIUnsupportedException( "Method not supported in 2105." );
	}


	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getVolumeMap(com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID)
	 */
	public NIVolumeMapQueryResult getVolumeMap(NIVolumeGroupID volumeGroupID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		NIVolumeGroupConverter converter =
			new NIVolumeGroupConverter();
		String associator = "IBM.EssVolumeGroup";
		// Runs getVolumeMap on the group and casts the parsed result.
		return (NIVolumeMapQueryResult)this.executeQueryAction( associator, volumeGroupID,
				converter,"getVolumeMap",
				converter.toQueryVolumeMapAction(),
				NIVolumeMapQueryResultImpl.class );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#installFeatureKey(NIESSID, java.lang.String)
	 */
	public NIConfigResult installFeatureKey(NIESSID essID, String fileContent) throws NIServerException {
		// query the feature keys installed before the installation
		NIQueryLICFeatureKeysResult result = queryFeatureKeys(essID);
		// The install runs only after a successful key query, because the keys from before are
		// needed to tell which ones are new. If that query fails, its code, or 1 when null, is
		// returned and nothing is installed.
		if (result != null && result.isSuccessful()) {
			NIESSConverter converter = new NIESSConverter();
			String associator = "IBM.EssStorageFacilityImage";
			NIConfigResult configResult = this.executeAction(associator, essID,
					converter, "installLICFeatureKey",
					converter.toInstallLICFeatureKeyAction(fileContent));
			// After a successful install the keys are queried again; if that second query fails
			// the install result is still returned, without events or CSM handling.
			if (configResult != null && configResult.isSuccessful()) {
				NIQueryLICFeatureKeysResult newResult = queryFeatureKeys(essID);
				if (newResult != null && newResult.isSuccessful() && newResult.getLICFeatureKeyDescriptors() != null) {
					// feature keys installed before the installation
					NILICFeatureKeyDescriptor[] oldLICFeatureKeyDescriptor = result.getLICFeatureKeyDescriptors();
					// Old keys are indexed by type and by encrypted key separately, so a key
					// counts as new when either its type or its key text was not there before.
					Set keyTypeSet = new HashSet();
					Set keyMaterialSet = new HashSet();
					for (NILICFeatureKeyDescriptor key: oldLICFeatureKeyDescriptor) {
						keyTypeSet.add(key.getFeatureType());
						keyMaterialSet.add(key.getEncryptedFeatureKey());
					}
						
					// just send a notification for every new key that was installed
					NILICFeatureKeyDescriptor[] licFeatureKeyDescriptors = newResult.getLICFeatureKeyDescriptors();
					Set newKeyTypeSet = new HashSet();
					Set newKeyMaterialSet = new HashSet();
					for (int i = 0; i < licFeatureKeyDescriptors.length; i++) {
						NILICFeatureKeyDescriptor licKey = licFeatureKeyDescriptors[i];
						newKeyTypeSet.add(licKey.getFeatureType());
						newKeyMaterialSet.add(licKey.getEncryptedFeatureKey());
						if (!keyTypeSet.contains(licKey.getFeatureType()) || !keyMaterialSet.contains(licKey.getEncryptedFeatureKey())) {
							// One system event 63 per new key, only when system events are
							// enabled; the string array carries display forms of the same values.
							if (NISystemEventAgent.isSystemEventEnabled()) {
								NISystemEventImpl event =
									new NISystemEventImpl(63, 1, new Object[]{
									essID, 
									new Integer(licKey.getFeatureType()),
									new Integer(licKey.getLICFeatureStatus()),
									new Integer(licKey.getFeatureStorageType()), 
									new Double(licKey.getFeatureCapacityTBasDouble()),
									licKey.getEncryptedFeatureKey()},
									new String[]{
										NISystemEventUtil.getEssName(NISystemEventAgent.getSystemEventAgent()),
										NISystemEventConverter.fromNILICFeatureKeyType(licKey.getFeatureType()),
										NISystemEventConverter.fromNILICFeatureKeyAuthLevel(licKey.getLICFeatureStatus()),
										NISystemEventConverter.fromNILICFeatureKeyScope(licKey.getFeatureStorageType()),
										Double.toString(licKey.getFeatureCapacityTBasDouble()),
										licKey.getEncryptedFeatureKey()});
								NISystemEventAgent.getSystemEventAgent().enqueueSystemEvent(event);
							}
						}
					}						
					
					// Decide whether the CSM key (feature type 99) must be activated or deactivated on the HMC
					boolean disabledCsmKey = false;
					String actionName = "";

					// Feature type 99 decides the HMC action: removed gives deactive, added or
					// still present gives active; absent before and after sends nothing.
					if ( keyTypeSet.contains( 99 ) && !newKeyTypeSet.contains( 99 ) ) {
						// CSM key was removed
						disabledCsmKey = true;
						actionName = "deactive";
					} else if ( !keyTypeSet.contains( 99 ) && newKeyTypeSet.contains( 99 ) ) {
						// CSM key was added
						disabledCsmKey = true;
						actionName = "active";
					} else if ( keyTypeSet.contains( 99 ) && newKeyTypeSet.contains( 99 ) ) {
						// CSM key was present before and after the installation
						disabledCsmKey = true;
						actionName = "active";
					}
					logger.debug_general( "send modify csm key command to hmc: " + disabledCsmKey +
						( disabledCsmKey? ", actionType: " + actionName : "" ) );
					Method method = null;
					// Look up the modifyCSMLICKey method of NIDomainService by reflection
					try {
						// modifyCSMLICKey is found by name on NIDomainService; if it cannot be
						// found, -1099632587 is returned although the key itself was installed.
						Method[] methodArray = NIDomainService.class.getMethods();
						if ( methodArray != null ) {
							for ( int j = 0; j < methodArray.length; j++ ) {
								if ( methodArray[j].getName().equals("modifyCSMLICKey") ) {
									method = methodArray[j];
									break;
								}
							}
						}
					} catch ( Exception e ) {
						logger.throwable( e );
						logger.error( "Service method unavailable for enable CSM LIC key" );
						return new NIConfigResultImpl( essID, false,
								-1099632587L );
					}
					if ( method == null ) {
						logger.error( "Service method unavailable for enable CSM LIC key" );
						return new NIConfigResultImpl( essID, false, 
								-1099632587L );
					}

					if ( disabledCsmKey ) {
						// The HMC command gets essID, the action name and TRUE; any failed HMC
						// result turns the outcome into -1099632586, while a null array counts as
						// success.
						NISoftwareInstallResult[] hmcResults = sendModifyCSMKeyCommandToHMC( method, new Object[]{ essID, actionName, Boolean.TRUE } );
						if ( hmcResults != null ) {
							for ( int j = 0; j < hmcResults.length; j++ ) {
								if ( !hmcResults[j].isSuccessful() ) {
									logger.error( "Failed to active/deactive CSM LIC key on hmc " +
										hmcResults[j].getHMC() );
									return new NIConfigResultImpl( essID, false,
										-1099632586L );
								}
							}
						}
					}

					return configResult;
				}
				else {
					logger.warning("Feature keys installation completed, no events were generated.");
				}
			}
			return configResult;
		}
		int extendedCode = 1;
		if (result != null) {
			extendedCode = (int)result.getCode();
		}
		return new NIConfigResultImpl(essID, false, extendedCode);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryLICFeatureKeysResult queryFeatureKeys(final NIESSID essID)
			throws NIServerException {

		// Runs queryLICFeatureKeys on the storage image and casts the parsed result.
		final NIESSConverter converter = new NIESSConverter();

		final NIQueryLICFeatureKeysResult result = (NIQueryLICFeatureKeysResult) this
				.executeQueryAction("IBM.EssStorageFacilityImage", essID,
						converter, "queryLICFeatureKeys",
						converter.toQueryLICFeatureKeysAction(),
						NIQueryLICFeatureKeysResultImpl.class);

		// The noLIC flag is set from a file test on each call, and only when the result is the
		// Impl class.
		if (result instanceof NIQueryLICFeatureKeysResultImpl) {

			// report whether the noLIC marker file exists
			final File f = new File("/var/adm/searas/config/noLIC");
			final boolean exists = f.exists();
			((NIQueryLICFeatureKeysResultImpl) result).setNoLICExisted(exists);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getVolumeGroups(final NIVolumeID volumeID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIVolumeGroupConverter converter = new NIVolumeGroupConverter();

		// A class action on the storage image finds the groups holding the volume: a failure gives
		// a failed result with a null list, none found gives an empty successful list, otherwise
		// the groups are fetched by ID with their volume lists.
		NIQueryVolumeGroupResult result = (NIQueryVolumeGroupResult) this
				.executeQueryClassAction("IBM.EssVolumeGroup",
						volumeID.getESS(), converter, "queryVolumeGroups",
						converter.toQueryVolumeGroupsVolumes(volumeID),
						NIQueryVolumeGroupResultImpl.class);

		if (result.getCode() != 0) {
			return new NIConfigQueryResultImpl(null, false, result.getCode());
		} else if (result.getVolumeGroupIDs().length == 0) {
			return new NIConfigQueryResultImpl(new Vector(), true,
					result.getCode());
		} else {
			return getVolumeGroups(result.getVolumeGroupIDs());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeHostAccessResult[] queryVolumeHostAccessInfo(
			final NIVolumeID[] volumeIDs) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// Builds one PRSD host access query per volume, chains up to 32 per request, and returns a
		// single result from the escrow. The request must be stored before the first send so a
		// response finds its builder and escrow.
		final NIEscrow iou = NIEscrowFactory
				.getRealIouEscrow(NIQueryVolumeHostAccessResult.class);

		final Integer requestID = this.ort.getNIRequestID()
				.generateRequestID();

		// Set up the appropriate holder information
		final int count = volumeIDs.length;
		final NIQueryVolumeHostAccessResultBuilder builder = new NIQueryVolumeHostAccessResultBuilder(
				volumeIDs);
		// esni_tag_id carries the volume's index i in its first 4 bytes so the builder can match
		// each answer to volumeIDs[i]; it is rewritten before each addPabiArray.
		final byte[] esni_tag_id = new byte[16];

		this.ort.storeOutstandingRequest(requestID, iou, builder, DEFAULT_TIMEOUT);

		NIPabsByteOS readBuf;
		for (int i = 0; i < count;) {
			readBuf = new NIPabsByteOS(CCW_TYPE_PSF, requestID.intValue());

			// at most 32 volumes are sent per request
			final int end = count - i >= COMMANDS_TO_BUNDLE ? COMMANDS_TO_BUNDLE : count - i;
			// Chain sizes: 70 volumes give chains of 32, 32 and 6; within a chain the count given
			// to addPabiArray falls from the chain size to 1, for example 6, 5, …, 1 for the last
			// chain.
			for (int j = 0; j < end; j++, i++) {
				final int lss = volumeIDs[i].getLSS().getLSSNumber();
				final int lun = volumeIDs[i].getVolNumber();

				final byte[] ccw = this
						.createCCWforVolumeHostAccessQuery(volumeIDs[i]);
				NIByteArrayServices.storeNumberIntoCCW(esni_tag_id, 0, 4, i);

				readBuf.addPabiArray(ccw, end - j, ccw.length, lss, lun,
						esni_tag_id);
			}

			this.ci.sendRequest(readBuf.toByteArray());
			readBuf.closeOS();
		}

		// The array always holds a single element, the escrow's result.
		final NIQueryVolumeHostAccessResult[] r = new NIQueryVolumeHostAccessResult[1];
		r[0] = (NIQueryVolumeHostAccessResult) iou.issueIou();
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeSerialResult queryVolumeSerial(
			final NILSSID lssID) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return NIQueryVolSerAgent.queryVolumeSerial(lssID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeHARDResult[] queryVolumeHARD(final NIVolumeID[] volumeIDs)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// Sends one synchronous request with argument 3 per volume, reusing the same
		// NIFbIoctlLunHard with its LSS and volume fields overwritten each time; all answers
		// collect under one request ID with the 60 s HARD timeout.
		final NIQueryVolumeHARDResultBuilder builder = new NIQueryVolumeHARDResultBuilder(
				volumeIDs);

		final Integer requestID = this.ort.getNIRequestID()
				.generateRequestID();

		final NIFbIoctlLunHard hard = new NIFbIoctlLunHard();
		hard.essniTagID = requestID;

		final NIEscrow iou = NIEscrowFactory
				.getRealIouEscrow(NIQueryVolumeHARDResult.class);

		this.ort.storeOutstandingRequest(requestID, iou, builder, VOL_HARD_TIMEOUT);

		// Iterate over all volumes to perform the query
		for (int i = 0; i < volumeIDs.length; i++) {
			// Only the low 8 bits of the LSS and volume numbers are sent.
			hard.lssNum = (byte) (volumeIDs[i].getLSS().getLSSNumber() & 0xff);
			hard.volNum = (byte) (volumeIDs[i].getVolNumber() & 0xff);
			this.ci.sendSyncRequest(3, hard);
		}

		final NIQueryVolumeHARDResult[] r = new NIQueryVolumeHARDResult[1];
		r[0] = (NIQueryVolumeHARDResult) iou.issueIou();
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryVolumeHARDResult[] queryVolumeHARD(final NIVolumeID beginRange,
			final NIVolumeID endRange) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// Expands the range into volumes that exist on locally owned LSSs. On one LSS it runs from
		// the start to the end volume; across LSSs it runs from the start volume to the last
		// volume of the first LSS, over every volume of the LSSs in between, and from the first
		// volume of the last LSS to the end volume. With no such volume it returns null.
		final NILSSID beginIDLSS = beginRange.getLSS();
		final NILSSID endIDLSS = endRange.getLSS();

		final int beginLSS = beginIDLSS.getLSSNumber();
		final int endLSS = endIDLSS.getLSSNumber();

		final Vector lssvolList = new Vector();

		if (beginLSS == endLSS) {
			// simply working with one LSS
			buildVolRangeForLss(beginLSS, beginRange.getVolNumber(),
					endRange.getVolNumber(), lssvolList);
		} else {
			// working with multiple LSS

			// handle the beginning lss and walk to the end computing each one
			// and
			// accumulating the subset of volumes
			buildVolRangeForLss(beginLSS, beginRange.getVolNumber(),
					NIAgentCache.CACHE.getLastVolNum(beginLSS), lssvolList);

			// Example: begin 0x10/0xF0 and end 0x12/0x05 cover LSS 0x10 from 0xF0 to its last
			// volume, all of LSS 0x11, and LSS 0x12 from its first volume to 0x05.
			for (int i = beginLSS + 1; i < endLSS; i++) {
				buildVolRangeForLss(i, NIAgentCache.CACHE.getFirstVolNum(i),
						NIAgentCache.CACHE.getLastVolNum(i), lssvolList);
			}
			// now take care of the end LSS
			buildVolRangeForLss(endLSS, NIAgentCache.CACHE.getFirstVolNum(endLSS),
					endRange.getVolNumber(), lssvolList);
		}

		// see if we have any volumes that we will be querying on
		if (lssvolList.size() > 0) {
			// now build up the range result builder
			final NIQueryVolumeHARDResultRangeBuilder builder = new NIQueryVolumeHARDResultRangeBuilder(
					beginRange, endRange, lssvolList.size());

			final Integer requestID = this.ort.getNIRequestID()
					.generateRequestID();

			final NIEscrow iou = NIEscrowFactory
					.getRealIouEscrow(NIQueryVolumeHARDResult.class);

			this.ort.storeOutstandingRequest(requestID, iou, builder, VOL_HARD_TIMEOUT);

			final NIFbIoctlLunHard hard = new NIFbIoctlLunHard();
			hard.essniTagID = requestID;

			byte[] buffer;
			// Iterate over all volumes to perform the query
			for (int i = 0; i < lssvolList.size(); i++) {
				// Each list entry holds the LSS byte at index 0 and the volume byte at index 1, as
				// written by buildVolRangeForLss.
				buffer = (byte[]) lssvolList.get(i);
				hard.lssNum = buffer[0];
				hard.volNum = buffer[1];
				this.ci.sendSyncRequest(3, hard);
			}

			// set up the return result
			final NIQueryVolumeHARDResult[] r = new NIQueryVolumeHARDResult[1];
			r[0] = (NIQueryVolumeHARDResult) iou.issueIou();
			return r;
		} else {
			logger.debug_general("no volumes for this cluster");
		}
		return null;
	}

	/**
	 * Adds every existing volume in the given range of a locally owned LSS
	 * to the list as a {lss, volume} byte pair.
	 * 
	 * @param lssNum
	 * @param beginVolNum
	 * @param endVolNum
	 * @param lssvolList
	 */
	private void buildVolRangeForLss(final int lssNum, final int beginVolNum,
			final int endVolNum, final Vector lssvolList) {

		/* if we own the LSS let's see if the volume exists in it */
		if (NIAgentCache.CACHE.exists(lssNum) && NIAgentCache.CACHE.isLocallyOwned(lssNum)) {

			// Both ends are inclusive; volumes missing from the cache are skipped, and each hit is
			// stored as two bytes holding the low 8 bits of the LSS and volume numbers.
			for (int i = beginVolNum; i <= endVolNum; i++) {
				if (NIAgentCache.CACHE.exists(lssNum, i)) {
					final byte[] buffer = new byte[2];
					buffer[0] = (byte) (lssNum);
					buffer[1] = (byte) (i);
					lssvolList.add(buffer);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigResult[] applyVolumeHARD(final NIVolumeHARDData[] hardToApplyData)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// Sends one synchronous request with argument 2 per volume, each carrying up to 32 HARD
		// extents. The format and the 24-byte entry length are set once, and the same request
		// object is reused for every volume.
		final NIVolumeHARDResultBuilder builder = new NIVolumeHARDResultBuilder(
				hardToApplyData);

		final Integer requestID = this.ort.getNIRequestID()
				.generateRequestID();

		final NIFbIoctlLunHard hard = new NIFbIoctlLunHard();
		hard.extentFormat = 1;
		hard.extentSpecificationLen = 24;
		hard.essniTagID = requestID;

		final NIEscrow iou = NIEscrowFactory
				.getRealIouEscrow(NIConfigResult.class);

		this.ort.storeOutstandingRequest(requestID, iou, builder, VOL_HARD_TIMEOUT);

		// Iterate over all volumes to apply the HARD extents
		for (int i = 0; i < hardToApplyData.length; i++) {
			final NIVolumeID id = (NIVolumeID) hardToApplyData[i].getID();
			hard.lssNum = (byte) (id.getLSS().getLSSNumber() & 0xff);
			hard.volNum = (byte) (id.getVolNumber() & 0xff);
			final Vector hards = hardToApplyData[i].getHARDList();

			// Getting the HARD list for a volume
			// we have an array of 32 of these extent entries
			int index = hards.size();
			// A list of 40 entries sends only the first 32.
			if (index > 32) {
				index = 32;
			}

			// Convert all extent entries for this volume over and fire the
			// request.
			for (int j = 0; j < index; j++) {
				hard.hardExtents[j] = (NIFbHARDExtent) hards.get(j);
			}
			hard.numExtents = (short) index;
			// extentDataLen is count × 24: 3 extents give 72 bytes.
			hard.extentDataLen = hard.numExtents * hard.extentSpecificationLen;
			this.ci.sendSyncRequest(2, hard);
		}

		final NIConfigResult[] r = new NIConfigResult[1];
		r[0] = (NIConfigResult) iou.issueIou();
		return r;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigCreatedResult[] createAuxVolumes(final NIAuxVolume[] aVols)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// One create per auxiliary volume; results keep input order.
		final NIConfigCreatedResult[] results = new NIConfigCreatedResult[aVols.length];
		final NIAuxVolumeConverter converter = new NIAuxVolumeConverter();

		for (int i = 0; i < aVols.length; i++) {
			results[i] = this.executeCreate("IBM.EssAuxiliaryVolume",
					aVols[i], converter);
		}

		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigResult[] deleteAuxVolumes(final NIAuxVolumeID[] aVolIDs)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIConfigResult[] results = new NIConfigResult[aVolIDs.length];

		for (int i = 0; i < aVolIDs.length; i++) {
			// A null ID is reported as success with a null resource ID and no delete call.
			if (aVolIDs[i] != null) {
				results[i] = this.executeDelete("IBM.EssAuxiliaryVolume",
						aVolIDs[i], new NIAuxVolumeConverter());
			} else {
				results[i] = new NIConfigResultImpl(aVolIDs[i], true, 0L);
			}
		}

		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getAuxVolumes(final NIESSID essID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssAuxiliaryVolume", null,
				new NIAuxVolumeConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getAuxVolumes(final NIAuxVolumeID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssAuxiliaryVolume", createIdQueryString(
				ids, new NIAuxVolumeConverter()), new NIAuxVolumeConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getAuxVolumes(final NIExtentPoolID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// The select string is built from extent pool IDs by the extent pool converter, while the
		// results are parsed as auxiliary volumes.
		return this.executeQuery("IBM.EssAuxiliaryVolume", createIdQueryString(
				ids, new NIExtentPoolConverter()), new NIAuxVolumeConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigResult[] modifyAuxVolumes(final NIAuxVolume[] aVols)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// One modify per auxiliary volume; results keep input order.
		final NIConfigResult[] results = new NIConfigResult[aVols.length];
		for (int i = 0; i < aVols.length; i++) {
			results[i] = this.executeModify("IBM.EssAuxiliaryVolume",
					aVols[i], new NIAuxVolumeConverter());
		}
		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getVirtualRanks(final NIESSID essID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssVirtualRank", null,
				new NIVirtualRankConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult getVirtualRanks(final NIVirtualRankID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		return this.executeQuery("IBM.EssVirtualRank", createIdQueryString(
				ids, new NIVirtualRankConverter()), new NIVirtualRankConverter());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult queryAuxVolumes(final NIRankID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIRankConverter converter = new NIRankConverter();
		// Runs queryAuxiliaryVolumes on the rank and casts the parsed result.
		return (NIConfigQueryResult) this.executeQueryAction("IBM.EssRank", id,
				converter, "queryAuxiliaryVolumes",
				converter.toQueryAuxVolumesAction(),
				NIConfigQueryResultImpl.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult queryVolumes(final NIVirtualRankID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIVirtualRankConverter converter = new NIVirtualRankConverter();
		// Runs queryLogicalVolumes on the virtual rank.
		return (NIConfigQueryResult) this.executeQueryAction(
				"IBM.EssVirtualRank", id, converter, "queryLogicalVolumes",
				converter.toQueryVolumesAction(), NIConfigQueryResultImpl.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIConfigQueryResult queryVolumes(final NIVirtualRankID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// Volumes of all virtual ranks are concatenated; the first failing rank's result is
		// returned as it is.
		final List vols = new ArrayList();
		NIConfigQueryResult result;
		for (int i = 0; i < ids.length; i++) {
			result = this.queryVolumes(ids[i]);

			if (!result.isSuccessful()) {
				return result;
			} else {
				vols.addAll(result.getResourceList());
			}
		}
		return new NIConfigQueryResultImpl(vols, true, 0L);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIQueryRankExtentsAuxVolResult queryRankExtentsAuxVol(final NIAuxVolumeID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIAuxVolumeConverter converter = new NIAuxVolumeConverter();
		return (NIQueryRankExtentsAuxVolResult) this.executeQueryAction(
				"IBM.EssAuxiliaryVolume", id, converter, "queryRankExtents",
				converter.toQueryRankExtentsAction(),
				NIQueryRankExtentsAuxVolResultImpl.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIExtentSummaryAuxVolResult[] queryExtentSummaryAuxVol(
			final NIAuxVolumeID[] ids) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		final NIAuxVolumeConverter converter = new NIAuxVolumeConverter();
		// One extent summary action per auxiliary volume; results keep input order.
		final NIExtentSummaryAuxVolResult[] results = new NIExtentSummaryAuxVolResult[ids.length];

		for (int i = 0; i < ids.length; i++) {
			results[i] = (NIExtentSummaryAuxVolResult) this
					.executeQueryAction("IBM.EssAuxiliaryVolume", ids[i],
							converter, "queryExtentSummary",
							converter.toQueryExtentSummaryAction(),
							NIExtentSummaryAuxVolResultImpl.class);
		}

		return results;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NIExtentUsageVRResult[] queryExtentUsageVR(final NIVirtualRankID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// One query per virtual rank through the private single-ID method; results keep input
		// order.
		final NIExtentUsageVRResult[] results = new NIExtentUsageVRResult[ids.length];

		for (int i = 0; i < ids.length; i++) {
			results[i] = this.queryExtentUsageVR(ids[i]);
		}

		return results;
	}

	private NIExtentUsageVRResult queryExtentUsageVR(final NIVirtualRankID id)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		final NIVirtualRankConverter converter = new NIVirtualRankConverter();
		return (NIExtentUsageVRResult) this.executeQueryAction(
				"IBM.EssVirtualRank", id, converter, "queryExtentUsage",
				converter.toQueryExtentUsageAction(),
				NIExtentUsageVRResultImpl.class);
	}

    /////////////////////////////////////////////////////////////////////////////
    //
    //  Public methods.
    //
    /////////////////////////////////////////////////////////////////////////////

    @Override
    @Deprecated 
    public NIQuerySpaceEfficientVolumeResult[] querySpaceEfficientVolume(NIVolumeID[] volID) 
        throws NIUnavailableServerException, NIServerException, 
               NIUnsupportedException, NIUnauthorizedServerException
    {
        // Checks the volumes' extent pools for small extents; when the check passes it queries
        // asynchronously in GB units. Otherwise each locally owned volume gets a failed result
        // with the check's code, or 1 when it returned null, and other volumes get none.
        NIConfigQueryResult smallExtentRes = checkSmallExtent(volID);
        
        if(smallExtentRes != null && smallExtentRes.isSuccessful()){
        	return this.querySpaceEfficientVolume(volID, false, NICapacityUnitGBOption.OPTION);
        } else {
        	List resList = new ArrayList();
        	for(int i=0; i<volID.length; i++){
        		NIVolumeID id = volID[i];
        		if(NIAgentCache.CACHE.isLocallyOwned(id.getLSS().getLSSNumber())){
        			int resCode = (smallExtentRes!=null)? smallExtentRes.getCode(): 1;
        			resList.add(new NIQuerySpaceEfficientVolumeResultImpl(id, false, resCode));
        		}
        	}
        	return (NIQuerySpaceEfficientVolumeResult[])resList.toArray(new NIQuerySpaceEfficientVolumeResult[0]);
        }
    }
    

    /** 
     * Queries space-efficient volumes; only the MB capacity unit option is accepted.
     */
    @Override
    public NIQuerySpaceEfficientVolumeResult[] querySpaceEfficientVolume(
            NIVolumeID[] volID, NICapacityUnitOption unitOption)
    	throws NIUnavailableServerException,
        NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
    
    	// Only the MB option passes; anything else throws before a query.
    	if(!isMBOption(unitOption)){
    		throw new NIUnsupportedException(
    				"The prarameter unitOption passed is not invalid!");
    	}
        return this.querySpaceEfficientVolume(volID, false, unitOption);
    }
    
    @Override
    @Deprecated 
    public NIQuerySpaceEfficientVolumeResult [] syncQuerySpaceEfficientVolume(NIVolumeID[] volID) 
        throws NIUnavailableServerException, NIServerException, 
               NIUnsupportedException, NIUnauthorizedServerException{
    	
    	// Same as the deprecated asynchronous variant, but the query is sent with sendSyncRequest.
    	NIConfigQueryResult smallExtentRes = checkSmallExtent(volID);
	    
	    if(smallExtentRes != null && smallExtentRes.isSuccessful()){
	    	return this.querySpaceEfficientVolume(volID, true, NICapacityUnitGBOption.OPTION);
	    } else {
	    	List resList = new ArrayList();
	    	for(int i=0; i<volID.length; i++){
	    		NIVolumeID id = volID[i];
	    		if(NIAgentCache.CACHE.isLocallyOwned(id.getLSS().getLSSNumber())){
	    			int resCode = (smallExtentRes!=null)? smallExtentRes.getCode(): 1;
	    			resList.add(new NIQuerySpaceEfficientVolumeResultImpl(id, false, resCode));
	    		}
	    	}
	    	return (NIQuerySpaceEfficientVolumeResult[])resList.toArray(new NIQuerySpaceEfficientVolumeResult[0]);
	    } 
    }
    /** 
     * Synchronously queries space-efficient volumes; only the MB capacity unit option is accepted.
     */
    @Override
    public NIQuerySpaceEfficientVolumeResult[] syncQuerySpaceEfficientVolume(NIVolumeID[] volID,
    		NICapacityUnitOption unitOption) throws NIUnavailableServerException, 
    			NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
    	
    	// Only the MB option passes; anything else throws.
    	if(!isMBOption(unitOption)){
    		throw new NIUnsupportedException(
    				"The prarameter unitOption passed is not invalid!");
    	}
    	return this.querySpaceEfficientVolume(volID, true, unitOption);
    }
    private NIQuerySpaceEfficientVolumeResult [] querySpaceEfficientVolume(NIVolumeID[] volID, 
    		boolean sync, NICapacityUnitOption unitOption)  throws NIUnavailableServerException, 
        NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
    	System.currentTimeMillis();
    	
    	// Shared by the asynchronous and synchronous variants: sync chooses between
    	// sendSyncRequest and sendRequest for each chain of up to 32 volumes.
    	NIEscrow                              escrow;
        Integer                               requestID;
        NISpaceEfficientVolumeQueryBuilder    builder;
        byte[]                                indexArray;
        int                                   numSubRequests;

        escrow = NIEscrowFactory.getRealIouEscrow(NIQuerySpaceEfficientVolumeResult.class);
		
		requestID = ort.getNIRequestID().generateRequestID();
		numSubRequests = volID.length;
		builder = new NISpaceEfficientVolumeQueryBuilder(volID);
		// indexArray carries the volume's index in its first 4 bytes so the builder can place each
		// answer.
		indexArray = new byte[16];
		
		// Store the outstanding request just before sending the request for execution
        ort.storeOutstandingRequest( requestID, escrow, builder, DEFAULT_TIMEOUT);
        
        
        int rIndex = 0;
        byte [] pabiArray;
        
        // Send the volumes in batches of at most 32 sub-requests
        while( rIndex < numSubRequests )
		{
			NIPabsByteOS os = new NIPabsByteOS(CCW_TYPE_PSF, requestID.intValue());
			int numRequests = (numSubRequests - rIndex >= COMMANDS_TO_BUNDLE) ? COMMANDS_TO_BUNDLE : numSubRequests - rIndex;
			int remNumRequests;
			
			for( int req = 0; req < numRequests; req++, rIndex++ )
			{
	        	int lss = volID[rIndex].getLSS().getLSSNumber();  
	        	int vol = volID[rIndex].getVolNumber();
	        	
	        	pabiArray = createCCWforSpaceEfficientVolumeQuery(volID[rIndex]);
	        	// For MB units bit 0x80 of byte 8 is set in each command; GB leaves it clear.
	        	if(unitOption.equals(NICapacityUnitMBOption.OPTION)){
	        		pabiArray[8] |= (byte)0x80;
	            }

	        	// remNumRequests counts down within the chain: a chain of 6 gives 6, 5, 4, 3, 2,
	        	// 1.
	        	remNumRequests = numRequests - req;
	        	NIByteArrayServices.storeNumberIntoCCW( indexArray, 0, 4, rIndex );
	        	os.addPabiArray( pabiArray, remNumRequests, pabiArray.length, lss, vol, indexArray );
			}
			
			if(sync){
				this.ci.sendSyncRequest(os.toByteArray());
			} else {
				this.ci.sendRequest( os.toByteArray() );
			}
			
			os.closeOS();
		} 

		return new NIQuerySpaceEfficientVolumeResult[] {(NIQuerySpaceEfficientVolumeResult) escrow.issueIou()};
    }
	
    
    @Override
    public NIQueryExtentPoolRepositoryResult[] queryExtentPoolRepository(NIESSID ess)
		    throws NIUnavailableServerException, NIServerException,
		           NIUnsupportedException, NIUnauthorizedServerException
	{
    	// Runs the summary query, redeems the IOU when one comes back, and turns each pool's
    	// summary into a result. A failed query gives a single failed result carrying the storage
    	// image ID; an empty summary list gives an empty array.
    	NIQueryExtentPoolRepositoryResultImpl[] response;
    	NIMcLogicalConfigQuery53Result mcResult = null;
    	
    	try{
	    	mcResult = mcQuery53SummaryInfo(ess);
	    	if(mcResult instanceof NIIou)
	    		mcResult = (NIMcLogicalConfigQuery53Result)((NIIou)mcResult).redeem();
    	}catch(InterruptedException e){
    		throw new NIUnavailableServerException(6);
    	}
    	
    	//Convert the mcresult to the NIQueryExtPoolRepoResult[]
    	
    	if(mcResult.isSuccessful()){
    		NIMcQuery53ResponseSummaryInfo[] summInfos = mcResult.getSummaryInfoArray();
    		NIESSID ess1 = (NIESSID)(mcResult.getResourceID());
    		response = new NIQueryExtentPoolRepositoryResultImpl[summInfos.length];
	    	if(summInfos.length > 0){
	    		for(int i=0; i<summInfos.length; i++){
	        		NIExtentPoolID xp = new NIExtentPoolID( ess1, summInfos[i].getExtentPoolID() );
	        		// The negated FB type flag is passed in this argument position.
	        		response[i] = new NIQueryExtentPoolRepositoryResultImpl(xp, true, 0L, xp,
	          			summInfos[i].getRepCapAvailableWarningPercentage(),
	          			summInfos[i].getRealExtThresholdPercentage(),
	          			summInfos[i].repositoryConfigured(),
	          			!summInfos[i].isPoolOfFBType(),
	          			summInfos[i].eseVolsConfigured(),
	          			summInfos[i].isRealCapAtWarningPercentage(),
	          			summInfos[i].noAvailableRealCap());
	        		logger.debug_general("Adding result: "+response[i].toString()); 
	    		}
	    	} else {
	    		logger.debug_general("Config >>> Extent pool Repository Query Completed." +
	    				"No Extent Pool to be processed on this CEC");
	    	}
    	} else {
    		response = new NIQueryExtentPoolRepositoryResultImpl[]{new NIQueryExtentPoolRepositoryResultImpl(ess, false, mcResult.getCode())};
    		
    	}
    	
    	return response;
    }
    
    
    
    @Override
    @Deprecated 
    public NIQueryExtentPoolRepositoryAllocResult[] queryExtentPoolRepositoryAlloc( NIExtentPoolID[] extentPoolID)
            throws NIUnavailableServerException, NIServerException,
                   NIUnsupportedException, NIUnauthorizedServerException{
    	
    	// Answers only when the small extent check passes, using detail level 2 in GB units;
    	// otherwise every ID gets a failed result with the check's code, or 1.
    	NIConfigQueryResult smallExtentRes = checkSmallExtent(extentPoolID);
	    
	    if(smallExtentRes != null && smallExtentRes.isSuccessful()){
	    	NIQueryExtentPoolRepositoryAllocResult[] response;
	    	NIMcLogicalConfigQuery53Result[] mcResult = null;
	    	
	    	try{
		    	mcResult = mcQuery53DetailedInfo( extentPoolID, 2, NICapacityUnitGBOption.OPTION );
		    	if( mcResult.length > 0 && (mcResult[ 0 ] instanceof NIIou) )
		    		mcResult = (NIMcLogicalConfigQuery53Result[])((NIIou)mcResult[ 0 ]).redeem();
	    	}catch(InterruptedException e){
	    		throw new NIUnavailableServerException(6);
	    	}
	    	
	    	//Convert the mcresult to the NIQueryExtentPoolRepositoryAllocResult[]
	    	if(mcResult.length > 0){
	        	response = new NIQueryExtentPoolRepositoryAllocResult[ mcResult.length ];
	        	
	        	for( int i=0; i<mcResult.length; i++){
	        		NIMcQuery53ResponseSummaryInfo summInfo = null;
	        		NIMcQuery53ResponseDetailedInfoVer2 detInfo = null;
	        		NIESSID ess;
	        		
	        		// Detailed info is read before the success test, because the pool ID is needed
	        		// even for a failed result.
	        		detInfo = (NIMcQuery53ResponseDetailedInfoVer2)mcResult[ i ].getDetailedInfo();
	        		ess = (NIESSID) mcResult[ i ].getResourceID();
	        		NIExtentPoolID xp = new NIExtentPoolID( ess, detInfo.getExtentPoolID() );
	        		
	        		if( mcResult[ i ].isSuccessful() ){ 
	        			NIMcQuery53ResponseSummaryInfo[] summInfos = mcResult[ i ].getSummaryInfoArray();
	        			
	        			// The summary entry for this pool is matched by pool number; a missing one
	        			// gives -1099694075.
	        			for( int j=0; j<summInfos.length; j++){
	        				if( summInfos[ j ].getExtentPoolID() == detInfo.getExtentPoolID() ){
	            				summInfo = summInfos[ j ];
	            				break;
	        				}
	        			}
	        			
	        			if( summInfo != null ){
	        				response[ i ] = new NIQueryExtentPoolRepositoryAllocResultImpl(xp, true,
	        					mcResult[ i ].getCode(), xp, 
	        					summInfo.getRepCapAvailableWarningPercentage(),
	        					summInfo.getRealExtThresholdPercentage(),
	        					summInfo.repositoryConfigured(),
	        					!summInfo.isPoolOfFBType(),
	        					summInfo.eseVolsConfigured(),
	        					summInfo.isRepAtWarningPercentage(),
	        					summInfo.noAvailableRealCap(),
	        					(int)detInfo.getSizeOfExtentPool(), 
	        					(int)detInfo.getSpaceAllocatedInExtentPool(),
	        					(int)detInfo.getSizeOfRepository(),
	        					(int)detInfo.getSpaceAllocatedInRepository(),
	        					(int)detInfo.getGuaranteedSpaceInRepository(),
	        					(int)detInfo.getRealCapConsumedForESE(),
	        					(int)detInfo.getEseVolsVirCapConfigured(),
	        					(int)detInfo.getTseVolsVirCapConfigured(),
	        					(int)detInfo.getRealCapConsumedForVR(),
	        					detInfo.IsRepCapNotAvailable(),
	        					detInfo.IsRepAtWarningPercentage(),
	        					detInfo.noAvailableRepCap() );
	                		logger.debug_general( response[ i ].toString() ); 
	        			} else {
	        				logger.error("Config >>> No Summary Info found on local Lpar for pool: "+ xp.toString() );
	        				response[ i ] = new NIQueryExtentPoolRepositoryAllocResultImpl(
	        						xp, false, -1099694075L);
	        			}
	        		} else {
	        			response[ i ] = new NIQueryExtentPoolRepositoryAllocResultImpl(
	        					xp, false, mcResult[ i ].getCode());
	        		}
	        	}
	    	} else {
	    		logger.debug_general("Config >>> Extent pool Repository Alloc Query Completed." +
	    				"No Extent Pool to be processed on this CEC");
	    		response = new NIQueryExtentPoolRepositoryAllocResultImpl[0];
	    	}
	    	
	    	return response;
	    }else{
	    	List resList = new ArrayList();
	    	for(int i=0; i<extentPoolID.length; i++){
	    		int resCode = (smallExtentRes!=null)? smallExtentRes.getCode(): 1;
	    		resList.add(new NIQueryExtentPoolRepositoryAllocResultImpl(extentPoolID[i], false, resCode));
	    	}
	    	return (NIQueryExtentPoolRepositoryAllocResult[])resList.toArray(new NIQueryExtentPoolRepositoryAllocResult[0]);
	    }
    } 
    /**
     * Gets the extent pools that should be processed by this CEC
     * out of the full list of extent pools.
     *
     * @param extentPoolID the full list of extent pool IDs
     * @return the filtered list of extent pools that should be processed by this CEC
     */
    public NIExtentPoolID[] getExtentPoolsToQuery(NIExtentPoolID[] extentPoolID)
    {
    	// Ownership is by parity of the pool number: owning both keeps the input array as is, only
    	// even keeps pools 0, 2, 4 and so on, only odd keeps 1, 3, 5 and so on, and neither gives
    	// an empty array. Example: pools 2, 3 and 6 with only even ownership give 2 and 6.
    	boolean evenResourcesOwned = NIAgentCache.CACHE.areEvenResourcesOwned();
    	boolean oddResourcesOwned = NIAgentCache.CACHE.areOddResourcesOwned();

    	Vector result = new Vector( 0 );
    	NIExtentPoolID[] retval;

    	if( evenResourcesOwned && oddResourcesOwned )
    	{
    		retval = extentPoolID;
    	} else {
    		if( evenResourcesOwned )
    		{
    			for( int i=0; i<extentPoolID.length; i++ )
    			{
    				if( ( extentPoolID[ i ].getExtentPoolNumber() % 2 ) == 0 )
    				{
    					result.add( extentPoolID[ i ] );
    				}
    			} 
    			retval = (NIExtentPoolID[])result.toArray( new NIExtentPoolID[ result.size() ] );
    		} else {
    			if( oddResourcesOwned )
    			{
    				for( int i=0; i<extentPoolID.length; i++ )
    				{
    					if( ( extentPoolID[ i ].getExtentPoolNumber() % 2 ) != 0 )
    					{
    						result.add( extentPoolID[ i ] );
    					}
    				} 
    				retval = (NIExtentPoolID[])result.toArray( new NIExtentPoolID[ result.size() ] );
    			} else {
    				retval = new NIExtentPoolID[ 0 ];
    			}
    		}
    	}

    	return retval;
    }
    

    @Override
    public NIConfigResult[] releaseAllocatedSpace(NIVolumeID[] iVolumeID, NIVolReleaseSpaceOption[] options)
		    throws NIUnavailableServerException, NIServerException,
		           NIUnsupportedException, NIUnauthorizedServerException
	{

    	NIEscrow                       escrow;
    	Integer                        requestID;
    	NIConfigResultsBuilder         builder;
    	byte[]                         indexArray;
    	int                            numSubRequests;
    	
    	byte[] pabiArray;
    	
    	// One release command per volume, chained up to 32 per request under one request ID; the
    	// builder is created for the volume list with argument 1 and its combined result is the
    	// only element returned.
    	escrow = NIEscrowFactory.getRealIouEscrow(NIConfigResult.class);
    	requestID = ort.getNIRequestID().generateRequestID();
    	numSubRequests = iVolumeID.length;
    	indexArray = new byte[16];
    	builder = new NIConfigResultsBuilder(iVolumeID, 1 );
    			
    	// Store the outstanding request just before sending the request for execution
    	ort.storeOutstandingRequest( requestID, escrow, builder, DEFAULT_TIMEOUT );
    	
    	int rIndex = 0;
    	// Send the volumes in batches of at most 32 sub-requests
    	while( rIndex < numSubRequests )
    	{
    		NIPabsByteOS os = new NIPabsByteOS( CCW_TYPE_PSF, requestID.intValue() );
    		int numRequests = (numSubRequests - rIndex >= COMMANDS_TO_BUNDLE) ? COMMANDS_TO_BUNDLE : numSubRequests - rIndex;
    		int remNumRequests;

    		for( int req = 0; req < numRequests; req++, rIndex++ )
    		{
    			int lss = iVolumeID[ rIndex ].getLSS().getLSSNumber();  
    			int vol = iVolumeID[ rIndex ].getVolNumber();

    			// The same options array is applied to every volume.
    			pabiArray = createCCWforReleaseAllocSpace(iVolumeID[rIndex], options);

    			remNumRequests = numRequests - req;
    			NIByteArrayServices.storeNumberIntoCCW( indexArray, 0, 4, rIndex );
    			os.addPabiArray( pabiArray, remNumRequests, pabiArray.length, lss, vol, indexArray );
    		}

    		this.ci.sendRequest( os.toByteArray() );
    		
    		os.closeOS();
    	} 

    	return new NIConfigResult[]{ (NIConfigResult)escrow.issueIou() };
	}
	
    @Override
    public NIConfigResult[] releaseAllocatedSpace(NIVolumeID[] volID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, 
        NIUnauthorizedServerException
    {
    	// null options means the release is not forced.
    	return releaseAllocatedSpace(volID, null);
    }
    
	
	/////////////////////////////////////////////////////////////////////////////
	//
	//  Private methods.
	//
	/////////////////////////////////////////////////////////////////////////////

	private byte[] createCCWforVolumeHostAccessQuery(NIVolumeID volID)
	{
		// 12-byte PRSD query: opcode in byte 0, FB flag 0x01 in byte 2 when the cache lists the
		// LSS as fixed block, LSS and volume numbers in bytes 4 and 5, query kind in byte 6; every
		// other byte stays 0.
		byte[] ccw = new byte[MAX_CCW_SIZE_OF_PRSD_QUERY];
		int lssNumber;

		ccw[0] = OPCODE_PRSD_QUERY; 
  		lssNumber = volID.getLSS().getLSSNumber();
		if( NIAgentCache.CACHE.getLssType(lssNumber) == FIXED_BLOCK )
		{ 
		  ccw[2] |= BITFLAG_PRSD_QUERY_B2_FB;		
		}
		ccw[4] = (byte)lssNumber;
		ccw[5] = (byte)volID.getVolNumber();
		ccw[6] |= PRSD_VOLUME_HOST_ACCESS_QUERY;

		return ccw;
	}
	
	
	private byte[] createCCWforSpaceEfficientVolumeQuery(NIVolumeID volID)
	{
		// Same layout with the space-efficient query kind; the caller may set 0x80 in byte 8 for
		// MB units afterwards.
		byte[] ccw = new byte[MAX_CCW_SIZE_OF_PRSD_QUERY];
		int lssNumber;
		
		ccw[0] = OPCODE_PRSD_QUERY;
		lssNumber = volID.getLSS().getLSSNumber();
		if( NIAgentCache.CACHE.getLssType(lssNumber) == FIXED_BLOCK )
		{ 
		  ccw[2] |= BITFLAG_PRSD_QUERY_B2_FB;		
		}
		ccw[4] = (byte)lssNumber;
		ccw[5] = (byte)volID.getVolNumber();
		ccw[6] |= PRSD_SPACE_EFFICIENT_VOLUME_QUERY;
		
		return ccw;
	}
		
	private byte[] createCCWforMicrocode53QueryDetailedInfo(NIExtentPoolID extentPoolID, int queryLevel)
	{
	    // Addresses the first LSS in the cache, and its first volume when volumes are defined
	    // (otherwise volume 0), since the pool itself is named by number in bytes 10 and 11.
	    byte[] ccw = new byte[MAX_CCW_SIZE_OF_PRSD_QUERY];
	    int lssNumber;
	    
	    ccw[0] = OPCODE_PRSD_QUERY;
	    lssNumber = NIAgentCache.CACHE.getFirstLssNum();
	    if( NIAgentCache.CACHE.getLssType(lssNumber) == FIXED_BLOCK ){ 
			ccw[2] |= BITFLAG_PRSD_QUERY_B2_FB;		
		}
	    ccw[4] = (byte)lssNumber;
	    if( NIAgentCache.CACHE.areVolumesDefined(lssNumber) )
	       ccw[5] = (byte)NIAgentCache.CACHE.getFirstVolNum(lssNumber);
	    ccw[6] |= PRSD_REPOSITORY_ALLOCATION_QUERY;	
	    
	    // Bit 0x80 of byte 8 marks the pool number in bytes 10-11 as valid.
	    ccw[8] |= BITFLAG_EXTENT_POOL_ID_VALID;
	    	    
	    // Level 2 or 3 adds its flag; any other level sends only the valid-pool flag.
	    switch(queryLevel){
	    	case 2:
	    		ccw[8] |= BITFLAG_DETAILED_INFO_V2;
	    		break;
	    	case 3:
	    		ccw[8] |= BITFLAG_DETAILED_INFO_V3;
	    		break;
	    	default:
	    		break;
	    }    
	    
	    // The pool number is written big-endian: pool 261 (0x0105) gives byte 10 = 0x01 and byte
	    // 11 = 0x05.
	    ccw[10] = (byte)((extentPoolID.getExtentPoolNumber() & 0xFF00) >>> 8);
	    ccw[11] = (byte)(extentPoolID.getExtentPoolNumber() & 0x00FF);
	    
    	return ccw;
	}
	
	private byte[] createCCWforMicrocode53QuerySummaryInfo()
	{
	    // Same addressing as the detailed query, but with no pool number and no level flags in
	    // byte 8.
	    byte[] ccw = new byte[MAX_CCW_SIZE_OF_PRSD_QUERY];
	    int lssNumber;
	    
	    ccw[0] = OPCODE_PRSD_QUERY;
	    lssNumber = NIAgentCache.CACHE.getFirstLssNum();
	    if( NIAgentCache.CACHE.getLssType(lssNumber) == FIXED_BLOCK ){ 
			ccw[2] |= BITFLAG_PRSD_QUERY_B2_FB;		
		}
	    ccw[4] = (byte)lssNumber;
	    if( NIAgentCache.CACHE.areVolumesDefined(lssNumber) )
	       ccw[5] = (byte)NIAgentCache.CACHE.getFirstVolNum( lssNumber );
	    ccw[6] |= PRSD_REPOSITORY_ALLOCATION_QUERY;	
	    
    	return ccw;
	}
	
	
	private byte[] createCCWforStorageControllerQuery(int lssNum)
	{
		// Storage controller query addressed to the given LSS and, when volumes are defined, its
		// first volume.
		byte[] ccw = new byte[MAX_CCW_SIZE_OF_PRSD_QUERY];
		
		ccw[0] = OPCODE_PRSD_QUERY;
		if( NIAgentCache.CACHE.getLssType(lssNum) == FIXED_BLOCK )
		{ 
		  ccw[2] |= BITFLAG_PRSD_QUERY_B2_FB;		
		}
		ccw[4] = (byte)lssNum;
		if( NIAgentCache.CACHE.areVolumesDefined(lssNum) )
			ccw[5] = (byte) NIAgentCache.CACHE.getFirstVolNum(lssNum); 
		
		ccw[6] |= PRSD_STORAGE_CONTROLLER_QUERY; 
		
		return ccw;
	}
	

	private byte[] createCCWforReleaseAllocSpace(NIVolumeID volID, NIVolReleaseSpaceOption[] options) throws NIServerException
	{
		// 32-byte command: opcode in byte 0, 0x10 in byte 1 for a fixed-block LSS, 0x08 in byte 2
		// when any option is NIVolReleaseSpaceForceOption, LSS and volume numbers in bytes 4 and
		// 5.
		boolean forced = false;
		byte[] ccw = new byte[MAX_CCW_SIZE_OF_RELEASE_ALLOC_SPACE];
		
		if(options != null){
			for(NIVolReleaseSpaceOption opt: options){
				if(opt instanceof NIVolReleaseSpaceForceOption){
					forced = true;
					break;
				}
			}
		}
		
		int lssNumber = volID.getLSS().getLSSNumber();
		ccw[0] = OPCODE_RELEASE_ALLOC_SPACE; 
		if( NIAgentCache.CACHE.isType( FIXED_BLOCK, lssNumber ))
		{
		  ccw[1] |= BITFLAG_RELASE_ALLOC_SPACE_B1_FB;	
		}
		if(forced){
	          ccw[2] |= BITFLAG_RELASE_ALLOC_SPACE_FORCE; //Force flag
		}
		
		ccw[4] = (byte)lssNumber;
		ccw[5] = (byte)volID.getVolNumber();		

		return ccw;
	}


    private byte[] createCCWforResetSoftFence(int lssNumber, List volumes)
            throws NIServerException {

        // 50-byte command for one LSS whose bytes 18 to 49 hold a 256-bit volume bitmap: volume 42
        // sets bit 2 of bitmap byte 5, since 42 / 8 = 5 and 42 % 8 = 2.
        byte[] commandArray = new byte[MAX_CCW_SIZE_OF_RESET_SOFT_FENCE];
        commandArray[0] = OPCODE_RESET_SOFT_FENCE;
        if (NIAgentCache.CACHE.isType(FIXED_BLOCK, lssNumber)) {

            commandArray[1] |= BITFLAG_RESET_SOFT_FENCE_B1_FB;
        }

        // flag for reset soft fence ccw
        commandArray[2] = BITFLAG_RESET_SOFT_FENCE_B2_RESET;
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
            NIVolumeID volume = (NIVolumeID) volumes.get(i);
            int index = volume.getVolNumber() / 8;
            int bit = volume.getVolNumber() % 8;
            bitArray.setBit(index, bit);
        }

        // put filled bitmap in the ccw
        System.arraycopy(bitmap, 0, commandArray, 18, 32);

        return commandArray;
    }

    private byte[] createCCWforResetSPIDFence(int lssNumber, List volumes)
            throws NIServerException {

        // Same layout as the soft fence command; only the byte 2 value differs (0x04 instead of
        // 0x02).
        byte[] commandArray = new byte[50];
        commandArray[0] = OPCODE_RESET_SPID_FENCE;
        if (NIAgentCache.CACHE.isType(FIXED_BLOCK, lssNumber)) {

            commandArray[1] |= BITFLAG_RESET_SPID_FENCE_B1_FB;
        }

        // flag for reset SPID fence ccw
        commandArray[2] = BITFLAG_RESET_SPID_FENCE_B2_RESET;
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
            // Waits for the next cache refresh so the ownership used to expand the range is
            // current; an interrupt is logged and the query goes on with the cache as it is.
            NIAgentCache.CACHE.waitForNextUpdate();
        } catch (InterruptedException e) {
            logger.warning("interrupted waiting for update...continuing");
            logger.throwable(e);
        }

        // Only volumes owned by this server within the range are kept; none gives an empty array
        // and nothing is sent.
        NIVolumeID[] volumeArray = NICCWBuilderUtil.getArrayOfOwnedVolumesFromRange(logger
                .getLogger(), firstNIVolId, lastNIVolId);

        logger.debug_general("CS >>> 46 FI: Size of list " + volumeArray.length);
        if (volumeArray.length == 0) {
            logger.debug_general("CS >>> 46 FI: Result complete. volumeArray.length is 0.");
            return new NIQueryVolInitStatus[0];
        }

        // get the real escrow
        NIEscrow real = NIEscrowFactory.getRealIouEscrow(NIQueryVolInitStatus.class);

        // create command array
        byte[] commandArray = new byte[32];
        Arrays.fill(commandArray, (byte) 0);

        commandArray[0] = OPCODE_PRSD_QUERY;

        // locate function in response buffer
        commandArray[6] = (byte) 0x46;

        // The builder receives the expanded volume array, and the index stored in each command
        // refers to it.
        NIVolInitStatusBuilder cb = new NIVolInitStatusBuilder(volumeArray);

        // store the outstanding request data for use upon retrieval of response
        ort.storeOutstandingRequest(requestID, real, cb, DEFAULT_TIMEOUT);

        // issue the iou to caller
        real.issueIou();

        // for each volume create ccw, up to 32 per chain
        NIPabsByteOS pabios = new NIPabsByteOS(CCW_TYPE_PSF, requestID.intValue(), true);
        // One IOU is issued before any send with its return value dropped; the second issueIou
        // after the loop supplies the returned result.
        int outstandingEngines = 0;
        for (int i = 0; i < volumeArray.length; ++i) {

            // outstandingEngines counts down the commands left in the current chain: 70 volumes
            // give chains of 32, 32 and 6, and each chain is sent when the count reaches 1.
            if (outstandingEngines == 0) {
                if (i + COMMANDS_TO_BUNDLE <= volumeArray.length) {
                    outstandingEngines = COMMANDS_TO_BUNDLE;
                } else {
                    outstandingEngines = volumeArray.length - i;
                }
            }

            int[] lssVolNum = {volumeArray[i].getLSS().getLSSNumber(),
                    volumeArray[i].getVolNumber()};
            // commandArray and ccw are shared across volumes; bytes 2, 4 and 5 are rewritten for
            // each volume and byte 8 is set to 0x40.
            if (NIAgentCache.CACHE.getLssType(lssVolNum[0]) == FIXED_BLOCK) {
                commandArray[2] = BITFLAG_PRSD_QUERY_B2_FB;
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
            // Same as the range variant for an explicit list: no ownership filtering, and the
            // stream is built without the extra true argument.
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

        commandArray[0] = OPCODE_PRSD_QUERY;

        // locate function in response buffer
        commandArray[6] = (byte) 0x46;

        NIVolInitStatusBuilder cb = new NIVolInitStatusBuilder(volumeArray);

        // store the outstanding request data for use upon retrieval of response
        ort.storeOutstandingRequest(requestID, real, cb, DEFAULT_TIMEOUT);

        // issue the iou to caller
        real.issueIou();

        // for each volume create ccw, up to 32 per chain
        NIPabsByteOS pabios = new NIPabsByteOS(CCW_TYPE_PSF, requestID.intValue());
        int outstandingEngines = 0;
        for (int i = 0; i < volumeArray.length; ++i) {

            if (outstandingEngines == 0) {
                if (i + COMMANDS_TO_BUNDLE <= volumeArray.length) {
                    outstandingEngines = COMMANDS_TO_BUNDLE;
                } else {
                    outstandingEngines = volumeArray.length - i;
                }
            }

            int[] lssVolNum = {volumeArray[i].getLSS().getLSSNumber(),
                    volumeArray[i].getVolNumber()};
            if (NIAgentCache.CACHE.getLssType(lssVolNum[0]) == FIXED_BLOCK) {
                commandArray[2] = BITFLAG_PRSD_QUERY_B2_FB;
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
        // The LSS's volumes are queried first so the builder knows them: a failed query gives one
        // failed result, no volumes give an empty array. Then a single storage controller query
        // covers the whole LSS.
        NIConfigQueryResult qVols = getVolumes(lssID);
        if (!qVols.isSuccessful()) {
            return new NIQueryVolSfStatusResult[] {new NIQueryVolSfStatusResultImpl(lssID, false,
                    qVols.getCode())};
        }

        List volState = qVols.getResourceList();
        if (volState.isEmpty()) {
            return new NIQueryVolSfStatusResult[0];
        }

        // establish request id
        NIEscrow real = NIEscrowFactory.getRealIouEscrow(NIQueryVolSfStatusResult.class);
        Integer requestID = ort.getNIRequestID().generateRequestID();
        NIStorageControllerQueryBuilder cb = new NIStorageControllerQueryBuilder(lssID, volState);
        ort.storeOutstandingRequest(requestID, real, cb, DEFAULT_TIMEOUT);

        int ccLSSNumber = lssID.getLSSNumber();
        int ccVolumeNumber = 0;
        if (NIAgentCache.CACHE.areVolumesDefined(ccLSSNumber)) {
            ccVolumeNumber = NIAgentCache.CACHE.getFirstVolNum(ccLSSNumber);
        }

        NIPabsByteOS pabios = new NIPabsByteOS(CCW_TYPE_PSF, requestID.intValue(), true);
        byte[] ccwArray = createCCWforStorageControllerQuery(ccLSSNumber);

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

        // Delegates to queryVolSoftFenceStatus; both return the same result.
        return queryVolSoftFenceStatus(lssID);

    }

    @Override
    public NIConfigResult[] resetVolSoftFenceStatus(NIVolumeID[] volIDs)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        // Permission check with the manage permissions, then the soft fence reset.
        this.checkVolumeTypeIsAllowed(volIDs, "resetVolSoftFenceStatus",
                NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);

        return resetVolFenceState(volIDs, SOFT_FENCE);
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

        // Volumes are grouped by LSS in input order and one reset command is sent per LSS, each in
        // its own stream under one shared request ID and with the 14-minute timeout. The builder
        // gets the grouping and the total count.
        NISoftFenceResetResultsBuilder cb = new NISoftFenceResetResultsBuilder(divideVolList, volIDs.length);
        ort.storeOutstandingRequest(requestID, real, cb, DEFAULT_LONG_TIMEOUT);

        // issue one ccw per LSS
        int count = 0;
        for (Iterator i = divideVolList.entrySet().iterator(); i.hasNext();) {
            NIPabsByteOS pabios = new NIPabsByteOS(CCW_TYPE_PSF, requestID.intValue());
            Map.Entry lssEntry = (Map.Entry) i.next();
            int ccLSSNumber = ((NILSSID) lssEntry.getKey()).getLSSNumber();

            List lssVolumeIdList = (List) lssEntry.getValue();
            int ccVolumeNumber = 0;
            if (NIAgentCache.CACHE.areVolumesDefined(ccLSSNumber)) {
                ccVolumeNumber = NIAgentCache.CACHE.getFirstVolNum(ccLSSNumber);
            }

            byte[] ccwArray = {};

            if (resetType == SPID_FENCE) {
                ccwArray = createCCWforResetSPIDFence(ccLSSNumber, lssVolumeIdList);
            } else {
                ccwArray = createCCWforResetSoftFence(ccLSSNumber, lssVolumeIdList);
            }

            // ccw carries the LSS number in bytes 0 to 3 and, in bytes 4 to 7, the running offset
            // of this LSS's first volume: with 3 volumes on LSS A and then 2 on LSS B the offsets
            // are 0 and 3.
            NIByteArrayServices.storeNumberIntoCCW(ccw, 0, 4, ccLSSNumber);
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

        // Permission check with the manage permissions, then the SPID fence reset.
        this.checkVolumeTypeIsAllowed(volIDs, "resetVolSPIDFenceStatus",
                NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);

        return resetVolFenceState(volIDs, SPID_FENCE);
    }

    private Map divideVolumesIntoLSSs(NIVolumeID[] volIDs) {
        // LinkedHashMap keeps LSSs in first-seen order, which resetVolFenceState relies on for its
        // running offsets; null input gives an empty map and null elements are skipped.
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

        // Computed locally from the type and capacity; no server call is made and extentPoolId is
        // not used.
        return NIConfigurationConstants.determineAuxVolumeCapacity(auxVolumeType, capacity);
    }

    @Override
    public NIFilteredQueryResult filterQueryVolumes(NILSSID[] lssIds, NIFilter filter)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        // Delegates with no volume group filter.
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

        // Runs the validate class action with the pool and both capacities.
        return executeClassAction("IBM.EssAuxiliaryVolume", essExtentPoolID,
                nitc,
                "validate",
                nitc.toValidateAction(essExtentPoolID, usableCapacity, standardVolumeCapacity));
    }

    @Override
    public NIConfigResult createEncryptionGroup(NIEncryptionGroup encryptionGroup)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        // Validation order: null group, ID above 16, default type DAR,
        // checkForInvalidEncryptionGroup, default protocol IPP, then the label rules. IPP needs a
        // primary label and copies it to the secondary when absent, refusing equal labels given
        // explicitly; KMIP takes no labels and sends empty strings.
        if (encryptionGroup == null) {
            return new NIConfigResultImpl(null, false, -1099694077L);
        }

        if (encryptionGroup.getEncryptionGroupID() > MAX_ECRYPTION_GROUP_ID) {
            return new NIConfigResultImpl(encryptionGroup.getID(), false,
                    -1099632604L);
        }

        if (encryptionGroup.getEncryptionGroupType() == null) {
            // The default type is written into the caller's object, which the later checks read.
            encryptionGroup.setEncryptionGroupType(NIEncryptionGroupType.DAR);
        }

        NIConfigResult r = checkForInvalidEncryptionGroup(encryptionGroup);
        if (!r.isSuccessful()) {
            return r;
        }

        NIESSConverter nitc = new NIESSConverter();
        String primaryKl = encryptionGroup.getKeyLabel();
        String secondaryKl = encryptionGroup.getSecondaryKeyLabel();
        // The protocol default is set through NIEncryptionGroupImpl, so the group must be that
        // class when no protocol is given.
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
                // Both labels given and equal fails with -1099688141.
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

        // The result is re-keyed to the group ID because the action addresses the storage image.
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

        // IPP fails on a null or blank primary label; KMIP fails on any non-blank label; any other
        // protocol, null included, fails with a different code. Whitespace-only labels count as
        // blank because of trim.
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


	/**
	 * Deletes the encryption group component from the ESS. If an array of
	 * NIEncryptionGroupOption is specified, only the first NIEncryptionGroupOption
	 * will be used; others will be ignored.
	 * 
	 * @param egID an encryption group ID
	 * @param options a delete encryption group option array, only the first
	 *                option will be used
	 * @result a result containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult deleteEncryptionGroup(NIEncryptionGroupID egID, NIEncryptionGroupOption[] options)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		if ((egID == null)) {
			// a null input ID, return an invalid input param error
			return new NIConfigResultImpl(null, false, -1099694077L);
		}
		if (egID.getID() > MAX_ECRYPTION_GROUP_ID) {
			// ID beyond the number of encryption groups supported, return an
			// encryption group not supported error
			return new NIConfigResultImpl(egID, false, -1099632604L);
		}

		NIEncryptionGroupOption deactiveOption = null;
		if (options == null) {
			deactiveOption = NIEncryptionGroupDeactivate.Option;
		} else {
			deactiveOption = options[0];
		}

		NIESSConverter converter = new NIESSConverter();

		// The group is queried only to learn its protocol; if the query fails or does not return
		// exactly one group, the option is sent as chosen.
		NIQueryEncryptionGroupsResult queryResults = getEncryptionGroups(
				new NIEncryptionGroupID[] { egID });
		NIEncryptionGroup queryredEG = null;
		if (queryResults.isSuccessful() && queryResults.getEncryptionGroups().size() == 1) {
			queryredEG = (NIEncryptionGroup) queryResults.getEncryptionGroups().get(0);

			// for an IPP encryption group the default deactivate option is not passed
			// on, that is, it becomes null.
			if ((queryredEG.getGroupProtocol() == NIKeyServerProtocol.IPP)
					&& (deactiveOption == NIEncryptionGroupDeactivate.Option)) {
				deactiveOption = null;
			}

		}

		NIConfigResult result = executeAction("IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"deleteEncryptionGroup",
				converter.toDeleteEncryptionGroupAction(egID, deactiveOption));

		// The result is re-keyed to egID.
		return new NIConfigResultImpl(egID, result.isSuccessful(), result.getCode());
	}

	/**
	 * Deletes the encryption group component from the ESS using the default
	 * deactivate option.
	 * 
	 * @param egID an encryption group ID
	 * @result a result containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult deleteEncryptionGroup(NIEncryptionGroupID egID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return deleteEncryptionGroup(egID, null);
	}

	/**
	 * Update both primary and secondary label with a specified encryption group.
	 * 
	 * @param egID           an encryption group ID.
	 * @param primaryLabel   a String, the primary label to be set for an encryption
	 *                       group
	 * @param secondaryLabel a String, the secondary label to be set for an
	 *                       encryption group
	 * @result an NIConfigResult containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel,
			String secondaryLabel) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		return relabelEncryptionGroup(egID, primaryLabel, secondaryLabel, null);
	}

	/**
	 * Update both primary and secondary label with a specified encryption group.
	 * If an array of NIEncryptionGroupOption is specified, these
	 * NIEncryptionGroupOptions will be used.
	 * 
	 * @param egID           an encryption group ID.
	 * @param primaryLabel   a String, the primary label to be set for an encryption
	 *                       group
	 * @param secondaryLabel a String, the secondary label to be set for an
	 *                       encryption group
	 * @param options        an array of NIEncryptionGroupOptions to select options
	 * @result an NIConfigResult containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel,
			String secondaryLabel, NIEncryptionGroupOption[] options) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		return relabelEncryptionGroup(egID, primaryLabel, secondaryLabel, options, null);
	}

	/**
	 * Update both primary and secondary label with the specified encryption group.
	 * If an array of NIEncryptionGroupOption is specified, these
	 * NIEncryptionGroupOptions will be used.
	 * 
	 * @param egID           an encryption group ID.
	 * @param primaryLabel   a String, the primary label to set for the encryption
	 *                       group
	 * @param secondaryLabel a String, the secondary label to set for the encryption
	 *                       group
	 * @param options        an array of NIEncryptionGroupOptions to select options
	 * @param type           an NIEncryptionGroupCertType to select the certificate
	 *                       type
	 * @result an NIConfigResult containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel,
			String secondaryLabel, NIEncryptionGroupOption[] options, NIEncyptionGroupCertType type)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		if ((egID == null)) {
			// null input ID, return an invalid input param error
			return new NIConfigResultImpl(null, false, -1099694077L);
		}
		if (egID.getID() > MAX_ECRYPTION_GROUP_ID) {
			// ID beyond the number of encryption groups supported, return an
			// encryption group not supported error
			return new NIConfigResultImpl(egID, false, -1099632604L);
		}

		NIQueryEncryptionGroupsResult queryResults = getEncryptionGroups(
				new NIEncryptionGroupID[] { egID });
		NIEncryptionGroup existingEG = null;
		// The group must be found exactly once; an unsupported-encryption code, a wrong count and
		// any other failure map to three distinct codes.
		if (!queryResults.isSuccessful() || queryResults.getEncryptionGroups().size() != 1) {
			if (queryResults.getCode() == -1106046970) {
				(logger).error("querying the existing labels failed, encryption not supported");
				return new NIConfigResultImpl(egID, false, -1106046948L);
			} else if (queryResults.getEncryptionGroups().size() != 1) {
				(logger).error("couldn't query the given encryption group, ID must be invalid");
				return new NIConfigResultImpl(egID, false, -1106046947L);
			} else {
				(logger).error("unable to successfully query the encryption group, reason code is "
						+ queryResults.getCode() + ", returning error result");
				return new NIConfigResultImpl(egID, false, -1099688139L);
			}
		}

		existingEG = (NIEncryptionGroup) queryResults.getEncryptionGroups().get(0);
		NIKeyServerProtocol protocol = existingEG.getGroupProtocol();
		// KMIP groups take no labels: any non-empty label fails, otherwise both are sent as empty
		// strings.
		if (protocol == NIKeyServerProtocol.KMIP) {
			if (((primaryLabel != null) && (primaryLabel.length() != 0))
					|| ((secondaryLabel != null) && (secondaryLabel.length() != 0))) {

				(logger).error("For KMIP encryption group, cannot specify key label.");

				return new NIConfigResultImpl(egID, false, -1106046954L);
			} else {
				primaryLabel = "";
				secondaryLabel = "";
			}
		} else { // non-KMIP groups use primary/secondary labels
			// For other protocols, giving no labels keeps the existing ones, and a missing
			// secondary copies the primary.
			if ((primaryLabel == null) && (secondaryLabel == null)) {
				primaryLabel = existingEG.getKeyLabel();
				secondaryLabel = existingEG.getSecondaryKeyLabel();
			}
			if (secondaryLabel == null) {
				secondaryLabel = primaryLabel;
			} else {
				if (secondaryLabel.equals(primaryLabel)) {
					return new NIConfigResultImpl(egID, false, -1099688140L);

				}
			}
		}

		NIESSConverter converter = new NIESSConverter();

		NIEncryptionGroupOption relabelOption = null;
		NIEncryptionGroupOption inactiveOption = null;
		// With options, options[0] is the relabel option and options[1], when present and not
		// null, the inactive option; without options both defaults are used.
		if (options == null) {
			relabelOption = NIEncryptionGroupRelable.Option;
			inactiveOption = NIEncryptionGroupDeactivate.Option;
		} else {
			relabelOption = options[0];
			if (relabelOption instanceof NIEncryptionGroupCertificateUpdate) {

				if (type == null) { // default certificate type for the certificate update option
					type = NIEncyptionGroupCertType.IBM;
				}

			}

			if (options.length > 1) {
				if (options[1] == null) {
					inactiveOption = NIEncryptionGroupDeactivate.Option;
				} else {
					inactiveOption = options[1];
				}
			} else {
				inactiveOption = NIEncryptionGroupDeactivate.Option;
			}

		}

		// for an IPP encryption group the default deactivate option is not passed
		// on, that is, it becomes null.
		if ((protocol == NIKeyServerProtocol.IPP) && (inactiveOption == NIEncryptionGroupDeactivate.Option)) {
			inactiveOption = null;
		}

		NIConfigResult result = executeAction("IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"relabelEncryptionGroup", converter.toRelabelEncryptionGroupAction(egID, primaryLabel,
						secondaryLabel, relabelOption, type, inactiveOption));

		// The result is re-keyed to egID.
		return new NIConfigResultImpl(egID, result.isSuccessful(), result.getCode());
	}

	/**
	 * Modify the name of the encryption group specified.
	 * 
	 * @param egID           an encryption group ID
	 * @param encryptionName a String, the encryption name to be set for the
	 *                       encryption group specified in egID
	 * @result a result containing a success value.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIConfigResult modifyEncryptionGroupName(NIEncryptionGroupID egID, String encryptionName)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		NIESSConverter converter = new NIESSConverter();

		// Runs the name change action on the storage image and re-keys the result to egID.
		NIConfigResult result = executeAction("IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"modifyEncryptionGroupName",
				converter.toModifyEncryptionGroupNameAction(egID, encryptionName));

		return new NIConfigResultImpl(egID, result.isSuccessful(), result.getCode());
	}

	private void queryDetailCertInfo(NIQueryEncryptionGroupsResultImpl results) {
		// For each group the device certificate is exported and, when that works and the group has
		// certificate details, the details are updated from the certificate bytes. A server
		// exception for one group is logged and the loop moves on.
		List egList = results.getEncryptionGroups();
		if ((egList == null) || (egList.size() <= 0)) {
			return;
		}

		NIEncryptionGroupImpl eg;

		for (Iterator i = egList.iterator(); i.hasNext();) {

			eg = (NIEncryptionGroupImpl) i.next();

			NIESSConverter converter = new NIESSConverter();
			NIDeviceCertificateResultImpl deviceCertResult = null;

			try {
				deviceCertResult = (NIDeviceCertificateResultImpl) executeQueryAction(
						"IBM.EssStorageFacilityImage", eg.getID().getESS(), converter,
						"exportDeviceCertificate", converter
								.toExportDeviceCertificateAction(eg.getID(), ""),
						NIDeviceCertificateResultImpl.class);

				if ((deviceCertResult != null) && (deviceCertResult.isSuccessful())) {

					byte[] certBytes = deviceCertResult.getCertificate();

					NIEGCertDetails egCertDetails = eg.getEncryptionGroupCertDetails();
					if (egCertDetails != null) {
						egCertDetails.updateDetailsFromByte(certBytes, false);
					}

				}
			} catch (NIServerException e) {
				(logger).throwable(e);
			}

		}

	}

	/**
	 * This method gets the list of all encryption groups configured on the ESS,
	 * without leaving any out.
	 * 
	 * @param essID the ESS's ID
	 * @result one or more encryption groups IDs.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroupsAll(NIESSID essID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Delegates without certificate details.
		return getEncryptionGroupsAll(essID, false);
	}

	/*
	 * This method gets the list of all encryption groups configured on the ESS,
	 * without leaving any out.
	 * 
	 * @param essID the ESS's ID
	 * 
	 * @param getCertificateDetails flag to decide whether cert info should be
	 * queried
	 * 
	 * @result one or more encryption groups IDs.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 * the specified server is not currently available.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 * occurred on the specified server.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 * operation is not supported.
	 * 
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 * a server related authentication exception occurs.
	 */
	private NIQueryEncryptionGroupsResult getEncryptionGroupsAll(NIESSID essID,
			boolean getCertificateDetails) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		NIESSConverter converter = new NIESSConverter();
		NIQueryEncryptionGroupsResultImpl results;

		// Starts from the queryEncryptionGroups action and, when it succeeds, adds storage image
		// data (supported count and last key retrieval times), pool and rank counts per group, and
		// DDM encryption capability. Several of these later queries only log on failure and leave
		// their fields unset.
		results = (NIQueryEncryptionGroupsResultImpl) executeQueryAction("IBM.EssStorageFacilityImage",
				essID, converter, "queryEncryptionGroups", converter.toQueryEncryptionGroupsAction(),
				NIQueryEncryptionGroupsResultImpl.class);

		if (results.isSuccessful()) {
			if (getCertificateDetails) {
				queryDetailCertInfo(results);
			}

			// issue query action
			// build the selectString
			final String selectString = converter.toSelectString(essID);

			// try to get the ESS resources
			NIConfigQueryResult tempResult;

			String[] properties = { "storageFacilityImageMTMS", "numEncryptionGroupsSupported",
					"encryptionGroupsLastSuccessfulPKR", "encryptionGroupsLastFailedPKR", };

			// filter: STORAGE_FACIILITY_IMAGE_ID = '<ID matching essID>'
			tempResult = executeQuery("IBM.EssStorageFacilityImage", selectString, properties, null, null,
					converter, NIMcSessionManager.localSession, false, false);

			if (tempResult.isSuccessful()) {
				// recall the result list only has 1 ESS object in the list
				if (tempResult.getResourceList().size() > 0) {

					NIESSImpl essResource = (NIESSImpl) tempResult.getResourceList().get(0);

					int numberOfEncryptionGroupsSupported = essResource
							.getNumberOfEncryptionGroupsSupported();
					results.setNumberOfEncryptionGroupsSupported(numberOfEncryptionGroupsSupported);
					// Encryption counts as supported when at least one group is supported.
					results.setEncryptionSupported(numberOfEncryptionGroupsSupported != 0);

					String[][] egLastSuccessPKR = essResource.getEncryptionGroupsLastSuccessfulPKR();

					String[][] egLastFailedPKR = essResource.getEncryptionGroupsLastFailedPKR();

					for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {

						NIEncryptionGroupImpl eghelper = (NIEncryptionGroupImpl) it.next();

						int ekmNum;
						long timestamp;
						Calendar time;
						int temp;

						if (egLastSuccessPKR != null) {

							for (int i = 0; i < egLastSuccessPKR.length; i++) {

								// each entry holds: encryption group ID, key manager number, time in seconds
								if (((egLastSuccessPKR[i] != null) && (egLastSuccessPKR[i].length == 3))
										&& (eghelper.getEncryptionGroupID() == Integer
												.parseInt(egLastSuccessPKR[i][0]))) {
									ekmNum = Integer.parseInt(egLastSuccessPKR[i][1]);

									timestamp = Long.parseLong(egLastSuccessPKR[i][2]);

									time = Calendar.getInstance(TimeZone.getDefault());

									// Seconds become milliseconds: a stored 90 gives 90000 ms, set
									// on a calendar in the default time zone.
									time.setTimeInMillis(timestamp * 1000L);
									temp = eghelper.getEncryptionGroupsLastSuccessfulPKR().length;

									// ekmNum is 1-based, so key manager 2 fills slot 1; a number
									// beyond the array length aborts the whole query with code 2.
									if (temp > (ekmNum - 1)) {
										eghelper.getEncryptionGroupsLastSuccessfulPKR()[(ekmNum - 1)] = time;
									} else {
										logger.error(
												"Failed to query encryption groups, the getEncryptionGroupsLastSuccessfulPKR length is not correct. length: "
														+ temp + " ekmNum: " + ekmNum);

										return new NIQueryEncryptionGroupsResultImpl(null, false, 2L);
									}
								}
							}
						}
						if (egLastFailedPKR != null) {

							for (int i = 0; i < egLastFailedPKR.length; i++) {

								if (((egLastFailedPKR[i] != null) && (egLastFailedPKR[i].length == 3))
										&& (eghelper.getEncryptionGroupID() == Integer
												.parseInt(egLastFailedPKR[i][0]))) {
									ekmNum = Integer.parseInt(egLastFailedPKR[i][1]);

									timestamp = Long.parseLong(egLastFailedPKR[i][2]);

									time = Calendar.getInstance(TimeZone.getDefault());

									time.setTimeInMillis(timestamp * 1000L);

									temp = eghelper.getEncryptionGroupsLastFailedPKR().length;
									if (temp > (ekmNum - 1)) {
										eghelper.getEncryptionGroupsLastFailedPKR()[(ekmNum - 1)] = time;
									} else {
										logger.error(
												"Failed to query encryption groups, the getEncryptionGroupsLastFailedPKR length is not correct. length: "
														+ temp + " ekmNum: " + ekmNum);

										return new NIQueryEncryptionGroupsResultImpl(null, false, 2L);
									}
								}
							}
						}
					}

				} else {
					logger.error("Failed to query encryption groups, the resource list is empty.");
					return new NIQueryEncryptionGroupsResultImpl(null, false, 2L);
				}

			}

			else {

				logger.error(
						"Unable to query resource IBM.EssStorageFacilityImage about encryption groups information.");

			}

			// Count arrays are indexed by encryption group ID, with 0 meaning none, so they need
			// supported + 1 slots: with 2 groups supported, IDs 0, 1 and 2 fit.
			int[] encryptionGroupPoolCount = new int[results
					.getNumberOfEncryptionGroupsSupported() + 1];
			int[] encryptionGroupRankCount = new int[results
					.getNumberOfEncryptionGroupsSupported() + 1];

			// 4) query extent pools for number of extent pools configured without
			// encryption and number of extent pools configured for each encryption group.
			int extentPoolsCount = 0;
			NIExtentPoolConverter extentPoolsConverter = new NIExtentPoolConverter();
			NIConfigQueryResult queryExtentPoolResult = executeQuery("IBM.EssSegmentPool", null,
					extentPoolsConverter, NIMcSessionManager.localSession, false, false);

			if (queryExtentPoolResult.isSuccessful()) {

				int numExtentPoolsWithoutEncryption = 0;
				int encryptionGroup;
				for (Iterator it = queryExtentPoolResult.getResourceList().iterator(); it.hasNext();) {

					NIExtentPool extentPool = (NIExtentPool) it.next();
					encryptionGroup = extentPool.getEncryptionGroupID().getID();

					// Pools with group 0 are counted both as without encryption and in slot 0.
					if (encryptionGroup == 0) {
						numExtentPoolsWithoutEncryption++;
					}
					encryptionGroupPoolCount[encryptionGroup] += 1;

				}

				results.setNumberOfExtentPoolsConfiguredWithoutEncryption(numExtentPoolsWithoutEncryption);

				// adding the count up
				extentPoolsCount += queryExtentPoolResult.getResourceList().size();

			} else {
				logger.error(
						"Unable to query resource IBM.EssSegmentPool about encryption groups information");

			}

			// 5) query ranks for number of ranks configured without encryption and number
			// of ranks configured for each encryption group.

			int ranksCount = 0;
			// Ranks are counted the same way as pools; a failed pool or rank query adds 0 to the
			// totals used below.
			NIRankConverter rankConverter = new NIRankConverter();
			NIConfigQueryResult queryRankResult = executeQuery("IBM.EssRank", null, rankConverter,
					NIMcSessionManager.localSession, false, false);

			if (queryRankResult.isSuccessful()) {

				int numRanksWithoutEncryption = 0;
				int encryptionGroup;
				for (Iterator it = queryRankResult.getResourceList().iterator(); it.hasNext();) {

					NIRank rank = (NIRank) it.next();

					encryptionGroup = (rank.getEncryptionGroupID()).getID();

					if (encryptionGroup == 0) {

						numRanksWithoutEncryption++;
					}
					encryptionGroupRankCount[encryptionGroup] += 1;

				}

				results.setNumberOfRanksConfiguredWithoutEncryption(numRanksWithoutEncryption);

				ranksCount += queryRankResult.getResourceList().size();

			} else {
				logger.error("Unable to query resource IBM.EssRank about encryption groups information");

			}

			// 6) query noRanksOrExtentPoolsConfigured
			results.setNoRanksOrExtentPoolsConfigured((ranksCount + extentPoolsCount) == 0);

			// 7) query DDMS for encryption capable state
			NIConfigQueryResult queryDDMsResult = executeQuery("IBM.EssDDM", null, new NIDDMConverter(),
					NIMcSessionManager.localSession, false, false);
			if (queryDDMsResult.isSuccessful()) {

				// The loop stops once both kinds of DDM have been seen; each flag is only ever set
				// to true here.
				boolean encrypting = false, nonEncrypting = false;
				for (Iterator it = queryDDMsResult.getResourceList().iterator(); it.hasNext();) {

					NIStorageDeviceFRU ddm = (NIStorageDeviceFRU) it.next();

					if (ddm.isDiskEncryptionSupported()) {
						encrypting = true;
						results.setEncryptingDDMsInstalled(true);
					} else {
						nonEncrypting = true;
						results.setNonEncryptingDDMsInstalled(true);
					}

					if (encrypting && nonEncrypting) {
						break;
					}

				}

			} else {
				logger.error("Unable to query resource IBM.EssDDM about encryption groups information");
			}
			// Heterogeneous DDMs and encryption intermix are always reported as not allowed.
			results.setHeterogeneousDDMsSupported(false);
			results.setEncryptionIntermixAllowed(false);

			// Each group takes its pool and rank counts from its own slot.
			for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {

				NIEncryptionGroupImpl eg = (NIEncryptionGroupImpl) it.next();

				int egID = eg.getEncryptionGroupID();

				eg.setNumberOfExtentPoolsConfigured(encryptionGroupPoolCount[egID]);

				eg.setNumberOfRanksConfigured(encryptionGroupRankCount[egID]);
			}

		} else { // queryEncryptionGroups action not successful

			logger.error(
					"Unable to execute queryEncryptionGroups action on resource IBM.EssStorageFacilityImage");
		}

		return results;
	}

	/**
	 * This method gets the list of encryption groups configured on the ESS,
	 * leaving out the groups in state 3 whose DRK state is 1.
	 * 
	 * @param essID the ESS's ID
	 * @result one or more encryption groups IDs.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server or the the ESS NI Server failed.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroups(NIESSID essID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		NIQueryEncryptionGroupsResult results = getEncryptionGroupsAll(essID);

		if (results.isSuccessful()) {
			for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {
				NIEncryptionGroupImpl group = (NIEncryptionGroupImpl) it.next();
				// Groups in state 3 with DRK state 1 are removed from the list in place.
				if ((group.getState() == 3) && (group.getDRKState() == 1)) {
					it.remove();
				}
			}
		}
		return results;
	}

	/**
	 * This method gets the encryption groups configured on the ESS whose IDs are
	 * given in the input parameters.
	 * 
	 * @param egIDs an array of encryption groups IDs
	 * @result one or more encryption groups IDs.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnavailableServerException If
	 *            the specified server is not currently available.
	 * @exception com.ibm.storage.ess.ni.exception.NIServerException If an error
	 *            occurred on the specified server.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnsupportedException If the
	 *            operation is not supported.
	 * @exception com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException If
	 *            a server related authentication exception occurs.
	 */
	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroups(NIEncryptionGroupID[] egIDs)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return getEncryptionGroups(egIDs, false);

	}

	@Override
	public NIQueryEncryptionGroupsResult getEncryptionGroups(NIEncryptionGroupID[] egIDs,
			boolean getCertificateDetails) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {

		// Null, empty or null-first input gives the invalid parameter code without a query.
		if ((egIDs == null) || (egIDs.length == 0) || (egIDs[0] == null)) {
			// null input ID, return an invalid input param error
			return new NIQueryEncryptionGroupsResultImpl(null, false, -1099694077L);
		}

		// All groups of the first ID's storage image are queried, then filtered to the requested
		// IDs with a TreeSet, which needs the ID class to be Comparable. Groups in state 3 with
		// DRK state 1 are not removed on this path.
		NIQueryEncryptionGroupsResult results = getEncryptionGroupsAll(egIDs[0].getESS(),
				getCertificateDetails);

		if (results.isSuccessful()) {
			TreeSet requestList = new TreeSet();

			// add every id in our list
			for (int i = 0; i < egIDs.length; i++) {
				requestList.add(egIDs[i]);
			}

			// only allow in our list
			for (Iterator it = results.getEncryptionGroups().iterator(); it.hasNext();) {
				NIEncryptionGroup group = (NIEncryptionGroup) it.next();
				if (!requestList.contains(group.getID())) {
					it.remove();
				}
			}
		}

		return results;
	}

	@Override
	public NISefcStorageConfigResult[] createSefcStorageWithReptype(
			NISefcStorage[] sefc_repType_storages) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		return NISefcStorageAgent.createSefcStorage(this, sefc_repType_storages);
	}

	@Override
	public NISefcStorageConfigResult[] createSefcStorage(NISefcStorage[] nISefcStorages)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return NISefcStorageAgent.createSefcStorage(this, nISefcStorages);
	}

	@Override
	public NISefcStorageConfigResult[] modifySefcStorage(NISefcStorage[] nISefcStorages)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		return NISefcStorageAgent.modifySefcStorage(this, nISefcStorages);
	}


	protected NIQueryConfigActionsResultImpl queryConfigActions(final NIExtentPoolID id, long lowestChangeTime,
			long largestChangeTime) throws NIServerException {

		NIExtentPoolConverter converter = new NIExtentPoolConverter();
		// Passes the lowest and largest change time to the queryConfigurationActions action on the
		// pool, and logs the result.
		NIQueryConfigActionsResultImpl result = (NIQueryConfigActionsResultImpl) executeQueryAction(
				"IBM.EssSegmentPool", id, converter, "queryConfigurationActions",
				converter.toQueryConfigActionsAction(lowestChangeTime, largestChangeTime),
				NIQueryConfigActionsResultImpl.class);
		logger.debug_general("Retrieved config actions for extent pool (" + id + "): " + result.toString());

		return result;

	}

	@Override
	public NISefcStorageConfigResult[] deleteSefcStorage(NISefcStorage[] sefcStorages)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NISefcStorageConfigResult[] results = new NISefcStorageConfigResult[sefcStorages.length];
		// One delete per storage entry; results keep input order.
		for (int i = 0; i < sefcStorages.length; i++) {
			results[i] = NISefcStorageAgent.deleteSefcStorage(this, sefcStorages[i]);
		}

		return results;
	}

	@Override
	public NISefcStorageConfigResult[] deleteSefcStorage(NIExtentPoolID[] extentPoolIds)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NISefcStorageConfigResult[] results = new NISefcStorageConfigResult[extentPoolIds.length];
		// One delete per pool; results keep input order.
		for (int i = 0; i < extentPoolIds.length; i++) {
			results[i] = NISefcStorageAgent.deleteSefcStorage(this, extentPoolIds[i]);
		}

		return results;
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIESSID, boolean, int, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, int returnAllocatedVolumes)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Answers in GB units when no pool is small-extent; a failed or refusing check result is
		// returned as it is.
		NIConfigQueryResult result = checkSmallExtent(essID);
		if (result != null && result.isSuccessful()) {
			return this.getSefcStorage(essID, returnFullDetails, returnAllocatedVolumes, NICapacityUnitGBOption.OPTION);
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, int returnAllocatedVolumes,
			NICapacityUnitOption capUnit) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		return NISefcStorageAgent.getSefcStorage(this, essID, returnFullDetails, returnAllocatedVolumes, capUnit);
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIESSID, boolean, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIConfigQueryResult result = checkSmallExtent(essID);
		if (result != null && result.isSuccessful()) {
			return this.getSefcStorage(essID, returnFullDetails, NICapacityUnitGBOption.OPTION);
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// returnAllocatedVolumes defaults to 1.
		return this.getSefcStorage(essID, returnFullDetails, 1, capUnit);
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIExtentPoolID[], boolean, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIConfigQueryResult result = checkSmallExtent(selectedIDs);
		if (result != null && result.isSuccessful()) {
			return this.getSefcStorage(selectedIDs, returnFullDetails, NICapacityUnitGBOption.OPTION);
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails,
			NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// returnAllocatedVolumes defaults to 1.
		return this.getSefcStorage(selectedIDs, returnFullDetails, 1, capUnit);
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIExtentPoolID[], boolean, int, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails,
			int returnAllocatedVolumes) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Pools with segment size flag 1 make the whole request fail with -1099689428; otherwise
		// the ID list is replaced by the IDs actually found, dropping unknown ones. A failed pool
		// query keeps the original IDs and the query still runs. This test is narrower than
		// checkSmallExtent, which refuses any flag above 0 except 64.
		NIConfigQueryResult resultFromGetExtentPools = getExtentPools(selectedIDs);
		if (resultFromGetExtentPools.isSuccessful()) {
			List<NIExtentPool> temp = resultFromGetExtentPools.getResourceList();
			ArrayList<NIExtentPoolID> supportExtentPoolList = new ArrayList<>();

			for (NIExtentPool ep : temp) {
				// segment size flag 1 marks a small extent pool
				if (ep.getSegmentSizeFlags() == 1) {
					logger.warning("Small extent pool exist on the server, but the client does not"
							+ " support small extent functions.");
					return new NIConfigQueryResultImpl(new ArrayList<>(), false, -1099689428L);
				}
				supportExtentPoolList.add((NIExtentPoolID) ep.getID());
			}
			selectedIDs = supportExtentPoolList.toArray(new NIExtentPoolID[supportExtentPoolList.size()]);
		} else {// get ext pool failed
			logger.warning("Extent pool query failed with result: " + resultFromGetExtentPools);
			logger.warning("Though extent pool filter failed, but still allow SEFC query" + " to proceed.");
		}
		return this.getSefcStorage(selectedIDs, returnFullDetails, returnAllocatedVolumes, NICapacityUnitGBOption.OPTION);
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails,
			int returnAllocatedVolumes, NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// The ID list is replaced by the IDs the pool query found; on failure the original IDs are
		// kept and the query still runs.
		NIConfigQueryResult resultFromGetExtentPools = getExtentPools(selectedIDs);
		if (resultFromGetExtentPools.isSuccessful()) {
			List<NIExtentPool> temp = resultFromGetExtentPools.getResourceList();
			ArrayList<NIExtentPoolID> supportExtentPoolList = new ArrayList<>();

			for (NIExtentPool ep : temp) {
				supportExtentPoolList.add((NIExtentPoolID) ep.getID());
			}
			selectedIDs = supportExtentPoolList.toArray(new NIExtentPoolID[supportExtentPoolList.size()]);
		} else {// get ext pool failed
			logger.warning("Extent pool query failed with result: " + resultFromGetExtentPools);
			logger.warning("Though extent pool filter failed, but still allow SEFC query" + " to proceed.");
		}
		return NISefcStorageAgent.getSefcStorage(this, selectedIDs, returnFullDetails, returnAllocatedVolumes, capUnit);
	}

	private NIMcLogicalConfigQuery53Result mcQuery53SummaryInfo(NIESSID ussID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// One summary query in one chain under a new request ID; returns whatever issueIou yields,
		// which callers redeem when it is an NIIou.
		NIEscrow ce = NIEscrowFactory.getRealIouEscrow(NIMcLogicalConfigQuery53Result.class);
		Integer ri = this.ort.getNIRequestID().generateRequestID();
		NIMcLogicalConfigQuery53ResultBuilder nibp = new NIMcLogicalConfigQuery53ResultBuilder(ussID);
		this.ort.storeOutstandingRequest(ri, ce, nibp, DEFAULT_TIMEOUT);
		byte[] ccw = createCCWforMicrocode53QuerySummaryInfo();
		NIPabsByteOS nps = new NIPabsByteOS(0xf7, ri);// Query Info
		// (0xFF & byte) turns a byte such as (byte) 0xA3, which is -93 in Java, back into 163 for
		// the LSS and volume numbers.
		nps.addPabiArray(ccw, 1, ccw.length, (0xFF & (int) ccw[4]), (0xFF & (int) ccw[5]));
		this.ci.sendRequest(nps.toByteArray());
		nps.closeOS();
		return (NIMcLogicalConfigQuery53Result) ce.issueIou();
	}

	private NIMcLogicalConfigQuery53Result[] mcQuery53DetailedInfo(NIExtentPoolID[] epIDs, int detailLevel,
			NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIMcLogicalConfigQuery53Result[] result = new NIMcLogicalConfigQuery53Result[0];

		// Only pools owned by this server are queried; none gives an empty array and nothing is
		// sent.
		NIExtentPoolID[] extentPools = getExtentPoolsToQuery(epIDs);
		if (extentPools.length > 0) {
			NIEscrow ce = NIEscrowFactory.getRealIouEscrow(NIMcLogicalConfigQuery53Result.class);
			Integer ri = this.ort.getNIRequestID().generateRequestID();
			NIMcLogicalConfigQuery53ResultBuilder nibp = new NIMcLogicalConfigQuery53ResultBuilder(extentPools,
					detailLevel);

			this.ort.storeOutstandingRequest(ri, ce, nibp, DEFAULT_TIMEOUT);
			byte[] ccw = null;
			int i = 0;
			byte uniqueId[] = new byte[16];
			while (i < extentPools.length) {
				// Each pool gets its own chain of one command, tagged with its index in uniqueId;
				// the single escrow result is wrapped in a one-element array.
				NIPabsByteOS nps = new NIPabsByteOS(0xf7, ri, true);// Query Info
				ccw = createCCWforMicrocode53QueryDetailedInfo(extentPools[i], detailLevel);
				NIByteArrayServices.storeNumberIntoCCW(uniqueId, 0, 4, i);

				// MB units set bit 0x01 of byte 9.
				if (capUnit.equals(NICapacityUnitMBOption.OPTION)) {
					ccw[9] |= 1;
				}

				nps.addPabiArray(ccw, 1, ccw.length, (0xFF & (int) ccw[4]), (0xFF & (int) ccw[5]), uniqueId);
				i++;
				this.ci.sendRequest(nps.toByteArray());
				nps.closeOS();
			}
			NIMcLogicalConfigQuery53Result cr = (NIMcLogicalConfigQuery53Result) ce.issueIou();
			result = new NIMcLogicalConfigQuery53Result[] { cr };
		} else {
			logger.debug_general("Config >>> No Extent Pools owned by this lpar, returning 0 length array.");
		}
		return result;
	}

	@Override
	public NIConfigResult mergeExtentPool(NIExtentPoolID sourceID, NIExtentPoolID targetID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// A non-zero precheck code fails the merge without any action.
		int rc = overprovisioningPrecheckService.precheckForMergeExtentPool(sourceID, targetID);
		if ( rc != 0 ) {
			return new NIConfigResultImpl(targetID, false, rc);
		}

		// failure codes after which the merge system event is still posted
		int[] systemEventList = { -1101917322, -1101917321, -1101917320, -1101909127, -1101905024, -1101905023,
				-1101905022, -1101905021, -1101905020, -1101905019, -1101905018, -1101905017, -1101896824,
				-1101896823, -1101896822, -1101896821, -1101896820 };
		String strPoolID = null;
		boolean postOperationSuccessMessageFlag = false;

		// The source name is read before the merge action and the target name after it.
		strPoolID = NISystemEventUtil.getPoolNameFromID(systemEventAgent, sourceID);
		NIExtentPoolConverter converter = new NIExtentPoolConverter();
		NIConfigResult result = executeAction("IBM.EssSegmentPool", targetID, converter, "reconfigurePools",
				converter.toMergeExtentPoolAction(sourceID, targetID));

		// Without a system event agent nothing is posted. Event 229 is posted on success and on
		// any code in systemEventList, and only when system events are enabled.
		if (systemEventAgent != null) {
			if (!result.isSuccessful()) {
				for (int i = 0; i < systemEventList.length; i++) {
					if (systemEventList[i] == result.getCode()) {
						postOperationSuccessMessageFlag = true;
						break;
					}

				}
			}
			if (result.isSuccessful() || postOperationSuccessMessageFlag) {
				if (NISystemEventAgent.isSystemEventEnabled()) {
					NISystemEventImpl event = new NISystemEventImpl(229, 1,
							new Object[] { sourceID, targetID },
							new String[] { strPoolID,
									NISystemEventUtil.getPoolNameFromID(systemEventAgent, targetID) });
					systemEventAgent.enqueueSystemEvent(event);
				}
			}
		}

		return result;
	}

	@Override
	public NIConfigQueryResult getPerformanceGroups(NIESSID essID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Uses the kpipe sled runner interface while holding its monitor, so concurrent callers
		// take turns on one connection. A failed connect or a timeout gives a code chosen by
		// whether this is server 0 or the other server.
		NISledRunnerInterface sledRunnerInterface = NISledRunnerInterface
				.getSledRunnerInterface(NISledRunnerKpipeInterface.class);

		synchronized (sledRunnerInterface) {
			if (sledRunnerInterface.connect(true)) {
				try {
					NISledRunnerQueryPerfGroupRequest request = new NISledRunnerQueryPerfGroupRequest(essID);
					byte[] requestData = request.getRequestData();
					byte[] responseData = sledRunnerInterface.sendRequest(requestData);
					NISledRunnerQueryPerfGroupResponse response = new NISledRunnerQueryPerfGroupResponse(essID);

					response.resolve(responseData);
					if ( response.getCode() == 0 ) {
						ArrayList<NIPerformanceGroup> list = new ArrayList<NIPerformanceGroup>();
						list.addAll(Arrays.asList(response.getPerformanceGroups()));

						return new NIConfigQueryResultImpl(list, true, response.getCode());
					} else {
						return new NIConfigQueryResultImpl(null, false, response.getCode());
					}
				} catch (NITimeoutServerException e) {
					int error = NIAgentCache.CACHE.getServerNum() == 0 ? -1099497728 : -1099497727;
					return new NIConfigQueryResultImpl(null, false, error);
				}
			} else {
				int errorTarget = NIAgentCache.CACHE.getServerNum() == 0 ? -1099497726 : -1099497725;
				return new NIConfigQueryResultImpl(null, false, errorTarget);
			}
		}
	}

	@Override
	public NIConfigQueryResult getPerformanceGroups(NIPerformanceGroupID[] perfGrps)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// Null or empty input gives the invalid parameter code without a query.
		if (perfGrps == null || perfGrps.length == 0) {
			return new NIConfigQueryResultImpl(null, false, -1099694077L);
		}

		// All groups of the first ID's storage image are queried, then those whose number is not
		// requested are removed; numbers are compared through their decimal string forms.
		NIConfigQueryResult ret = getPerformanceGroups(perfGrps[0].getESS());
		if (ret.isSuccessful()) {
			HashSet<String> wantedPerfGrpIDs = new HashSet<String>();
			for (int i = 0; i < perfGrps.length; i++) {
				int id = perfGrps[i].getPerformanceGroupNumber();
				wantedPerfGrpIDs.add((id + ""));
			}
			for (Iterator<NIPerformanceGroup> iter = ret.getResourceList().iterator(); iter.hasNext();) {
				NIPerformanceGroup perfGrp = iter.next();
				NIPerformanceGroupID perfGrpID = (NIPerformanceGroupID) perfGrp.getID();
				if (!wantedPerfGrpIDs.contains(perfGrpID.getPerformanceGroupNumber() + ""))
					iter.remove();
			}
		}
		return ret;
	}

	@Override
	public NIConfigResult[] cancelMigration(NIVolumeID[] vid) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Permission check first, then one cancel action per volume in input order; a failure does
		// not stop the loop.
		checkVolumeTypeIsAllowed(vid, "cancelMigration", NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
				NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
				NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
		NIVolumeConverter converter = new NIVolumeConverter();
		NIConfigResult[] results = new NIConfigResult[vid.length];
		for (int i = 0; i < vid.length; i++) {
			results[i] = executeAction("IBM.EssLogicalVolume", vid[i], converter, "cancelVolumeMigration",
					converter.toCancelVolumeMigrationAction());
		}
		return results;
	}

	@Override
	public NIConfigResult[] pauseMigration(NIVolumeID[] vid) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Permission check first, then one pause action per volume in input order.
		checkVolumeTypeIsAllowed(vid, "pauseMigration", NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
				NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
				NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
		NIVolumeConverter converter = new NIVolumeConverter();
		NIConfigResult[] results = new NIConfigResult[vid.length];
		for (int i = 0; i < vid.length; i++) {
			results[i] = executeAction("IBM.EssLogicalVolume", vid[i], converter, "pauseVolumeMigration",
					converter.toPauseVolumeMigrationAction());
		}
		return results;
	}
	
	@Override
	public NIConfigResult[] resumeMigration(NIVolumeID[] vid) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Permission check first, then one resume action per volume in input order.
		checkVolumeTypeIsAllowed(vid, "resumeMigration", NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
				NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
				NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
		NIVolumeConverter converter = new NIVolumeConverter();
		NIConfigResult[] results = new NIConfigResult[vid.length];
		for (int i = 0; i < vid.length; i++) {
			results[i] = executeAction("IBM.EssLogicalVolume", vid[i], converter, "resumeVolumeMigration",
					converter.toResumeVolumeMigrationAction());
		}
		return results;
	}

	@Override
	public NIConfigCreatedResult createResourceGroup(NIResourceGroup resourceGroup)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		NIConfigCreatedResult result = executeCreate("IBM.EssResourceGroup", resourceGroup, converter);
		return result;
	}

	@Override
	public NIConfigResult[] deleteResourceGroups(NIResourceGroupID[] resourceGroups)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		// One delete per resource group; results keep input order.
		NIConfigResult[] results = new NIConfigResult[resourceGroups.length];
		for (int i = 0; i < resourceGroups.length; i++) {
			results[i] = executeDelete("IBM.EssResourceGroup", resourceGroups[i], converter);
		}
		return results;
	}

	@Override
	public NIConfigQueryResult getResourceGroups(NIESSID ess)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		NIConfigQueryResult result = executeQuery("IBM.EssResourceGroup", null, converter);
		return result;
	}


	@Override
	public NIConfigQueryResult getResourceGroups(NIResourceGroupID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		String queryString = this.createIdQueryString(ids, converter);
		NIConfigQueryResult result = executeQuery("IBM.EssResourceGroup",
				queryString, converter);
		return result;
	}

	@Override
	public NIConfigResult modifyResourceGroup(NIResourceGroup iresourceGroup)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		return executeModify("IBM.EssResourceGroup", iresourceGroup,
				new NIResourceGroupConverter());
	}

	public NIConfigQueryResult getESSs () throws NIServerException {
		NIESSConverter converter = new NIESSConverter();
		// Queries every storage image on the local session; createArray and
		// checkForInvalidEncryptionGroup read its list.
		NIConfigQueryResult configQueryResult = executeQuery("IBM.EssStorageFacilityImage", null,
				converter,NIMcSessionManager.localSession);
		return configQueryResult;
	}

	// Returns the volumes of the old mask that are not in the new mask.
	private NIVolumeID[] extractToRemoveVolumesFromMask( NIVolumeID[] oldList,
			                                             NIVolumeID[] newList) {
		// Example: old [A, B, C] and new [B] return A and C; this takes old × new comparisons.
		List<NIVolumeID> toRemoveList = new ArrayList<NIVolumeID>();
		boolean removed = false;
		for (int i=0; i<oldList.length; i++) {
			removed = false;
			for (int j=0; j<newList.length; j++) {
				if (oldList[i].compareTo(newList[j])==0) {
					removed = true;
					break;
				}
			}
			if (!removed) {
				toRemoveList.add(oldList[i]);
			}
		}
		return toRemoveList.toArray(new NIVolumeID[0]);
	}
	
	// Returns the volumes of the old map whose slot changed or lies beyond the new map.
	private NIVolumeID[] extractToRemoveVolumesFromMap( NIVolumeID[] oldMap,
			                                            NIVolumeID[] newMap) {
		List<NIVolumeID> toRemoveList = new ArrayList<NIVolumeID>();
		int len = oldMap.length;
		// Example: old [A, B, C] and new [A, D] return B, since slot 1 changed, and C, since slot
		// 2 lies beyond the new map. Null old slots in the shared range are skipped, but slots
		// past it are added even when null.
		if (len > newMap.length) len = newMap.length;
		for (int i=0; i<len; i++) {
			if (oldMap[i] != null && oldMap[i].compareTo(newMap[i]) != 0) {
				toRemoveList.add(oldMap[i]);
			}
		}
		for (int i=len; i<oldMap.length; i++) {
				toRemoveList.add(oldMap[i]);
		}
		return toRemoveList.toArray(new NIVolumeID[0]);
	}
	
	// Collects the colon-separated values that follow the last "<var>" tag.
	private String[] extractMsgVariables(String msgVars) {
		List<String> msgVarList = new ArrayList<String>();
		try {
			int index = msgVars.toLowerCase().lastIndexOf("<var>");
			
			if (index != -1) {
				String varString = msgVars.substring(index);
				// Example: "text <VAR>: 5 :\r\n7" gives ["5", "7"]; the tag search ignores case
				// and the first split element, the tag itself, is skipped. No values give null.
				String[] tmp = varString.split(":");
				for (int m=1; m<tmp.length; m++){
					msgVarList.add(tmp[m].trim().replaceAll("\r|\n", ""));
				}
			}
		} catch (Exception e) {
			logger.throwable(e);
		}
		
		if (msgVarList.size() > 0) {
			return  msgVarList.toArray(new String[0]);
		} 
		return null;
	}
	
	@Override
	public NIConfigResult modifyVolumeGroup(NIVolumeGroup group, NIVolumeGroupOption[] options)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// A failed precheck is returned and nothing is changed.
		NIConfigResult configResult = precheckForVolumeGroup(group);
		if (!configResult.isSuccessful()) {
			return configResult;
		}
		return this.processVolumeGroupModification(group, options);
	}
	
	public NIConfigResult processVolumeGroupModification(NIVolumeGroup group, NIVolumeGroupOption[] options)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// With options, the group content is replaced in a single action, with no attribute
		// modify, passing true, the last-IO window and the volumes that leave the group; without
		// options it falls back to the two-step variant.
		if (options == null || options.length == 0) return this.processVolumeGroupModification(group);
		int lastIOWindow = -1;
		if (options != null && options.length > 0 && options[0] instanceof NIVolumeGroupSafeLastIOWindow) {
			NIVolumeGroupSafeLastIOWindow win = (NIVolumeGroupSafeLastIOWindow) options[0];
			lastIOWindow = win.getLastIOWindow();
		}
		// The window defaults to 300 when the first option is not NIVolumeGroupSafeLastIOWindow or
		// gives 0 or less.
		if (lastIOWindow <= 0) {
			lastIOWindow = 300;
		}
		
		NIVolumeGroupID vgID = null;
		vgID = (NIVolumeGroupID) group.getID();
		
		// The current group is read to work out which volumes leave it; if a list is given and the
		// group could not be read, the request fails with code 2.
		NIConfigQueryResult configResult = getVolumeGroups(new NIVolumeGroupID[] {(NIVolumeGroupID) group.getID()});
		NIVolumeGroup originVG = null;
		if (configResult != null && configResult.isSuccessful() && configResult.getResourceList() != null &&
				configResult.getResourceList().size() > 0) {
			try {
				originVG = (NIVolumeGroup) configResult.getResourceList().get(0);
			} catch (Exception e) {
				return new NIConfigCreatedResultImpl(vgID, false, 2L);
			}
		}

		NIVolumeGroupID id = null;
		
		NIVolumeGroupType groupType = group.getType();
		NIVolumeID[] targetContentArray = new NIVolumeID[0];
		NIVolumeID[] oldContentArray = new NIVolumeID[0];
		
		// set target content
		if (group.getVolumeGroupList() == null) {
			if (groupType instanceof NIVolumeGroupTypeSCSIMap256 ||
				groupType instanceof NIVolumeGroupTypeSCSI520Map256 ) {
				throw new NIUnsupportedException("Unsupported downlevel application.");
			} else {
				NIVolumeMap map = group.getVolumeMap();
				if (map != null) {
					targetContentArray = map.toArray();
				}	
			}
		} else {
			if (originVG == null)
				return new NIConfigCreatedResultImpl(vgID, false, 2L);
			
			if (groupType instanceof NIVolumeGroupTypeSCSIMap256 ||
					groupType instanceof NIVolumeGroupTypeSCSI520Map256) {
				// map
				targetContentArray = (NIVolumeID[]) ((NIVolumeGroupMap) group.getVolumeGroupList()).getMapContents().toArray(new NIVolumeID[0]);
				oldContentArray = (NIVolumeID[]) ((NIVolumeGroupMap) originVG.getVolumeGroupList()).getMapContents().toArray(new NIVolumeID[0]);
			} else {
				// mask
				targetContentArray = (NIVolumeID[]) group.getVolumeGroupList().getVolumesInVolumeGroup().toArray(new NIVolumeID[0]);
				oldContentArray = (NIVolumeID[]) originVG.getVolumeGroupList().getVolumesInVolumeGroup().toArray(new NIVolumeID[0]);
			}
		}
		
		NIConfigResult result = null;
		if (groupType instanceof NIVolumeGroupTypeSCSIMap256 ||
				groupType instanceof NIVolumeGroupTypeSCSI520Map256) {
			result = executeAction("IBM.EssVolumeGroup", vgID,
					new NIVolumeGroupConverter(), "changeVolumeMap",
					NItoMcConverter.toChangeVolumeMap(targetContentArray, true,lastIOWindow,extractToRemoveVolumesFromMap(oldContentArray, targetContentArray)));
		} else {
			result = executeAction("IBM.EssVolumeGroup", vgID,
					new NIVolumeGroupConverter(), "changeVolumeMask",
					NItoMcConverter.toChangeVolumeMask(targetContentArray, true,lastIOWindow,extractToRemoveVolumesFromMask(oldContentArray, targetContentArray)));
		}
		// On failure, message variables are taken from the first entry after its last <var> tag
		// and attached to a created-result carrying the same code.
		if (result.getCode() != 0) {
			NIConfigCreatedResultImpl retResult = new NIConfigCreatedResultImpl(vgID,false,result.getCode());
			if(result.getMsgVariables() != null && result.getMsgVariables().length > 0) {
				String[] msgVars = extractMsgVariables(result.getMsgVariables()[0]);
				if (msgVars != null) {
					retResult.setMsgVariables(msgVars);
				}
			}
			return retResult;	
		}
		
		return result;
	}

	private NIMArrayID[] getMArrayIDs(NIRank rank) throws NIServerException {
		// Each array site of each of the rank's arrays becomes an MArray ID with the same storage
		// image and site number; a failed array query gives an empty array.
		List<NIMArrayID> mArrayList = new ArrayList<NIMArrayID>();
		NIConfigQueryResult arrayQueryResult = getArrays(rank.getArrayIDs());
		if(arrayQueryResult.isSuccessful()) {
			if (arrayQueryResult.getResourceList() != null ) {
				for (int i = 0; i < arrayQueryResult.getResourceList().size(); i++) {
					NIArray array = (NIArray) arrayQueryResult.getResourceList().get(i);
					if (array != null) {
						NIArraySiteID[] arraySiteIDs = array.getArraySites();
						if (arraySiteIDs != null) {
							for (int j = 0; j < arraySiteIDs.length; j++) {
								mArrayList.add(new NIMArrayID(
									arraySiteIDs[j].getESS(),
									arraySiteIDs[j].getArraySiteNumber()));
							}
						}
					}
				}
			}
		}
		return  mArrayList.toArray(new NIMArrayID[mArrayList.size()]);
	}

	public void setHostServiceAgent(NIHostConfigurationServiceAgent hostAgent) {
		this.hostAgent = hostAgent;	
	}
	
	@Override
	public NIResult testKeyRetrieval(NIEncryptionGroupID egID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// A successful query that finds no group gives -1106046967 with the success flag false.
		NIQueryEncryptionGroupsResult result = getEncryptionGroups(new NIEncryptionGroupID[]{egID});
		if (result.isSuccessful()) {
			if (result.getEncryptionGroups().size() > 0)
				return NIEKMKeyRetrieval.getInstance().execute(egID);
			else
				return new NIConfigResultImpl(egID,!result.isSuccessful(),-1106046967L);
			
		} else
			return new NIConfigResultImpl(egID,result.isSuccessful(),result.getCode());
	}

	@Override
	public NIDeviceCertificateResult exportCertificate(NIEncryptionGroupID egID, String destination,
			boolean overwrite) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		
		return exportCertificate(egID, "", destination, overwrite);
	}
	
	@Override
	public NIDeviceCertificateResult exportCertificate(NIEncryptionGroupID egID, String certificateFormat,String destination,
			boolean overwrite) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// Checks in order: null ID, ID above 16, format (blank means default, otherwise only
		// "GEN2"), then a required destination. The certificate is fetched by action; the
		// destination and overwrite flag are only stored on the result, and no file is written
		// here.
		if ( egID == null ) {
			return new NIDeviceCertificateResultImpl(null, false, -1099694077L, null);
		} 
		
		if (egID.getID() > MAX_ECRYPTION_GROUP_ID) {
			return new NIDeviceCertificateResultImpl(egID, false, -1099632604L, null);
		}
		
		if (certificateFormat ==null ||certificateFormat.trim().length()==0) {
			certificateFormat = "";
		} else {
			if (!certificateFormat.equals("GEN2")) 
				return new NIDeviceCertificateResultImpl(null, false, -1099694077L, null);
		}
		
		if (destination == null || destination.trim().length() == 0) {
			logger.error("Export certificate failed because destination file was not specified.");
			return new NIDeviceCertificateResultImpl(egID, false, -1099694077L, null);  
		}
		NIESSConverter converter = new NIESSConverter();
		NIDeviceCertificateResultImpl result = (NIDeviceCertificateResultImpl) executeQueryAction(
				"IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"exportDeviceCertificate",
				converter.toExportDeviceCertificateAction(egID,certificateFormat),
				NIDeviceCertificateResultImpl.class);
		result.setTargetFilePath(destination);
		result.setForceOverwrite(overwrite);
		
		return result;
		
	}

	@Override
	public NIConfigResult createEncryptionGroup(NIEncryptionGroup group,
			NIEncryptionGroupOption[] options)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// The options are not used; this delegates to the single-argument create.
		return createEncryptionGroup(group);
	}

	public boolean isRPQInstalled (NIESSID ess,String rpq) throws NIServerException {
		// True only when the control query succeeds, returns an NIQueryRsControlsResult and its
		// value is exactly 1.
		NIResult result = getRsControlsByName(ess, "queryERControls", rpq);
		if (result != null && result.isSuccessful() && result instanceof NIQueryRsControlsResult)
			if (1 == ((NIQueryRsControlsResult)result).getRsControlValue())
				return true;
		return false;
	}
	
	@Override
	public NIResult supportTSE(NIESSID ess)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// Reports -1099632600 when the erEnableTSE control is not installed, otherwise success.
		if (!agent.isRPQInstalled(ess, "erEnableTSE"))
			return new NIResultImpl(false, -1099632600L);
		return new NIResultImpl(true,0L);
	}
	
	public NIConfigQueryResult checkSmallExtent(NIExtentPoolID[] ids) throws NIServerException{
		// Returns a failed result with -1099689428 as soon as a pool has a segment size flag above
		// 0 other than 64; otherwise it returns the pool query result unchanged, failed or not.
		// Flags 0 and 64 pass, 1 fails.
		NIConfigQueryResult configQueryResult = getExtentPools(ids);
		if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
			for(int i=0;i<configQueryResult.getResourceList().size();i++){
				NIExtentPool pool = (NIExtentPool)configQueryResult.getResourceList().get(i);
				if(pool.getSegmentSizeFlags() > 0 && pool.getSegmentSizeFlags() !=  64){
					logger.warning("Pool "+pool.getID()+" is small pool , but the client does not support small extent functions.");
					return new NIConfigQueryResultImpl(new ArrayList(),false,-1099689428L);
				}
			}
		}
		return configQueryResult;
	}
	
	public NIConfigQueryResult checkSmallExtent(NIESSID ESS) throws NIServerException{
		// Same test applied to every pool of the storage image.
		NIConfigQueryResult configQueryResult = getExtentPools(ESS);
		if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
			for(int i=0;i<configQueryResult.getResourceList().size();i++){
				NIExtentPool pool = (NIExtentPool)configQueryResult.getResourceList().get(i);
				if(pool.getSegmentSizeFlags() > 0 && pool.getSegmentSizeFlags() !=  64){
					logger.warning("Pool "+pool.getID()+" is small pool , but the client does not support small extent functions.");
					return new NIConfigQueryResultImpl(new ArrayList(),false,-1099689428L);
				}
			}
		}
		return configQueryResult;	
	}
	
	public NIConfigQueryResult checkSmallExtent(NIVolumeID[] Ids) throws NIUnavailableServerException, NIServerException,
	NIUnsupportedException, NIUnauthorizedServerException{
		// Finds the pools of the given volumes and applies the same test. If the volume query
		// fails or finds nothing, its result is returned unchanged, so success then means no
		// volume was checked.
		Set<NIExtentPoolID> list = new HashSet<NIExtentPoolID>();
		
		NIConfigQueryResult configQueryResult = getVolumes(Ids);
		if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
			for(int i=0;i<configQueryResult.getResourceList().size();i++){
				list.add(((NIVolume) configQueryResult.getResourceList().get(i)).getExtentPool());
			}
			NIExtentPoolID[] poolList = list.toArray(new NIExtentPoolID[0]);
			if(poolList.length == 0)
				return configQueryResult;
			configQueryResult = getExtentPools(poolList);
			if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
				for(int i=0;i<configQueryResult.getResourceList().size();i++){
					NIExtentPool pool = (NIExtentPool)configQueryResult.getResourceList().get(i);
					if(pool.getSegmentSizeFlags() > 0 && pool.getSegmentSizeFlags() !=  64){
						logger.warning("Pool "+pool.getID()+" is small pool , but the client does not support small extent functions.");
						return new NIConfigQueryResultImpl(new ArrayList(),false,-1099689428L);
					}
				}
			}
			return configQueryResult;	
		}
		
		return configQueryResult;	
	}


    public NIQueryExtentPoolRepositoryAllocResult[] queryExtentPoolRepositoryAlloc(NIExtentPoolID[] ids,
        NICapacityUnitOption unitOption) throws NIUnavailableServerException, NIServerException, 
            NIUnsupportedException, NIUnauthorizedServerException
    {
        NIMcLogicalConfigQuery53Result[] detailedInfoResult;
        try {
        	// Detail level 3 with the caller's unit and no small-extent check; each pool's summary
        	// and detailed info are then matched the same way as in the deprecated variant.
        	detailedInfoResult = mcQuery53DetailedInfo(ids, 3, unitOption);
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
                NIExtentPoolID poolID = new NIExtentPoolID(essID, detailedInfo.getExtentPoolID());
                if (detailedInfoResult[i].isSuccessful()) {
                    NIMcQuery53ResponseSummaryInfo[] summaryinfos = detailedInfoResult[i].getSummaryInfoArray();

                    for(int j = 0; j < summaryinfos.length; ++j) {
                        if (summaryinfos[j].getExtentPoolID() == detailedInfo.getExtentPoolID()) {
                            summaryinfo = summaryinfos[j];
                            break;
                        }
                    }

                    if (summaryinfo != null) {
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

    public NIExtentAvailabilityResult[] queryExtentAvailability(NIExtentPoolID[] arIDs,
        NICapacityUnitOption unitOption) throws NIUnavailableServerException, NIServerException, 
            NIUnsupportedException, NIUnauthorizedServerException
    {
        // Only the MB option passes; each pool is then queried separately, in input order.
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

    public NIExtentSummaryResult[] queryExtentSummary(NIVolumeID[] ids, NICapacityUnitOption unitOption)throws  NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
        // Every volume is queried once, then only volumes still answering -1101839214 are
        // re-queried, every 10 s, until none do, 300000 ms (5 minutes) have passed since the
        // start, or the sleep is interrupted. Results keep input order, and volumes still at that
        // code when time runs out keep it.
        if (!isMBOption(unitOption)) {
            throw new NIUnsupportedException("The prarameter unitOption passed is not invalid!");
        } else {
            NIVolumeConverter converter = new NIVolumeConverter();
            long startTime = System.currentTimeMillis();
            NIExtentSummaryResult[] results = new NIExtentSummaryResult[ids.length];

            for(int index = 0; index < ids.length; ++index) {
                 // The volume's backup type, as an integer, is passed to the summary action.
                 results[index] = (NIExtentSummaryResult)this.executeQueryAction("IBM.EssLogicalVolume", ids[index], converter, "queryExtentSummary", converter.toQueryExtentSummaryAction(ids[index].getIntegerVolumeBackupType()), NIExtentSummaryResultImpl.class);
                
            }

            int retryTimes = 0;

            // Re-query volumes that returned the retry code, every 10 seconds for up to 5 minutes
            while(System.currentTimeMillis() - startTime < 300000L) {
                boolean needRetry = false;

                for(int index = 0; index < ids.length; ++index) {
                    if (results[index] != null && results[index].getCode() == -1101839214) {
                        needRetry = true;
                        // retryTimes counts rounds, not volumes, because the scan breaks at the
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

    public static boolean isMBOption(NICapacityUnitOption unitOption) {
        // Compares with equals on the argument, so a null unitOption throws NullPointerException.
        return unitOption.equals(NICapacityUnitMBOption.OPTION);
    }

    /**
     * Runs on the listener thread for every received command, including null when receive
     * returns null. A response that is not an NISoftwareInstallResult array leaves currResult
     * unchanged; if nothing has been stored yet, a failure with code 2 is stored so the waiting
     * sender gets a result. notify wakes a single waiter.
     */
    private void processResponse(NICommand response) {
        synchronized(this.lock) {
            logger.debug_general("Prcessing Response: " + response);
            if (response != null && response.retrieveResponseData() instanceof NISoftwareInstallResult[]) {
                this.currResult = (NISoftwareInstallResult[])response.retrieveResponseData();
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
     * Sends to HMC1, or to HMC2 when HMC1 has no routing entry, and waits on lock up to 600000 ms
     * (10 minutes) for processResponse to notify. With neither entry it stores and returns
     * -1099632587. Holding lock from send to wait keeps the listener from delivering the answer
     * before the wait starts, since processResponse must take lock too.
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
        // The command wraps the reflected method and its arguments; its ID comes from the shared
        // static counter.
        NICommand commandBuffer = new NICommand(m, params);
        commandBuffer.getAddress().setDestinationAddress(destinationAddress);
        commandBuffer.getAddress().setReturnAddress(sourceAddress);
        NICommandID commandID = new NICommandID();
        commandID.setCommandID(id++);
        commandBuffer.setID(commandID);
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

            // After a timeout or failed send, currResult may still hold an earlier answer; only a
            // null currResult is replaced with the failure code.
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
        // Reads the control value and converts it with NIMiscConverter into the single list
        // element. A failure carries the query's code, or 2 when there was no result.
        NIResult r = this.getRsControlsByName(essID, "getRsControls", "rsRaid5ArrayLargeCapacity");
        if (r != null && r instanceof NIQueryRsControlsResult && r.isSuccessful()) {
            int rs_raid5ArrayLargeCapacity = NIMiscConverter.toNIRaid5ArrayLargeCapacity(((NIQueryRsControlsResult)r).getRsControlValue());
            l.add(Integer.valueOf(rs_raid5ArrayLargeCapacity));
            return new NIConfigQueryResultImpl(l, true, 0L);
        } else {
            return r != null ? new NIConfigQueryResultImpl(l, false, r.getCode()) : new NIConfigQueryResultImpl(l, false, 2L);
        }
    }

    public NIResult getRsControlsByName(NIESSID essID, String methodName, String controlName) throws NIServerException {
        NIESSConverter essConverter = new NIESSConverter();
        String selectStr = essConverter.toSelectStringWithESSID(essID);
        // Runs the named query method on the storage image for one control name, selecting this
        // image by ID on the local session, and builds the result as NIQueryRsControlsResult.
        return this.executeQueryAction("IBM.EssStorageFacilityImage", essID, essConverter, methodName,
            new CtStructuredData(new CtDataType[]{new CtString(controlName)}), NIQueryRsControlsResult.class, selectStr,
            NIMcSessionManager.localSession);
    }

    public NIResult allowTurnOnETSpaceReservation(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException{
        try {
            // Precheck code 0 means allowed and any other code is returned as the failure; a
            // server exception during the precheck becomes -1099688095.
            int result = overprovisioningPrecheckService.precheckForEnableETReservedSpace(essID);
            return new NIResultImpl(result == 0, (long)result);
        } catch (NIServerException e) {
            return new NIResultImpl(false, -1099688095L);
        }
    }

    public NIConfigResult checkForInvalidEncryptionGroup(NIEncryptionGroup encryptionGroup) throws NIServerException {
        int code = 0;
        // Two checks. A non-DAR type needs a storage image whose bundle version is 88.50 or
        // higher. Then the key managers on the HMC must list this group ID with the same type and
        // protocol: at least once for EDIF, at least twice for any other type.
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

        if (code == 0) {
            int matched = 0;
            // matched counts every matching entry across all key manager servers; if the HMC query
            // fails matched stays 0, so the group is refused.
            NIConfigQueryResult ekmsqr = this.getEKMServersOnHMC();
            if (ekmsqr.isSuccessful()) {
                HashMap dcMessagesHt = new HashMap();
                Iterator serverIterator = ekmsqr.getResourceList().iterator();

                while(serverIterator.hasNext()) {
                    NIEKMServer eke = (NIEKMServer)serverIterator.next();
                    int[] groupID = eke.getEncryptionGroupIDs();
                    NIEncryptionGroupType[] groupTypes = eke.getEncryptionGroupTypes();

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

    public NIConfigQueryResult getEKMServersOnHMC() throws NIServerException {
        // Looks up getEkmServers on NIDomainService by name and sends it with no arguments through
        // sendCommandToHMC; a missing method gives -1099688097.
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

    private synchronized NIConfigQueryResult sendCommandToHMC(Method m, Object[] params) throws NIServerException {
        // Unlike sendModifyCSMKeyCommandToHMC, this goes through NIInternalMessageRouterSender and
        // waits up to 60000 ms for a direct reply, bypassing the listener thread. An exception
        // carried in a reply is rethrown, wrapped in an NIServerException with code 2 when it is
        // of another type. The data of the last non-null reply wins.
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
     * receive, nothing is passed on and the thread pauses before trying again.
     */
    class NIListenHMCResultThread extends Thread {
        private boolean shutdown = false;

        public NIListenHMCResultThread() {
        }

        public void run() {
            NICommand command = null;

            // Each pass waits in receive; a successful receive, even of null, goes to
            // processResponse, while a failed one leads to a pause of DEFAULT_TIMEOUT.
            while(!this.shutdown) {
                boolean received = false;
                try {
                    command = NILogicalConfigurationServiceAgent.this.responseInterface.receive();
                    received = true;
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

                if (received) {
                    NILogicalConfigurationServiceAgent.this.processResponse(command);
                } else {
                    try {
                        // An interrupt during the pause ends the thread.
                        Thread.sleep(DEFAULT_TIMEOUT);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

        }

        public void shutdown() {
            this.shutdown = true;
        }
    }

}
