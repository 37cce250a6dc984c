/*
 * Serves the session pages of a web console: each public method takes the request parameters, the
 * raw extra arguments, the calling client and a shared table of template inserts, and returns a
 * response string. Most read methods check the session name, ask the system or hardware manager
 * for a GUIXMLResult, and put its XML into ${data} and its long message into ${message` before
 * rendering the Response.xml template through xformat. Command methods pass the parsed arguments
 * to the system and return its command identifier or result text unchanged. A few methods build
 * JSON instead, through the session manager from ConnectionFactory or the server's state managers.
 * The copy set add and remove commands take their selection from a CachedTable that an earlier
 * request stored under a key.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.RemoveCopySetsTable;
import com.ibm.storage.csm.gui.util.ConfigurationManager;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.Session;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Handler for requests concerning sessions
 */
public class SessionRequestHandler extends AbstractRequestHandler {
    /**
     * Request parameter names that pairInfo reads for the row window and the sort order. Their
     * values go to getPairInfo as raw strings, without parsing.
     */
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String PRIM_SORT_COL = "primSortCol";
    public static final String SEC_SORT_COL = "secSortCol";
    public static final String SORT_DIR = "sortDir";

    /**
     * Builds {sessionManager:{sessions:[...], flashSessions:[...]}} from every session the system
     * holds, so parms and inserts play no part. Each session's own JSON text is parsed once, and
     * that one object goes into sessions and, for flash-like sessions, also into flashSessions.
     * For example, three sessions of which one has type FC give three entries in sessions and one
     * in flashSessions. The whole object is then passed to prepareRequestResult.
     */
    @SuppressWarnings("unchecked")
    public String getSessionsAsJson(Map<String, String[]> parms, String additionalArgs, ClientProcessor clientProc, Hashtable<String, String> inserts) throws Exception {
        JSONObject data = new JSONObject();
        JSONObject sessionManager = new JSONObject();
        data.put("sessionManager", sessionManager);

        JSONArray sessions = new JSONArray();
        sessionManager.put("sessions", sessions);

        JSONArray flashSessions = new JSONArray();
        sessionManager.put("flashSessions", flashSessions);

        for (Session session : system.getAllSessions()) {

            // Parsing the session's serialized form turns it into a JSONObject that can be added
            // to a JSONArray; the same instance is then shared by both arrays.
            JSONObject jsonSession = JSONObject.parse(session.toJson());

            // A session counts as flash-like if its general type is exactly "FC" or if its
            // specific type ends with "Practice". Either test alone is enough.
            if (session.getSessionType().equals("FC") || session.getSessionSpecificType().endsWith("Practice")) {
                flashSessions.add(jsonSession);
            }

            // Every session is added here whatever its type, so flashSessions never holds an entry
            // that sessions lacks.
            sessions.add(jsonSession);
        }

        return prepareRequestResult(clientProc, data);
    }

    /**
     * Renders the sessions visible to the user's role and counts their statuses by scanning the
     * XML text, not by parsing it. Each status="..." attribute value is compared with Severe,
     * Normal and Warning, and any other value is skipped. For example, statuses Normal, Severe,
     * Normal and Inactive give count.normal 2, count.error 1 and count.warning 0. The three counts
     * and the XML go into the template inserts.
     */
    public String getSessions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        GUIXMLResult result = system.getSessionsByUserRoleXML(client.getUsername(), client);
        String sessionInfo = result.getXMLData();
        int errorCount = 0;
        int normalCount = 0;
        int warningCount = 0;
        String statusMarker = "status=\"";
        // index points at the start of the next status=" marker, and endIndex at the quote that
        // closes its value; the value is the text between the marker's end and endIndex.
        int index = sessionInfo.indexOf(statusMarker);
        int endIndex = sessionInfo.indexOf("\"", index + statusMarker.length());

        // The loop stops once no marker is left. If there is no marker at all, index is -1, so the
        // loop never starts, even when endIndex happens to find a quote near the start of the
        // text.
        while (index != -1 && endIndex != -1) {
            String substring = sessionInfo.substring(index + statusMarker.length(), endIndex);
            if (substring.equals("Severe")) {
                errorCount++;
            } else if (substring.equals("Normal")) {
                normalCount++;
            } else if (substring.equals("Warning")) {
                warningCount++;
            }
            // The next search starts from the closing quote, so a marker is never counted twice.
            // When indexOf then gives -1, endIndex is still computed, but the loop test on index
            // ends the scan.
            index = endIndex;
            index = sessionInfo.indexOf(statusMarker, index);
            endIndex = sessionInfo.indexOf("\"", index + statusMarker.length());
        }

        inserts.put("${data}", sessionInfo);
        // The counts are turned into strings by concatenation because the inserts table holds only
        // strings.
        inserts.put("${count.normal}", normalCount + "");
        inserts.put("${count.warning}", warningCount + "");
        inserts.put("${count.error}", errorCount + "");
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Returns the full XML for one session. A missing session parameter gives message IWNG5003E,
     * and a name the system does not know gives IWNG3001E with the name as insert. Both checks run
     * before the session XML is built.
     */
    public String SessionDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "SessionDetails");
        if (system.getSession(sessionName) == null)
            return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, "SessionDetails");

        GUIXMLResult result = system.getSessionXML(client, sessionName);

        // The same inserts table is passed to getHealthOverviewInfo before ${data} and ${message}
        // are set here.
        getHealthOverviewInfo(inserts);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Returns JSON keyed by session name that lists, for each session, the role pairs whose
     * consistency group name can be shown or set, together with the validation rules for that
     * name. With no session parameter every session is included; otherwise only the one with that
     * exact name. Sessions without a state manager are left out of the result.
     */
    public String SessionCGDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor clientProc, Hashtable<String, String> inserts) throws Exception {
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        SessionMgrInterface sessMgr = client.getSessionMgr();
        String sessionName = getArg(parms, "session");
        JSONObject result = new JSONObject();

        for (Session sess : system.getAllSessions()) {
            // A details object with the specific type is built for every session, but it reaches
            // the result only when the name filter matches and a state manager exists.
            JSONObject sDetails = new JSONObject();
            String type = sess.getSessionSpecificType();
            sDetails.put("type", type);
            if (sessionName == null || sessionName.equals(sess.getSessionName())) {

                // The state manager comes from the server-side CSM singleton, not from the client
                // connection. A null return leaves that session out entirely.
                StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sess.getSessionName());
                if (sm != null) {
                    JSONArray rolePairs = new JSONArray();
                    // Sequence names whose consistency group name can be set. A role pair is
                    // listed if it appears here or already has a user defined name.
                    Collection<String> settableSeqs = sm.getRolePairsWithSettableCGName();

                    for (SequenceInfo seq : sm.getSequences()) {
                        String userDefinedCGName = seq.getUserDefinedCGName();

                        // only role pairs with a user defined name or a settable name are listed
                        if ((userDefinedCGName == null || userDefinedCGName.trim().equals("")) && !settableSeqs.contains(seq.getSequenceName())) {
                            continue;
                        }

                        JSONObject js = new JSONObject();
                        js.put("name", seq.getSequenceName());
                        // A null user defined name is written as an empty string, so the client
                        // always receives a string for cgName.
                        js.put("cgName", userDefinedCGName == null ? "" : userDefinedCGName);
                        JSONArray rules = new JSONArray();
                        // The rules come from the validator for this sequence and are localized
                        // with the client's locale; each rule's map is copied into its own
                        // JSONObject.
                        for (UserDefinedCGNameValidator.ValidationRule rule : sm.getCGNameValidator(seq.getSequenceName()).getValidationRules()) {
                            JSONObject ro = new JSONObject();
                            ro.putAll(rule.getRule(clientProc.getLocale()));
                            rules.add(ro);
                        }
                        js.put("rules", rules);
                        rolePairs.add(js);
                    }

                    // Each backup entry overwrites numScheduledTasks, so the task count of the
                    // last BackupInfo in iteration order is the one kept. With no backups the key
                    // is absent.
                    for (BackupInfo backup : sm.getBackupInfo()) {
                        sDetails.put("numScheduledTasks", backup.getBackupTasks().length);
                    }
                    sDetails.put("rolePairs", rolePairs);
                    result.put(sess.getSessionName(), sDetails);
                }
            }
        }
        // Sessions that were skipped do not appear as keys, so an unknown or filtered-out name
        // gives an empty object.
        return result.serialize();
    }

    /**
     * Sets hardware consistency group names for one or more sessions given as a pipe-separated
     * list. The names of the fields to pass are also pipe-separated, in fieldNames, and the value
     * of each is read from the parameter of that same name. Only a missing session list is
     * rejected, with IWNG5012E and the type parameter as insert.
     */
    public String setHardwareCGNames(Map<String, String[]> parms, String additionalArgs, ClientProcessor clientProc, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String sessionNames = getArg(parms, "session");
        String fieldNames = getArg(parms, "fieldNames");
        HashMap<String, String> fields = new HashMap<String, String>();

        if (sessionNames == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, clientProc, "setHardwareCGNames()");
        if (fieldNames != null) {
            // For example, fieldNames "h1h2|h2h3" stores two entries, each mapped to whatever
            // getArg returns for that parameter name.
            for (String field : fieldNames.split("\\|")) {
                fields.put(field, getArg(parms, field));
            }
        }

        log.info("setHardwareCGNames()", "Setting Consistency Group Names for: " + sessionNames);

        // The session list is split on the same pipe separator; for example, "A|B" sends the field
        // map to both sessions in a single call.
        return system.setHardwareCGNames(clientProc, sessionNames.split("\\|"), fields);
    }

    /**
     * Returns the error XML for a session. Unlike SessionDetails, only a missing name is checked
     * here; whether the session exists is left to getSessionErrorsXML.
     */
    public String SessionErrors(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");

        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "SessionErrors");

        GUIXMLResult result = system.getSessionErrorsXML(sessionName);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Takes the same validation and XML path as SessionDetails, without the health overview
     * inserts.
     */
    public String sessionProgress(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "sessionProgress");
        if (system.getSession(sessionName) == null)
            return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, "sessionProgress");

        // The session XML carries the sessionProgress element.
        GUIXMLResult result = system.getSessionXML(client, sessionName);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Returns the session's message bundle rendered as HTML directly, not wrapped in the
     * Response.xml template, so inserts is not used.
     */
    public String SessionMessages(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "SessionMessages");

        // Like Console, the answer is the HTML of the messages.
        MessageHandler messages = system.getMessageHandler();
        return messages.getSessionMessagesHTML(messages.getSessionMessagesBundle(sessionName), sessionName, client);
    }

    /**
     * Lists the storage systems for one role of a session. Only the session is validated; roleName
     * is passed to the hardware manager as getArg returned it.
     */
    public String roleView(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        String roleName = getArg(parms, "role");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "roleView");
        if (system.getSession(sessionName) == null)
            return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, "roleView");

        GUIXMLResult result = hwManager.getStorageSystemsBySessionAndRoleAsXML(sessionName, roleName);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Validates the session, then renders its sequence tags for this client as the response data.
     */
    public String dataExposure(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "dataExposure");
        Session session = system.getSession(sessionName);
        if (session == null)
            return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, "dataExposure");

        // Each sequence tag carries its progress, which is the data exposure of the sequence.
        inserts.put("${data}", session.getSequencesXMLTags(client));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Answers with a single empty session element that carries the session name and the number of
     * sites in its copy rules.
     */
    public String getNumSites(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "getNumSites");
        Session session = system.getSession(sessionName);
        if (session == null)
            return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, "getNumSites");

        // The attribute array alternates names and values. For a session with three sites the
        // element carries numSites="3".
        inserts.put("${data}", XMLUtils.createOpenTag("session", new String[] { "name", sessionName,
                "numSites", Integer.toString(session.getCopyRules().getSessionSites().length) }) + XMLUtils.createCloseTag("session"));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * The deviceType filter defaults to "All" when the parameter is missing, so the call below
     * always receives a non-null filter.
     */
    public String getSessionTypes(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String deviceType = getArg(parms, "deviceType");
        if (deviceType == null)
            deviceType = "All";

        GUIXMLResult result = system.getAvailableSessionTypes(client, deviceType);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Asks the system whether a command can run on a session. Each of the two parameters has its
     * own error key when missing, and the session is checked first.
     */
    public String checkSessionCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        String commandName = getArg(parms, "commandName");

        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null, client, "checkSessionCommand()");
        }
        if (commandName == null) {
            return getErrorMessage("IWNG5011E", null, client, "checkSessionCommand()");
        }

        GUIXMLResult result = system.checkSessionCommand(client, sessionName, commandName);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Runs a command on selected snap groups of a session and returns the system's command
     * identifier as the whole response.
     */
    public String submitSnapGroupCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        String commandName = getArg(parms, "commandName");
        String snapGroups = getArg(parms, "snapGroups");
        // snapGroups is a pipe-separated list; for example, "g1|g2" gives two names.
        String[] snapGroupNames = snapGroups.split("\\|");
        String options = getArg(parms, "options");

        if (sessionName == null || commandName == null) {
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "sessionAction()");
        }

        log.info("submitSnapGroupCommand()", "Running snapgroup action on " + sessionName + " for snapgroups: " + Arrays.toString(snapGroupNames));

        String commandIdentifier = system.runSnapGroupCommand(client, sessionName, commandName, snapGroupNames, options);
        return commandIdentifier;
    }

    /**
     * Returns the snapshot details of one snap group as Response.xml; both the session and the
     * snap group parameters are required.
     */
    public String getSnapshotSpecifics(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        String snapGroup = getArg(parms, "snapGroup");

        if (sessionName == null || snapGroup == null) {
            return getErrorMessage("IWNG5012E", new String[] { sessionName }, client, "sessionAction()");
        }

        log.info("getSnapShotSpecifics()", "Get snapshot specifics from " + sessionName + " for snapgroup: " + snapGroup);

        GUIXMLResult result = system.getSnapshotSpecifics(client, sessionName, snapGroup);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);

    }

    /**
     * Renders the session's option XML; only the session name is checked before the system is
     * asked.
     */
    public String getSessionOptions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "getSessionOptions");

        GUIXMLResult result = system.getSessionOptionsXML(sessionName, client);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Renders the roles defined for a session after the session name and its existence have been
     * checked.
     */
    public String getRoleList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "");
        if (system.getSession(sessionName) == null)
            return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, "");
        GUIXMLResult result = system.getRolesForSession(sessionName, client);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Destroys the named session and returns the XML of the result directly, without the
     * Response.xml template.
     */
    public String removeSession(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String sessionName = getArg(parms, "session");

        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "removeSession()");

        log.info("removeSession()", "Removing session " + sessionName);

        return system.destroySession(client, sessionName).getXMLData();
    }

    /**
     * Creates a session of the given type with a list of site names. The result string of
     * system.createSession is returned as is.
     */
    public String createSession(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String sessionName = getArg(parms, "session");
        String sessionType = getArg(parms, "sessionType");
        String siteNames = getArg(parms, "sites");
        // Site names are separated by '#'; for example, "Site 1#Site 2" gives two names, and a
        // string without '#' gives one.
        String[] sites = siteNames.split("#");

        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "createSession()");

        // A missing session type has its own message key, IWNG5019E, distinct from the key used
        // for a missing name.
        if (sessionType == null)
            return getErrorMessage("IWNG5019E", new String[] { commandName }, client, "createSession()");

        log.info("createSession()", "Creating session " + sessionName + " of type " + sessionType + " with site names = " + siteNames);

        return system.createSession(client, sessionName, sessionType, sites);
    }

    /**
     * Changes the sites of an existing session; the sites parameter is split on '#' in the same
     * way as in createSession.
     */
    public String changeSessionLocation(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String sessionName = getArg(parms, "session");
        String siteNames = getArg(parms, "sites");
        String[] sites = siteNames.split("#");

        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "changeSessionLocati()");

        log.info("changeSessionLocation()", "changeSessionLocation " + sessionName + " with sites " + siteNames);

        return system.changeSessionLocation(client, sessionName, sites);
    }

    /**
     * Starts matching copy sets for a session from role-specific volume parameters. All sixteen
     * role values go into one array in a fixed order, and tableKey tells the system which table to
     * use. An error result is turned into an error message from its own key and inserts; otherwise
     * the XML data, which is the command identifier, is returned.
     */
    public String matchCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        final String METHOD = "matchCopySets";

        String commandName = getArg(parms, "type");

        String Host1 = getArg(parms, "H1");
        String Host2 = getArg(parms, "H2");
        String Host3 = getArg(parms, "H3");
        String Host4 = getArg(parms, "H4");
        String Target1 = getArg(parms, "T1");
        String Target2 = getArg(parms, "T2");
        String Target3 = getArg(parms, "T3");
        String Journal1 = getArg(parms, "J1");
        String Journal2 = getArg(parms, "J2");
        String Journal3 = getArg(parms, "J3");
        String Intermediate1 = getArg(parms, "I1");
        String Intermediate2 = getArg(parms, "I2");
        String Intermediate3 = getArg(parms, "I3");
        String Change1 = getArg(parms, "C1");
        String Change2 = getArg(parms, "C2");
        String Recover1 = getArg(parms, "R1");
        String key = getArg(parms, "tableKey");

        // The order is H1 to H4, T1 to T3, J1 to J3, I1 to I3, C1, C2, R1. Absent roles stay in
        // the array as nulls, so every role keeps its position for matchCopySets.
        String[] roles = { Host1, Host2, Host3, Host4, Target1, Target2, Target3, Journal1, Journal2, Journal3, Intermediate1, Intermediate2, Intermediate3, Change1, Change2, Recover1 };

        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, METHOD);

        GUIXMLResult result = system.matchCopySets(client, sessionName, roles, key);

        // The result's message key and inserts are reused as they are, so the client sees the
        // system's own error message text.
        if (result.isError())
            return getErrorMessage(result.getMsgKey(), result.getInserts(), client, METHOD);

        String commandIdentifier = result.getXMLData();

        log.info("matchCopySets()", "Matching copy sets, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * Matches copy sets by an ids string and a table key. The ids value is passed on without
     * parsing; only the session name is checked.
     */
    public String multiMatchCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");

        String ids = getArg(parms, "ids");

        String key = getArg(parms, "tableKey");

        String sessionName = getArg(parms, "session");
        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "multiMatchCopySets");

        String commandIdentifier = system.multiMatchCopySets(client, sessionName, ids, key).getXMLData();

        log.info("multiMatchCopySets", "Multi-Matching copy sets, command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * Adds the copy sets the user selected in a cached AddCopySetTable. The table is found under
     * the cachedTableRequest key and removed from the cache before the add command is issued, so a
     * key can be used once. If the key finds no table, or a table of another kind, nothing is
     * submitted and an empty string is returned.
     */
    public String addCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");

        String sessionName = getArg(parms, "session");
        String key = getArg(parms, "cachedTableRequest");
        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "addCopySets()");

        if (key == null)
            return getErrorMessage("IWNG5018E", null, client, "cachedTableRequest()");

        CachedTableManager ctm = CachedTableManager.getInstance();
        CachedTable table = ctm.getCachedTable(key);
        String commandIdentifier = "";
        // The instanceof test also rules out null, so the explicit null check is not needed for
        // correctness; any other table type falls through to the empty result.
        if (table != null && table instanceof AddCopySetTable) {
            AddCopySetTable acstable = (AddCopySetTable) table;
            CopySet[] copySets = acstable.getSelectedCopySets();
            // Deleting the table only after its selection has been read keeps copySets usable even
            // though the table is gone from the cache.
            ctm.deleteTable(acstable);
            log.info("addCopySets()", "Issuing add copy set command for session " + sessionName + " for " + copySets.length + " copy sets.");
            commandIdentifier = system.addCopySets(client, sessionName, copySets);
            log.info("addCopySets()", "Adding copy sets, command identifier is " + commandIdentifier);
        }

        return commandIdentifier;
    }

    /**
     * Removes the copy sets selected in a cached RemoveCopySetsTable. The force and soft flags are
     * both required and are read with Boolean.valueOf, so only "true" in any letter case gives
     * true and any other value gives false. Unlike addCopySets, the cached table is not deleted
     * here.
     */
    public String removeCopySets(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");

        String sessionName = getArg(parms, "session");
        String key = getArg(parms, "cachedTableRequest");
        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "removeCopySets()");

        String force = getArg(parms, "force");
        String soft = getArg(parms, "soft");
        // Both flags are checked before the table key, so a request that lacks a flag gets
        // IWNG5022E even if its key is also missing.
        if (force == null || soft == null) {
            return getErrorMessage("IWNG5022E", new String[] { commandName }, client, "removeCopySets()");
        }

        if (key == null)
            return getErrorMessage("IWNG5018E", null, client, "cachedTableRequest()");

        CachedTableManager ctm = CachedTableManager.getInstance();
        CachedTable table = ctm.getCachedTable(key);
        String commandIdentifier = "";
        if (table != null && table instanceof RemoveCopySetsTable) {
            RemoveCopySetsTable rcstable = (RemoveCopySetsTable) table;
            String[] copySets = rcstable.getSelectedCopySetIds();
            // The table supplies copy set ids as strings rather than CopySet objects; the command
            // identifier from the system is the response.
            commandIdentifier = system.removeCopySets(client, sessionName, copySets, Boolean.valueOf(force), Boolean.valueOf(soft));
            log.info("removeCopySets()", "Removing copy sets, command identifier is " + commandIdentifier);
        }

        return commandIdentifier;
    }

    /**
     * Runs the named action on a session. The whole parameter map is passed along, so any extra
     * parameters the action needs reach runSessionCommand without being read here.
     */
    public String sessionAction(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String sessionName = getArg(parms, "session");
        String action = getArg(parms, "action");

        if (sessionName == null) {
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "sessionAction()");
        }

        log.info("sessionAction()", "Running session action on " + sessionName);

        String commandIdentifier = system.runSessionCommand(client, sessionName, action, parms);

        return commandIdentifier;
    }

    /**
     * Returns the copy set list of a session for a filter; both the session and the filter are
     * required, and the XML data of the result is returned directly.
     */
    public String getSessionCopySetsList(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {

        String commandName = getArg(parms, "type");

        String sessionName = getArg(parms, "session");

        String filter = getArg(parms, "filter");
        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "getSessionCopySetsList()");

        if (filter == null)
            return getErrorMessage("IWNG5023E", null, client, "getSessionCopySetsList()");

        // The value logged and returned as the command identifier is the XML data of the copy set
        // result.
        String commandIdentifier = system.getCopySets(sessionName, filter).getXMLData();

        log.info("getSessionCopySetsList()", "Getting session copy set list for session" + sessionName + ", command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * Like getSessionCopySetsList, but for the table view under tableKey. Here the filter is
     * checked before the session name.
     */
    public String getSessionCopySetsListTable(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {

        String filter = getArg(parms, "filter");

        String sessionName = getArg(parms, "session");

        String key = getArg(parms, "tableKey");
        if (filter == null)
            return getErrorMessage("IWNG5023E", null, client, "getSessionCopySetsTable()");

        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { sessionName }, client, "getSessionCopySetsListTable()");

        String commandIdentifier = system.getCopySetsTable(sessionName, filter, client, key).getXMLData();

        log.info("getSessionCopySetsListTable()", "Getting session copy set list for session" + sessionName + ", command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * Returns the copy set table of a session under tableKey, filtered by name when a filterName
     * is given.
     */
    public String getSessionCopySetsTable(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {

        String sessionName = getArg(parms, "session");
        String key = getArg(parms, "tableKey");

        String filterName = getArg(parms, "filterName");

        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { sessionName }, client, "getSessionCopySetsTable()");

        // An empty filterName is treated like a missing one, so only a non-empty value selects the
        // filtered call.
        String commandIdentifier = (filterName != null && !filterName.isEmpty()) ?
                system.getSessionCopySetsTableFilteredByName(client, sessionName, key, filterName).getXMLData()
                : system.getSessionCopySetsTable(client, sessionName, key).getXMLData();

        log.info("getSessionCopySetsTable()", "Getting session copy set list for session" + sessionName + ", command identifier is " + commandIdentifier);

        return commandIdentifier;
    }

    /**
     * Builds {copysets:[...]} from every copy set of a session, read through the user's session
     * manager connection. Without a session name the IWNG5012E error is returned instead.
     */
    public String getSessionCopySetsJSON(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {

        String sessionName = getArg(parms, "session");
        JSONObject sessionCopysets = new JSONObject();
        if (sessionName != null) {
            SessionMgrInterface sessMgr = ConnectionFactory.getClient(client.getUsername()).getSessionMgr();
            CopysetInfo copysetInfo = sessMgr.getAllCopysets(sessionName);
            JSONArray copySetsArray = new JSONArray();
            for (CopySet itCopyset : copysetInfo.getCopysets()) {
                // Each copy set's JSON map is converted and serialized, then parsed back, so the
                // array holds JSONObject values of the same library as the wrapper.
                copySetsArray.add(JSONObject.parse(Obj2Json.toJson(itCopyset.buildJSONMap()).serialize()));
            }
            sessionCopysets.put("copysets", copySetsArray);
        } else
            return getErrorMessage("IWNG5012E", new String[] { sessionName }, client, "getSessionCopySetsJSON()");

        return prepareRequestResult(client, sessionCopysets);
    }

    /**
     * Returns one backup's details as JSON text, or an empty string when the backup id, the
     * sequence or the session is missing. The backup id must be a decimal integer, because
     * Integer.valueOf throws NumberFormatException for any other text. The log line is written in
     * both cases.
     */
    public String getBackupDetaisAsJSON(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {

        String backupID = getArg(parms, "backupID");
        String backupSequence = getArg(parms, "seq");
        String sessionName = getArg(parms, "session");
        String data = "";
        if (backupID != null && backupSequence != null && sessionName != null) {
            SessionMgrInterface sessMgr = ConnectionFactory.getClient(client.getUsername()).getSessionMgr();
            BackupDetails details = sessMgr.getBackupDetails(sessionName, backupSequence, Integer.valueOf(backupID));
            data = Obj2Json.toJson(details.buildJSONMap()).serialize();
        }
        log.info("getBackupDetaisAsJSON()", "Getting backup details from session" + sessionName + ", backup " + backupID + " and sequence " + backupSequence);
        return data;
    }

    /**
     * Collects the session options sent by the form into one property table and submits it in a
     * single modify command. Every parameter is optional: a missing one adds no property, so only
     * the options sent are changed. Request names are mapped to property keys; some keep their
     * names, others get new ones, such as consGrouph1j2 becoming RPO_h1j2 or nbgc becoming the
     * no-copy flash option text.
     */
    public String modifySessionOptions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandName = getArg(parms, "type");
        String sessionName = getArg(parms, "session");

        if (sessionName == null)
            return getErrorMessage("IWNG5012E", new String[] { commandName }, client, "modifySessionOptions()");

        // The suffixes name a pair of roles; each pair has its own consistency group, warning
        // threshold, severe threshold, drain time and interval parameters.
        String consistGrouph1j2 = getArg(parms, "consGrouph1j2");
        String consistGrouph2j1 = getArg(parms, "consGrouph2j1");
        String consistGrouph1j3 = getArg(parms, "consGrouph1j3");
        String consistGrouph2j3 = getArg(parms, "consGrouph2j3");
        String consistGrouph3j1 = getArg(parms, "consGrouph3j1");
        String consistGrouph3j2 = getArg(parms, "consGrouph3j2");
        String consistGrouph4j1 = getArg(parms, "consGrouph4j1");

        String wltIntervalTimeh1j2 = getArg(parms, "wlth1j2");
        String wltIntervalTimeh2j1 = getArg(parms, "wlth2j1");
        String wltIntervalTimeh1j3 = getArg(parms, "wlth1j3");
        String wltIntervalTimeh2j3 = getArg(parms, "wlth2j3");
        String wltIntervalTimeh1h2 = getArg(parms, "wlth1h2");
        String wltIntervalTimeh3j1 = getArg(parms, "wlth3j1");
        String wltIntervalTimeh3j2 = getArg(parms, "wlth3j2");
        String wltIntervalTimeh4j1 = getArg(parms, "wlth4j1");

        String sltIntervalTimeh1j2 = getArg(parms, "slth1j2");
        String sltIntervalTimeh2j1 = getArg(parms, "slth2j1");
        String sltIntervalTimeh1j3 = getArg(parms, "slth1j3");
        String sltIntervalTimeh2j3 = getArg(parms, "slth2j3");
        String sltIntervalTimeh1h2 = getArg(parms, "slth1h2");
        String sltIntervalTimeh3j1 = getArg(parms, "slth3j1");
        String sltIntervalTimeh3j2 = getArg(parms, "slth3j2");
        String sltIntervalTimeh4j1 = getArg(parms, "slth4j1");

        String drainTimeh1j2 = getArg(parms, "drainTimeh1j2");
        String drainTimeh2j1 = getArg(parms, "drainTimeh2j1");
        String drainTimeh1j3 = getArg(parms, "drainTimeh1j3");
        String drainTimeh2j3 = getArg(parms, "drainTimeh2j3");
        String drainTimeh3j1 = getArg(parms, "drainTimeh3j1");
        String drainTimeh3j2 = getArg(parms, "drainTimeh3j2");
        String drainTimeh4j1 = getArg(parms, "drainTimeh4j1");

        String cIntervalh1j2 = getArg(parms, "cIntervalh1j2");
        String cIntervalh2j1 = getArg(parms, "cIntervalh2j1");
        String cIntervalh1j3 = getArg(parms, "cIntervalh1j3");
        String cIntervalh2j3 = getArg(parms, "cIntervalh2j3");
        String cIntervalh3j1 = getArg(parms, "cIntervalh3j1");
        String cIntervalh3j2 = getArg(parms, "cIntervalh3j2");
        String cIntervalh4j1 = getArg(parms, "cIntervalh4j1");

        // Option values are read as strings and stored without parsing; the system checks their
        // meaning.
        String incremental = getArg(parms, "incremental");
        String persistent = getArg(parms, "persistent");
        String backgroundCopy = getArg(parms, "nbgc");
        String failFC = getArg(parms, "failFC");
        String allowPPRC = getArg(parms, "allowPPRC");
        String pmir = getArg(parms, "pmir");
        String hsibCapable = getArg(parms,"hsibCapable");
        String hsibCapableh1h2 = getArg(parms,"hsibCapableh1h2");
        String hsibCapableh1h3 = getArg(parms,"hsibCapableh1h3");
        String hsibCapableh2h3 = getArg(parms,"hsibCapableh2h3");
        String hsibCapableh3h4 = getArg(parms,"hsibCapableh3h4");
        String hsibCapableh1h4 = getArg(parms,"hsibCapableh1h4");
        String hyperswapEnabled = getArg(parms,"hsibEnabled");
        String hyperswapEnabledh1h2 = getArg(parms,"hsibEnabledh1h2");
        String hyperswapEnabledh1h3 = getArg(parms,"hsibEnabledh1h3");
        String hyperswapEnabledh2h3 = getArg(parms,"hsibEnabledh2h3");
        String hyperswapEnabledh3h4 = getArg(parms,"hsibEnabledh3h4");
        String hyperswapEnabledh1h4 = getArg(parms,"hsibEnabledh1h4");
        String confDataLoad = getArg(parms, "confDataLoad");
        String plannedSwap = getArg(parms, "plannedSwap");
        String unplannedSwap = getArg(parms, "unplannedSwap");
        String resetInUseSecondaries = getArg(parms, "resetInUseSecondaries");
        String unboxSecondaries = getArg(parms, "unboxSecondaries");
        String resetReserve = getArg(parms, "resetReserve");
        String freezeStop = getArg(parms, "freezeStop");

        String bgCopyRate = getArg(parms, "SVCFC");
        String svcIncremental = getArg(parms, "SVC_INCR");
        String svcfcSEQ = getArg(parms, "seqSVCFC");
        String svcEnableChgVol = getArg(parms, "SVC_CHG_VOL");
        String svcEnableAutoRes = getArg(parms, "SVC_AUTO_RESTART");
        String svcRestartDelay = getArg(parms, "SVC_RESTART_DELAY");
        String svcCycPeriod = getArg(parms, "CYC_PERIOD");

        String failTgtOnline = getArg(parms, "failTgtOnline");

        String manageOpenswap = getArg(parms, "manageOpenswap");
        String openswapEnabled = getArg(parms, "openswapEnabled");
        String manageXIVHyperswap = getArg(parms, "manageXIVHyperswap");

        String xivRPO = getArg(parms, "rpo");
        String xivRPOh1h3 = getArg(parms, "rpoh1h3");
        String xivRPOh2h3 = getArg(parms, "rpoh2h3");
        String xivSchedule = getArg(parms, "schedule");
        String xivh1h3Schedule = getArg(parms, "scheduleh1h3");
        String xivh2h3Schedule = getArg(parms, "scheduleh2h3");

        String reflashAfterRecover = getArg(parms, "rfjar");
        String enableHardwareReserves = getArg(parms, "enableHardwareReserves");
        String enableHardenedFreeze = getArg(parms, "enableHardenedFreeze");
        String enableHardenedFreezeh1h2 = getArg(parms, "enableHardenedFreezeh1h2");
        String enableHardenedFreezeh1h3 = getArg(parms, "enableHardenedFreezeh1h3");
        String enableHardenedFreezeh2h3 = getArg(parms, "enableHardenedFreezeh2h3");
        String enableHardenedFreezeh3h4 = getArg(parms, "enableHardenedFreezeh3h4");
        String enableHardenedFreezeh1h4 = getArg(parms, "enableHardenedFreezeh1h4");
        String zosAssociation = getArg(parms, "zosAssociation");
        String zosAssociationh1h2 = getArg(parms, "zosAssociationH1H2");
        String zosAssociationh3h4 = getArg(parms, "zosAssociationH3H4");
        String hyperswapPriorityAuto = getArg(parms, "hyperswapPriorityOption");
        String hyperswapPriority = getArg(parms, "hyperswapPriority");

        String frequency = getArg(parms, "frequency");
        String retention = getArg(parms, "retention");
        String autoRollExpire = getArg(parms, "backupExpireOnAutoRoll");
        String backupRecovery = getArg(parms, "backupRecovery");
        String recoveryPersistent = getArg(parms, "backupRecoveryPersistent");
        String preventReflash = getArg(parms, "prerf");

        // The description comes from the raw extra arguments, not from parms. If '=' appears after
        // the first character, everything after the first '=' is kept: "d=My session" gives "My
        // session", while "=abc" stays "=abc" because its '=' is at index 0.
        String description = additionalArgs;
        if (description.indexOf("=") > 0)
            description = description.substring(description.indexOf('=') + 1);

        // Hashtable rejects null keys and values with NullPointerException, which is why every put
        // below is guarded by a null check on its value.
        Hashtable<String, String> propHash = new Hashtable<>();
        if (enableHardwareReserves != null)
            propHash.put("Hardware Reserves", enableHardwareReserves);
        if (enableHardenedFreeze != null)
            propHash.put("Hardened Freeze", enableHardenedFreeze);
        if (enableHardenedFreezeh1h2 != null)
            propHash.put("enableHardenedFreezeh1h2", enableHardenedFreezeh1h2);
        if (enableHardenedFreezeh1h3 != null)
            propHash.put("enableHardenedFreezeh1h3", enableHardenedFreezeh1h3);
        if (enableHardenedFreezeh2h3 != null) {
            propHash.put("enableHardenedFreezeh2h3", enableHardenedFreezeh2h3);
            // When h1h4 HyperSwap capability was sent, the h2h3 hardened-freeze value is also
            // stored under the h3h4 and h1h4 keys, unless values for those pairs were sent.
            if (hsibCapableh1h4 != null) {
                // These puts come before the explicit h3h4 and h1h4 checks below, so explicitly
                // sent values replace the copied ones.
                propHash.put("enableHardenedFreezeh3h4", enableHardenedFreezeh2h3);
                propHash.put("enableHardenedFreezeh1h4", enableHardenedFreezeh2h3);
            }
        }
        if (enableHardenedFreezeh3h4 != null)
            propHash.put("enableHardenedFreezeh3h4", enableHardenedFreezeh3h4);
        if (enableHardenedFreezeh1h4 != null)
            propHash.put("enableHardenedFreezeh1h4", enableHardenedFreezeh1h4);
        if (xivRPO != null)
            propHash.put("rpo", xivRPO);
        if (xivRPOh1h3 != null)
            propHash.put("RPO_h1h3", xivRPOh1h3);
        if (xivRPOh2h3 != null)
            propHash.put("RPO_h2h3", xivRPOh2h3);
        if (xivSchedule != null)
            propHash.put("schedule", xivSchedule);
        if (xivh1h3Schedule != null)
            propHash.put("SCHEDULE_h1h3", xivh1h3Schedule);
        if (xivh2h3Schedule != null)
            propHash.put("SCHEDULE_h2h3", xivh2h3Schedule);
        if (reflashAfterRecover != null)
            propHash.put("Re-flash journal after recover", reflashAfterRecover);
        if (preventReflash != null)
            propHash.put("Prevent Reflash of Practice volume after Flash or Recover", preventReflash);
        if (drainTimeh1j2 != null)
            propHash.put("drainTimeh1j2", drainTimeh1j2);
        if (drainTimeh2j1 != null)
            propHash.put("drainTimeh2j1", drainTimeh2j1);
        if (drainTimeh1j3 != null)
            propHash.put("drainTimeh1j3", drainTimeh1j3);
        if (drainTimeh2j3 != null)
            propHash.put("drainTimeh2j3", drainTimeh2j3);
        if (drainTimeh3j1 != null)
            propHash.put("drainTimeh3j1", drainTimeh3j1);
        if (drainTimeh3j2 != null)
            propHash.put("drainTimeh3j2", drainTimeh3j2);
        if (drainTimeh4j1 != null)
            propHash.put("drainTimeh4j1", drainTimeh4j1);
        if (cIntervalh1j2 != null)
            propHash.put("cIntervalh1j2", cIntervalh1j2);
        if (cIntervalh2j1 != null)
            propHash.put("cIntervalh2j1", cIntervalh2j1);
        if (cIntervalh1j3 != null)
            propHash.put("cIntervalh1j3", cIntervalh1j3);
        if (cIntervalh2j3 != null)
            propHash.put("cIntervalh2j3", cIntervalh2j3);
        if (cIntervalh3j1 != null)
            propHash.put("cIntervalh3j1", cIntervalh3j1);
        if (cIntervalh3j2 != null)
            propHash.put("cIntervalh3j2", cIntervalh3j2);
        if (cIntervalh4j1 != null)
            propHash.put("cIntervalh4j1", cIntervalh4j1);

        // the consistency group parameters are stored as RPO properties
        if (consistGrouph1j2 != null)
            propHash.put("RPO_h1j2", consistGrouph1j2);
        if (consistGrouph2j1 != null)
            propHash.put("RPO_h2j1", consistGrouph2j1);
        if (consistGrouph1j3 != null)
            propHash.put("RPO_h1j3", consistGrouph1j3);
        if (consistGrouph2j3 != null)
            propHash.put("RPO_h2j3", consistGrouph2j3);
        if (consistGrouph3j1 != null)
            propHash.put("RPO_h3j1", consistGrouph3j1);
        if (consistGrouph3j2 != null)
            propHash.put("RPO_h3j2", consistGrouph3j2);
        if (consistGrouph4j1 != null)
            propHash.put("RPO_h4j1", consistGrouph4j1);

        // Warning level thresholds for each role pair go under RPO_WARNING_LEVEL_THRESHOLD keys.
        // The h1h2 pair appears here and in the severe group, but not among the consistency group
        // and drain time parameters.
        if (wltIntervalTimeh1j2 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h1j2", wltIntervalTimeh1j2);
        if (wltIntervalTimeh2j1 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h2j1", wltIntervalTimeh2j1);
        if (wltIntervalTimeh1j3 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h1j3", wltIntervalTimeh1j3);
        if (wltIntervalTimeh2j3 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h2j3", wltIntervalTimeh2j3);
        if (wltIntervalTimeh1h2 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h1h2", wltIntervalTimeh1h2);
        if (wltIntervalTimeh3j1 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h3j1", wltIntervalTimeh3j1);
        if (wltIntervalTimeh3j2 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h3j2", wltIntervalTimeh3j2);
        if (wltIntervalTimeh4j1 != null)
            propHash.put("RPO_WARNING_LEVEL_THRESHOLD_h4j1", wltIntervalTimeh4j1);

        // Severe level thresholds use the same pair suffixes as the warning thresholds, under
        // RPO_SEVERE_LEVEL_THRESHOLD keys.
        if (sltIntervalTimeh1j2 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h1j2", sltIntervalTimeh1j2);
        if (sltIntervalTimeh2j1 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h2j1", sltIntervalTimeh2j1);
        if (sltIntervalTimeh1j3 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h1j3", sltIntervalTimeh1j3);
        if (sltIntervalTimeh2j3 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h2j3", sltIntervalTimeh2j3);
        if (sltIntervalTimeh1h2 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h1h2", sltIntervalTimeh1h2);
        if (sltIntervalTimeh3j1 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h3j1", sltIntervalTimeh3j1);
        if (sltIntervalTimeh3j2 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h3j2", sltIntervalTimeh3j2);
        if (sltIntervalTimeh4j1 != null)
            propHash.put("RPO_SEVERE_LEVEL_THRESHOLD_h4j1", sltIntervalTimeh4j1);

        // The flash options take their keys from ESSFCFlashCmdOption: the first three use getText,
        // while failFC and allowPPRC use getOptionName.
        if (incremental != null)
            propHash.put(ESSFCFlashCmdOption.INCREMENTAL.getText(), incremental);
        if (persistent != null)
            propHash.put(ESSFCFlashCmdOption.PERSISTENT.getText(), persistent);
        if (backgroundCopy != null)
            propHash.put(ESSFCFlashCmdOption.NO_COPY.getText(), backgroundCopy);
        if (failFC != null)
            propHash.put(ESSFCFlashCmdOption.FAIL_FC_SEFC_OUT_OF_SPACE.getOptionName(), failFC);
        if (allowPPRC != null)
            propHash.put(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY.getOptionName(), allowPPRC);
        // pmir selects one of three options by case-insensitive match against their option names,
        // and the chosen option is stored under its canonical name with the value "true". For
        // example, a value equal to the preferred option's name in lower case gives that name
        // mapped to "true". A value that matches none of the three adds nothing.
        if (pmir != null){
            String name = null;
            if (pmir.equalsIgnoreCase(ESSFCFlashCmdOption.PMIR_NO.getOptionName())){
                name = ESSFCFlashCmdOption.PMIR_NO.getOptionName();
            }else if (pmir.equalsIgnoreCase(ESSFCFlashCmdOption.PMIR_PREFERRED.getOptionName())){
                name = ESSFCFlashCmdOption.PMIR_PREFERRED.getOptionName();
            }else if (pmir.equalsIgnoreCase(ESSFCFlashCmdOption.PMIR_REQUIRED.getOptionName())){
                name = ESSFCFlashCmdOption.PMIR_REQUIRED.getOptionName();
            }
            if (null != name){
                propHash.put(name, Boolean.toString(true));
            }
        }
        if (failTgtOnline != null)
            propHash.put("FAIL_IF_TGT_ONLINE", failTgtOnline);
        // After the parsing above, description holds additionalArgs or part of it, so the
        // description property is always set when additionalArgs is not null.
        if (description != null)
            propHash.put("description", description);

        // The general capability and enabled flags use the keys HyperswapCapable and
        // HyperswapEnabled, while the pair-specific flags keep their request names.
        if (hsibCapable != null)
            propHash.put("HyperswapCapable", hsibCapable);
        if ((hsibCapableh1h2 != null))
            propHash.put("hsibCapableh1h2", hsibCapableh1h2);
        if ((hsibCapableh1h3 != null))
            propHash.put("hsibCapableh1h3", hsibCapableh1h3);
        if ((hsibCapableh2h3 != null))
            propHash.put("hsibCapableh2h3", hsibCapableh2h3);
        if ((hsibCapableh3h4 != null))
            propHash.put("hsibCapableh3h4", hsibCapableh3h4);
        if ((hsibCapableh1h4 != null))
            propHash.put("hsibCapableh1h4", hsibCapableh1h4);
        if (hyperswapEnabled != null)
            propHash.put("HyperswapEnabled", hyperswapEnabled);
        if (hyperswapEnabledh1h2 != null)
            propHash.put("hsibEnabledh1h2", hyperswapEnabledh1h2);
        if (hyperswapEnabledh1h3 != null)
            propHash.put("hsibEnabledh1h3", hyperswapEnabledh1h3);
        if (hyperswapEnabledh2h3 != null)
            propHash.put("hsibEnabledh2h3", hyperswapEnabledh2h3);
        if (hyperswapEnabledh3h4 != null)
            propHash.put("hsibEnabledh3h4", hyperswapEnabledh3h4);
        if (hyperswapEnabledh1h4 != null)
            propHash.put("hsibEnabledh1h4", hyperswapEnabledh1h4);
        if (confDataLoad != null)
            propHash.put("ConfigurationDataLoad", confDataLoad);
        if (plannedSwap != null)
            propHash.put("PlannedSwapRecovery", plannedSwap);
        if (unplannedSwap != null)
            propHash.put("UnplannedSwapRecovery", unplannedSwap);
        if (resetInUseSecondaries != null)
            propHash.put("resetInUseSecondaries", resetInUseSecondaries);
        if (unboxSecondaries != null)
            propHash.put("unboxSecondaries", unboxSecondaries);
        if (manageOpenswap != null)
            propHash.put("manageOpenswap", manageOpenswap);
        if (openswapEnabled != null)
            propHash.put("openswapEnabled", openswapEnabled);
        if (manageXIVHyperswap != null)
            propHash.put("manageXIVHyperswap", manageXIVHyperswap);
        if (resetReserve != null)
            propHash.put("RESET_SECONDARY_RESERVE", resetReserve);
        if (freezeStop != null)
            propHash.put("FREEZE_AND_STOP", freezeStop);
        // These options keep their request parameter names as property keys.
        if (bgCopyRate != null)
            propHash.put("SVCFC", bgCopyRate);
        if (svcIncremental != null)
            propHash.put("SVC_INCR", svcIncremental);
        if (svcfcSEQ != null)
            propHash.put("seqSVCFC", svcfcSEQ);
        if (svcEnableChgVol != null)
            propHash.put("SVC_CHG_VOL", svcEnableChgVol);
        if (svcEnableAutoRes != null)
            propHash.put("SVC_AUTO_RESTART", svcEnableAutoRes);
        if (svcRestartDelay != null)
            propHash.put("SVC_RESTART_DELAY", svcRestartDelay);
        if (svcCycPeriod != null)
            propHash.put("CYC_PERIOD", svcCycPeriod);
        if (zosAssociation != null)
            propHash.put("zosAssociation", zosAssociation);
        if (zosAssociationh1h2 != null)
            propHash.put("zosAssociationH1H2", zosAssociationh1h2);
        if (zosAssociationh3h4 != null)
            propHash.put("zosAssociationH3H4", zosAssociationh3h4);
        if (hyperswapPriorityAuto != null)
            propHash.put("hyperswapPriorityOption", hyperswapPriorityAuto);
        if (hyperswapPriority != null)
            propHash.put("hyperswapPriority", hyperswapPriority);

        // Backup schedule and recovery options are stored under their display names, with spaces
        // in the keys.
        if (frequency != null)
            propHash.put("Backup Frequency", frequency);
        if (retention != null)
            propHash.put("Backup Retention", retention);
        if (autoRollExpire != null)
            propHash.put("Expire On AutoRoll", autoRollExpire);
        if (backupRecovery != null)
            propHash.put("Backup Recovery", backupRecovery);
        if (recoveryPersistent != null)
            propHash.put("Backup Recover Persistent", recoveryPersistent);

        log.info("modifySessionOptions()", "Modifying session properties for " + sessionName);
        // The XML data of the modify result is the command identifier returned to the client.
        String commandIdentifier = system.modifySessionProperties(client, sessionName, propHash).getXMLData();
        return commandIdentifier;
    }

    /**
     * Renders the copy pair rows of one role in a session. The session and the role are both
     * required, and the session must exist. The table key, the row window and the sort parameters
     * are passed on unparsed.
     */
    public String pairInfo(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        String roleName = getArg(parms, "role");
        String tableKey = getArg(parms, "tableKey");

        String strStart = getArg(parms, SessionRequestHandler.START);
        String strStop = getArg(parms, SessionRequestHandler.STOP);
        String strPrimSortCol = getArg(parms, SessionRequestHandler.PRIM_SORT_COL);
        String strSecSortCol = getArg(parms, SessionRequestHandler.SEC_SORT_COL);
        String strSortDir = getArg(parms, SessionRequestHandler.SORT_DIR);

        if (sessionName == null)
            return getErrorMessage("IWNG5003E", null, client, "pairInfo()");

        if (roleName == null)
            return getErrorMessage("IWNG5004E", null, client, "pairInfo()");

        if (system.getSession(sessionName) == null)
            return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, "pairInfo()");

        // The start and stop values and the sort columns stay strings here; paging and sorting are
        // left to getPairInfo.
        GUIXMLResult result = system.getPairInfo(client, sessionName, roleName, tableKey, strStart, strStop, strPrimSortCol, strSecSortCol, strSortDir);

        inserts.put("${data}", result.getXMLData());
        inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Renders the session's dynamic image XML; ${message} is not set by this method.
     */
    public String getSessionImage(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null, client, "getSessionImage()");
        }

        String result = system.getDynamicSessionImage(sessionName).getXMLData();

        inserts.put("${data}", result);

        return xformat.getFormattedXML("Response.xml", inserts);
    }

    /**
     * Starts a new query of the pair states of a session and returns the command identifier.
     */
    public String requeryPairStates(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null, client, "requeryPairStates()");
        }

        String commandIdentifier = system.requeryPairStates(client, sessionName);

        return commandIdentifier;
    }

    /**
     * Starts the CSV export of a session and returns the command identifier from the system.
     */
    public String exportCSV(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String sessionName = getArg(parms, "session");
        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null, client, "exportCSV()");
        }

        String commandIdentifier = system.exportCSV(client, sessionName);

        return commandIdentifier;
    }

    /**
     * Has two modes chosen by the rpoConstraints parameter. When that parameter is present, with
     * any value, the response describes what can be exported: the session's sequence types
     * followed by a constraints element, inside Response.xml. When it is absent, the export itself
     * starts with the full parameter map and its command identifier is returned.
     */
    public String exportRPOData(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        final String METHOD = "exportRPOData";
        String sessionName = getArg(parms, "session");
        String askConstraints = getArg(parms, "rpoConstraints");
        String commandIdentifier;

        if (sessionName == null) {
            return getErrorMessage("IWNG5003E", null, client, METHOD);
        }

        if (askConstraints != null) {
            // The result is built here with message IWNG3000I and the session name, so ${message}
            // is filled even though no system call produced it.
            GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] { sessionName });
            Session s = system.getSession(sessionName);
            if (s == null)
                return getErrorMessage("IWNG3001E", new String[] { sessionName }, client, METHOD);
            // The sequence type XML comes before the constraints element in the data.
            String seq = s.getGetSequenceTypes(client);
            StringBuilder buff = new StringBuilder();
            buff.append(seq);
            buff.append(getRPOConstraintsXML(client, sessionName));
            result.setXMLData(buff.toString());

            inserts.put("${data}", result.getXMLData());
            inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));

            return xformat.getFormattedXML("Response.xml", inserts);
        }

        commandIdentifier = system.exportRPOData(client, parms);

        return commandIdentifier;
    }

    /**
     * Builds a constraints element with one child for each sequence and data type that has export
     * data. The allowed range in days comes from two properties of the rmserver configuration,
     * with defaults 31 for RPO data and 7 for out-of-sync data. If the session manager throws, or
     * returns no constraints or an error result, an empty constraints element is returned.
     */
    private String getRPOConstraintsXML(ClientProcessor clientProc, String sessionName) {
        final String METHOD = "getConstraints";

        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        SessionMgrInterface sessMgr = client.getSessionMgr();

        // defaults, used when the properties cannot be read
        long rpoRange = 31;
        // The defaults here match the default strings given to getPropertyValue, so a missing
        // property gives the same range as an unreadable file.
        long oosRange = 7;

        try {
            ConfigurationManager rmserverPreferences = new ConfigurationManager("rmserver");

            // The two reads happen in order: if the first value parses and the second throws,
            // rpoRange keeps the configured value while oosRange stays at 7.
            rpoRange = Long.parseLong(rmserverPreferences.getPropertyValue("db.sessionrpo.export.max.days", "31"));
            oosRange = Long.parseLong(rmserverPreferences.getPropertyValue("db.lssooshistory.export.max.days", "7"));
        } catch (Exception e) {
            log.error(METHOD, "Error reading property file. Using defaults.", e);
        }

        StringBuilder buf = new StringBuilder();
        buf.append(XMLUtils.createOpenTag("constraints"));

        CSVExportConstraints constraints = null;
        try {
            // A CSMException is logged and leaves constraints null, which leads to the empty
            // element below.
            constraints = sessMgr.exportRPOConstraints(sessionName);
        } catch (CSMException csme) {
            // continue without constraints
            log.error(METHOD, "exception", csme);
        }

        if (constraints == null || constraints.isError()) {
            // no constraints available: return an empty constraints element
            buf.append(XMLUtils.createCloseTag("constraints"));

            return buf.toString();
        }

        // Each constraint becomes one child element; an oos constraint gets type "oos" and the
        // out-of-sync range, and every other type gets "rpo" and the RPO range.
        List<CSVExportConstraints.Constraint> list = constraints.getConstraints();
        for (CSVExportConstraints.Constraint c : list) {
            String seqName = c.getSequence();
            CSVExportConstraints.DataType type = c.getType();
            Date start = c.getStart();
            Date end = c.getEnd();

            long range = rpoRange;
            String typeStr = "rpo";
            if (type == CSVExportConstraints.DataType.oos) {
                range = oosRange;
                typeStr = "oos";
            }

            buf.append(insertConstraint(typeStr, seqName, range, start, end));
        }
        buf.append(XMLUtils.createCloseTag("constraints"));

        return buf.toString();
    }

    /**
     * Renders one constraint element with its type, role (the sequence name), range in days, and
     * start and end as millisecond timestamps.
     */
    private String insertConstraint(String type, String sequenceName, long range, Date start, Date end) {
        long startValue = dateToLong(start);
        long endValue = dateToLong(end);

        return XMLUtils.createOpenTag("constraint", new String[] { "type", type, "role", sequenceName, "range", Long.toString(range), "start", Long.toString(startValue), "end",
                Long.toString(endValue) })
                + XMLUtils.createCloseTag("constraint");
    }

    /**
     * A null date becomes 0, so a constraint without a start or end still renders numeric
     * attributes. For example, a null start with a real end gives start="0" and end as the end
     * date's getTime value.
     */
    private Long dateToLong(Date d) {
        if (d == null) {
            return 0L;
        } else {
            return d.getTime();
        }
    }

    /**
     * Takes an uploaded CSV file from a multipart body held in additionalArgs and passes the CSV
     * text to importCsv. The session and the table key are required. Any body that cannot be cut
     * as expected is logged and answered with an empty string. Only the first part of the body is
     * read.
     */
    public String csvImport(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) {

        log.info("csvImport", "csv import called");

        String sessionName = getArg(parms, "session");
        if (sessionName == null) {
            return this.getErrorMessage("IWNG5003E", null, client, "getSessionImage()");
        }

        String tableKey = getArg(parms, "tableKey");
        if (tableKey == null) {
            log.error("csvImport", "Table key is null: ");
            return "";
        }

        int index;
        String postData = additionalArgs;

        // First line is the multipart boundary
        index = postData.indexOf("\n");

        // The first line of the body is the opening boundary; a body without a newline cannot
        // contain one.
        if (index < 0) {
            log.error("csvImport", "Improperly formatted post data (no first line): " + postData);
            return "";
        }

        // firstLine may end with '\r' from a CRLF line ending; trim removes it before the closing
        // boundary is built.
        String firstLine = postData.substring(0, index);

        //Chop off first line
        postData = postData.substring(index + 1);

        //Find the end boundary.  It is the first line, plus "--".
        String matchLine = firstLine.trim() + "--";
        // For an opening boundary "--abc", the closing one is "--abc--"; everything from that
        // point on is cut off.
        index = postData.indexOf(matchLine);
        if (index < 0) {
            log.error("csvImport", "Improperly formatted post data.  First Line :" + firstLine + ", postData: " + postData);
            return "";
        }

        //Chop off end boundary
        postData = postData.substring(0, index);

        //Find the first \r\n\r\n
        String splitString = "\r\n\r\n";
        // The part headers end at the first blank line. For example, "Content-Disposition:
        // ...\r\n\r\nrow1\r\nrow2\r\n" leaves "row1\r\nrow2\r\n", which is the CSV text with the
        // line break before the boundary.
        index = postData.indexOf(splitString);
        if (index < 0) {
            log.error("csvImport", "Improperly formatted post data (no CRLFCRLF): " + postData);
            return "";
        }

        //Chop off starting section, including the Content-Disposition header
        postData = postData.substring(index + splitString.length());

        // The remaining text, the table key and the session go to the system, whose result string
        // is returned.
        return system.importCsv(postData, tableKey, client, sessionName);
    }

    /**
     * Cuts the multipart body in the same way as csvImport, then hands the CSV text to
     * csvRemoveImport. The steps and the error checks are the same.
     */
    public String csvRemoveImport(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) {

        log.info("csvRemoveImport", "csv remove import called");

        String sessionName = getArg(parms, "session");
        if (sessionName == null) {
            return this.getErrorMessage("IWNG5003E", null, client, "getSessionImage()");
        }

        String tableKey = getArg(parms, "tableKey");
        if (tableKey == null) {
            log.error("csvRemoveImport", "Table key is null: ");
            return "";
        }

        int index;
        String postData = additionalArgs;

        // First line is the multipart boundary
        index = postData.indexOf("\n");

        if (index < 0) {
            log.error("csvRemoveImport", "Improperly formatted post data (no first line): " + postData);
            return "";
        }

        String firstLine = postData.substring(0, index);

        //Chop off first line
        postData = postData.substring(index + 1);

        //Find the end boundary.  It is the first line, plus "--".
        String matchLine = firstLine.trim() + "--";
        index = postData.indexOf(matchLine);
        if (index < 0) {
            log.error("csvRemoveImport", "Improperly formatted post data.  First Line :" + firstLine + ", postData: " + postData);
            return "";
        }

        //Chop off end boundary
        postData = postData.substring(0, index);

        //Find the first \r\n\r\n
        String splitString = "\r\n\r\n";
        index = postData.indexOf(splitString);
        if (index < 0) {
            log.error("csvRemoveImport", "Improperly formatted post data (no CRLFCRLF): " + postData);
            return "";
        }

        //Chop off starting section, including the Content-Disposition header
        postData = postData.substring(index + splitString.length());

        // The CSV text left after the headers and the closing boundary are removed is passed with
        // the table key and the session.
        return system.csvRemoveImport(postData, tableKey, client, sessionName);
    }

	/**
	 * Sets or clears one group name on a comma-separated list of sessions. Each of the three
	 * parameters is URL-decoded as UTF-8 before use. When isRemoval decodes to exactly "true", the
	 * group name becomes an empty string, so the call clears the group.
	 */
	public String setGroupName(Map<String, String[]> params, String additionalArgs, ClientProcessor client,
			Hashtable<String, String> inserts) throws UnsupportedEncodingException {
		String groupName = URLDecoder.decode(getArg(params, "groupName"), "utf-8");
		String isRemoval = URLDecoder.decode(getArg(params, "isRemoval"), "utf-8");
		// Any other isRemoval value, such as "TRUE" or "yes", keeps the decoded group name,
		// because equals is case-sensitive.
		if ("true".equals(isRemoval)) {
			groupName = "";
		}
		// The session list is decoded before it is split, so commas sent encoded as %2C also
		// separate names; for example, "A%2CB" gives two sessions.
		String[] sessionNames = URLDecoder.decode(getArg(params, "session"), "utf-8").split(",");
		
		return system.setGroupName(client, groupName, sessionNames);
	}
}
