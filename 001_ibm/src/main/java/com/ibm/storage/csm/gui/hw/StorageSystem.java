/*
 * Wraps one storage system for the GUI layer, holding its identity fields, the hardware
 * connections that serve it and optional PST copier data, and renders them as XML tag strings or
 * plain text. Local state and status are recomputed on every call by tallying each connection's
 * state into counters and reducing the counts through fixed precedence rules. Remote state and
 * status do the same over remote connection info. Subsystem and volume lookups go through
 * StorageDeviceHandler, with subsystem IDs sorted, optionally filtered by an even or odd hex
 * suffix, and given pool nicknames from the cache or the element source. The PST accessors share
 * one PSTCopierSourceData object; getters fall back to defaults and setters do nothing until
 * setPSTConnectionData attaches one.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.pst.PSTCopierXferResult;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.storage.csm.gui.filter.Filter;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Equality and hashing compare names without regard to case, while the natural ordering compares
 * names exactly, case included.
 */
public class StorageSystem implements Comparable<StorageSystem> {

    public static final String STORAGE_SYSTEM_TAG = "StorageSystem";
    public static final String PST_TARGETS_TAG = "PSTCopierTargets";
    public static final String PST_TARGET_TAG = "PSTCopierTarget";
    public static final String PST_CONN_TAG = "PSTCopierConnection";
    public static final String STORAGE_EXPORTABLE_CONFIGURATION = "ExportableConfiguration";
    protected final Logger log = LoggerFactory.getLogger("ServletLogger", StorageSystem.class);
    /**
     * Platform line separator used to end each line that toString builds.
     */
    private final static String newline = System.getProperty("line.separator");

    protected static final String LOCAL_CONNECTION_STATE = "localConnectionState";
    protected static final String LOCAL_CONNECTION_STATUS = "localConnectionStatus";
    /**
     * Attribute names under which getOverviewAsXML and getDetailsAsXML write the remote state and
     * remote status.
     */
    protected static final String REMOTE_CONNECTION_STATE = "remoteConnectionState";
    protected static final String REMOTE_CONNECTION_STATUS = "remoteConnectionStatus";

    protected String name = null;
    protected String nickname = null;
    protected String location = null;
    /**
     * Stays "UNKNOWN" when construct receives a null type.
     */
    protected String type = "UNKNOWN";
    protected String vendor = null;
    /**
     * Set once in construct from the final type and never recomputed, so it reflects the type
     * given at creation.
     */
    protected String subsystemType = null;
    /**
     * Kept in insertion order. Every state and status method re-reads this list on each call, so
     * adding or removing a connection changes the next result.
     */
    protected ArrayList<HWConnection> connections = new ArrayList<HWConnection>();
    /**
     * Null means no PST copier data; the PST getters then report false, "Inactive" and zero
     * targets, and the setters are ignored.
     */
    protected PSTCopierSourceData pstCopierSrcData = null;
    /**
     * A set, so adding a feature name that is already present has no effect.
     */
    protected Set<String> features = new HashSet<String>();

    /**
     * Short status words returned by getStatusString and getRemoteStatus.
     */
    public static final String CONNECTED_STATUS = "Connected";
    public static final String CONNECTING_STATUS = "Connecting";
    public static final String DISCONNECTED_STATUS = "Disconnected";
    public static final String DEGRADED_STATUS = "Degraded";
    public static final String PENDING_STATUS = "Pending";
    public static final String UNKNOWN_STATUS = "Unknown";
    public static final String UNKNOWN_TYPE = "Unknown";

    /**
     * Long forms returned by getStatusStringLong for the same outcomes.
     */
    public static final String CONNECTED_STATUS_LONG = "Connected";
    public static final String CONNECTING_STATUS_LONG = "Connecting - copy services can be managed once a connection is established";
    public static final String DISCONNECTED_STATUS_LONG = "Disconnected - copy services cannot currently be managed";
    public static final String DISCONNECTED_CONNECTING_STATUS_LONG = "Connecting - copy services cannot currently be managed";
    public static final String CONNECTED_CONNECTING_STATUS_LONG = "Connecting";

    /**
     * Degraded long messages, chosen by getDetailedDegradedStatusMessage from whether the ZOS and
     * non-ZOS connections are up.
     */
    public static final String DEGRADED_STATUS_IP_UP_IP_DOWN_LONG = "Degraded - at least one connection is not connected or has a degraded connection";
    public static final String DEGRADED_STATUS_IP_UP_ZOS_DOWN_LONG = "Degraded - Hyperswap functionality is not available";
    public static final String DEGRADED_STATUS_ZOS_UP_IP_DOWN_LONG = "Degraded - Fixed Block volumes cannot be managed and Heartbeat is currently unavailable";

    /**
     * State words compared case-insensitively against connection states, and returned by
     * getStateString and getRemoteState.
     */
    public static final String NORMAL = "NORMAL";
    public static final String WARNING = "WARNING";
    public static final String ERROR = "ERROR";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String INACTIVE = "INACTIVE";
    public static final String PENDING = "PENDING";
    public static final String NO_REMOTE = "No Remote";

    /**
     * Selectors for getStatusStringInternal: short word or long sentence.
     */
    private static final int SHORT_DETAIL = 0;
    private static final int LONG_DETAIL = 1;

    /**
     * Set only by the two constructors that wrap a base system; stays null for the constructors
     * that take plain strings.
     */
    protected com.ibm.replication.hw.StorageSystem baseStorageSystem = null;

    /**
     * Reads the type from the base system's type object before delegating, so baseStorageSystem
     * must be non-null here.
     */
    public StorageSystem(com.ibm.replication.hw.StorageSystem baseStorageSystem) {
        this(baseStorageSystem, baseStorageSystem.getStorageSystemType().getType());
    }

    public StorageSystem(com.ibm.replication.hw.StorageSystem baseStorageSystem, String type) {
        this.baseStorageSystem = baseStorageSystem;

        // The unique identifier becomes the name, and the base system's display name becomes the
        // nickname; location stays null when the base reports no site.
        String _name = this.baseStorageSystem.getUniqueIdentifier();
        String _location = null;
        SiteLocation siteLocation = this.baseStorageSystem.getLocation();
        if (siteLocation != null) {
            _location = siteLocation.getSiteLocationName();
        }

        String _type = type;
        String _vendor = this.baseStorageSystem.getVendor();
        String _nickname = this.baseStorageSystem.getName();

        // Systems wrapped this way start with no PST copier data.
        construct(_name, _location, _type, _vendor, _nickname, null);
    }

    public StorageSystem(String _name, String _location, String _type, String _vendor, String nickname) {
        construct(_name, _location, _type, _vendor, nickname, null);
    }

    public StorageSystem(String _name, String _location, String _type, String _vendor) {
        construct(_name, _location, _type, _vendor, null, null);
    }

    /**
     * The only constructor that attaches PST copier data at creation; nickname stays null.
     */
    public StorageSystem(String _name, String _location, String _type, String _vendor, PSTCopierSourceData _pstCopierSrcData) {
        construct(_name, _location, _type, _vendor, null, _pstCopierSrcData);
    }

    /**
     * Shared by every constructor so the field assignments and the subsystem classification happen
     * in one place.
     */
    private void construct(String _name, String _location, String _type, String _vendor, String _nickname, PSTCopierSourceData _pstCopierSrcData) {
        name = _name;
        location = _location;
        // keep the default type when none is given
        if (_type != null) {
            type = _type;
        }
        vendor = _vendor;
        nickname = _nickname;
        pstCopierSrcData = _pstCopierSrcData;

        // Classifies by the final type, after a null type has left the default in place: SVC types
        // use the I/O group constant, XIV types the pool constant, and all others the LSS
        // constant.
        if (SVCUtils.isSVCDeviceType(type)) {
            subsystemType = SVCECConstants.ioGroupConstant();
        } else if (XIVUtils.isXIVStorageSystemType(type)) {
            subsystemType = XIVECConstants.poolConstant();
        } else {
            subsystemType = ESSECConstants.lssConstant();
        }
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Builds one StorageSystem element with the short status and local and remote states as
     * attributes, then nests the DS8000 PST children and the ESS exportable element inside it
     * before closing.
     */
    public String getOverviewAsXML(Locale locale) {
        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag(STORAGE_SYSTEM_TAG, new String[]{
            "name", getName(),
            "location", getLocation(),
            "type", getType(),
            "vendor", vendor,
            "status", getStatusString(),
            "state", getStateString(),
            REMOTE_CONNECTION_STATE, getRemoteState(),
            REMOTE_CONNECTION_STATUS, getRemoteStatus(),
            "nickname", nickname,
            "pstCapable", Boolean.toString(isPstCapable()),
            "pstEnabled", Boolean.toString(isPstEnabled())
        }));

        // For DS8000s we need to include connection state and target information
        if ("DS8000".equals(type)) {
            // The message stays empty when there is no PST data or the message ID is null or
            // empty; otherwise the ID and its inserts are resolved for the locale with help links.
            String pstConnMessage = "";
            if (pstCopierSrcData != null) {
                if (pstCopierSrcData.getConnectionStatusMessageID() != null && !pstCopierSrcData.getConnectionStatusMessageID().equals("")) {
                    pstConnMessage = MessageProvider.getMessageWithHelpLinks(pstCopierSrcData.getConnectionStatusMessageID(), pstCopierSrcData.getConnectionStatusMessageInserts(), locale);
                } else {
                    pstConnMessage = "";
                }
            }

            xml.append(XMLUtils.createOpenTag(PST_CONN_TAG, new String[]{
                "pstConnStatus", getPstConnectionStatus(),
                "pstConnMessage", pstConnMessage
            }));
            xml.append(XMLUtils.createCloseTag(PST_CONN_TAG));

            // Target and failed-target counts fall back to "0" when no PST data is attached.
            xml.append(XMLUtils.createOpenTag(PST_TARGETS_TAG, new String[]{
                "pstTargets", (pstCopierSrcData != null) ? Integer.toString(pstCopierSrcData.getNumTargets()) : "0",
                "pstFailedTargets", (pstCopierSrcData != null) ? Integer.toString(pstCopierSrcData.getNumTargetsFailed()) : "0"
            }));
            xml.append(getSystemPstTargetsXML(locale));
            xml.append(XMLUtils.createCloseTag(PST_TARGETS_TAG));
        }
        
        // For an ESS we want to export the support information
        if(this instanceof ESSStorageSystem){
            ESSStorageSystem ess = (ESSStorageSystem)this;
            xml.append(XMLUtils.createOpenTag(STORAGE_EXPORTABLE_CONFIGURATION, new String[]{
            	"value",ess.getExportable().getSupportStr(),
            	"name",getName()
            }));
            xml.append(XMLUtils.createCloseTag(STORAGE_EXPORTABLE_CONFIGURATION));
        }
        
        // Closing tag goes last so every element appended above stays a child of this system.
        xml.append(XMLUtils.createCloseTag(STORAGE_SYSTEM_TAG));

        return xml.toString();
    }

    /**
     * Emits one PST target element per transfer result, in the collection's iteration order;
     * returns an empty string when no source data is attached or its target list is null.
     */
    private String getSystemPstTargetsXML(Locale locale) {
        // If we don't have a copy of the source then we don't have any targets.
        if (pstCopierSrcData == null) {
            return "";
        }

        StringBuffer xml = new StringBuffer();
        Collection<PSTCopierXferResult> pstTargets = pstCopierSrcData.getTargetResults();

        if (pstTargets == null) {
            log.debug("getSystemPstTargetsXML()", "Recieved null PST Xfer list from source data");
            return "";
        }

        for (PSTCopierXferResult transferResult : pstTargets) {
            String boxName = transferResult.getTgtBoxName();
            // Missing start, stop or next transfer times render as "Unknown". The command result
            // is read for the message key, its base date and inserts, so the last message is
            // formatted with that date.
            String lastStart = transferResult.getLastXferStartTime() == null ? "Unknown" : MessageProvider.getFormattedDate(locale, transferResult.getLastXferStartTime());
            String lastStop = transferResult.getLastXferStopTime() == null ? "Unknown" : MessageProvider.getFormattedDate(locale, transferResult.getLastXferStopTime());
            String lastMsgID = transferResult.getCmdResult().getMsgKey();
            Date lastMsgDate = transferResult.getCmdResult().getBaseDate();
            String lastMsg = MessageProvider.getMessageWithHelpLinksAndDate(transferResult.getCmdResult().getMsgKey(), lastMsgDate, transferResult.getCmdResult().getInserts(), locale);
            String nextStart = transferResult.getNextXferTime() == null ? "Unknown" : MessageProvider.getFormattedDate(locale, transferResult.getNextXferTime());

            StringBuffer tempXml = new StringBuffer();
            // Each target is built in its own buffer and then appended to the combined result.
            tempXml.append(XMLUtils.createOpenTag(PST_TARGET_TAG, new String[]{
                "name", boxName,
                "attempts", Integer.toString(transferResult.getAttempts()),
                "successful", Integer.toString(transferResult.getSuccessfulXfers()),
                "failed", Integer.toString(transferResult.getFailedXfers()),
                "lastTransStart", lastStart,
                "lastTransStop", lastStop,
                "lastTransMsgID", lastMsgID,
                "lastTransMsg", lastMsg,
                "nextTransStart", nextStart
            }));
            tempXml.append(XMLUtils.createCloseTag(PST_TARGET_TAG));

            xml.append(tempXml.toString());
        }

        return xml.toString();
    }

    /**
     * A lighter element than getOverviewAsXML: it uses the general type and computes no state or
     * status, so no connection is queried.
     */
    public String getSummaryAsXML() {
        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag(STORAGE_SYSTEM_TAG, new String[]{
            "name", getName(),
            "location", getLocation(),
            "type", getGeneralType(),
            "nickname", nickname
        }));

        xml.append(XMLUtils.createCloseTag(STORAGE_SYSTEM_TAG));

        return xml.toString();
    }

    /**
     * Appends to the end of the list; adding the same connection twice makes it count twice in
     * every state tally.
     */
    public void addConnection(HWConnection _connection) {
        connections.add(_connection);
    }

    /**
     * Matches names case-insensitively and removes only the first match; the break ends the loop
     * right after removal, so the shifted indexes are never read. No match leaves the list
     * unchanged.
     */
    public void removeConnection(String connectionName) {
        for (int i = 0; i < connections.size(); i++) {
            if (connections.get(i).getName().equalsIgnoreCase(connectionName)) {
                connections.remove(i);
                break;
            }
        }
    }

    /**
     * Returns a new array on each call, so later changes to the list do not show in an array
     * already returned.
     */
    public HWConnection[] getConnections() {
        return connections.toArray(new HWConnection[connections.size()]);
    }

    /**
     * Tallies each connection's local state. ZOS and HMC connections are asked for the state of
     * this system by name instead of their own connection state.
     */
    public String getStateString() {
        int errorCount = 0;
        int warningCount = 0;
        int normalCount = 0;
        int inactiveCount = 0;
        int pendingCount = 0;
        int unknownCount = 0;

        for (HWConnection connection : connections) {
            String connectionState = connection.getState(); //for IP connections this is the value.
            if (connection instanceof ZOSConnection) {
                connectionState = ((ZOSConnection) connection).getStorageSystemState(getName());
            } else if (connection instanceof HMCConnection) {
                connectionState = ((HMCConnection) connection).getStorageSystemState(getName());
            }

            // Any state not matched below, including strings that are not recognized, counts as an
            // error.
            if (connectionState.equalsIgnoreCase(NORMAL)) {
                normalCount++;
            } else if (connectionState.equalsIgnoreCase(WARNING)) {
                warningCount++;
            } else if (connectionState.equalsIgnoreCase(INACTIVE)) {
                inactiveCount++;
            } else if (connectionState.equalsIgnoreCase(PENDING)) {
                pendingCount++;
            } else if(connectionState.equalsIgnoreCase(UNKNOWN)){
            	unknownCount++;
            } else {
                errorCount++;
            }
        }

        // Needed because with no connections every count is 0, and calculateStateString would see
        // normalCount 0 == numConnections 0 and return NORMAL.
        if (connections.isEmpty()) {
            return UNKNOWN;
        }

        return calculateStateString(errorCount, warningCount, normalCount, inactiveCount, connections.size(), pendingCount, unknownCount);
    }

    /**
     * Tallies remote connection info instead of local connection states, then reduces the counts
     * with the same rules as getStateString.
     */
    public String getRemoteState() {
        int errorCount = 0;
        int warningCount = 0;
        int normalCount = 0;
        int inactiveCount = 0;
        int pendingCount = 0;
        int unknownCount = 0;
        int totalCount = 0;

        for (HWConnection connection : connections) {
            // The generic list comes from the connection itself. HMC and ZOS connections replace
            // it with the list for this system's name. An XIV direct connection adds one count
            // from its own remote state and still has its generic list counted below. The array
            // must be non-null for the loop.
            HAStorageSystemConnInfo[] connInfoArray = connection.getRemoteStorageSystemConnections();
            if (connection instanceof HMCConnection) {
                connInfoArray = ((HMCConnection) connection).getRemoteStorageSystemConnections(name);
            } else if (connection instanceof ZOSConnection) {
                connInfoArray = ((ZOSConnection) connection).getRemoteStorageSystemConnections(name);
            } else if (connection instanceof XIVDirectConnection) {
                XIVDirectConnection xivConn = (XIVDirectConnection) connection;
                totalCount++;
                String status = xivConn.getRemoteState();
                if (status.equalsIgnoreCase(NORMAL)) {
                    normalCount++;
                } else if (status.equalsIgnoreCase(WARNING)) {
                    warningCount++;
                } else if (status.equalsIgnoreCase(INACTIVE)) {
                    inactiveCount++;
                } else if (status.equalsIgnoreCase(PENDING)) {
                    pendingCount++;
                } else if(status.equalsIgnoreCase(UNKNOWN)){
                	unknownCount++;
                } else{
                	errorCount++;
                }
            }
            // Every remote entry adds to the total. Its raw state is converted through
            // ServerConfig.getState before the case-insensitive comparison, and unmatched values
            // count as errors.
            for (HAStorageSystemConnInfo connInfo : connInfoArray) {
                totalCount++;
                if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(NORMAL)) {
                    normalCount++;
                } else if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(WARNING)) {
                    warningCount++;
                } else if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(INACTIVE)) {
                    inactiveCount++;
                } else if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(PENDING)) {
                    pendingCount++;
                } else if(ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(UNKNOWN)) {
                	unknownCount++;
				} else {
                    errorCount++;
                }
            }
        }

        // Same guard as in getStateString: a zero total would otherwise satisfy normalCount ==
        // numConnections and report NORMAL.
        if (totalCount == 0) {
            return UNKNOWN;
        }

        return calculateStateString(errorCount, warningCount, normalCount, inactiveCount, totalCount, pendingCount, unknownCount);
    }

    /**
     * The first matching rule wins. Unanimous outcomes are checked in the order normal, error,
     * warning, pending, unknown, then inactive, which maps to ERROR. Pending and unknown counts
     * only matter when they are unanimous. Example: normal 2 and error 1 out of 3 gives WARNING;
     * normal 1 and warning 1 gives NORMAL.
     */
    public String calculateStateString(int errorCount, int warningCount, int normalCount, int inactiveCount, int numConnections, int pendingCount, int unknownCount) {
        if (normalCount == numConnections) {
            return NORMAL; // normal
        } else if (errorCount == numConnections) {
            return ERROR; // error
        } else if (warningCount == numConnections) {
            return WARNING; // warning
        } else if (pendingCount == numConnections) {
            return PENDING; // pending
        } else if (unknownCount == numConnections) {
        	return UNKNOWN;//unknown
        } else if (inactiveCount == numConnections) {
            return ERROR; // inactive handled like error
        } else {
            // Mixed cases, tried in order, so normal 1, warning 1 and error 1 takes the first rule
            // and gives WARNING.
            if (normalCount > 0 && errorCount > 0) {
                return WARNING; // normal and error are displayed as warning.
            } else if (normalCount > 0 && warningCount > 0) {
                return NORMAL; // ok, so some are normal some are warning. Show
                // these as normal
            } else if (errorCount > 0 && (warningCount > 0 || inactiveCount > 0)) {
                        // Example: error 1 and inactive 1 out of 2 ends here with ERROR.
                        return ERROR; // errors and inactive/warning are handled as error
            } else if (warningCount > 0 && inactiveCount > 0) {
                return WARNING; // some are warning some are inactive. DIsplay
                // as warning.
            } else if (normalCount > 0 && inactiveCount > 0) {
                return NORMAL; // some normal some inactive. Show the normal
                // status
            } else if (errorCount > 0 && inactiveCount > 0) {
            	return ERROR; // error and inactive are handled as error
            }
        }
        // Reached when the mix pairs pending or unknown with another count, e.g. normal 1 and
        // pending 1, since no mixed rule looks at those counts.
        return UNKNOWN;
    }

    /**
     * Returns various statuses based on the set of status's
     * passed back from the connections for the given storage system.
     */
    public String getRemoteStatus() {

        // Tallies exactly as getRemoteState does, but maps the result to connection-status words
        // instead of state words.
        int errorCount = 0;
        int warningCount = 0;
        int normalCount = 0;
        int inactiveCount = 0;
        int totalCount = 0;
        int pendingCount = 0;
        int unknownCount = 0;

        for (HWConnection connection : connections) {
            HAStorageSystemConnInfo[] connInfoArray = connection.getRemoteStorageSystemConnections();
            if (connection instanceof HMCConnection) {
                connInfoArray = ((HMCConnection) connection).getRemoteStorageSystemConnections(name);
            } else if (connection instanceof ZOSConnection) {
                connInfoArray = ((ZOSConnection) connection).getRemoteStorageSystemConnections(name);
            } else if (connection instanceof XIVDirectConnection) {
                XIVDirectConnection xivConn = (XIVDirectConnection) connection;
                totalCount++;

                String status = xivConn.getRemoteState();

                if (status.equalsIgnoreCase(NORMAL)) {
                    normalCount++;
                } else if (status.equalsIgnoreCase(WARNING)) {
                    warningCount++;
                } else if (status.equalsIgnoreCase(INACTIVE)) {
                    inactiveCount++;
                } else if (status.equalsIgnoreCase(PENDING)) {
                    pendingCount++;
                } else if (status.equalsIgnoreCase(UNKNOWN)) {
                	unknownCount++;
                } else {
                    errorCount++;
                }
            }
            for (HAStorageSystemConnInfo connInfo : connInfoArray) {
                totalCount++;
                if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(NORMAL)) {
                    normalCount++;
                } else if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(WARNING)) {
                    warningCount++;
                } else if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(INACTIVE)) {
                    inactiveCount++;
                } else if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(PENDING)) {
                    pendingCount++;
                } else if (ServerConfig.getState(connInfo.getState()).equalsIgnoreCase(UNKNOWN)) {
                	unknownCount++;
	            } else {
                    errorCount++;
                }
            }
        }

        // An empty total gives Unknown before the unanimous checks. Here all-inactive is tested
        // before all-pending, and both warning and inactive unanimity map as in the local status.
        if (totalCount == 0) {
            return UNKNOWN_STATUS;
        } else if (normalCount == totalCount) {
            return CONNECTED_STATUS; // normal
        } else if (errorCount == totalCount) {
            return DISCONNECTED_STATUS; // error
        } else if (warningCount == totalCount) {
            return CONNECTING_STATUS; // warning
        } else if (inactiveCount == totalCount) {
            return DISCONNECTED_STATUS; // inactive - handled as error
        } else if (pendingCount == totalCount) {
            return PENDING_STATUS; //Pending
        } else if (unknownCount == totalCount) {
        	return UNKNOWN_STATUS; //Unknown
        } else {
            // Examples: normal 1 and error 1 gives Degraded; error 2 and warning 1 gives
            // Connecting; error 1 and inactive 1 gives Disconnected.
            if (normalCount > 0 && errorCount > 0) {
                return DEGRADED_STATUS; // normal and error are displayed as
                // degraded.
            } else if (normalCount > 0 && warningCount > 0 && errorCount == 0) {
                return CONNECTING_STATUS; // ok, so some are normal some are
                // warning. Show these as warning
            } else if (errorCount > 0 && normalCount == 0 && (warningCount > 0 || inactiveCount > 0)) {
                if (warningCount == 0) {
                    return DISCONNECTED_STATUS;
                } else {
                    return CONNECTING_STATUS;
                }
            } else if (warningCount > 0 && inactiveCount > 0) {
                return CONNECTING_STATUS; // some are warning some are inactive.
                // DIsplay as warning.
            } else if (normalCount > 0 && inactiveCount > 0) {
                return CONNECTED_STATUS; // some normal some inactive. Show the
                // normal status
            } else if (errorCount > 0 && inactiveCount > 0) {
                return DISCONNECTED_STATUS; // error and inactive are handled as
                // error
            }
        }
        // Reached for mixes that include pending or unknown, e.g. warning 1 and pending 1.
        return UNKNOWN_STATUS;
    }

    /**
     * Returns a long form of the current connection status
     */
    public String getStatusStringLong() {
        return getStatusStringInternal(LONG_DETAIL);
    }

    public String getStatusString() {
        return getStatusStringInternal(SHORT_DETAIL);
    }

    /**
     * Returns one of various values depending on the set of status's passed
     * back from the connections for the given storage system.
     *
     * @param detail value 0 = short description, 1 = detailed description
     */
    private String getStatusStringInternal(int detail) {
        int errorCount = 0;
        int warningCount = 0;
        int normalCount = 0;
        // zosStatus becomes 1 when a ZOS connection is normal and -1 when one falls into the error
        // branch; later ZOS connections overwrite earlier ones. nonZosStatus counts normal
        // connections that are not ZOS.
        int zosStatus = 0;
        int nonZosStatus = 0;
        int inactiveCount = 0;

        for (HWConnection connection : connections) {
            String connectionState = connection.getState(); //for IP connections this is the value.
            if (connection instanceof ZOSConnection) {
                connectionState = ((ZOSConnection) connection).getStorageSystemState(getName());
            } else if (connection instanceof HMCConnection) {
                connectionState = ((HMCConnection) connection).getStorageSystemState(getName());
            }
            // There are no pending or unknown branches here, so those states count as errors,
            // unlike in getStateString.
            if (connectionState.equalsIgnoreCase(NORMAL)) {
                normalCount++;
                if (connection instanceof ZOSConnection) {
                    zosStatus = 1;
                } else {
                    nonZosStatus += 1;
                }
            } else if (connectionState.equalsIgnoreCase(WARNING)) {
                warningCount++;
            } else if (connectionState.equalsIgnoreCase(INACTIVE)) {
                inactiveCount++;
            } else {
                if (connection instanceof ZOSConnection) {
                    zosStatus = -1;
                }
                errorCount++;
            }
        }

        // Checked first so an empty list does not match the normalCount == size test with both at
        // 0.
        if (connections.isEmpty()) {
            return UNKNOWN_STATUS;
        } else if (normalCount == connections.size()) {
            if (detail == SHORT_DETAIL) {
                return CONNECTED_STATUS; // normal
            } else {
                return CONNECTED_STATUS_LONG;
            }
        } else if (errorCount == connections.size()) {
            if (detail == SHORT_DETAIL) {
                return DISCONNECTED_STATUS; // error
            } else {
                return DISCONNECTED_STATUS_LONG;
            }
        } else if (warningCount == connections.size()) {
            if (detail == SHORT_DETAIL) {
                return CONNECTING_STATUS; // warning
            } else {
                return CONNECTING_STATUS_LONG;
            }
        } else if (inactiveCount == connections.size()) {
            if (detail == SHORT_DETAIL) {
                return DISCONNECTED_STATUS; // error
            } else {
                return DISCONNECTED_STATUS_LONG;
            }
        } else {
            // Example: a normal ZOS connection with an IP connection in error gives normal 1 and
            // error 1, so the short form is Degraded and the long form is chosen from zosStatus 1
            // and nonZosStatus 0.
            if (normalCount > 0 && errorCount > 0) {
                if (detail == SHORT_DETAIL) {
                    return DEGRADED_STATUS; // normal and error are displayed as
                    // degraded.
                } else {
                    return getDetailedDegradedStatusMessage(zosStatus, nonZosStatus);
                }
            } else if (normalCount > 0 && warningCount > 0 && errorCount == 0) {
                if (detail == SHORT_DETAIL) {
                    return CONNECTING_STATUS; // ok, so some are normal some are
                    // warning. Show these as warning
                } else {
                    return CONNECTED_CONNECTING_STATUS_LONG;
                }
            } else if (errorCount > 0 && normalCount == 0 && (warningCount > 0 || inactiveCount > 0)) {
                // some are error some are warning. Display as warning if
                // warning are not error
                if (warningCount > 0) {
                    if (detail == SHORT_DETAIL) {
                        return CONNECTING_STATUS;
                    } else {
                        return DISCONNECTED_CONNECTING_STATUS_LONG;
                    }
                } else {
                    if (detail == SHORT_DETAIL) {
                        return DISCONNECTED_STATUS; // errors and inactive
                    } else {
                        return DISCONNECTED_STATUS_LONG;
                    }
                }
            } else if (warningCount > 0 && inactiveCount > 0) {
                if (detail == SHORT_DETAIL) {
                    return CONNECTING_STATUS; // some are warning some are inactive.
                    // DIsplay as warning.
                } else {
                    return CONNECTING_STATUS_LONG;
                }
            } else if (normalCount > 0 && inactiveCount > 0) {
                if (detail == SHORT_DETAIL) {
                    return CONNECTED_STATUS; // some normal some inactive. Show the
                    // normal status
                } else {
                    return CONNECTED_STATUS_LONG;
                }
            } else if (errorCount > 0 && inactiveCount > 0) {
                if (detail == SHORT_DETAIL) {
                    return DISCONNECTED_STATUS; // error and inactive are handled
                    // as error
                } else {
                    return DISCONNECTED_STATUS_LONG;
                }
            }
        }
        return "UNKNOWN";
    }

    /**
     * Returns an appropriate message based on zos connection status.
     */
    private String getDetailedDegradedStatusMessage(int zosStatus, int nonZosStatus) {
        // A failed ZOS connection takes priority. Otherwise a normal ZOS connection with no normal
        // non-ZOS connection means the IP side is down. Every other mix gets the generic message.
        // Example: zosStatus 1, nonZosStatus 0 returns the ZOS-up, IP-down message.
        if (zosStatus == -1){
            return DEGRADED_STATUS_IP_UP_ZOS_DOWN_LONG;
        } else if (zosStatus == 1 && nonZosStatus == 0) {
            return DEGRADED_STATUS_ZOS_UP_IP_DOWN_LONG;
        }
        return DEGRADED_STATUS_IP_UP_IP_DOWN_LONG;
    }

    /**
     * Writes only the stored fields, with no state or status, so no connection is queried.
     */
    public String getXML() {
        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag(STORAGE_SYSTEM_TAG, new String[]{
            "name", name,
            "location", location,
            "type", type,
            "vendor", vendor,
            "nickname", nickname
        }));

        xml.append(XMLUtils.createCloseTag(STORAGE_SYSTEM_TAG));

        return xml.toString();
    }

    /**
     * Like getOverviewAsXML but uses the long status and nests each connection's XML for this
     * system's name, in list order, in place of the PST children.
     */
    public String getDetailsAsXML() {
        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag(STORAGE_SYSTEM_TAG, new String[]{
            "name", name,
            "location", location,
            "type", type,
            "vendor", vendor,
            "state", getStateString(),
            "status", getStatusStringLong(),
            REMOTE_CONNECTION_STATE, getRemoteState(),
            REMOTE_CONNECTION_STATUS, getRemoteStatus(),
            "nickname", nickname,
            "pstCapable", Boolean.toString(isPstCapable()),
            "pstEnabled", Boolean.toString(isPstEnabled())
        }));

        for (HWConnection connection : connections) {
            xml.append(connection.getStorageSystemConnectionXML(name));
        }
        
        if(this instanceof ESSStorageSystem){
            ESSStorageSystem ess = (ESSStorageSystem)this;
            xml.append(XMLUtils.createOpenTag(STORAGE_EXPORTABLE_CONFIGURATION, new String[]{
            	"value",ess.getExportable().getSupportStr(),
            	"name",getName()
            }));
            xml.append(XMLUtils.createCloseTag(STORAGE_EXPORTABLE_CONFIGURATION));
        }
        xml.append(XMLUtils.createCloseTag(STORAGE_SYSTEM_TAG));
        return xml.toString();
    }
    

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * Splits the name on colons and takes the third part only when there are exactly three parts,
     * e.g. "A:B:C" gives "C" while "A:B" is returned whole.
     */
    public String getDeviceName() {
        String name = getName();
        String[] parts = name.split(":");
        if (parts.length != 3) {
            return name;
        }
        return parts[2];
    }

    public String getType() {
        return type;
    }

    /**
     * SVC and XIV types map to their device-specific constants, and every other type is reported
     * as "ESS".
     */
    public String getGeneralType() {
        if (SVCUtils.isSVCDeviceType(type)) {
            return SVCECConstants.deviceSpecificTypeConstant();
        } else if (XIVUtils.isXIVStorageSystemType(type)) {
            return XIVECConstants.deviceSpecificTypeConstant();
        } else {
            return "ESS";
        }
    }

 
    public String getSubsystemType() {
        return subsystemType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String _location) {
        location = _location;
    }

    /**
     * Copies into a list and sorts by natural String order, which is case-sensitive; the input
     * array itself is not reordered.
     */
    private String[] sortSubsystems(String[] subsystems) {
        ArrayList<String> subsystemList = new ArrayList<String>(subsystems.length);

        for (String id : subsystems) {
            subsystemList.add(id);
        }

        Collections.sort(subsystemList);

        return subsystemList.toArray(new String[subsystemList.size()]);
    }

    /**
     * Fetches subsystem IDs for this system and returns them sorted.
     */
    public String[] getSubsystems() {
        log.entry("getSubsystems()");
        String[] subsystems = StorageDeviceHandler.getSubsystems(this).getElementIDs();
        log.exit("getSubsystems()");
        return sortSubsystems(subsystems);
    }

    /**
     * Looks up by this system's name and a session instead of by the object, then sorts the same
     * way.
     */
    public String[] getSubsystems(String sessionName) {
        log.entry("getSubsystems(String)");
        HWQueryResult result = StorageDeviceHandler.getSubsystems(this.name, sessionName);
        String[] subsystems = result.getElementIDs();
        log.exit("getSubsystems(String)");
        return sortSubsystems(subsystems);
    }

    /**
     * Fetches, filters by parity, then renders; subsystemsToXML sorts again, so the output order
     * does not depend on the filter.
     */
    public String getSubsystemsAsXML(Filter.LSS_TO_RETURN lssToQuery) {
        log.entry("getSubsystemsAsXML()");
        String[] subsystems = getSubsystems();
        subsystems = filterSubsystemsByLSSTORETURN(subsystems, lssToQuery);
        log.exit("getSubsystemsAsXML()");
        return subsystemsToXML(subsystems);
    }
    
    /**
     * This method will filter the LSSs passed in, based on the filter.
     * It will return an array of odd LSS's or even LSSs depending on the lssToQuery value.
     * If the returning array size is 0 the incoming subsystems array will be returned.
     * @param subsystems an array of subsystems that will be searched
     * @param lssToQuery EVEN or ODD; if null or ALL the incoming subsystems array is returned unfiltered.
     * @return the even or odd LSSs, else the incoming subsystems array.
     */
    public String[] filterSubsystemsByLSSTORETURN(String[] subsystems, Filter.LSS_TO_RETURN lssToQuery){
        log.entry("filterSubsystemsByLSSTORETURN");
        ArrayList<String> filteredSubSystems = new ArrayList<String>();
        
        // Null or ALL returns the same array instance, unfiltered.
        if(lssToQuery == null || lssToQuery == Filter.LSS_TO_RETURN.ALL){
            return subsystems;  //don't filter at all
        }
        
        if(lssToQuery == Filter.LSS_TO_RETURN.EVEN){
            for (String subsystem: subsystems) {
                // IDs classified as ALL, whose suffix is not hex, are dropped by both the even and
                // the odd branch.
                if(isLSSEvenOrOddLSS(subsystem) == Filter.LSS_TO_RETURN.EVEN){
                    filteredSubSystems.add(subsystem);
                }
            }
        } else{
            for (String subsystem: subsystems) {
                if(isLSSEvenOrOddLSS(subsystem) == Filter.LSS_TO_RETURN.ODD){
                    filteredSubSystems.add(subsystem);
                }
            }
        }
        
        // Falls back to the full input rather than an empty array, e.g. asking for ODD from IDs
        // ending "10" and "12" returns both.
        if (filteredSubSystems.isEmpty()){
            return subsystems;
        }
        return filteredSubSystems.toArray(new String[filteredSubSystems.size()]);
    }
    
    /**
     * This method will determine whether the LSS name is an even or odd LSS.
     * returning an Filter.LSS_TO_RETURN.EVEN or ODD.
     * If for some reason the passed in lss is not valid LSS_TO_RETURN.ALL will be sent
     * back indicating that the caller should not consider this to be an even or odd LSS.
     * @param lss the lss name
     * @return LSS_TO_RETURN.EVEN, ODD or else ALL for a non LSS value passed in.
     */
    public static Filter.LSS_TO_RETURN isLSSEvenOrOddLSS(String lss){
        // Parses the last two characters as hex: "0A" is 10 and EVEN, "1F" is 31 and ODD, and a
        // suffix that is not hex throws NumberFormatException and maps to ALL.
        String lssNumStr;
        int lssInt;
        try{
            lssNumStr = lss.substring(lss.length() - 2, lss.length());
            lssInt = Integer.valueOf(lssNumStr, 16);  //into an int.
            if((lssInt % 2) == 0){
                return Filter.LSS_TO_RETURN.EVEN;
            } else{
                return Filter.LSS_TO_RETURN.ODD;
            }
        } catch(NumberFormatException e){
               //It's "ALL" because we don't know what it is.
            return Filter.LSS_TO_RETURN.ALL;  
        }      
    }

    public String getSubsystemsAsXML(String sessionName) {
        log.entry("getSubsystemsAsXML(String)");
        String[] subsystems = getSubsystems(sessionName);
        log.exit("getSubsystemsAsXML(String)");
        return subsystemsToXML(subsystems);
    }

    /**
     * Writes one LSS element per subsystem ID in sorted order, adding a nickname attribute when a
     * pool name is found.
     */
    public String subsystemsToXML(String[] subsystems) {
        String METHOD = "subsystemsToXML";
        log.entry("subsystemsToXML");
        String[] values;
        String possiblePoolName;
        subsystems = sortSubsystems(subsystems);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < subsystems.length; i++) {
            String subsystemID = subsystems[i];
            // Queries the cache with the ID followed by a wildcard and inspects only the first
            // hit; its nickname is used only when that element's specific type is the XIV type.
            List<Object> list = CacheManager.queryForAll("element:" + subsystemID + ".*");
            values = null;
            possiblePoolName = null;
            if (!list.isEmpty()) {
                //Element is cached, grab the Elements name
                Object o = list.iterator().next();
                if (o instanceof Element) {
                    Element e = (Element)o;
                    if (e.getSpecificType().equals(XIVECConstants.deviceSpecificTypeConstant())) {
                        possiblePoolName = e.getNickname();
                    }
                } 
            } 
            
            // The element source is consulted only for XIV entities still lacking a nickname;
            // other IDs get the name attribute alone.
            if (possiblePoolName == null && XIVUtils.isXIVEntity(subsystemID)) {
                //No element cached for this subsytem, go find it.
                log.debug(METHOD, "Element was not in the cahce. Looking up in EC. "+ subsystemID);
                Element e = StorageDeviceHandler.getSpecificElementFromEC(subsystemID);
                possiblePoolName = e.getNickname();
            } 
            
            
            if (possiblePoolName != null) {
                values = new String[]{"name", subsystemID, "nickname", possiblePoolName};
            } else {
                values = new String[]{"name", subsystemID};
            }
            
            text.append(XMLUtils.createOpenTag("LSS", values));
            log.debug(METHOD, "subsystems[i] = " + subsystemID);
            // A newline character follows each element so entries appear one per line.
            text.append(XMLUtils.createCloseTag("LSS")).append('\n');
        }
        log.exit("subsystemsToXML(String[]");
        return text.toString();
    }

    /**
     * Delegates to StorageDeviceHandler by subsystem ID alone; the overload below also passes this
     * system's name and a session.
     */
    public HWRawQueryResult getVolumesInSubsystem(String subsystemid) {
        HWRawQueryResult result = StorageDeviceHandler.getVolumes(subsystemid);
        return result;
    }

    public HWRawQueryResult getVolume(String volumeID) {
        return StorageDeviceHandler.getVolume(volumeID);
    }

    public HWRawQueryResult getVolumesInSubsystem(String subsystemid, String session) {
        HWRawQueryResult result = StorageDeviceHandler.getVolumes(this.name, subsystemid, session);
        return result;
    }

    public String getVolumesInSubsystemAsXML(String subsystemid, Locale locale) {
        HWRawQueryResult result = getVolumesInSubsystem(subsystemid);
        return buildVolumeXMLFromQueryResult(result, locale);
    }

    public String getVolumeAsXML(String volID, Locale locale) {
        HWRawQueryResult result = getVolume(volID);
        return buildVolumeXMLFromQueryResult(result, locale);
    }

    /**
     * A failed query yields an empty string, not an error. Each volume's XML is followed by the
     * platform line separator.
     */
    private String buildVolumeXMLFromQueryResult(HWRawQueryResult result, Locale locale) {
        StringBuffer xml = new StringBuffer();
        if (result.isSuccessful()) {
            Volume[] volumes = Volume.getVolumesFromElements(result.getElements());
            for (int i = 0; i < volumes.length; i++) {
                xml.append(volumes[i].getAsXML(locale)).append(System.getProperty("line.separator"));
            }
        }
        return xml.toString();
    }

    /**
     * An overload, not an override: it compares names case-sensitively and is picked only when the
     * argument's static type is StorageSystem; collections call equals(Object).
     */
    public boolean equals(StorageSystem storageSystem) {
        if (this.name.equals(storageSystem.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test alone already rejects null.
        if (o != null && o instanceof StorageSystem) {
            StorageSystem that = (StorageSystem) o;
            return this.getName().equalsIgnoreCase(that.getName());
        }
        return false;
    }

    /**
     * Hashes the name without regard to case, matching equals(Object).
     */
    @Override
    public int hashCode() {
        // Locale.ROOT keeps the lowercase form independent of the default locale, so equal names
        // hash alike on every platform.
        return getName().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public int compareTo(StorageSystem o) {
        // Compares exact names, so names differing only in case sort apart even though
        // equals(Object) treats them as equal.
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        // Builds a tab-indented multi-line summary. It computes local and remote state, so each
        // call queries every connection.
        StringBuffer text = new StringBuffer();

        text.append("\t").append("Storage System: ").append(getName()).append(newline);
        text.append("\t").append("General Type: ").append(getGeneralType()).append(newline);
        text.append("\t").append("Location: ").append(getLocation()).append(newline);
        text.append("\t").append("Local State: ").append(getStateString()).append(newline);
        text.append("\t").append("Remote State: ").append(getRemoteState()).append(newline);
        text.append("\t").append("Connections: ").append(newline);
        if (connections != null && connections.size() > 0) {
            for (HWConnection connection : connections) {
                text.append("\t\t").append(connection.getName()).append(newline);
            }
        } else {
            text.append("\t\t").append("No connections").append(newline);
        }
        return text.toString();
    }

    /**
     * False without PST data; otherwise whatever the attached data reports.
     */
    public boolean isPstCapable() {
        if (this.pstCopierSrcData == null) {
            return false;
        } else {
            return this.pstCopierSrcData.getPstCapable();
        }
    }

    public boolean isPstEnabled() {
        if (this.pstCopierSrcData == null) {
            return false;
        } else {
            return this.pstCopierSrcData.getPstEnabled();
        }
    }

    public void setPstCapable(boolean pstCapable) {
        if (this.pstCopierSrcData != null) {
            this.pstCopierSrcData.setPstCapable(pstCapable);
        }
    }

    public void setPstEnabled(boolean pstEnabled) {
        if (this.pstCopierSrcData != null) {
            this.pstCopierSrcData.setPstEnabled(pstEnabled);
        }
    }

    /**
     * "Inactive" stands for no PST data; setPstConnectionStatus treats the same word as a request
     * to clear the data.
     */
    public String getPstConnectionStatus() {
        if (this.pstCopierSrcData == null) {
            return "Inactive";
        } else {
            return pstCopierSrcData.getConnectionStatus();
        }
    }

    /**
     * Ignored when no data is attached. Otherwise newConnectionStatus must be non-null, because
     * equals is called on it.
     */
    public void setPstConnectionStatus(String newConnectionStatus) {
        if (this.pstCopierSrcData != null) {
            if (newConnectionStatus.equals("Inactive")) {
                this.pstCopierSrcData.clearData();
            } else {
                this.pstCopierSrcData.setConnectionStatus(newConnectionStatus);
            }
        }
    }

    /**
     * Replaces the connection status, target count, target results and connection message
     * together; does nothing when no PST data is attached.
     */
    public void pstConnectionBulkUpdate(String newStatus, int newTargets, Collection<PSTCopierXferResult> newTargetResults, String newConnMsgID, String[] newConnMsgInserts) {
        if (this.pstCopierSrcData != null) {
            pstCopierSrcData.setConnectionStatus(newStatus);
            pstCopierSrcData.setNumTargets(newTargets);
            pstCopierSrcData.setNewTargetResults(newTargetResults);
            pstCopierSrcData.setConnectionStatusMessageID(newConnMsgID);
            pstCopierSrcData.setConnectionStatusMessageInserts(newConnMsgInserts);
        }
    }

    public void clearPSTData() {
        if (this.pstCopierSrcData != null) {
            this.pstCopierSrcData.clearData();
        }
    }

    /**
     * The first call stores the caller's object itself, so the two share it from then on. Later
     * calls copy the flags and connection fields into the existing object, which needs a non-null
     * sourceData.
     */
    public void setPSTConnectionData(PSTCopierSourceData sourceData) {
        if (this.pstCopierSrcData == null) {
            this.pstCopierSrcData = sourceData;
        } else {
            setPstCapable(sourceData.getPstCapable());
            setPstEnabled(sourceData.getPstEnabled());
            pstConnectionBulkUpdate(sourceData.getConnectionStatus(),
                    sourceData.getNumTargets(),
                    sourceData.getTargetResults(),
                    sourceData.getConnectionStatusMessageID(),
                    sourceData.getConnectionStatusMessageInserts());
        }
    }

    /**
     * Adds to the existing set instead of replacing it; names already present are not duplicated.
     */
    public void addFeatures(Set<String> features) {
        this.features.addAll(features);
    }

    /**
     * Exact, case-sensitive lookup in the feature set.
     */
    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }
}
