/*
 * Wraps one replication session for the GUI servlets and renders it as XML fragments and as JSON.
 * The session view lives in rmsession, which starts as a SessionOverview and is replaced by a
 * SessionInfo once a details query through the SessionHandler is accepted; methods that need
 * details call verifySessionDetails and then hasDetails before they cast. Rendering methods build
 * on each other: the session open tag, operational status, sequences and their progress, GM master
 * information with RPO graphs, pair tables cached in CachedTableManager, snapshot groups and copy
 * set rows. State shared between calls includes the cached status text, the cached command list,
 * pair state counts tied to one table key, and a flag that lets a Session queue one background
 * details refresh. getFilter loads a Filter class by reflection to list the storage compatible
 * with a role.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.command.RestoreSnapGroupCommand;
import com.ibm.csm.common.command.SnapGroupCommand;
import com.ibm.csm.common.connections.ZOSIdentifier;
import com.ibm.csm.common.connections.ZOSSysplex;
import com.ibm.csm.common.connections.ZOSSystem;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.RPOHistory;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MM_4SiteRules;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.progress.CopyProgress;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.progress.TimeEstimate;
import com.ibm.csm.common.progress.UnknownProgress;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.serializable.SerializeException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.ElementIDUtils;
import com.ibm.replication.util.json.Obj2Json;
import com.ibm.storage.csm.gui.filter.FCFilter;
import com.ibm.storage.csm.gui.filter.Filter;
import com.ibm.storage.csm.gui.filter.MMFilter;
import com.ibm.storage.csm.gui.filter.SGCFilter;
import com.ibm.storage.csm.gui.filter.SnapFilter;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.PairsTable;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.tasks.QuerySessionDetails;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Represents a replication session and provides access to its overview and details, rendered as XML or JSON.
 *
 */
public class Session implements SessionConstants, Serializable {
    public static final long serialVersionUID = 0x2;
    /**
     * Per-state pair counts built by getPairInformation while it fills a pairs table, keyed by
     * lower-case state name with each count held as a decimal string, for example "prepared"
     * mapped to "2". Being transient it is not serialized, and a null value makes the next pair
     * request rebuild its table instead of reusing a cached one.
     */
    private transient Hashtable<String, String> stateCounts = null;
    /**
     * Key of the pairs table whose pair states are counted in stateCounts.
     */
    private transient String stateCountsKey = null;
    /**
     * The current view of the session. It begins as the overview passed to the constructor and is
     * replaced only by refreshSessionDetails, so its runtime type tells whether details are
     * loaded; hasDetails and getDetails test exactly that, and every accessor below reads from it.
     */
    private SessionOverview rmsession = null;
    /**
     * Source of every details, pair, sequence and snapshot query made by this class. It is
     * transient, so it is not written when a Session is serialized and holds null in a
     * deserialized copy.
     */
    private transient SessionHandler handler = null;
    /**
     * Command list fetched once by getSessionCommands from rmsession and reused on every later
     * call; replacing rmsession with fresh details does not reset it.
     */
    private UserCommand[] availableActions = null;

    /**
     * Filter classes are loaded by name as this prefix, an optional storage type, the upper-cased
     * base copy type and FILTER_NAME; storage type SVC with copy type MM gives
     * com.ibm.storage.csm.gui.filter.SVCMMFilter.
     */
    private static final String FILTER_PACKAGE = "com.ibm.storage.csm.gui.filter.";
    private static final String FILTER_NAME = "Filter";

    /**
     * Platform line separator, used between the parts of the pair table response and inside its
     * details column.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    private static final String NOT_APPLICABLE = "n/a";

    /**
     * Set just before a background QuerySessionDetails task is queued by getSequencesXMLTags or
     * getBackupXMLTags. This class only ever sets it to true, so each Session instance queues at
     * most one such task over its lifetime.
     */
    private boolean querying = false;
    /**
     * Base date of the overview, assigned only in the constructor. The staleness checks compare it
     * with the clock: a value in the future, or one more than 60000 ms in the past, counts as
     * stale.
     */
    private Date timeStamp;
    /**
     * Display text of the status, filled on the first getSessionStatus call; replacing rmsession
     * afterwards does not clear it, so the first text keeps being returned.
     */
    private String statusString = null;
    /**
     * Snapshot details by snap group name, consulted by getSnapshotInfo before the handler is
     * asked; verifySessionDetails recreates it empty whenever details have to be fetched.
     */
    private Hashtable<String, SnapshotInfo> snapshotInfoTable = null;

    private static Logger log = LoggerFactory.getLogger("ServletLogger", Session.class);

    /**
     * Constructs a Session object using the supplied SessionOverview object.
     * @param session
     * @param handler
     *            is the opject to save the SessionHandler which corresponds to this session object
     */
    public Session(SessionOverview session, SessionHandler handler) {
        rmsession = session;
        this.handler = handler;
        // timeStamp is taken from the overview only when an overview is given; otherwise it stays
        // null.
        if (session != null) {
            timeStamp = session.getBaseDate();
        }
        // The assertion is evaluated only when the JVM runs with assertions enabled; all accessors
        // below dereference rmsession, so a non-null overview is a precondition in either case.
        assert (rmsession != null);
        snapshotInfoTable = new Hashtable<String, SnapshotInfo>();
    }

    /**
     * Gets the grouping(e.g., copyset or snap group) of this session
     * @return Returns a String corresponding to a grouping(e.g., copyset or snap group) of this session if any, <code>null</code> otherwise
     */
    public String getGrouping() {
        // Only sessions holding snap group information have a grouping: the pool element's ID is
        // returned, and null when the pool element is absent or the session is of another kind.
        if (rmsession instanceof SessionSnapGroupsInfo) {
            SessionSnapGroupsInfo ssgi = (SessionSnapGroupsInfo) rmsession;
            Element e = ssgi.getPoolElement();
            if (e != null) {
                return e.getElementID();
            }
        }
        return null;
    }

    /**
     * Returns <code>true</code> if this session consists of copysets, <code>false</code> otherwise.
     * @return Returns <code>true</code> if this session consists of copysets, <code>false</code> otherwise.
     */
    public boolean hasCopysets() {
        if (rmsession.getNumCopysets() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a Date object indicating the timestamp when this session's details were last updated.
     * @return Returns a Date object indicating the timestamp when this session's details were last updated.
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

    /**
     * Gets the unique name given to this session.
     * @return Returns the unique name given to this session.
     */
    public String getSessionName() {
        return rmsession.getSessionName();
    }

    public String getHyperswapStatus() {
        return rmsession.getHyperswapStatus();
    }

    /**
     * Gets the group name this session is associated to.
     * @return Returns <code>null</code> if session is not associated to a group, otherwise the group name is returned.
     */
    public String getSessionGroupName() {
        return rmsession.getGroup();
    }

    /**
     * Gets the high-level status of this session.
     * 
     * @return Returns a String that symbolizes the status of this session.
     */
    public String getSessionStatus() {
        // The numeric status is converted to text once and cached; later calls return the cached
        // text even if rmsession has since been replaced.
        if (statusString == null) {
            int status = rmsession.getStatus();
            statusString = rmsession.getStatusStr(status);
        }
        return statusString;
    }

    /**
     * Gets the UCS session type.
     * 
     * @return Returns a String (e.g. MM) that represents the UCS type of this session.
     */
    public String getSessionType() {
        // Null when the copy rules are absent. getSessionXMLOpenTag, equals and, when no option is
        // set, getZOSAssociationName call equals on this value, so those paths require copy rules.
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getType();
        }
        return null;
    }

    /**
     * Get the copy rules for this session.
     * 
     * @return Returns the copy rules for this session.
     * @see CopyRules
     */
    public CopyRules getCopyRules() {
        return rmsession.getCopyRules();
    }

    /**
     * Gets the specific RM session type.
     * 
     * @return Returns a String that represents the specific RM session type.
     */
    public String getSessionSpecificType() {
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getName();
        }
        return null;
    }

    /**
     * Gets the short name of this session
     * @return Returns a short name of this session
     */
    public String getSessionShortName() {
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getShortName();
        }
        return null;
    }

    /**
     * Gets the state of this session.
     * 
     * @return Returns the state of this session.
     */
    public String getSessionState() {
        return rmsession.getState();
    }

    /**
     * Gets a list of the supported HW device types by this session.
     * 
     * @return a String[] that represents a list of the supported HW device types by this session.
     */
    public String[] getSupportedHW() {
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getSupportedHW();
        }
        // An empty array rather than null lets getSessionXMLOpenTag loop over the result without a
        // check.
        return new String[0];
    }

    /**
     * Returns <code>true</code> if all copy sets in the session are in a recoverable state, <code>false</code> otherwise.
     * @return Returns <code>true</code> if all copy sets in the session are in a recoverable state, <code>false</code> otherwise.
     */
    public boolean isRecoverable() {
        return rmsession.isRecoverable();
    }

    /**
     * Returns <code>true</code> if there are transitional copy sets.
     * @return Returns <code>true</code> if there are transitional copy sets.
     */
    public boolean isTransitioning() {
        return rmsession.isTransitioning();
    }

    /**
     * Gets the number of copy sets managed by this session
     * @return Returns the number of copy sets managed by this session
     */
    public int getNumCopySets() {
        return rmsession.getNumCopysets();
    }

    /**
     * Gets an optional description of this session( if provided when created)
     * @return Returns an optional description of this session
     */
    public String getDescription() {
        return rmsession.getDescription();
    }

    /**
     * Gets the progress of all the sequences in a Session.
     * @return The progress of all the sequences in a Session, if any, <code>null</code> otherwise
     */
    private Progress[] getSessionProgress() {
        return rmsession.getProgress();
    }

    /**
     * Verifies if there are any details about this session. If there is no information retrieved on this session, it queries for the
     * detailed characteristics of this session.
     */
    private void verifySessionDetails() {
        // Details are present once rmsession has been replaced by a SessionInfo. A failed refresh
        // leaves the overview, so callers check hasDetails() before they cast rmsession.
        if (rmsession instanceof SessionInfo) {
            return;
        }
        // The snapshot cache is emptied together with each details fetch, so snapshot entries
        // start over alongside the newly requested details.
        snapshotInfoTable = new Hashtable<String, SnapshotInfo>();
        refreshSessionDetails();
    }

    /**
     * Queries for the detailed characteristics of this session and replaces any cached details about this session.
     */
    public void refreshSessionDetails() {
        // Not forced: the handler's query path decides whether an earlier result may be returned
        // instead of a new one.
        refreshSessionDetails(false);
    }

    /**
     * Queries for the detailed characteristics of this session and replaces any cached details about this session.
     * @param force
     *            A boolean indicating whether this details for this session should be forcefully refreshed (true) or defer to the query
     *            mechanism for conditions of deferral.
     */
    public void refreshSessionDetails(boolean force) {
        // get session and its details.
        SessionInfo updatedInfo = handler.queryForSessionDetails(this);
        // A forced refresh asks the handler to update the details by session name; otherwise
        // queryForSessionDetails is called with this session.
        if (force) {
            updatedInfo = handler.updateSessionDetails(getSessionName());
        } else {
            updatedInfo = handler.queryForSessionDetails(this);
        }
        // update the session
        if ((updatedInfo != null) && ((updatedInfo.isSuccessful()) || ("IWNR1598E".equals(updatedInfo.getMsgKey())))) {
            // The new details are kept when the result is successful or carries message key
            // IWNR1598E, the same key getFilter accepts. Any other outcome keeps the previous
            // view, which may still be only an overview, so callers must check hasDetails
            // afterwards.
            rmsession = updatedInfo;
        } else {
            // updatedInfo may be null at this point; string concatenation then logs it as "null".
            log.error("refreshSessionDetails", "Failed the query for the session information: " + updatedInfo);
        }
    }

    /**
     * Gets the query results for this session as an XML document
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @return the query results for this session as an XML document, or <code>null</code> if the session details could not be retrieved
     */
    public synchronized String getDetailsAsXML(ClientProcessor client) {
        log.entry("getDetailsAsXML<" + rmsession.getSessionName() + ">");
        // Loads details when only the overview is held; a failed query leaves the overview in
        // place, and the check below then returns null.
        verifySessionDetails();
        if (!hasDetails()) {
            return null;
        }

        // Output order: session open tag, one operationalStatus per status message, then for snap
        // group sessions the cg, pool and snapGroups elements, then remote cg and pool elements,
        // the SVC hwcg element, backups for Safeguarded Copy sessions, sequences, actions, the
        // closing session tag and finally the JSON description.
        StringBuilder buf = new StringBuilder();
        buf.append(getSessionXMLOpenTag(client)).append('\n');
        SessionInfo sessinfo = (SessionInfo) rmsession;
        Collection<StatusMessage> opStatusCol = sessinfo.getStatusMessages();
        for (StatusMessage message : opStatusCol) {
            buf.append(getOperationalStatusXML(message, client));

        }

        // Snap group sessions always get a cg and a pool element, each with an empty name
        // attribute when the consistency group or pool is absent.
        if (sessinfo instanceof SessionSnapGroupsInfo) {
            SessionSnapGroupsInfo snapInfo = (SessionSnapGroupsInfo) sessinfo;
            // add consistency group information
            XIVConsistencyGroup xivCG = snapInfo.getConsistencyGroup();
            String cgName = null;
            if (xivCG != null) {
                cgName = xivCG.getCGroupName();
            }
            buf.append(buildElementWithSingleAttribute("cg", "name", cgName));
            // add pool information
            Element pool = snapInfo.getPoolElement();
            String poolName = null;
            if (pool != null) {
                poolName = pool.getNickname();
            }
            buf.append(buildElementWithSingleAttribute("pool", "name", poolName));
            // Add information about groups and their available commands
            buf.append(getSnapGroups(snapInfo, client));
        }
        // Remote Failover/Failback sessions reuse the cg and pool tag names for the H1 values and
        // add h2cg and h2pool for H2; each element appears only when its attribute is set in the
        // details.
        if (isXIVRemoteSessionType()) {
            SessionAttributes.Value h1CG = sessinfo.getAttribute(SessionAttributes.Attribute.h1CG);
            SessionAttributes.Value h1Pool = sessinfo.getAttribute(SessionAttributes.Attribute.h1Pool);
            SessionAttributes.Value h2CG = sessinfo.getAttribute(SessionAttributes.Attribute.h2CG);
            SessionAttributes.Value h2Pool = sessinfo.getAttribute(SessionAttributes.Attribute.h2Pool);
            if (h1CG != null) {
                buf.append(buildElementWithSingleAttribute("cg", "name", h1CG.toString()));
            }
            if (h1Pool != null) {
                buf.append(buildElementWithSingleAttribute("pool", "name", h1Pool.toString()));
            }
            if (h2CG != null) {
                buf.append(buildElementWithSingleAttribute("h2cg", "name", h2CG.toString()));
            }
            if (h2Pool != null) {
                buf.append(buildElementWithSingleAttribute("h2pool", "name", h2Pool.toString()));
            }
        }
        // SVC sessions add an hwcg element only when the hardware consistency group attribute is
        // set.
        if (isSVCSessionType()) {
            SessionAttributes.Value hwCG = sessinfo.getAttribute(SessionAttributes.Attribute.hwCG);
            if (hwCG != null) {
                buf.append(buildElementWithSingleAttribute("hwcg", "name", hwCG.toString()));
            }
        }
        // isSafeGuardSessionType casts rmsession to SessionInfo, which holds here because
        // hasDetails was checked at the top of this method.
        if (isSafeGuardSessionType()) {
            buf.append(getBackupXMLTags(client));
        }

        buf.append(getSequencesXMLTags(client));
        buf.append(getAllOperationsAsXML(client));
        buf.append(XMLUtils.createCloseTag("session")).append('\n');
        // The JSON description is appended after the closing session tag, so it sits outside the
        // session element.
        buf.append(getSessionJSONDescription(sessinfo));
        log.exit("getDetailsAsXML<" + getSessionName() + ">");
        return buf.toString();
    }

    private String getSessionJSONDescription(SessionInfo sessinfo) {
        // Absent details contribute nothing rather than the text "null".
        if (sessinfo == null) {
            return "";
        }
        return sessinfo.getJSONDescription();
    }

    /**
     * Gets the Z/OS System or Sysplex name if defined
     * @return Returns the Z/OS System or Sysplex name, <code>null</code> otherwise
     */
    public String getZOSAssociationName(String seqName) {
        // Option keys are a base name plus the optional sequence suffix; for seqName "H1-H2" they
        // become "ZOSSysplexOrSystemNameH1-H2" and "HYPERSWAPH1-H2". The copy rules are
        // dereferenced without a check and must be present.
        Hashtable<String, Options> options = rmsession.getCopyRules().getOptions();
        String sysplexAssocString = "ZOSSysplexOrSystemName";
        String hyperSwapOptString = "HYPERSWAP";
        if (seqName != null) {
            sysplexAssocString = sysplexAssocString + seqName;
            hyperSwapOptString = hyperSwapOptString + seqName;
        }
        // Without an association option the result is null, whatever the freeze and HyperSwap
        // options hold.
        ZOSSysplexOrSystemName zosAssoc = (ZOSSysplexOrSystemName) options.get(sysplexAssocString);
        String associationName = null;
        if (zosAssoc != null) {
            // Defaults before the role pair scan: the unsuffixed Hardened Freeze option and the
            // HyperSwap option with the same suffix as the association.
            ZOSHardenedFreezeOption zosHardenedFreeze = (ZOSHardenedFreezeOption) options.get("Hardened Freeze");
            HyperswapOptions hyperswap = (HyperswapOptions) options.get(hyperSwapOptString);
            // For these multi-target rules the defaults are replaced by the options of one role
            // pair from the list below: the first pair with either option set, or, when none is
            // set, the "H1-H4" pair, because the loop leaves the last pair's values in place.
            if ((rmsession.getCopyRules() instanceof MT_MM_MMRules) || (rmsession.getCopyRules() instanceof MT_MM_MM_4SiteRules)) {
                // Go through the role pairs and stop at the first one with Hardened Freeze or HyperSwap set
                String[] sequences = new String[] {"H1-H2", "H1-H3", "H2-H3", "H3-H4", "H1-H4"};
                for (String sequenceName : sequences) {
                    // check PPRCFreeze (Hardened Freeze in GUI) option for the 'sequence' in check
                    zosHardenedFreeze = (ZOSHardenedFreezeOption) options.get("Hardened Freeze" + sequenceName);
                    hyperswap = (HyperswapOptions) options.get("HYPERSWAP" + sequenceName);
                    if (((zosHardenedFreeze == null) || (!zosHardenedFreeze.isSet()))
                            && ((hyperswap == null) || (!hyperswap.isSet()))) {
                        continue;
                    } else {
                        // break out once the option has been found
                        break;
                    }
                }
            }

            // The association is reported when either option is set or the session type is "HSIB";
            // sysplex PLEX1 gives "SYSPLEX:PLEX1", a system gives "SYSTEM:" plus its name, and an
            // option naming neither gives "NoAssociation".
            if (((zosHardenedFreeze != null) && (zosHardenedFreeze.isSet()))
                    || ((hyperswap != null) && (hyperswap.isSet()))
                    || this.getSessionType().equals("HSIB")) {
                if (zosAssoc.isSysplex()) {
                    associationName = "SYSPLEX:" + zosAssoc.getSysplexName();
                } else if (zosAssoc.isSystem()) { // system has to be checked explicitly
                    associationName = "SYSTEM:" + zosAssoc.getSystemName();
                } else {
                    associationName = "NoAssociation";
                }
            }
        }

        return associationName;
    }

    public ZOSIdentifier getZosAssociation(String sequenceName) {
        Hashtable<String, Options> options = rmsession.getCopyRules().getOptions();
        ZOSSysplexOrSystemName zosAssoc = null;
        // A null sequence name selects the session-wide option; a name selects the per-role-pair
        // option, for example "ZOSSysplexOrSystemNameH1-H2".
        if (sequenceName == null) {
            zosAssoc = (ZOSSysplexOrSystemName) options.get("ZOSSysplexOrSystemName");
        } else {
            zosAssoc = (ZOSSysplexOrSystemName) options.get("ZOSSysplexOrSystemName" + sequenceName);
        }
        // Null is returned when the option is absent or names neither a sysplex nor a system; a
        // system identifier is built with -1 as its second argument.
        if (zosAssoc != null) {
            if (zosAssoc.isSysplex()) {
                return new ZOSSysplex(zosAssoc.getSysplexName());
            } else if (zosAssoc.isSystem()) {
                return new ZOSSystem(zosAssoc.getSystemName(), -1);
            }
        }
        return null;
    }

    private String buildElementWithSingleAttribute(String elementName, String attribute, String value) {
        // A null value is written as an empty attribute, so the element is always emitted, for
        // example a cg element with name="" when no consistency group exists.
        String str = XMLUtils.createOpenTag(elementName, new String[] {attribute, value != null ? value : ""})
                + XMLUtils.createCloseTag(elementName);
        return str;
    }

    private boolean isXIVRemoteSessionType() {
        CopyRules rules = rmsession.getCopyRules();
        if (rules == null) {
            return false;
        }
        String name = rules.getName();
        // Matched by exact copy rule name; any other name counts as not remote, and absent copy
        // rules give false.
        return ("Metro Mirror Failover/Failback".equals(name) || "Global Mirror Failover/Failback".equals(name));
    }

    private boolean isSVCSessionType() {
        return rmsession.containsSVCCopySets();
    }

    private boolean isSafeGuardSessionType() {
        // Casts rmsession, so it may only be called once hasDetails is true; the copy rules and
        // their name must also be non-null because equals is called on the name.
        SessionInfo sessinfo = (SessionInfo) rmsession;
        return (sessinfo.getCopyRules().getName().equals("Safeguarded Copy"));
    }

    private String getCandidateSnapGroupString(Collection<XIVSnapGroup> groups) {
        log.debug("getCandidateSnapGroupString", "Size of groups is: " + groups.size());
        StringBuilder candidateString = null;
        // Each name is followed by "|", including the last: groups a and b give "a|b|", and an
        // empty collection gives "". The collection itself must not be null because size is called
        // first.
        if (groups.size() > 0) {
            candidateString = new StringBuilder();
            for (XIVSnapGroup group : groups) {
                candidateString.append(group.getName()).append("|");
            }
        }
        if (candidateString == null) {
            return "";
        } else {
            return candidateString.toString();
        }

    }

    public String getSnapGroups(SessionSnapGroupsInfo info, ClientProcessor client) {
        // add the available snapshot groups from the session info
        Collection<XIVSnapGroup> snapGroups = info.getSnapGroups();
        StringBuilder buf = new StringBuilder();
        // One snapGroup element per group, each holding one action element for every command
        // currently available on that group.
        buf.append(XMLUtils.createOpenTag("snapGroups"));

        for (XIVSnapGroup group : snapGroups) {
            // The timestamp is formatted for the client's locale, deletionPriority is written as
            // its integer value, and restoreMaster tells whether the session lists this group as a
            // restore candidate.
            buf.append(XMLUtils.createOpenTag("snapGroup",
                    new String[] {"name", group.getName(), "timestamp", MessageProvider.getFormattedDate(client.getLocale(), group
                            .getTimestamp()), "deletionPriority", Integer.toString(group.getDeletionPriority().toInt()),
                            "restoreMaster", Boolean.toString(info.isSnapGroupARestoreCandidate(group)), "locked",
                            Boolean.toString(group.isLocked()), "modified", Boolean.toString(group.isModified())}));

            Collection<SnapGroupCommand> availCmds = group.getAvailableCommands();
            for (SnapGroupCommand cmd : availCmds) {
                // Restore commands additionally carry a candidates attribute listing the candidate
                // group names joined by "|"; other commands carry only name and multiselect.
                if (cmd instanceof RestoreSnapGroupCommand) {
                    buf.append(XMLUtils.createOpenTag(
                            "action",
                            new String[] {"name", cmd.getName(), "multiselect", Boolean.toString(cmd.isMultiSelect()),
                                    "candidates",
                                    getCandidateSnapGroupString(((RestoreSnapGroupCommand) cmd).getCandidates())}));
                } else {
                    buf.append(XMLUtils.createOpenTag("action",
                            new String[] {"name", cmd.getName(), "multiselect", Boolean.toString(cmd.isMultiSelect())}));
                }
                buf.append(XMLUtils.createCloseTag("action")).append('\n');
            }

            buf.append(XMLUtils.createCloseTag("snapGroup"));
        }

        buf.append(XMLUtils.createCloseTag("snapGroups"));
        return buf.toString();
    }

    private String getRestoreCandidates() {
        // Called from getSessionXMLOpenTag, so building any session open tag, even for the
        // overview, can trigger a details query through verifySessionDetails.
        verifySessionDetails();
        if (rmsession instanceof SessionSnapGroupsInfo) {
            SessionSnapGroupsInfo snapInfo = (SessionSnapGroupsInfo) rmsession;
            return getCandidateSnapGroupString(snapInfo.getRestoreCandidates());
        }
        // Sessions without snap group information have no restore candidates and get an empty
        // attribute.
        return "";
    }

    public String getGetSequenceTypes(ClientProcessor client) {
        verifySessionDetails();
        // Without details no sequence elements are written and an empty string is returned.
        if (!hasDetails()) {
            return "";
        }

        SessionInfo sessioninfo = (SessionInfo) rmsession;
        // result type 0 is INFO
        if (sessioninfo.getResultType() != CmdResult.INFO) {
            log.warn("getSequencesXMLTags", "Result type was not an INFO type: " + sessioninfo.toString());
        }

        SequenceInfo[] sequences = sessioninfo.getSequences();
        StringBuilder partBuf = new StringBuilder();

        for (SequenceInfo seq : sequences) {
            // One empty sequence element per sequence with its role and copy type; copy type HSIB
            // is shown as HS, matching the session tag.
            partBuf.append(XMLUtils.createOpenTag("sequence", new String[] {"role", seq.getSequenceName(), "copyType",
                    ((seq.getBaseCopyType().equalsIgnoreCase("HSIB")) ? "HS" : seq.getBaseCopyType())}));
            partBuf.append(XMLUtils.createCloseTag("sequence")).append('\n');
        }
        return partBuf.toString();
    }

    /**
     * Builds the XML for all sequences managed by this session. The resulting XML includes the "sequence" tags for each sequence in this
     * session.
     * @param client
     * @return Returns the XML representation as a String
     */
    public String getSequencesXMLTags(ClientProcessor client) {
        verifySessionDetails();
        if (!hasDetails()) {
            return "";
        }
        SessionInfo sessinfo = (SessionInfo) rmsession;

        if (sessinfo.getResultType() != CmdResult.INFO) {
            log.warn("getSequencesXMLTags", "Result type was not an INFO type: " + sessinfo.toString());
        }
        SequenceInfo[] sequences = sessinfo.getSequences();
        // Names of the participating sequences; each sequence goes under participating or
        // nonParticipating depending on whether its name is in this list.
        ArrayList<String> list = sessinfo.getParticipatingSequences();
        StringBuilder partBuf = new StringBuilder();
        partBuf.append(XMLUtils.createOpenTag("participating"));
        StringBuilder nonPartBuf = new StringBuilder();
        nonPartBuf.append(XMLUtils.createOpenTag("nonParticipating"));
        for (int i = 0; i < sequences.length; i++) {
            if (list.contains(sequences[i].getSequenceName())) {
                partBuf.append('\t').append('\t').append(createSequenceXMLOpenTag(client, sequences[i]));
                // Only GM sequences get a gmInfo child and may trigger a background refresh; other
                // copy types get just their open tag and progress.
                if (sequences[i].getBaseCopyType().equals("GM")) {
                    long currentTimeInMillis = System.currentTimeMillis();
                    // A refresh is queued when none was queued before, the status is not
                    // "Inactive", and either the clock went back, more than 60000 ms passed, or a
                    // threshold message is set; with timeStamp 10:00:00 and the clock at 10:01:30
                    // the difference is 90000 ms, so a task is queued.
                    if (!querying && (!getSessionStatus().equals("Inactive"))
                            && ((timeStamp.getTime() > currentTimeInMillis) || ((currentTimeInMillis - timeStamp.getTime()) > 60000)||sessinfo.isThresholdMessageSet())) {
                        // system time was changed or a minute has gone by, get new Session details
                        log.debug(
                                "getSequenceXMLTags",
                                "system time was changed or more than a minute has gone by since last update");
                        // The flag is set before the task is added, so a later call on this
                        // Session does not queue a second task.
                        querying = true;
                        // The task runs later; the XML built by this call still uses the details
                        // held now.
                        CSMSystem.getTaskManager().addTask(new QuerySessionDetails(rmsession.getSessionName()));
                    }
                    // Sequence specifics are queried for every participating GM sequence, whether
                    // or not a refresh was queued above.
                    SequenceSpecificsResult ssr = handler.getSequenceSpecifics(this, sequences[i].getSequenceName());
                    // On failure the sequence gets no gmInfo child; the error is only logged and
                    // the sequence element is still closed normally.
                    if (!ssr.isSuccessful()) {
                        log.error("getFilter", "Sequence specifics result was not successful.");
                    } else {
                        // go through sequence specifics
                        SequenceSpecifics[] sequenceSpecifics = ssr.getSeqSpecifics();
                        // go through all of the GMESSequenceSpecifics
                        QueryAsyncMasterStatusResultDetailed masterResult = null;
                        if (sequenceSpecifics != null) {
                            // The first GM ESS specifics with a non-null master status is used and
                            // the rest are ignored; none found leaves masterResult null, which
                            // produces no gmInfo.
                            for (SequenceSpecifics ss : sequenceSpecifics) {
                                if (ss instanceof GMESSSequenceSpecifics) {
                                    QueryAsyncMasterStatusResultDetailed masterStatusResult = (QueryAsyncMasterStatusResultDetailed) ((GMESSSequenceSpecifics) ss)
                                            .getGMSpecifics();
                                    if (masterStatusResult != null) {
                                        masterResult = masterStatusResult;
                                        break;
                                    }
                                }
                            }
                        }
                        partBuf.append(getGmInfoXML(masterResult, client.getLocale()));
                    }
                }
                partBuf.append(XMLUtils.createCloseTag("sequence")).append('\n');
            } else {
                nonPartBuf.append('\t').append('\t').append(createSequenceXMLOpenTag(client, sequences[i]));
                nonPartBuf.append(XMLUtils.createCloseTag("sequence")).append('\n');
            }
        }
        partBuf.append(XMLUtils.createCloseTag("participating"));
        nonPartBuf.append(XMLUtils.createCloseTag("nonParticipating"));
        // The nonParticipating block follows the participating block as a sibling, not inside it.
        partBuf.append(nonPartBuf.toString());
        log.exit("getSequencesXMLTags", "Returning " + sequences.length + " sequences...", null);
        return partBuf.toString();
    }

    /**
     * Builds the backup and pair XML for all sequences managed by this session. Used for SafeGuarded Session
     * @param client
     * @return Returns the XML representation as a String
     */

    public String getBackupXMLTags(ClientProcessor client) {
        long currentTimeInMillis = System.currentTimeMillis();
        // Same staleness test as getSequencesXMLTags, without the Inactive status and threshold
        // message conditions.
        if (!querying
                && ((timeStamp.getTime() > currentTimeInMillis) || ((currentTimeInMillis - timeStamp.getTime()) > 60000))) {
            // system time was changed or a minute has gone by, get new Session details
            log.debug("getBackupXMLTags",
                    "system time was changed or more than a minute has gone by since last update");
            querying = true;
            CSMSystem.getTaskManager().addTask(new QuerySessionDetails(rmsession.getSessionName()));
        }
        // The cast relies on getDetailsAsXML having confirmed details before calling this method.
        SessionInfo sessinfo = (SessionInfo) rmsession;
        StringBuilder partBuf = new StringBuilder();
        // Without backup information the method returns an empty string and no pair blocks are
        // built at all.
        if (sessinfo.getBackupInfo() != null) {

            try {
                // Logic to get BackupInfo elements
                for (BackupInfo backup : sessinfo.getBackupInfo()) {
                    // All backups are written first, then one PairInfo element per sequence
                    // holding that sequence's pairs.
                    partBuf.append(backup.toXML());
                }
                // Next to get pairInfo

                for (SequenceInfo sequence : sessinfo.getSequences()) {
                    // Pairs come from the handler for each sequence name of the details.
                    PairQuery pairQuery = handler.getPairInfo(this, sequence.getSequenceName());
                    // Go through pairinfo to add progress to whole XML block
                    partBuf.append(XMLUtils.createOpenTag(PairInfo.class.getSimpleName()));
                    for (Pair pair : pairQuery.getPairInfo().getPairs()) {
                        // The pair's own XML is used unchanged unless its progress is a
                        // CopyProgress, in which case it is parsed and enriched below.
                        String xmlPairString = pair.toXML();

                        // Check if pair progress is not null and type is CopyProgress
                        try {
                            if (pair.getProgress() != null && pair.getProgress() instanceof CopyProgress) {

                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                // With this feature the parser rejects input that contains a
                                // DOCTYPE declaration; such a rejection lands in the catch below,
                                // which keeps the unmodified pair XML.
                                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                                CopyProgress copyProgress = (CopyProgress) pair.getProgress();

                                // Start Parsing of XML file for progress tags
                                DocumentBuilder builder = factory.newDocumentBuilder();
                                Document xmlDocPair = builder.parse(new InputSource(new StringReader(xmlPairString)));
                                // Only the first progress element receives the six children. If
                                // the pair XML has none, progressNode is null, appendChild throws,
                                // and the catch keeps the unmodified pair XML.
                                Node progressNode = xmlDocPair.getElementsByTagName("progress").item(0);

                                org.w3c.dom.Element totalCapacity = xmlDocPair.createElement("totalCapacity");
                                org.w3c.dom.Element totalTracksCount = xmlDocPair.createElement("totalTracks");
                                org.w3c.dom.Element remainingTracks = xmlDocPair.createElement("remainingTracks");
                                org.w3c.dom.Element remainingCapacity = xmlDocPair.createElement("remainingCapacity");
                                org.w3c.dom.Element copiedCapacity = xmlDocPair.createElement("copiedCapacity");
                                org.w3c.dom.Element copiedTracks = xmlDocPair.createElement("copiedTracks");

                                totalCapacity
                                        .appendChild(xmlDocPair.createTextNode(copyProgress.getTotalCapacityString(client.getLocale())));
                                totalTracksCount.appendChild(xmlDocPair.createTextNode(copyProgress
                                        .getTotalTracksCountAsString(client.getLocale())));
                                remainingTracks.appendChild(xmlDocPair.createTextNode(copyProgress
                                        .getRemainingTracksAsString(client.getLocale())));
                                // Remaining capacity is written with toString, while the other
                                // five values are formatted for the client's locale.
                                remainingCapacity.appendChild(xmlDocPair.createTextNode(copyProgress.getRemainingCapacity()
                                        .toString()));
                                copiedCapacity.appendChild(xmlDocPair.createTextNode(copyProgress
                                        .getCopiedCapacityString(client.getLocale())));
                                copiedTracks.appendChild(xmlDocPair.createTextNode(copyProgress
                                        .getCopiedTracksCountAsString(client.getLocale())));

                                progressNode.appendChild(totalCapacity);
                                progressNode.appendChild(totalTracksCount);
                                progressNode.appendChild(remainingTracks);
                                progressNode.appendChild(remainingCapacity);
                                progressNode.appendChild(copiedCapacity);
                                progressNode.appendChild(copiedTracks);

                                // Transform modified XML Document back to String

                                StringWriter sw = new StringWriter();
                                TransformerFactory tf = TransformerFactory.newInstance();
                                Transformer transformer = tf.newTransformer();
                                // Leaving out the XML declaration lets the serialized pair be
                                // concatenated into the surrounding fragment.
                                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                                transformer.transform(new DOMSource(xmlDocPair), new StreamResult(sw));
                                // xmlPairString now has the updated progress XML
                                xmlPairString = sw.toString();
                            }
                        } catch (Exception e) {
                            // Any failure while enriching one pair is only logged; that pair is
                            // still appended in its original form and the loop continues.
                            log.error("getBackupXMLTags", "Error", e);
                        }
                        // add the pair to the whole block.
                        partBuf.append(xmlPairString);
                    }
                    partBuf.append(XMLUtils.createCloseTag(PairInfo.class.getSimpleName()));
                }
            } catch (SerializeException e) {
                // A SerializeException ends both loops; whatever was appended before it is still
                // returned.
                log.error("getBackupXMLTags", "Error", e);
            }

        }

        return partBuf.toString();
    }

    private String getGmInfoXML(QueryAsyncMasterStatusResultDetailed masterResult, Locale locale) {
        // No master status result means no gmInfo element at all.
        if (masterResult == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder();

        String maxCoordTime = "";
        String maxCgDrainTime = "";
        int totalUnsuccessfulCgs = 0;
        int totalSuccessfulCgs = 0;
        int totalSuccessfulCGPercentage = 0;
        int totalUnsuccessfulCPercentage = 0;
        int totalCGs = 0; // total = unsuccessful + successful
        int previousSuccessfulCGPercentage = 0;
        int previousUnsuccessfulCGPercentage = 0;

        // These counts feed the previous query percentages, which use integer division: 2
        // successful and 1 unsuccessful give 100*2/3 = 66 and 100*1/3 = 33.
        int unsuccessfulCgPreviousQuery = masterResult.getNumberOfUnsuccessfulCGs();
        int successfulCgPreviousQuery = masterResult.getNumberOfSuccessfulCGs();
        int totalCGPreviousQuery = unsuccessfulCgPreviousQuery + successfulCgPreviousQuery;
        // Each percentage stays 0 when the total or its own count is 0, so no division by zero
        // occurs.
        if (totalCGPreviousQuery != 0) {
            if (successfulCgPreviousQuery != 0) {
                previousSuccessfulCGPercentage = 100 * successfulCgPreviousQuery / totalCGPreviousQuery;
            }
            if (unsuccessfulCgPreviousQuery != 0) {
                previousUnsuccessfulCGPercentage = 100 * unsuccessfulCgPreviousQuery / totalCGPreviousQuery;
            }
        }
        QueryAsyncPPRCStatusResult.ConsistencyGroupFailure mostRecentCgFailure = null;
        QueryAsyncPPRCStatusResult.ConsistencyGroupFailure previousCgFailure = null;
        QueryAsyncPPRCStatusResult.AsyncSlaveInformation[] slaveInfoArray = new QueryAsyncPPRCStatusResult.AsyncSlaveInformation[0];

        QueryAsyncPPRCStatusResult pprcResult = masterResult.getCurrentResult();
        boolean asyncMasterInfoFound = false;
        if (pprcResult != null) {
            QueryAsyncPPRCStatusResult.AsyncMasterInformation[] asyncInfo = pprcResult.getMasterInformation();

            if ((asyncInfo != null) && (asyncInfo.length > 0)) {

                for (QueryAsyncPPRCStatusResult.AsyncMasterInformation masterInfo : asyncInfo) {
                    // Only the master entry whose session ID equals the result's session number is
                    // used; the loop stops at the first match.
                    if (masterResult.getSessionNumber() == masterInfo.getSessionID()) {
                        asyncMasterInfoFound = true;
                        maxCoordTime = String.valueOf(masterInfo.getTheXDConsistencyMaximumCoordinationInterval());
                        maxCgDrainTime = String.valueOf(masterInfo.getTheMaximumConsistencyGroupDrainTime());
                        totalUnsuccessfulCgs = masterInfo.getTotalNumberOfUnsuccessfulConsistencyGroups();
                        totalSuccessfulCgs = masterInfo.getTotalNumberOfSuccessfulConsistencyGroups();
                        // Negative totals are treated as 0 before they are summed and turned into
                        // percentages, so the total percentages also fall back to 0.
                        if (totalUnsuccessfulCgs < 0) {
                            totalUnsuccessfulCgs = 0;
                        }
                        if (totalSuccessfulCgs < 0) {
                            totalSuccessfulCgs = 0;
                        }
                        totalCGs = totalUnsuccessfulCgs + totalSuccessfulCgs;

                        slaveInfoArray = masterInfo.getSlaveInformation();
                        mostRecentCgFailure = masterInfo.getMostRecentConsistencyGroupFailure();
                        previousCgFailure = masterInfo.getPreviousConsistencyGroupFailure();

                        if (totalCGs != 0) {
                            if (totalSuccessfulCgs != 0) {
                                totalSuccessfulCGPercentage = 100 * totalSuccessfulCgs / totalCGs;
                            }
                            if (totalUnsuccessfulCgs != 0) {
                                totalUnsuccessfulCPercentage = 100 * totalUnsuccessfulCgs / totalCGs;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // A master result without a matching master entry produces no gmInfo, even though the
        // master result itself exists.
        if (!asyncMasterInfoFound) {
            return "";
        }
        // Times of 0 or less are shown as "N/A"; positive times are formatted for the locale
        // without milliseconds.
        long formationTime = masterResult.getFormationTimeForLastSuccessfulCG();
        String formationTimeString = "N/A";
        if (formationTime > 0) {
            formationTimeString = RMUtil.getFormattedDateNoMs(new Date(formationTime), locale);
        }
        long currentTime = masterResult.getCurrentTime();
        String currentTimeString = "N/A";
        if (currentTime > 0) {
            currentTimeString = RMUtil.getFormattedDateNoMs(new Date(currentTime), locale);
        }
        // sessionID is written in hex, so session 26 becomes "0x1a", and rpo is the current RPO in
        // seconds with two decimals, so 1500 ms becomes "1.50".
        buf.append(XMLUtils.createOpenTag("gmInfo", new String[] {
                "gmMaster",
                ElementIDUtils.buildLSSElementId(masterResult.getMasterEssName(), masterResult.getMasterLss()),
                "lastMasterCgTime",
                formationTimeString,
                "masterQueryTime",
                currentTimeString,
                "rpo",
                String.valueOf(getDisplayedRpo(masterResult.getCurrentRPO(), locale)),
                "sessionID",
                "0x" + Integer.toHexString(masterResult.getSessionNumber()),
                "masterState",
                String.valueOf(masterResult.getAsyncPPRCState()),
                "masterReason",
                String.valueOf(masterResult.getFatalReasonCode()),
                "unsuccessfulCgSinceLastSuccessful",
                String.valueOf(masterResult.getNumberOfUnsuccessfulAttempts()),
                "cgIntervalTime",
                String.valueOf(masterResult.getConsistencyGroupIntervalTime()),
                "maxCoordIntervalTime",
                maxCoordTime,
                "maxCgDrainTime",
                maxCgDrainTime,
                "unsuccessfulCgPreviousQuery",
                String.valueOf(unsuccessfulCgPreviousQuery),
                "unsuccessfulCgPreviousQueryPercentage",
                String.valueOf(previousUnsuccessfulCGPercentage),
                "unsuccessfulCgTotal",
                String.valueOf(totalUnsuccessfulCgs),
                "unsuccessfulCgTotalPercentage",
                String.valueOf(totalUnsuccessfulCPercentage),
                "successfulCgPreviousQuery",
                String.valueOf(successfulCgPreviousQuery),
                "successfulCgPreviousQueryPercentage",
                String.valueOf(previousSuccessfulCGPercentage),
                "successfulCgTotal",
                String.valueOf(totalSuccessfulCgs),
                "successfulCgTotalPercentage",
                String.valueOf(totalSuccessfulCGPercentage)
        }));
        // The two graph sections follow the gmInfo open tag; each is empty when its series has no
        // points.
        RpoDojoMap dojoMap = new RpoDojoMap(masterResult.getRPOHistory());
        buf.append(dojoMap.createLast15MinsXmlTag(locale));
        buf.append(dojoMap.createLast24HrsXmlTag(locale));
        // A subordinate whose LSS ID cannot be encoded is logged and left out, since the exception
        // is thrown before anything is appended; the others are still written.
        for (QueryAsyncPPRCStatusResult.AsyncSlaveInformation slaveInfo : slaveInfoArray) {
            try {
                buf.append(XMLUtils.createOpenTag("subordinate", new String[] {
                        "id", slaveInfo.getSlaveLSSAsElementID()
                }));
                buf.append(XMLUtils.createCloseTag("subordinate")).append('\n');
            } catch (UnsupportedEncodingException uee) {
                log.error("getGmInfoXML", uee.getMessage(), uee);
            }

        }
        // Each failure element is written only for a real reason code; see getCgFailureXML for the
        // codes that are skipped.
        buf.append(getCgFailureXML(mostRecentCgFailure, "mostRecentCgFailure"));
        buf.append(getCgFailureXML(previousCgFailure, "previousCgFailure"));
        buf.append(XMLUtils.createCloseTag("gmInfo")).append('\n');
        return buf.toString();
    }

    private String getCgFailureXML(QueryAsyncPPRCStatusResult.ConsistencyGroupFailure failure, String xmlTagName) {

        StringBuilder xml = new StringBuilder();
        // Nothing is written for a null failure or for reason codes 0 and 0xFFFF, leaving an empty
        // string.
        if ((failure != null) && (failure.getFailingErrorReason() != 0) && (failure.getFailingErrorReason() != 0xFFFF)) {
            try {
                // The reason is written as hex passed through zeroFillString with width 4 and then
                // upper-cased; reason 31 starts out as "1f".
                xml.append(XMLUtils.createOpenTag(
                        xmlTagName,
                        new String[] {
                                "lss",
                                failure.getFailingLSSAsElementID(),
                                "reason",
                                ElementIDUtils.zeroFillString(Integer.toHexString(failure.getFailingErrorReason()), 4)
                                        .toUpperCase(),
                                "masterState",
                                String.valueOf(failure.getMasterState())
                        }));
                xml.append(XMLUtils.createCloseTag(xmlTagName)).append('\n');

            } catch (UnsupportedEncodingException uee) {
                log.error("getCgFailureXML", uee.getMessage(), uee);
            }
        }
        return xml.toString();
    }

    public String getOperationalStatusXML(StatusMessage statusMessage, ClientProcessor client) {

        StringBuilder buf = new StringBuilder();

        TimeEstimate timeEst = statusMessage.getTimeEstimate();
        // Without a time estimate the element reports not calculating, not completing and "n/a" as
        // the time to complete.
        String calculating = "false";
        String willComplete = "false";
        String timeToComplete = NOT_APPLICABLE;
        if (timeEst != null) {
            calculating = Boolean.toString(timeEst.isCalculating());
            timeToComplete = String.valueOf(timeEst.getTimeUntilEstimatedCompletionAsString());
            willComplete = Boolean.toString(timeEst.willComplete());
        }
        buf.append(XMLUtils.createOpenTag("operationalStatus", new String[] {
                "timeToComplete", timeToComplete, "rolePair", statusMessage.getRolePairName(), "calculating", calculating,
                "willComplete", willComplete
        }));
        // The status message key and inserts are wrapped in a CmdResult so MessageProvider can
        // render the localized long message inside the element.
        CmdResult result = new CmdResult(statusMessage.getMsgKey(), statusMessage.getInserts());
        buf.append(MessageProvider.getLongMessageAsXML(client, result));
        buf.append(XMLUtils.createCloseTag("operationalStatus"));

        return buf.toString();
    }

    /**
     * Method calculateProgress. Calculates an estimate of the progress of the sequence to which it is passed and returns that progress
     * estimate as a String.
     * @param sequence
     * @return Returns the progress as a String
     */
    private String calculateProgress(SequenceInfo sequence) {

        int progress = 0;

        // A sequence without pairs always shows "n/a", even if it has a progress object.
        if (sequence.getTotalNumPairs() <= 0) {
            return NOT_APPLICABLE;
        }

        // A progress object, when present, decides the result and the pair ratio below is not
        // consulted.
        if (sequence.getProgress() != null) {
            int percentComplete = sequence.getProgress().getPercentComplete();
            String progStr;
            // Integer.MIN_VALUE marks a not applicable progress, Integer.MIN_VALUE + 1 an unknown one
            if (percentComplete == Integer.MIN_VALUE) {
                progStr = NOT_APPLICABLE;
            } else if (percentComplete == -2147483647) {
                progStr = "unknown";
            } else {
                progStr = Integer.toString(percentComplete);
            }

            return progStr;
        }
        float totalDone = 0;
        // Fallback ratio: MM, HSIB and GM sequences count only while shadowing, and FC only when
        // the session itself is an FC session in state target available; every other case,
        // including unknown copy types, gives "n/a".
        if ((sequence.getBaseCopyType().equalsIgnoreCase("MM") ) || (sequence.getBaseCopyType().equalsIgnoreCase("HSIB"))) {
            if (sequence.isShadowing()) {
                totalDone = sequence.getRecoverableNum();
            } else {
                return NOT_APPLICABLE;
            }
        } else if (sequence.getBaseCopyType().equalsIgnoreCase("FC")) {
            // Both the session state and the session type must be non-null here, because
            // equalsIgnoreCase is called on them.
            if (getSessionState().equalsIgnoreCase("target available") && getSessionType().equalsIgnoreCase("FC")) {
                totalDone = sequence.getRecoverableNum();
            } else {
                return NOT_APPLICABLE;
            }
        } else if (sequence.getBaseCopyType().equalsIgnoreCase("GM")) {
            if (sequence.isShadowing()) {
                totalDone = sequence.getRecoverableNum();
            } else {
                return NOT_APPLICABLE;
            }
        } else {
            return NOT_APPLICABLE;
        }

        // Float division keeps the fraction: 3 recoverable of 4 pairs give 0.75, then 75 after the
        // cast; integer division would have given 0.
        float totalToDo = sequence.getTotalNumPairs();
        progress = (int) ((totalDone / totalToDo) * 100);
        // The result is clamped to 0..100, so a recoverable count above the pair count still shows
        // 100.
        progress = ((progress > 100) ? 100 : ((progress < 0) ? 0 : progress));
        return (progress + "");
    }

    /**
     * Method calculateSessionProgress. Calculates an estimate of the progress of the session to which it is passed and returns that
     * progress estimate as a String. Takes the progress of First sequence as the reference
     * @param progress
     *            the progress of all sequences, SequenceInfo.progress==null, when progress data is not available.
     * @return Returns the progress as a String
     */
    private String calculateSessionProgress(Progress[] progress) {
        // Only the first element decides the result; the array must have at least one element, and
        // a null first element gives "".
        Progress seqProgress = progress[0];
        if (seqProgress != null) {
            int percentComplete = seqProgress.getPercentComplete();
            String progStr;
            if (percentComplete == Integer.MIN_VALUE) {
                progStr = NOT_APPLICABLE;
            } else if (percentComplete == -2147483647) {
                progStr = "unknown";
            } else {
                progStr = Integer.toString(percentComplete);
            }
            return progStr;
        }
        return "";
    }

    /**
     * Method getOverviewAsXML.
     * @return The session as an XML document
     */
    public synchronized String getOverviewAsXML(ClientProcessor client) {
        StringBuilder buf = new StringBuilder();
        // The open tag can query details through getRestoreCandidates even though only the
        // overview is rendered here.
        buf.append(getSessionXMLOpenTag(client));
        buf.append(getAllOperationsAsXML(client));
        buf.append(getSessionXMLCloseTag()).append('\n');
        return buf.toString();
    }

    public String getApplicationRole() {
        return rmsession.getProductionRole();
    }
    
    public String getProductionSiteName() {
        // index counts the names written so far, so ":" goes only between names: location names A
        // and B give "A:B".
        int index = 1;
        StringBuilder prodSiteName = new StringBuilder("");
        // Any exception, such as null sites or roles, is swallowed and the text built so far is
        // returned, possibly empty.
        try {
            SessionSite[] sites = rmsession.getSites();
            boolean roleFound = false;
            for (SessionSite site : sites) {
                String[] roles = site.getRoles();
                for (String role : roles) {
                    // The first site holding the production role wins; both loops stop once it is
                    // found.
                    if (role.equals(rmsession.getProductionRole())) {
                        roleFound = true;
                        String[] names = site.getLocationNames();
                        for (String name : names) {
                            prodSiteName.append(name);
                            if (index < names.length) {
                                prodSiteName.append(":");
                            }
                            index++;
                        }
                        break;
                    }
                }
                if (roleFound) {
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return prodSiteName.toString();
    }
    
    public String getIsAddCSAllowed() {
        return rmsession.isAddCopysetAllowed() + "";
    }

    /**
     * Method getSessionXMLOpenTag.
     * @return String
     */
    private String getSessionXMLOpenTag(ClientProcessor client) {
        StringBuilder buf = new StringBuilder();
        String[] currentHW = rmsession.getHwTypes();
        boolean hasESS = false;
        boolean hasSVC = false;
        // Hardware already in the session counts as ESS when its type starts with DS or ESS,
        // otherwise as SVC when SVCUtils recognizes it; anything else sets neither flag.
        for (int i = 0; i < currentHW.length; i++) {
            if ((currentHW[i].startsWith("DS")) || (currentHW[i].startsWith("ESS"))) {
                hasESS = true;
            } else if (SVCUtils.isSVCEntity(currentHW[i])) {
                hasSVC = true;
            }
        }
        // Build the list of supported hardware types, filtered by the hardware already in the session
        String[] supHWArray = getSupportedHW();
        StringBuilder supHWStr = new StringBuilder();
        // ESS and DS types are offered only while the session holds no SVC hardware, SVC types
        // only while it holds no ESS hardware, XIV types always; each entry ends with "-", so a
        // supported list of DS8000 and an SVC type in a session already holding a DS box yields
        // "DS8000-".
        for (int j = 0; j < supHWArray.length; j++) {
            if (((supHWArray[j].startsWith("ESS")) || (supHWArray[j].startsWith("DS"))) && (!hasSVC)) {
                supHWStr.append(supHWArray[j]).append("-");
            } else if ((SVCUtils.isSVCEntity(supHWArray[j])) && (!hasESS)) {
                supHWStr.append(supHWArray[j]).append("-");
            } else if (XIVUtils.isXIVEntity(supHWArray[j])) {
                supHWStr.append(supHWArray[j]).append("-");
            }
        }
        log.debug("getSessionXMLOpenTag<" + getSessionName() + ">", "hasDetails = " + hasDetails());
        // Attribute values come from rmsession and the helpers above; getSessionType must be
        // non-null for the HSIB check, and each zosAssociation attribute calls
        // getZOSAssociationName twice, once for the null test and once for the value.
        buf.append(XMLUtils.createOpenTag("session", new String[] {
                "name", getSessionName(),
                "groupName", getSessionGroupName(),
                "status", getSessionStatus(),
                "type", ((getSessionType().equals("HSIB")) ? "HS" : getSessionType()),
                "specificType", getSessionSpecificType(),
                "state", getSessionState(),
                "recoverable", (isRecoverable() + ""),
                "copySets", ("" + getNumCopySets()),
                "description", getDescription(),
                "appRole", getApplicationRole(),
                "productSiteName",getProductionSiteName(),
                "isAddCSAllowed", getIsAddCSAllowed(),
                "hasDisconnectedBoxes", (this.hasDisconnectedBoxes() + ""),
                "transitioning", String.valueOf(isTransitioning()),
                "supportedHW", supHWStr.toString(), "zosAssociation",
                (getZOSAssociationName(null) == null) ? "" : getZOSAssociationName(null), "zosAssociationH1H2",
                (getZOSAssociationName("H1-H2") == null) ? "" : getZOSAssociationName("H1-H2"), "zosAssociationH3H4",
                (getZOSAssociationName("H3-H4") == null) ? "" : getZOSAssociationName("H3-H4"), "candidates", getRestoreCandidates()
        ,  "hyperswapstatus", getHyperswapStatus(),
      }))
                .append('\n');

        // The disconnected boxes message is appended only when boxes are disconnected, which keeps
        // the null return of getDisconnectedBoxesMessage out of the buffer.
        if (hasDisconnectedBoxes()) {
            buf.append(getDisconnectedBoxesMessage(client)).append('\n');
        }
        Progress[] progress = getSessionProgress();
        buf.append("\n\t<sessionProgress>");
        // Without progress data a single n/a progress element is written; null entries inside the
        // array each become an n/a element too.
        if (progress == null) {
            buf.append("\n\t\t").append(getSequenceProgressXML(null, client)); // Set pair progress to NOT_APPLICABLE
        }
        else {
            for (Progress p : progress) {
                buf.append("\n\t\t");
                if (p != null) {
                    buf.append(getSequenceProgressXML(p, client));
                } else {
                    buf.append(getSequenceProgressXML(null, client));
                }
            }
        }
        buf.append("\n\t</sessionProgress>\n");
        // The server's state manager for this session supplies the sequences checked for
        // consistency group names; without one, no rolePair elements are written.
        StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(getSessionName());
        String userDefinedCGName;
        if (sm != null) {
            Collection<String> settableSeqs = sm.getRolePairsWithSettableCGName();
            for (SequenceInfo seq : sm.getSequences()) {
                userDefinedCGName = seq.getUserDefinedCGName();
                if ((userDefinedCGName != null && (userDefinedCGName != null && !userDefinedCGName.trim().equals("")))
                        || (settableSeqs.contains(seq.getSequenceName()))) {
                    // A role pair is listed when it has a non-blank user-defined CG name or when
                    // its CG name can be set; a missing name is written as "".
                    buf.append(XMLUtils.createOpenTag("rolePair", new String[] {
                            "name", seq.getSequenceName(), "cgName", (userDefinedCGName == null) ? "" : userDefinedCGName
                    }) + XMLUtils.createCloseTag("rolePair"));
                }
            }
        }
        return buf.toString();
    }

    /**
     * Method getSessionXMLCloseTag.
     * @return String
     */
    private String getSessionXMLCloseTag() {
        return XMLUtils.createCloseTag("session");
    }

    /**
     * Method hasDisconnectedBoxes.
     * @return boolean
     */
    private boolean hasDisconnectedBoxes() {
        return rmsession.isAnyDisconnectedBoxes();
    }

    /**
     * Method getDisconnectedBoxesMessage
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @return the message informing the user the one or more storage servers associated with this session are disconnected.
     */
    private String getDisconnectedBoxesMessage(ClientProcessor client) {
        // Returns null when no box is disconnected; getSessionXMLOpenTag checks
        // hasDisconnectedBoxes before appending the result.
        if (hasDisconnectedBoxes()) {

            // get cmd result, which contains all disconnected boxes
            CmdResult resultMsg = rmsession.getDisconnectedBoxesMessage();

            return MessageProvider.getLongMessageAsXML(client, resultMsg);
        }
        return null;
    }

    /**
     * Method createSequenceXMLOpenTag returns the fragement of XML that opens up this sequence tag.
     * @param sequence
     * @param stateCountsMap
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @return The XML fragment for this sequence as a String
     */
    private String createSequenceXMLOpenTag(SequenceInfo sequence, Hashtable<String, String> stateCountsMap, ClientProcessor client) {

        // Variant used by getPairInformation: the counts come from the caller's map built from the
        // pairs table, and the timestamp is written unformatted. It writes no direction or
        // failedOver attribute and keeps HSIB unchanged as the copy type.
        log.entry("createSequenceXMLOpenTag<" + rmsession.getSessionName() + ">", sequence.getSequenceName());
        if (sequence.getResultType() != CmdResult.INFO) {
            log.warn("getSequencesOpenTags", "Sequence[" + sequence.getSequenceName()
                    + "] result type was not INFO type: " + sequence.toString());
        }

        StringBuilder buf = new StringBuilder();
        // The sequence's own state counts are fetched here only for the debug line; the attributes
        // below use the caller's map.
        PairStateCount[] statecount = sequence.getPairStateCount();
        log.debug("getSequencesOpenTags", "found " + (statecount == null ? -1 : statecount.length) + " pair states");
        // The map is expected to hold all five state keys, as maps from initializeStateCounts do;
        // a key missing from it yields a null attribute value.
        buf.append(XMLUtils.createOpenTag("sequence", new String[] {
                "role", sequence.getSequenceName(),
                "errorCount", ("" + sequence.getExceptionNum()),
                "recoverable", ("" + sequence.getRecoverableNum()),
                "copying", ("" + sequence.getNumShadowing()),
                "progress", calculateProgress(sequence),
                "copyType", sequence.getBaseCopyType(),
                "timestamp", ((sequence.getTimestamp() == null) ? NOT_APPLICABLE
                : sequence.getTimestamp()),
                "defined", stateCountsMap.get("defined"),
                "preparing", stateCountsMap.get("preparing"),
                "prepared", stateCountsMap.get("prepared"),
                "suspended", stateCountsMap.get("suspended"),
                "target_avail", stateCountsMap.get("target available")
        }));

        buf.append(getSequenceProgressXML(sequence.getProgress(), client));

        return buf.toString();
    }

    /**
     * Method createSequenceXMLOpenTag
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @param sequence
     *            is the SequenceInfo that saves the information about one particular sequence
     * @return the fragment of XML that opens up this sequence tag, including the pair state counts.
     */
    private String createSequenceXMLOpenTag(ClientProcessor client, SequenceInfo sequence) {

        log.entry("createSequenceXMLOpenTag<" + rmsession.getSessionName() + ">", sequence.getSequenceName());
        if (sequence.getResultType() != CmdResult.INFO) {
            log.warn("getSequencesOpenTags", "Sequence[" + sequence.getSequenceName()
                    + "] result type was not INFO type: " + sequence.toString());
        }

        StringBuilder buf = new StringBuilder();
        PairStateCount[] statecount = sequence.getPairStateCount();
        log.debug("getSequencesOpenTags", "found " + (statecount == null ? -1 : statecount.length) + " pair states");

        // Starting from zeros keeps all five count attributes present even for states with no
        // volumes.
        Hashtable<String, String> stateCountsMap = initializeStateCounts();
        for (int i = 0; (statecount != null) && (i < statecount.length); i++) {
            log.debug(
                    "getSequencesOpenTags",
                    "statecount[" + i + "] = " + statecount[i].getStateName() + " (" + statecount[i].getNumVolsInState()
                            + ")");
            // State names are lower-cased to match the map keys, so "Target Available" updates
            // "target available"; a repeated name overwrites the earlier count instead of adding
            // to it.
            stateCountsMap.put(statecount[i].getStateName().toLowerCase(), "" + statecount[i].getNumVolsInState());
        }
        String timestamp = NOT_APPLICABLE;
        // A parseable timestamp is reformatted for the client's locale; a null, "n/a" or
        // unparseable value stays "n/a".
        if ((sequence.getTimestamp() != null) && (!sequence.getTimestamp().equals(NOT_APPLICABLE))) {
            Date date = RMUtil.parseFormattedDate(sequence.getTimestamp());
            if (date != null) {
                timestamp = MessageProvider.getFormattedDate(client.getLocale(), date);
            }
        }
        // getSessionShortName must be non-null for the practice session check below, since equals
        // is called on it.
        boolean seqDirection = sequence.getSeqDirection();

        // Invert the direction of the H2-I2 role pair for one-site practice sessions
        if ((getSessionShortName().equals("MMPracticeOneSite") || getSessionShortName().equals("MMPracticeOneSiteSVC") || getSessionShortName()
                .equals("GMPracticeOneSiteSVC")) && sequence.getSequenceName().equals("H2-I2")) {
            seqDirection = !seqDirection;
        }

        boolean isFailedOver = false;

        // failedOver applies only to non-FC sequences and is true when the target available count
        // is a positive number; a count that does not parse leaves -1 and so false.
        if(!sequence.getBaseCopyType().equals(SequenceInfo.CopyType.FC.toString()))

        {
            // Logic to set the IsFailed over variable.
            if(stateCountsMap.get("target available")!=null){
                int targetAvailableCount = -1;
                try{
                    targetAvailableCount = Integer.parseInt(stateCountsMap.get("target available"));
                } catch (NumberFormatException nfe)

                {
                    // Do Nothing
                }

                if (targetAvailableCount > 0)

                {
                    isFailedOver=true;
                }
            }
        }
        // Same attributes as the other variant plus direction and failedOver, with the
        // locale-formatted timestamp and HSIB written as HS.
        buf.append(XMLUtils.createOpenTag("sequence", new String[] {
                "role", sequence.getSequenceName(),
                "errorCount", ("" + sequence.getExceptionNum()),
                "recoverable", ("" + sequence.getRecoverableNum()),
                "copying", ("" + sequence.getNumShadowing()),
                "progress", calculateProgress(sequence),
                "direction", ("" + seqDirection),
                "failedOver", Boolean.toString(isFailedOver),
                "copyType",
                ((sequence.getBaseCopyType().equalsIgnoreCase("HSIB")) ? "HS" : sequence.getBaseCopyType()),
                "timestamp", timestamp,
                "defined", stateCountsMap.get("defined"),
                "preparing", stateCountsMap.get("preparing"),
                "prepared", stateCountsMap.get("prepared"),
                "suspended", stateCountsMap.get("suspended"),
                "target_avail", stateCountsMap.get("target available")
        }));
        buf.append(getSequenceProgressXML(sequence.getProgress(), client));

        return buf.toString();
    }

    public String getPairProgressXML(Progress progress, String srcName, String tgtName, ClientProcessor client) {
        StringBuilder buf = new StringBuilder();
        // A null progress and, below, the Integer.MIN_VALUE marker both give type and progress
        // "n/a"; the next value up gives "unknown".
        if (progress == null) {
            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "n/a", "progress", "n/a"
            }));
        } else if (progress instanceof CopyProgress) {
            CopyProgress copyProg = (CopyProgress) progress;
            int percentComplete = copyProg.getPercentComplete();
            if (percentComplete == Integer.MIN_VALUE) {
                buf.append(XMLUtils.createOpenTag("progress", new String[] {
                        "type", "n/a", "progress", "n/a"
                }));
            } else if (percentComplete == -2147483647) {

                buf.append(XMLUtils.createOpenTag("progress", new String[] {
                        "type", "unknown", "progress", "unknown"
                }));
            } else {
                // Copy progress with a real percentage also carries the volume names plus
                // remaining and total capacity and out-of-sync track counts, formatted for the
                // client's locale.
                String progStr = Integer.toString(percentComplete);
                buf.append(XMLUtils.createOpenTag(
                        "progress",
                        new String[] {
                                "type", "copy",
                                "progress", progStr,
                                "srcName", srcName,
                                "tgtName", tgtName,
                                "remainingCapacity", getRemainingCapacacityString(copyProg.getRemainingCapacity(), client),
                                "totalCapacity", copyProg.getTotalCapacityString(client.getLocale()),
                                "remainingOOS", copyProg.getRemainingTracksAsString(client.getLocale()),
                                "totalOOS", copyProg.getTotalTracksCountAsString(client.getLocale())
                        }));
            }
        } else {
            // Other progress kinds get type copy with the mapped percentage and the names, but no
            // capacity or track data.
            int percentComplete = progress.getPercentComplete();
            String progStr;
            if (percentComplete == Integer.MIN_VALUE) {
                progStr = NOT_APPLICABLE;
            } else if (percentComplete == -2147483647) {
                progStr = "unknown";
            } else {
                progStr = Integer.toString(progress.getPercentComplete());
            }
            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "copy", "progress", progStr, "srcName", srcName, "tgtName", tgtName
            }));
        }
        buf.append(XMLUtils.createCloseTag("progress"));
        return buf.toString();
    }

    /**
     * Method getSequenceProgressXML
     * @param progress
     *            is a Progress object which saves the progress information
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @return Returns an XML representation of a sequence's progress.
     */
    public String getSequenceProgressXML(Progress progress, ClientProcessor client) {
        StringBuilder buf = new StringBuilder();
        // Types are tested from most to least specific; the final branch takes any Progress not
        // matched earlier.
        if (progress == null) {
            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "n/a", "progress", "n/a"
            }));
        } else if (progress instanceof UnknownProgress) {

            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "unknown", "progress", "unknown"
            }));
        } else if (progress instanceof SVCDataExposure) {
            SVCDataExposure dataExp = (SVCDataExposure) progress;
            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "dataExposureSVC",
                    "dataExpTime", dataExp.getExposureTimeAsString(),
                    "interval", String.valueOf(dataExp.getQueryTimeInterval()),
                    "rolePair", dataExp.getSequenceName(),
                    "direction", String.valueOf(dataExp.getSeqDirection())
            }));
        }
        // SVCDataExposure is checked above, before its parent class DataExposure
        else if (progress instanceof DataExposure) {
            DataExposure dataExp = (DataExposure) progress;
            // A negative successful consistency group count replaces the exposure time with "-1";
            // the negative count itself is still written as successfullCgGroups.
            String dataExpString = dataExp.exposureTimeAsString();
            int successfulCGs = dataExp.getNumberOfSuccessfulConsistencyGroups();
            if (successfulCGs < 0) {
                dataExpString = "-1";
            }

            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "dataExposure",
                    "dataExpTime", dataExpString,
                    "sessionID", "0x" + Integer.toHexString(dataExp.getSessionId()),
                    "masterLSS", dataExp.getMasterLSS(),
                    "requestedCgTime", String.valueOf(dataExp.getRequestedExposureTime()),
                    "interval", String.valueOf(dataExp.getQueryTimeInterval()),
                    "successfullCgGroups", String.valueOf(successfulCGs),
                    "failedCgGroups", String.valueOf(dataExp.getNumberOfUnsuccessfulConsistencyGroups()),
                    "rolePair", dataExp.getSequenceName(),
                    "direction", String.valueOf(dataExp.getSeqDirection())
            }));
            // An attached message is rendered inside the progress element, right after its open
            // tag.
            CmdResult cmd = progress.getMessage();
            if (cmd != null) {
                buf.append(MessageProvider.getLongMessageAsXML(client, cmd));
            }
        } else if (progress instanceof CopyProgress) {
            CopyProgress copyProg = (CopyProgress) progress;

            String timeToComplete = NOT_APPLICABLE;
            TimeEstimate timeEst = copyProg.getTimeEstimate();
            String calculating = "false";
            String willComplete = "false";

            // Without a time estimate calculating and willComplete stay false and timeToComplete
            // stays "n/a".
            if (timeEst != null) {
                calculating = Boolean.toString(timeEst.isCalculating());
                timeToComplete = String.valueOf(timeEst.getTimeUntilEstimatedCompletionAsString());
                willComplete = Boolean.toString(timeEst.willComplete());
            }

            int percentComplete = copyProg.getPercentComplete();
            String progStr;
            if (percentComplete == Integer.MIN_VALUE) {
                progStr = NOT_APPLICABLE;
            } else if (percentComplete == -2147483647) {
                progStr = "unknown";
            } else {
                progStr = Integer.toString(percentComplete);
            }

            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "copy",
                    "progress", progStr,
                    "timeToComplete", timeToComplete,
                    "calculating", calculating,
                    "willComplete", willComplete,
                    "remainingCapacity", getRemainingCapacacityString(copyProg.getRemainingCapacity(), client),
                    "totalCapacity", copyProg.getTotalCapacityString(client.getLocale()),
                    "remainingOOS", copyProg.getRemainingTracksAsString(client.getLocale()),
                    "totalOOS", copyProg.getTotalTracksCountAsString(client.getLocale()),
                    "rolePair", copyProg.getSequenceName(),
                    "direction", String.valueOf(copyProg.getSeqDirection())
            }));
            CmdResult cmd = progress.getMessage();
            if (cmd != null) {
                buf.append(MessageProvider.getLongMessageAsXML(client, cmd));
            }
        } else {
            // This branch writes the percentage as returned, without the n/a and unknown mapping
            // the copy branch applies.
            Progress prog = progress;

            String timeToComplete = NOT_APPLICABLE;
            String calculating = "false";
            String willComplete = "false";
            TimeEstimate timeEst = prog.getTimeEstimate();
            if (timeEst != null) {
                calculating = Boolean.toString(timeEst.isCalculating());
                timeToComplete = String.valueOf(timeEst.getTimeUntilEstimatedCompletionAsString());
                willComplete = Boolean.toString(timeEst.willComplete());
            }

            buf.append(XMLUtils.createOpenTag("progress", new String[] {
                    "type", "copy",
                    "progress", String.valueOf(prog.getPercentComplete()),
                    "timeToComplete", timeToComplete,
                    "calculating", calculating,
                    "willComplete", willComplete,
                    "rolePair", prog.getSequenceName(),
                    "direction", String.valueOf(prog.getSeqDirection())
            }));
            CmdResult cmd = progress.getMessage();
            if (cmd != null) {
                buf.append(MessageProvider.getLongMessageAsXML(client, cmd));
            }
        }
        buf.append(XMLUtils.createCloseTag("progress"));
        return buf.toString();
    }

    private String getRemainingCapacacityString(Capacity remainingCapacity, ClientProcessor client) {
        // A null capacity shows "unknown", zero or a negative value shows "0", and anything else
        // the capacity localized for the client.
        if (null == remainingCapacity) {
            return "unknown";
        }

        if (remainingCapacity.getValue() <= 0) {
            return "0";
        } else {
            return remainingCapacity.localizedString(client.getLocale());
        }
    }

    /**
     * Method initializeStateCounts.
     * @return Hashtable<String,String>
     */
    private Hashtable<String, String> initializeStateCounts() {
        // Every state starts at "0" so the count attributes are never null; keys are lower case to
        // match the lower-cased state names, and "target available" feeds the target_avail
        // attribute.
        Hashtable<String, String> statecounts = new Hashtable<String, String>();
        statecounts.put("defined", "0");
        statecounts.put("preparing", "0");
        statecounts.put("prepared", "0");
        statecounts.put("suspended", "0");
        statecounts.put("target available", "0");
        return statecounts;
    }

    public String getXMLErrors() {
        log.entry("getXMLErrors()");

        StringBuilder response = new StringBuilder();

        log.exit("getXMLErrors()");
        return response.toString();
    }

    /**
     * Method getAllOperationsAsXML returns the XML representation of all defined operations for this sessions. The resulting XML includes
     * the "action" tags for each available action.
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @return The XML representation as a String
     */
    public String getAllOperationsAsXML(ClientProcessor client) {
        StringBuilder buf = new StringBuilder();
        // One action element per available command, between tab-indented actions tags.
        buf.append('\t').append(XMLUtils.createOpenTag("actions")).append('\n');
        SessionCommandWrapper[] actions = getSessionCommands(client);
        for (int i = 0; i < actions.length; i++) {
            buf.append("\t\t").append(XMLUtils.createOpenTag("action", new String[] {
                    "name", actions[i].getName(),
                    "group", actions[i].getGroupAsString(),
                    "subGroup", actions[i].getSubGroupAsString()
            }));
            buf.append(XMLUtils.createCloseTag("action")).append('\n');
        }
        buf.append('\t').append(XMLUtils.createCloseTag("actions")).append('\n');
        return buf.toString();
    }

    /**
     * Holds a command's name and its category and subcategory numbers for the actions XML.
     */
    private static class SessionCommandWrapper {
        private String name;
        private int group;
        private int subGroup;

        private SessionCommandWrapper(String name, int group, int subGroup) {
            this.name = name;
            this.group = group;
            this.subGroup = subGroup;
        }

        public String getName() {
            return name;
        }

        public String getSubGroupAsString() {
            // Subcategory 5001 maps to Cleanup and 5002 to Production Site Switch; 5000 and every
            // other value map to Actions.
            switch (subGroup) {
            case 5000:
                return "Actions";
            case 5001:
                return "Cleanup";
            case 5002:
                return "Production Site Switch";
            default:
                return "Actions";
            }
        }

        public String getGroupAsString() {
            return "Commands";
        }
    }

    public SessionCommandWrapper[] getSessionCommands(ClientProcessor client) {
        log.entry("getSessionCommands", getSessionName());

        // The command list is fetched only on the first call; later calls rebuild the wrappers
        // from the cached array.
        if (availableActions == null) {
            AvailableCmds cmds = rmsession.getAvailableCmds();

            // A non-INFO result is logged with its message, but its commands are still cached and
            // returned like an INFO result.
            if (cmds.getResultType() != CmdResult.INFO) {
                log.warn("getSessionCommands", "Result type from the query for available commands was not an INFO type.");
                log.debug("getSessionCommands", MessageProvider.getMessageAsXML(cmds, client.getLocale()));
                log.exit("getSessionCommands");
                availableActions = cmds.getAvailCmdObects();
                SessionCommandWrapper[] commands = new SessionCommandWrapper[availableActions.length];
                for (int i = 0; i < availableActions.length; i++) {
                    commands[i] = new SessionCommandWrapper(availableActions[i].getName(), availableActions[i].getCategory(),
                            availableActions[i].getSubCategory());
                }
                return commands;
            }

            availableActions = cmds.getAvailCmdObects();
            log.debug("getSessioncommands", "found " + availableActions.length + " valid commands");
            // Debug text takes the form "{ 0: first, 1: second }".
            StringBuilder buf = new StringBuilder("{ ");
            for (int i = 0; i < availableActions.length; i++) {
                if (i != 0) {
                    buf.append(", ");
                }

                buf.append(i).append(": ").append(availableActions[i]);
            }
            buf.append(" }");
            log.debug("getSessionCommands", "found " + buf.toString());
        }
        log.exit("getSessionCommands");
        // Fresh wrappers are built on each call, so callers never share wrapper instances.
        SessionCommandWrapper[] commands = new SessionCommandWrapper[availableActions.length];
        for (int i = 0; i < availableActions.length; i++) {
            commands[i] = new SessionCommandWrapper(availableActions[i].getName(), availableActions[i].getCategory(),
                    availableActions[i].getSubCategory());
        }
        return commands;
    }

    /**
     * Method isInError.
     * @return boolean
     */
    public boolean isInError() {
        // A null rmsession counts as not in error.
        return (rmsession == null ? false : rmsession.isExceptionFound());
    }

    /**
     * Method getSnapshotInfo
     * @param group
     *            is the name of one snapshot group on this session
     * @return the snapshot details of the group.
     */
    private SnapshotInfo getSnapshotInfo(String group) {
        // A cache miss asks the handler; its answer is returned without being stored in the cache.
        SnapshotInfo info = snapshotInfoTable.get(group);
        if (info == null) {
            return handler.getSnapshotSpecifics(getSessionName(), group);
        } else {
            return info;
        }
    }

    public GUIXMLResult getSnapshotSpecifics(ClientProcessor client, String snapGroup) {
        SnapshotInfo snapInfo = getSnapshotInfo(snapGroup);
        // Checks run in this order: no snapshot info gives IWNG9996E, an unsuccessful lookup
        // returns its own message key and inserts, and missing details give IWNR1503E with the
        // session name.
        if (snapInfo == null) {
            return new GUIXMLResult("IWNG9996E", new String[0]);
        } else if (!snapInfo.isSuccessful()) {
            return new GUIXMLResult(snapInfo.getMsgKey(), snapInfo.getInserts());
        }
        verifySessionDetails();
        if (!hasDetails()) {
            return new GUIXMLResult("IWNR1503E", new String[] {getSessionName()});
        }
        // The cast requires details of a session with snap groups; other session kinds fail here.
        SessionSnapGroupsInfo sessionInfo = (SessionSnapGroupsInfo) getDetails();
        GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] {getSessionName()});
        XIVSnapGroup group = snapInfo.getSnapshotGroup();
        StringBuilder buf = new StringBuilder();

        buf.append(XMLUtils.createOpenTag("snapshotGroup",
                new String[] {"name", snapGroup,
                        "timestamp", MessageProvider.getFormattedDate(client.getLocale(), group.getTimestamp()),
                        "deletionPriority", Integer.toString(group.getDeletionPriority().toInt()),
                        "restoreMaster",
                        Boolean.toString(sessionInfo.isSnapGroupARestoreCandidate(group)), "locked",
                        Boolean.toString(group.isLocked()), "modified", Boolean.toString(group.isModified())}));

        // One snapshot element per snapshot with its volume name, master volume ID and nickname,
        // and size localized for the client.
        Collection<XIVSnapshot> snapshots = snapInfo.getSnapshots();
        for (XIVSnapshot snapshot : snapshots) {
            buf.append(XMLUtils.createOpenTag("snapshot", new String[] {
                    "name", snapshot.getSnapshotVolume().getName(),
                    "masterVolumeId", snapshot.getMasterVolume().getElementID(),
                    "masterVolume", snapshot.getMasterVolume().getNickname(),
                    "size", snapshot.getSnapshotCapacity().localizedString(client.getLocale())})).append(
                    XMLUtils.createCloseTag("snapshot"));
        }
        buf.append(XMLUtils.createCloseTag("snapshotGroup"));

        result.setXMLData(buf.toString());
        return result;
    }

    /**
     * Method getPairInformation returns a particular tuple on the session, returning the result as an XML document. If there are a large
     * number of pairs, the information will be piced out to the GUI as requested.
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @param sequence
     *            the name of the tuple we are interested in.
     * @param tableKey
     *            the name/ID of any existing pair information table for this session tuple
     * @param strStart
     *            indicates the row in the displyable pairs array that we should start detailed information from
     * @param strStop
     *            indicates the row in the displayable pairs array that we should end detailed information at
     * @return the set of pairs on this sequence
     */
    public GUIXMLResult getPairInformation(ClientProcessor client, String sequence, String tableKey, String strStart, String strStop,
            String strPrimSortCol, String strSecSortCol, String strSortDir) {
        GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] {getSessionName()});
        // start and stop must be numeric, as parseInt throws NumberFormatException on null or
        // other text; only start is clamped, to 0.
        int start = Integer.parseInt(strStart);
        int stop = Integer.parseInt(strStop);
        if (start < 0) {
            start = 0;
        }
        // Missing sort settings default to primary and secondary column 0 and direction 1.
        if (strPrimSortCol == null) {
            strPrimSortCol = "0";
        }
        if (strSecSortCol == null) {
            strSecSortCol = "0";
        }
        if (strSortDir == null) {
            strSortDir = "1";
        }
        int primSortCol = Integer.parseInt(strPrimSortCol);
        int secSortCol = Integer.parseInt(strSecSortCol);
        int sortDir = Integer.parseInt(strSortDir);
        // A secondary column of -1 is replaced by the primary column.
        if (secSortCol == -1) {
            secSortCol = primSortCol;
        }

        verifySessionDetails();
        if (!hasDetails()) {
            return new GUIXMLResult("IWNR1503E", new String[] {getSessionName()});
        }
        SessionInfo sessinfo = (SessionInfo) rmsession;
        SequenceInfo[] sequences = sessinfo.getSequences();

        SequenceInfo specifiedSequence = null;
        // Names match case-insensitively and the loop does not stop, so the last matching sequence
        // wins.
        for (int i = 0; i < sequences.length; i++) {
            if (sequence.equalsIgnoreCase(sequences[i].getSequenceName())) {
                specifiedSequence = sequences[i];
            }
        }
        // A sequence not found in the session details is requested from the handler instead.
        if (specifiedSequence == null) {
            specifiedSequence = handler.getSequenceInfo(this, sequence); // query the handler when it is not among the session's sequences
        }

        StringBuilder response = new StringBuilder();

        PairQuery pairQuery = handler.getPairInfo(this, sequence);
        PairInfo pairinfo = pairQuery.getPairInfo();
        Pair[] pairs = pairinfo.getPairs();

        // Null pairs are logged and treated as an empty list, giving an empty table.
        if (pairs == null) {
            log.error("setupPairsTable<" + getSessionName() + ">()", "Pairs returned null");
            pairs = new Pair[0];
        }

        CachedTableManager ctm = CachedTableManager.getInstance();
        PairsTable pairsTable;
        boolean newUser = false;
        // Without a client key the table is keyed by session and sequence, so session S1 and
        // sequence H1-H2 give "PairsTableS1H1-H2", and the caller counts as a new user of any
        // table cached under that key.
        String key = tableKey;
        if (key == null) {
            key = "PairsTable" + getSessionName() + sequence;
            newUser = true;
        }
        // For flipped role pairs the source and target columns below swap volumes, nicknames and
        // role names.
        boolean flip = isSequenceRolesFlipped(sequence);
        // Role names come from the sequence name: "H1-H2" gives H1 as source and H2 as target;
        // unless the split yields exactly two parts the target role stays "".
        String[] names = sequence.split("-");
        String srcRoleName = names[0];
        String tgtRoleName = "";
        if (names.length == 2) {
            tgtRoleName = names[1];
        }
        // Table cached under the key, or null when none exists.
        pairsTable = (PairsTable) ctm.getCachedTable(key);
        Integer count;
        // The table is rebuilt when nothing is cached under the key, when the pair query wasn't
        // served from cache, or when no state counts exist yet for this table. Otherwise the cached
        // rows are reused.
        if ((pairsTable == null) || (!pairQuery.wasInCache()) || (stateCounts == null) || (!key.equals(stateCountsKey))) {
            // stateCounts belongs to this Session rather than to a table, so it is rebuilt
            // together with the table and tied to its key; asking for another key rebuilds the
            // table even if one is cached under that key.
            stateCounts = initializeStateCounts();
            stateCountsKey = key;
            pairsTable = new PairsTable(pairs.length, 6);
            for (int i = 0; i < pairs.length; i++) {
                count = null;
                // Counts per lower-cased state: pairs in states Prepared, prepared and Suspended
                // give prepared 2 and suspended 1; a state outside the five defaults gets an entry
                // of its own.
                String cnt = stateCounts.get(pairs[i].getState().toLowerCase());
                if (cnt != null) {
                    count = new Integer(cnt);
                }
                if (count == null) {

                    stateCounts.put(pairs[i].getState().toLowerCase(), "1");
                } else {
                    Integer newCount = count.intValue() + 1;
                    stateCounts.put(pairs[i].getState().toLowerCase(), newCount.toString());
                }
                String status = "Unknown";
                // Status stays "Unknown" when there is no last result or its type is not INFO,
                // WARNING or ERROR.
                if (pairs[i].getLastResult() != null) {
                    // result types: 0 info, 1 warning, 2 error
                    switch (pairs[i].getLastResult().getResultType()) {
                    case CmdResult.INFO:
                        status = "Normal";
                        break;
                    case CmdResult.WARNING:
                        status = "Warning";
                        break;
                    case CmdResult.ERROR:
                        status = "Error";
                        break;
                    }
                }

                StringBuilder col1 = new StringBuilder();
                // For a flipped sequence the source column shows the pair's target ID and nickname
                // with the target role name.
                if (flip == false) {
                    col1.append(XMLUtils.createOpenTag("sourceVol", new String[] {
                            "source", pairs[i].getSourceID(),
                            "sourceUserName", pairs[i].getSourceNickname(),
                            "sourceRoleName", srcRoleName
                    }));
                    col1.append(XMLUtils.createCloseTag("sourceVol"));
                } else {
                    col1.append(XMLUtils.createOpenTag("sourceVol", new String[] {
                            "source", pairs[i].getTargetID(),
                            "sourceUserName", pairs[i].getTargetNickname(),
                            "sourceRoleName", tgtRoleName
                    }));
                    col1.append(XMLUtils.createCloseTag("sourceVol"));
                }
                StringBuilder col2 = new StringBuilder();
                if (flip == false) {
                    col2.append(XMLUtils.createOpenTag("targetVol", new String[] {
                            "target", pairs[i].getTargetID(),
                            "targetUserName", pairs[i].getTargetNickname(),
                            "targetRoleName", tgtRoleName
                    }));
                    col2.append(XMLUtils.createCloseTag("targetVol"));
                } else {
                    col2.append(XMLUtils.createOpenTag("targetVol", new String[] {
                            "target", pairs[i].getSourceID(),
                            "targetUserName", pairs[i].getSourceNickname(),
                            "targetRoleName", srcRoleName
                    }));
                    col2.append(XMLUtils.createCloseTag("targetVol"));
                }
                StringBuilder col3 = new StringBuilder();
                // The progress column names the pair's source and target nicknames in pair order,
                // whether or not the roles are flipped.
                col3.append(getPairProgressXML(pairs[i].getProgress(), pairs[i].getSourceNickname(), pairs[i].getTargetNickname(),
                        client));

                StringBuilder col4 = new StringBuilder();
                col4.append(XMLUtils.createOpenTag("details", new String[] {
                        "status", status
                }));
                col4.append(NEW_LINE).append("\t\t\t");
                col4.append(XMLUtils.createCloseTag("details"));

                // Six columns matching the table width given above: source, target, progress,
                // state, details and copy set.
                Row row = new Row(new String[] {
                        col1.toString(),
                        col2.toString(),
                        col3.toString(),
                        pairs[i].getState(),
                        col4.toString(), pairs[i].getCopyset()
                });
                row.setLinkedObject(pairs[i]);
                pairsTable.setRow(row, i);
            }
            pairsTable.setLastUsedTime(new Date());
            try {
                // Only rows from start to stop, sorted as requested, are rendered.
                response.append(pairsTable.getXML(start, stop, primSortCol, secSortCol, sortDir, -1, client));
            } catch (IllegalStateException e) {
                // On IllegalStateException the whole request is repeated with the original
                // arguments, which queries the pairs again and rebuilds the table.
                log.error("getPairInformation()", "failed to get xml", e);
                return getPairInformation(client, sequence, tableKey, strStart, strStop, strPrimSortCol, strSecSortCol,
                        strSortDir);
            }
            // The new table is cached only after it rendered without an exception.
            ctm.insertCachedTable(key, pairsTable);
        } else {
            log.info("getPairInformation", "Using table that already exists: " + key);
            // Locking the shared table keeps user count updates and rendering from interleaving
            // with other requests on the same table.
            synchronized (pairsTable) {
                if (newUser) {
                    log.info("getPairInformation", "New table user: " + key);
                    log.info("getPairInformation", "Current number of users: " + pairsTable.getCurrentSharedUsers());
                    // The shared user count grows only for callers that passed no key of their
                    // own.
                    pairsTable.setCurrentSharedUsers(pairsTable.getCurrentSharedUsers() + 1);
                    log.info("getPairInformation", "Modified number of users: " + pairsTable.getCurrentSharedUsers());
                }
                pairsTable.setLastUsedTime(new Date());
                try {
                    response.append(pairsTable.getXML(start, stop, primSortCol, secSortCol, sortDir, -1, client));
                } catch (IllegalStateException e) {
                    log.error("getPairInformation()", "failed to get xml", e);
                    return getPairInformation(client, sequence, tableKey, strStart, strStop, strPrimSortCol, strSecSortCol,
                            strSortDir);

                }
            }
        }

        // construct the remaining data necessary for a valid XML document.

        response.append(getSessionXMLOpenTag(client)).append(NEW_LINE).append("\t");

        // After the rows and the session open tag come the operational status entries, the chosen
        // sequence with counts from this table, actions, the closing session tag, the JSON
        // description and a result element carrying the key.
        Collection<StatusMessage> opStatusCol = sessinfo.getStatusMessages();
        for (StatusMessage message : opStatusCol) {
            response.append(getOperationalStatusXML(message, client));

        }
        // The sequence tag shows the counts gathered from the pairs table rather than those
        // reported by the sequence itself.
        response.append(createSequenceXMLOpenTag(specifiedSequence, stateCounts, client)).append(NEW_LINE);

        response.append('\t').append(XMLUtils.createCloseTag("sequence")).append(NEW_LINE);
        response.append(NEW_LINE).append(getAllOperationsAsXML(client)); // adding action list for sequence
        response.append(getSessionXMLCloseTag());
        response.append(sessinfo.getJSONDescription());
        // Echoing the key lets the client pass it back as tableKey, which selects the cached table
        // on the next request.
        response.append("<result id=\"PairsTable\" key=\"" + key + "\" ></result>");
        result.setXMLData(response.toString());
        return result;

    }

    /**
     * Given the name of a sequence, returns true if the source and target roles are flipped.
     * @param sequence
     * @return Returns true if the source and target roles are flipped.
     */
    private boolean isSequenceRolesFlipped(String sequence) {
        CopyRules rules = rmsession.getCopyRules();
        // The copy rules are dereferenced without a check and must be present.
        return rules.isSequenceRolesFlipped(sequence);
    }

    public SessionHandler getHandler() {
        return handler;
    }

    public String[] getRoles() {
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getRoles();
        }
        return new String[0];
    }

    public String getRolesAsXML(ClientProcessor client) {
        StringBuilder xml = new StringBuilder();
        xml.append(getSessionXMLOpenTag(client));
        xml.append("\n\t<roles>");
        String[] roles = getRoles();
        for (int i = 0; i < roles.length; i++) {
            xml.append("\n\t\t").append(XMLUtils.createOpenTag("role", new String[] {"name", roles[i]}));
            xml.append(XMLUtils.createCloseTag("role"));
        }
        xml.append("\n\t</roles>\n");
        xml.append(getSessionXMLCloseTag());
        return xml.toString();
    }

    /**
     * @return whether this session has details expanded in it.
     */
    boolean hasDetails() {
        return rmsession instanceof SessionInfo;
    }

    /**
     * @return the session details if they are expanded in this session, <code>null</code> otherwise.
     */
    SessionInfo getDetails() {
        if (rmsession instanceof SessionInfo) {
            return (SessionInfo) rmsession;
        }
        return null;
    }

    /**
     * @return the session overview being managed by this session.
     */
    public SessionOverview getSessionOverview() {
        return rmsession;
    }

    public String toString() {
        StringBuilder text = new StringBuilder("Session: name=");
        text.append(getSessionName()).append(", type=").append(getSessionType()).append(", specificType=").append(
                getSessionSpecificType());
        text.append(", state=").append(getSessionState()).append(", status=").append(getSessionStatus());
        text.append(", recoverable=").append(isRecoverable()).append(", error=").append(isInError());
        return text.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Session)) {
            return false;
        }
        Session os = (Session) o;

        // Sessions are equal when name and type match; hashCode uses only the name, which equal
        // sessions share, so the two stay consistent.
        return getSessionName().equals(os.getSessionName()) && getSessionType().equals(os.getSessionType());
    }

    public int hashCode() {
        return getSessionName().hashCode();
    }

    public Row copySetToRemoveCopySetRow(CopySet copyset, Row row, ClientProcessor client) {
        // Rows for removal use exactly the same rendering as rows for addition.
        return copySetToAddCopySetRow(copyset, row, client);
    }

    public Row copySetToAddCopySetRow(CopySet copyset, Row row, ClientProcessor client) {
        String[] roleNames = getRoles();
        // Three outcomes: a valid copy set with a warning is selected and shows the warning on
        // each role; any other valid one is selected without a message; an invalid one fills only
        // the first column with its validation message and the row is unselected and disabled.
        if (copyset.isValid()) {
            // result type 1 is WARNING
            if ((copyset.getLastResult() != null) && (copyset.getLastResult().getResultType() == CmdResult.WARNING)) {
                // copysets with warnings are selected and carry the warning message
                Iterator<Element> it = copyset.getElements().iterator();
                // Roles and elements are paired in iteration order, stopping at whichever runs out
                // first, so extra elements or roles are left out.
                for (int i = 0; (i < roleNames.length) && it.hasNext(); i++) {
                    Element element = it.next();
                    StringBuilder buf = new StringBuilder("");
                    buf.append(XMLUtils.createOpenTag("Role",
                            new String[] {"name", roleNames[i], "volume", element.getElementID(), "userName",
                                    (element.getNickname() == null) ? "" : element.getNickname(), "warning",
                                    MessageProvider.getMessageWithHelpLinks(copyset.getLastResult().getMsgKey(),
                                            copyset.getLastResult().getInserts(), client.getLocale())}));
                    buf.append(XMLUtils.createCloseTag("Role"));
                    row.setValue(i, buf.toString());
                }
                row.setLinkedObject(copyset);
                row.setSelected(true);
            } else {
                // copysets that pass validation are enabled and highlighted for selection
                Iterator<Element> it = copyset.getElements().iterator();
                for (int i = 0; (i < roleNames.length) && it.hasNext(); i++) {
                    Element element = it.next();
                    StringBuilder buf = new StringBuilder("");
                    buf.append(XMLUtils.createOpenTag("Role",
                            new String[] {"name", roleNames[i], "volume", element.getElementID(), "userName",
                                    (element.getNickname() == null) ? "" : element.getNickname()}));
                    buf.append(XMLUtils.createCloseTag("Role"));
                    row.setValue(i, buf.toString());
                }
                row.setLinkedObject(copyset);
                row.setSelected(true);
            }
        } else {
            // copysets that fail validation are greyed out and carry the validation message
            Element element = copyset.getElements().get(0);
            // An invalid copy set needs at least one element, at least one role and a last result,
            // all used without checks.
            StringBuilder buf = new StringBuilder("");
            buf.append(XMLUtils.createOpenTag("Role", new String[] {"name", roleNames[0], "volume", element.getElementID(),
                    "userName", element.getNickname(), "messageType", getMessageType(copyset.getLastResult()), "message",
                    MessageProvider.getMessageWithHelpLinks(copyset.getLastResult().getMsgKey(), copyset.getLastResult().getInserts(),
                            client.getLocale())}));
            buf.append(XMLUtils.createCloseTag("Role"));
            row.setValue(0, buf.toString());
            row.setLinkedObject(copyset);
            for (int i = 1; i < row.getNumColumns(); i++) {
                row.setValue(i, "");
            }
            row.setSelected(false);
            row.setDisabled(true);
        }
        return row;
    }

    private String getMessageType(CmdResult lastResult) {
        // INFO, WARNING and ERROR map to I, W and E; any other result type is shown as E.
        switch (lastResult.getResultType()) {
        case CmdResult.INFO:
            return "I";
        case CmdResult.WARNING:
            return "W";
        case CmdResult.ERROR:
            return "E";
        default:
            return "E";
        }
    }

    public Row copySetToRow(CopySet copyset, Row row, ClientProcessor client) {
        String[] roleNames = getRoles();
        Iterator<Element> it = copyset.getElements().iterator();
        for (int i = 0; (i < roleNames.length) && it.hasNext(); i++) {
            Element element = it.next();
            // The size of each element is computed from the element and shown in GiB for the
            // client's locale.
            Capacity capacity = Capacity.fromElement(element);
            StringBuilder buf = new StringBuilder("");
            buf.append(XMLUtils.createOpenTag("Role", new String[] {"name", roleNames[i], "volume", element.getElementID(),
                    "userName", (element.getNickname() == null) ? "" : element.getNickname(), "size",
                    capacity.localizedString(client.getLocale(), "GiB")}));
            buf.append(XMLUtils.createCloseTag("Role"));
            row.setValue(i, buf.toString());
        }
        row.setLinkedObject(copyset);
        row.setSelected(true);

        return row;
    }

    public String copySetToXML(CopySet copyset, ClientProcessor client) {
        StringBuilder buf = new StringBuilder(XMLUtils.createOpenTag("CopySet", new String[] {"id", copyset.getCopySetID()})).append(
                "\n");
        String[] roleNames = getRoles();
        // A valid copy set lists one Role per element; an invalid one lists a single Role with the
        // copy set ID as volume, followed by an Error element with the localized message.
        if (copyset.isValid()) {
            Iterator<Element> it = copyset.getElements().iterator();
            for (int i = 0; (i < roleNames.length) && it.hasNext(); i++) {
                Element element = it.next();

                buf.append("\t").append(
                        XMLUtils.createOpenTag("Role", new String[] {"name", roleNames[i], "volume", element.getElementID(),
                                "userName", (element.getNickname() == null) ? "" : element.getNickname()}));
                buf.append(XMLUtils.createCloseTag("Role")).append("\n");

            }
        } else {
            buf.append("\t").append(
                    XMLUtils.createOpenTag("Role", new String[] {"name", roleNames[0], "volume", copyset.getCopySetID()}));
            buf.append(XMLUtils.createCloseTag("Role")).append("\n");

            buf.append("\t").append(
                    XMLUtils.createOpenTag("Error", new String[] {"message",

                            MessageProvider.getMessage(copyset.getLastResult().getMsgKey(), copyset.getLastResult().getInserts(),
                                    client.getLocale())})).append(XMLUtils.createCloseTag("Error")).append("\n");
        }
        buf.append(XMLUtils.createCloseTag("CopySet"));
        return buf.toString();
    }

    /**
     * Gets the options associated with this session
     * @param client
     *            is the ClientProcessor object saves the data of the current client which make HTTP request
     * @return Returns the options associated with this session
     */
    public GUIXMLResult getSessionOptionsAsXML(ClientProcessor client) {
        log.entry("getSessionOptionsAsXML");
        // The options XML from SessionOptionsHandler is wrapped in this session's open and close
        // tags and replaces the result's data.
        GUIXMLResult result = SessionOptionsHandler.getSessionOptionsAsXML(this, client);
        StringBuilder buf = new StringBuilder();
        buf.append(getSessionXMLOpenTag(client)).append("\n").append(result.getXMLData()).append(getSessionXMLCloseTag());
        result.setXMLData(buf.toString());
        log.exit("getSessionOptionsAsXML");
        return result;
    }

    /**
     * returns an array of storage devices type (ESS, DSxxxx) that are supported by this session
     * @return Returns an array of storage devices type (ESS, DSxxxx) that are supported by this session
     */
    public String[] getCompatibleHardwareTypes() {
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getSupportedHW();
        }
        return new String[0];
    }

    /**
     * Return a list of volume types indicating which volume types are NOT compatible with this session.
     */
    public String[] getUnsupportedVolumeTypes() {
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getUnsupportedVolumeTypes();
        }
        return new String[0];
    }

    /**
     * Gets the Filter associated with this session. The Filter contains information about what subsystems are compatible with the supplied
     * role.
     * @param params
     *            the parameters that help in filtering, including the role
     * @return Returns the Filter associated with this session, or <code>null</code> if the session details could not be retrieved.
     */
    private Filter getFilter(Hashtable<String, Object> params) {
        final String METHOD = "getFilter";
        log.entry("getFilter");
        // Details are needed for the copy rules and for the sequence specifics queried below.
        verifySessionDetails();
        // A failed result that carries message key IWNR1598E still counts as usable details here,
        // as it does in refreshSessionDetails; an overview alone does not.
        if (!hasDetails() || (!rmsession.isSuccessful() && (!"IWNR1598E".equals(rmsession.getMsgKey())))) {
            log.error(METHOD, "Failure to get the session details with: " + rmsession + ". Aborting filter search");
            return null;
        }
        SessionInfo info = (SessionInfo) rmsession;
        // params must hold a String under "role"; it is trimmed before any matching.
        String role = ((String) params.get("role")).trim();
        // The filter receives this session through params, next to the caller's entries.
        params.put("session", this);

        Hashtable<String, Sequence> sequencesTable = info.getCopyRules().getSequences();

        Collection<Sequence> seq = sequencesTable.values();
        Sequence[] sequences = new Sequence[seq.size()];
        // Sequences are placed by their order number, so the orders must run from 0 to size-1
        // without gaps or repeats.
        for (Sequence s : seq) {

            sequences[s.getSequenceOrder()] = s;
        }

        Sequence matchingSequence = null;
        // Snapshot sessions skip role matching and always use SnapFilter.
        if (getSessionSpecificType().equals("Snapshot")) {
            // Handle special case of snapshot
            SnapFilter filter = new SnapFilter();
            filter.setParameters(params);
            log.exit("getFilter");
            return filter;
        } else if (role.equalsIgnoreCase("H1")) {
            // For role H1 the first sequence by order is chosen.
            ArrayList<Sequence> seqs = new ArrayList<Sequence>();
            for (Sequence candidateSeq : sequences) {
                seqs.add(candidateSeq);
            }
            matchingSequence = chooseCandidateSequence(seqs, CandidateFilter.RETURN_FIRST);
        } else {
            // first look for supported role pairs with this role as the target
            ArrayList<Sequence> candidateSequences = new ArrayList<Sequence>();
            for (int i = 0; i < sequences.length; i++) {
                // An index above 1 means the role appears after the start of the name, that is as
                // target: "H2" sits at 3 in "H1-H2" and matches, but at 0 in "H2-H3" and does not.
                if (sequences[i].getName().indexOf(role) > 1) {
                    // Make sure sequence is supported.
                    String tempBaseCopyType = info.getCopyRules().getSequence(sequences[i].getName()).internalSeqType;
                    if (isSupportedSequenceType(tempBaseCopyType)) {
                        candidateSequences.add(sequences[i]);
                    }
                }
            }

            // Target candidates favour Backup, then FC, then the last other type; source
            // candidates below favour types other than FC and Backup.
            if (candidateSequences.size() > 0) {
                matchingSequence = chooseCandidateSequence(candidateSequences, CandidateFilter.FAVOR_FC_SGC);
            } else {
                // otherwise look for supported role pairs with this role as the source
                for (int i = 0; i < sequences.length; i++) {
                    if (sequences[i].getName().startsWith(role)) {
                        String tempBaseCopyType = info.getCopyRules().getSequence(sequences[i].getName()).internalSeqType;
                        if (isSupportedSequenceType(tempBaseCopyType)) {
                            candidateSequences.add(sequences[i]);
                        }
                    }
                }
                matchingSequence = chooseCandidateSequence(candidateSequences, CandidateFilter.FAVOR_NON_FC_SGC);
            }
        }
        // GMSVC, GC and GMXIV load the MM filter family, and Backup the SGC family.
        String baseCopyType = info.getCopyRules().getSequence(matchingSequence.getName()).internalSeqType;
        if (baseCopyType.equals("GMSVC") || baseCopyType.equals("GC") || baseCopyType.equals("GMXIV")) {
            baseCopyType = "MM";
        }

        if (baseCopyType.equals("Backup")) {
            baseCopyType = "SGC";
        }

        // An error result is only logged; specifics it carries are still passed on.
        SequenceSpecificsResult ssr = handler.getSequenceSpecifics(this, matchingSequence.getName());
        if (ssr.isError()) {
            log.error(METHOD, "Sequence specifics result was an error: " + ssr.toString());
        }
        SequenceSpecifics[] specifics = ssr.getSeqSpecifics();
        if (specifics != null) {
            params.put("sequence_info", specifics);
        }

        String filterToLoad = FILTER_PACKAGE;
        // Without copy sets, H1 loads the unprefixed filter, such as MMFilter; other roles use
        // prefix SVC when SVC specifics exist, else the storage type of the device given in params
        // under "H1".
        if (info.getNumCopysets() == 0) {
            if (role.equalsIgnoreCase("H1")) {
                filterToLoad += baseCopyType.toUpperCase() + FILTER_NAME;
            } else {
                String storageType = null;
                if ((specifics != null) && (specifics.length > 0)) {
                    for (int i = 0; i < specifics.length; i++) {
                        if ((specifics[i] instanceof MMSVCSequenceSpecifics) || (specifics[i] instanceof GMSVCSequenceSpecifics)) {
                            storageType = "SVC";
                            break;
                        }
                    }
                }

                if (storageType == null) {
                    String devid = (String) params.get("H1");
                    storageType = computeStorageType(devid);
                }
                filterToLoad += storageType + baseCopyType.toUpperCase() + FILTER_NAME;
            }
        } else {
            // With copy sets the first hardware type of the session decides the prefix, so an XIV
            // type and copy type MM give XIVMMFilter.
            String[] storageDevices = rmsession.getHwTypes();
            if ((storageDevices == null) || (storageDevices.length == 0)) {
                log.error(METHOD, "No storage devices could be found! Creating default filter package");
                filterToLoad += baseCopyType.toUpperCase() + FILTER_NAME;
            } else {
                String storageType = computeStorageType(storageDevices[0]);
                filterToLoad += storageType + baseCopyType.toUpperCase() + FILTER_NAME;
            }
        }

        // The filter class might not exist; fall back to a default filter below.
        Filter filter = null;
        try {
            log.debug(METHOD, "Retrieving filter: " + filterToLoad);
            // The loaded class needs a public no-argument constructor and must implement Filter;
            // any failure leads to the fallback below.
            Class<?> filterClass = Class.forName(filterToLoad);
            filter = (Filter) filterClass.newInstance();
            filter.setParameters(params);
        } catch (Exception e) {
            log.error(METHOD, "Unable to retrieve filter " + filterToLoad + ": " + e.getMessage(), e);
        }

        // Fallback by copy type: FCFilter for FC, SGCFilter for SGC and MMFilter for everything
        // else.
        if (filter == null) {
            if (baseCopyType.equalsIgnoreCase("FC")) {
                filter = new FCFilter();
            } else if (baseCopyType.equalsIgnoreCase("SGC")) {
                filter = new SGCFilter();
            } else {
                filter = new MMFilter();
            }
            filter.setParameters(params);
        }

        return filter;

    }

    private enum CandidateFilter {
        RETURN_FIRST, FAVOR_FC_SGC, FAVOR_NON_FC_SGC
    }

    private Sequence chooseCandidateSequence(ArrayList<Sequence> candidateSequences, CandidateFilter filter) {
        // The list must not be empty; RETURN_FIRST returns its first entry without looking
        // further.
        Sequence tempSequence = candidateSequences.get(0);
        Sequence firstSequence = tempSequence;

        if (filter == CandidateFilter.RETURN_FIRST) {
            return firstSequence;
        }

        Sequence fcSequence = null;
        Sequence backupSequence = null;

        Sequence nonFCSGCSequence = null;
        // For each kind the last candidate seen is kept: candidates FC a, MM b and FC c leave c as
        // the FC choice and b as the other one.
        for (int i = 0; i < candidateSequences.size(); i++) {
            tempSequence = candidateSequences.get(i);
            String seqOpt = tempSequence.getInternalSeqType();
            if (seqOpt.equals("FC")) {
                fcSequence = tempSequence;
            } else if (seqOpt.equals("Backup")) {
                backupSequence = tempSequence;
            } else {
                nonFCSGCSequence = tempSequence;
            }
        }

        // FAVOR_FC_SGC prefers Backup, then FC, then the other kind; FAVOR_NON_FC_SGC returns only
        // the other kind, which is null when every candidate is FC or Backup.
        if (filter == CandidateFilter.FAVOR_FC_SGC) {
            if (backupSequence != null) {
                return backupSequence;
            } else if (fcSequence != null) {
                return fcSequence;
            }
            return nonFCSGCSequence;
        }
        return nonFCSGCSequence;

    }

    private String computeStorageType(String deviceID) {
        // SVC is tested before XIV; any identifier recognized as neither is treated as ESS.
        if (SVCUtils.isSVCEntity(deviceID)) {
            return "SVC";
        } else if (XIVUtils.isXIVEntity(deviceID)) {
            return "XIV";
        } else {
            return "ESS";
        }
    }

    /**
     * Gets the storage devices that can be used as a secondary device for the supplied role and session.
     * @param params
     *            contains miscellaneous parameters including the role
     * @return Returns the storage devices as an XML document
     */
    public GUIXMLResult getCompatibleStorageDevices(Hashtable<String, Object> params) {
        Filter filter = getFilter(params);
        // A null filter, from missing or failed details, is reported as IWNG9998E.
        if (filter != null) {
            return filter.getStorageDevicesAsXML();
        } else {
            return new GUIXMLResult("IWNG9998E", null);
        }
    }

    /**
     * Gets the subsystems that can be used as a secondary subsystem for the supplied role and session.
     * @param params
     *            contains miscellaneous parameters including the role
     * @return Returns the subsystems as an XML document
     */
    public GUIXMLResult getCompatibleSubsystems(Hashtable<String, Object> params) {
        Filter filter = getFilter(params);
        if (filter != null) {
            return filter.getSubsystems();
        } else {
            return new GUIXMLResult("IWNG9998E", null);
        }
    }

    /**
     * Get the volumes that are compatible for this session
     * @param params
     *            include the parameters to filter on, including the role
     * @param key
     * @param client
     * @return a list of all volumes that are comaptible
     */
    public GUIXMLResult getCompatibleVolumes(Hashtable<String, Object> params, String key, ClientProcessor client) {
        Filter filter = getFilter(params);
        if (filter != null) {
            return filter.getVolumes(key, client);
        } else {
            return new GUIXMLResult("IWNG9998E", null);
        }
    }

    public String getLocationOfRole(String roleName) {
        SessionSite[] roleLocations = rmsession.getSites();
        // Returns the first location name of the first site holding the role, or null when no site
        // holds it.
        for (int i = 0; i < roleLocations.length; i++) {
            String[] roles = roleLocations[i].getRoles();
            for (int j = 0; j < roles.length; j++) {
                if (roleName.equals(roles[j])) {
                    return roleLocations[i].getLocationNames()[0];
                }
            }
        }
        return null;

    }

    private boolean isSupportedSequenceType(String sequenceType) {
        // Seven internal sequence types are accepted: FC, MM, HSIB, GC, GMSVC, GMXIV and Backup;
        // any other type rejects the sequence.
        if (sequenceType.equals("FC")) {
            return true;
        }
        if (sequenceType.equals("MM")) {
            return true;
        }
        if (sequenceType.equals("HSIB")) {
            return true;
        }
        if (sequenceType.equals("GC")) {
            return true;
        }
        if (sequenceType.equals("GMSVC")) {
            return true;
        }
        if (sequenceType.equals("GMXIV")) {
            return true;
        }
        if (sequenceType.equals("Backup")) {
            return true;
        }

        return false;

    }

    /**
     * Gets the HW devices in a session which are being used by this session.
     * @return Returns the HW devices in a session which are being used by this session as a String[].
     */
    public String[] getHWinSession() {
        return rmsession.getHwTypes();
    }

    /**
     * @param rpo
     *            - rpo in milliseconds
     * @return rpo in seconds with 2 digit precision
     * 
     */
    public String getDisplayedRpo(long rpo, Locale locale) {
        // Milliseconds become seconds with exactly two decimals and the locale's decimal symbol:
        // 1234 ms gives "1.23", or "1,23" in a locale with a decimal comma.
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(locale));
        return df.format(rpo / 1000.0);
    }

    /**
     * Builds the RPO graph sections of gmInfo from the RPO history: last15 from the recent points
     * and last24 from all points. As an inner class it uses the outer getDisplayedRpo for every
     * RPO value.
     */
    private class RpoDojoMap {
        private RPOHistory.DataPoint[] last15 = null;
        private RPOHistory.DataPoint[] last24 = null;

        /**
         * The axis has at most four divisions, DIVISIONS_SQUARED is the point count from which
         * four is always used, and a break point is treated as one minute long.
         */
        public static final int NUM_DIVISIONS = 4;
        public static final int DIVISIONS_SQUARED = 16;
        public static final int NUM_MILLIS_IN_MINUTE = 60000;

        public static final String GRAPH_POINT_TAG = "graphPoint";
        public static final String GRAPH_POINT_TYPE_RPO = "rpo";
        public static final String GRAPH_POINT_TYPE_BREAK = "break";
        public static final String CG_TIME_TAG = "cgTime";

        public static final String LAST_15_XML_TAG_NAME = "last15";
        public static final String LAST_24_XML_TAG_NAME = "last24";

        public RpoDojoMap(RPOHistory rpoHistory) {
            // Missing history or a missing series becomes an empty array, for which the create
            // methods return "".
            if (rpoHistory == null) {
                last15 = new RPOHistory.DataPoint[0];
                last24 = new RPOHistory.DataPoint[0];
            } else {
                this.last15 = rpoHistory.last15DataPoints();
                if (this.last15 == null) {
                    this.last15 = new RPOHistory.DataPoint[0];
                }

                this.last24 = rpoHistory.getAllDataPoints();
                if (this.last24 == null) {
                    this.last24 = new RPOHistory.DataPoint[0];
                }
            }
        }

        private String getGraphLabels(Locale locale, RPOHistory.DataPoint[] points) {
            StringBuilder labels = new StringBuilder("");
            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            // Labels sit at indices 0, divider, 2*divider and so on: 20 points give divider 19/4 =
            // 4 and labels at 0, 4, 8, 12 and 16.
            int divider = getDivider(points.length);
            int numLabels = getNumberOfLabels(points.length);
            // Loop based on number of labels needed.
            for (int i = 0; i < numLabels; i++) {
                Date time;
                // Check the point before adding it
                if (points[i * divider].isBreakPoint() == false) {
                    // A label on a break point borrows a neighbouring real time shifted by one
                    // minute: the next point minus a minute at index 0, otherwise the previous
                    // point plus a minute.
                    time = new Date(points[i * divider].getTime());
                } else {
                    // The list of points corresponding to our labels contains a
                    // break point.
                    // Therefore we need to find a different label that
                    // corresponds to real data point as long as the label
                    // should not be the ending.
                    if (i * divider == 0) {
                        // Take the time of the next real point and subtract the
                        // length of the break point
                        if (points.length > 0) {
                            time = new Date(points[i * divider + 1].getTime() - NUM_MILLIS_IN_MINUTE);
                        } else {
                            time = new Date(points[i * divider].getTime());
                        }
                    } else {
                        // Take the time of the previous real data point and add
                        // to that the length of the break point duration

                        time = new Date(points[i * divider - 1].getTime() + NUM_MILLIS_IN_MINUTE);
                    }
                }
                // Labels are joined by commas with no trailing comma.
                labels.append(formatter.format(time));
                if (i != (numLabels - 1)) {
                    labels.append(",");
                }
            }
            return labels.toString();
        }

        private int getNumberOfDivisions(int numPoints) {
            // Below 16 points the count is floor(sqrt(n)), except that 4 points give 3 and 9 give
            // 4, so their labels end on the last point: 9 points give divider 8/4 = 2 and labels 0
            // to 8. The create methods never pass an empty array, which would make getDivider
            // divide by zero.
            if (numPoints < DIVISIONS_SQUARED) {
                if (numPoints == NUM_DIVISIONS) {
                    return 3;
                } else if (numPoints == 9) {
                    return 4;
                } else {
                    return (int) Math.floor(Math.sqrt(numPoints));
                }
            }
            return NUM_DIVISIONS;
        }

        private int getNumberOfLabels(int numPoints) {
            return getNumberOfDivisions(numPoints) + 1;
        }

        private int getDivider(int numPoints) {
            // Integer division: 12 points give 3 divisions and divider 11/3 = 3, so labels stop at
            // index 9.
            return (numPoints - 1) / getNumberOfDivisions(numPoints);
        }

        public String createLast15MinsXmlTag(Locale locale) {
            // An empty series produces no section at all.
            if (last15.length == 0) {
                return "";
            } else {
                return createRpoDojoGraphXML(locale, LAST_15_XML_TAG_NAME, last15);
            }
        }

        public String createLast24HrsXmlTag(Locale locale) {
            if (last24.length == 0) {
                return "";
            } else {
                return createRpoDojoGraphXML(locale, LAST_24_XML_TAG_NAME, last24);
            }
        }

        private String createRpoGraphPoint(String rpo, String time, String index) {
            StringBuilder xml = new StringBuilder();
            xml.append(XMLUtils.createOpenTag(GRAPH_POINT_TAG, new String[] {"type", GRAPH_POINT_TYPE_RPO, "rpo", rpo, "time", time,
                    "index", index})).append(XMLUtils.createCloseTag(GRAPH_POINT_TAG));
            return xml.toString();
        }

        private String createBreakPoint(String initialTime, String endingTime, String index) {
            StringBuilder xml = new StringBuilder();
            xml.append(XMLUtils.createOpenTag(GRAPH_POINT_TAG, new String[] {"type", GRAPH_POINT_TYPE_BREAK, "initialTime",
                    initialTime, "endingTime", endingTime, "index", index})).append(XMLUtils.createCloseTag(GRAPH_POINT_TAG));
            return xml.toString();
        }

        private String createCgTimeXmlTag(String time, String index) {
            StringBuilder xml = new StringBuilder();
            xml.append(XMLUtils.createOpenTag(CG_TIME_TAG, new String[] {"time", time, "index", index})).append(
                    XMLUtils.createCloseTag(CG_TIME_TAG));
            return xml.toString();
        }

        private String createRpoDojoGraphXML(Locale locale, String name, RPOHistory.DataPoint[] points) {
            StringBuilder xml = new StringBuilder();
            StringBuilder rpoPoints = new StringBuilder();
            StringBuilder cgTimes = new StringBuilder();

            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            String prevRpo = null;
            boolean added = true;
            boolean hasBreakPoints = false;
            // RPO points are compressed: a point is written where the displayed RPO changes, plus
            // the last point of each run of equal values and the final point. For 1.00, 1.00,
            // 1.00, 2.00 the points at indices 0, 2 and 3 are written.
            for (int i = 0; i < points.length; i++) {
                // Check the point before adding it
                if (points[i].isBreakPoint()) {
                    // Break points are written as ranges: a leading break gets only an ending
                    // time, a trailing one only an initial time, and an interior one spans from a
                    // minute after the previous point to a minute before the next.
                    hasBreakPoints = true;

                    // Subtract the break point duration from the neighbouring timestamps

                    if ((i == 0) && (points.length > 1)) {
                        // If first point then only show right timezone.
                        Date time = new Date(points[i + 1].getTime() - NUM_MILLIS_IN_MINUTE);
                        rpoPoints.append(createBreakPoint("", formatter.format(time), String.valueOf(i)));
                    } else if (i < (points.length - 1)) {
                        // If interior point.
                        // Add an rpo right before the break point.
                        Date time = new Date(points[i - 1].getTime() + NUM_MILLIS_IN_MINUTE);
                        // Before an interior break the last value of a pending run is written, so
                        // the line ends at the previous real point.
                        if (added == false) {
                            rpoPoints.append(createRpoGraphPoint(getDisplayedRpo(points[i - 1].getRPO(), locale), formatter
                                    .format(time), String.valueOf(i - 1)));
                        }

                        // Add second break point to right before continuing
                        // data
                        Date endingTime = new Date(points[i + 1].getTime() - NUM_MILLIS_IN_MINUTE);
                        rpoPoints.append(createBreakPoint(formatter.format(time), formatter.format(endingTime), String.valueOf(i)));
                    } else {
                        // If Last point
                        // Add to the left timezone to the previous data point
                        Date time = new Date(points[i - 1].getTime() + NUM_MILLIS_IN_MINUTE);
                        rpoPoints.append(createBreakPoint(formatter.format(time), "", String.valueOf(i)));
                    }
                } else {

                    String currRpo = getDisplayedRpo(points[i].getRPO(), locale);
                    if (!currRpo.equalsIgnoreCase(prevRpo)) {
                        if (!added) {
                            Date time = new Date(points[i - 1].getTime());
                            rpoPoints.append(createRpoGraphPoint(prevRpo, formatter.format(time), String.valueOf(i - 1)));

                            time = new Date(points[i].getTime());
                            rpoPoints.append(createRpoGraphPoint(currRpo, formatter.format(time), String.valueOf(i)));
                        } else {
                            Date time = new Date(points[i].getTime());
                            rpoPoints.append(createRpoGraphPoint(currRpo, formatter.format(time), String.valueOf(i)));
                        }
                        added = true;
                        prevRpo = currRpo;
                    } else {
                        // The final point closes the graph even inside a run of equal values.
                        if (i == (points.length - 1)) {
                            Date time = new Date(points[i].getTime());
                            rpoPoints.append(createRpoGraphPoint(currRpo, formatter.format(time), String.valueOf(i)));
                        }
                        added = false;
                    }
                }

            }

            // Interval times are compressed the same way; starting from Long.MAX_VALUE makes the
            // first real point differ and always be written.
            long prevCgTime = Long.MAX_VALUE;
            added = true;
            for (int i = 0; i < points.length; i++) {

                if (!points[i].isBreakPoint()) {
                    long currCgTime = points[i].getIntervalTime();

                    if (currCgTime != prevCgTime) {
                        if (!added) {
                            cgTimes.append(createCgTimeXmlTag(String.valueOf(prevCgTime), String.valueOf(i - 1)));

                            cgTimes.append(createCgTimeXmlTag(String.valueOf(currCgTime), String.valueOf(i)));
                        } else {
                            cgTimes.append(createCgTimeXmlTag(String.valueOf(currCgTime), String.valueOf(i)));
                        }
                        added = true;
                        prevCgTime = currCgTime;
                    } else {
                        if (i == (points.length - 1)) {
                            cgTimes.append(createCgTimeXmlTag(String.valueOf(currCgTime), String.valueOf(i)));
                        }
                        added = false;
                    }
                } else {
                    // A trailing break point repeats the last known interval time so the series
                    // reaches the end; if no real point came before it, Long.MAX_VALUE is written.
                    if (i == (points.length - 1)) {
                        cgTimes.append(createCgTimeXmlTag(String.valueOf(prevCgTime), String.valueOf(i)));
                    }
                }
            }

            // The section carries the axis labels, the point count, the divider and whether breaks
            // occur, followed by the RPO points and then the interval times.
            xml.append(XMLUtils.createOpenTag(name, new String[] {"rpoDisplayedLabels", getGraphLabels(locale, points),
                    "totalPoints", String.valueOf(points.length), "divider", String.valueOf(getDivider(points.length)),
                    "hasBreakPoints", String.valueOf(hasBreakPoints)}));
            xml.append(rpoPoints.toString());
            xml.append(cgTimes.toString());
            xml.append(XMLUtils.createCloseTag(name)).append('\n');
            return xml.toString();
        }
    }

    public String getDefaultJSONSessionImageWithSiteLocations() {
        // The session image JSON from the copy rules with the site locations; "" without copy
        // rules.
        CopyRules rules = rmsession.getCopyRules();
        if (rules != null) {
            return rules.getJSONDescription(rmsession.getSites());
        }
        return "";
    }
    
    public String toJson(){
        // Builds name, group, type, the copy rules' valid commands and states, the options and the
        // sequence names; the copy rules are dereferenced without a check and must be present.
        JSONObject session = new JSONObject();
        session.put("name", this.getSessionName());
        session.put("groupName", this.getSessionGroupName());
        session.put("type",this.getSessionType());
        
        JSONObject copyRules = new JSONObject();
        JSONObject optionsJson = new JSONObject();
        JSONArray validCommands = new JSONArray();
        JSONArray validStates = new JSONArray();
        JSONArray sequences = new JSONArray();
        
        Hashtable<String, Options> options = rmsession.getCopyRules().getOptions();
        Set<String> keys = options.keySet();
        for(String key: keys){
            try{
                Options itOpt = options.get(key);
                // Each option's JSON map is serialized and parsed back into a JSONObject; an
                // IOException skips only that option.
                JSONObject itJson  =  JSONObject.parse(Obj2Json.toJson(itOpt.buildJSONMap()).serialize());
                optionsJson.put(key, itJson);
            }catch(IOException e){
                log.error("Session.toJson", "Failed the JSON parser for : " + key);
            }

        }
        validCommands.addAll(rmsession.getCopyRules().getValidCmds());
        validStates.addAll(rmsession.getCopyRules().getValidStates());
        copyRules.put("validCommands",validCommands);
        copyRules.put("validStates",validStates);
        session.put("copyRules",copyRules);
        session.put("options",optionsJson);
        session.put("type", this.getSessionType());
        // May query details; sequence names are added only when details are available, otherwise
        // sequences stays an empty array.
        verifySessionDetails();
        if (rmsession instanceof SessionInfo) {
            SessionInfo sessinfo = (SessionInfo) rmsession;
         
            for(SequenceInfo sequence : sessinfo.getSequences()){
                sequences.add(sequence.getSequenceName());
            }

        }
        session.put("sequences",sequences);
        return session.toString();
    }
}
