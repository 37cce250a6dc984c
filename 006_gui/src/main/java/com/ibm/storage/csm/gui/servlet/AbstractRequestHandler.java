/*
 * Turns GUI servlet requests into XML or JSON responses for the storage management console. getXML
 * reads the "cmd" parameter and dispatches by reflection: "command" goes to runCommand, which
 * calls the public method named by "type", and any other value goes to runQuery, which calls the
 * public method of that name. Every dispatched method takes (Map, String, ClientProcessor,
 * Hashtable) and may add ${...} inserts to the shared Hashtable. getXML then adds timestamps,
 * health overview and task data to that table before substituting it into the response text. JSON
 * replies are built instead by prepareCmdResult and prepareRequestResult, which attach the current
 * time and, for requests, the same health data.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.util.EncodingUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;
import com.ibm.storage.csm.gui.hw.HWManager;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.HAStatusHandler;
import com.ibm.storage.csm.system.SessionConstants;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Subclasses supply the handler methods; because dispatch uses getClass().getMethod, only public
 * methods with the exact four-argument signature can be reached by a request.
 */
public abstract class AbstractRequestHandler implements PageCommands,
		SessionConstants {
	/**
	 * Shared static loggers: log carries servlet diagnostics, while xmlLog records the full
	 * generated XML so output can be inspected separately.
	 */
	protected static Logger log = LoggerFactory.getLogger("ServletLogger",
			AbstractRequestHandler.class);

	protected static Logger guiLog = LoggerFactory.getLogger("GUILog",
			AbstractRequestHandler.class);

	protected static Logger xmlLog = LoggerFactory.getLogger("XMLOutputLogger",
			AbstractRequestHandler.class);

	protected static Logger graphLog = LoggerFactory.getLogger("GraphLogger",
			AbstractRequestHandler.class);

	/**
	 * Single formatter used to fill the ErrorMessage.xml and CommandResponse.xml templates and to
	 * substitute inserts into query output.
	 */
	protected static XMLFormatter xformat = XMLFormatter.getInstance();

	/*
	 * This value does not need to be synchronized because it is never modified
	 * after its initialization.
	 */
	protected static CSMSystem system = CSMSystem.getInstance();

	/**
	 * Obtained once at class load and used by getHealthOverviewInfo for local and remote
	 * connectivity status.
	 */
	protected static HWManager hwManager = CSMSystem.getHWManager();

	/**
	 * The values 0, 1 and 2 line up with the indexes getHealthOverviewInfo reads from the session
	 * counts array.
	 */
	protected static final int NORMAL = 0;
	protected static final int WARNING = 1;
	protected static final int ERROR = 2;

	public AbstractRequestHandler() {
	}

    // Convenience
    public static String getArg(Map<String, String[]> parms, String identifier) {
        // A parameter that is not in the map yields null rather than an exception.
        String[] args = parms.get(identifier);

        if (args == null) {
            return null;
        }

        // Trims every value in place, so the caller's array is modified, not only the value
        // returned.
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].trim();
        }

        // Only the first value is returned, and a blank one counts as absent; for example {"  "}
        // gives null and {" abc ", "x"} gives "abc".
        if (args[0].equals("")) {
            return null;
        }

        return args[0];
    }

    /**
     * Resolves the message in the client's locale, logs it to both the servlet and XML logs, and
     * returns a complete ErrorMessage page so callers can return it directly as the response.
     */
    public static String getErrorMessage(String msg, String[] inserts, ClientProcessor client,
        String callingMethod) {
        String message = MessageProvider.getMessage(msg, inserts, client.getLocale());

        log.error(callingMethod, message);
        xmlLog.error(callingMethod, message);

        // The long XML form of the message is computed once and reused by both the hard-coded
        // fallback page and the template.
        String xmlMsg = MessageProvider.getLongMessageAsXML(client, new GUIXMLResult(msg, inserts));
        String errorMsg =
            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><page name=\"ErrorMessage\" version=\"1.00\"><data><command id=\"-1\" status=\"false\" /></data><messages>"
                + xmlMsg + "</messages></page>";

        // If health lookup or template formatting throws, the exception is logged and the fallback
        // page built above is returned instead.
        try {
            Hashtable<String, String> insertArgs = new Hashtable<String, String>();
            AbstractRequestHandler.getHealthOverviewInfo(insertArgs);
            insertArgs.put("${message}", xmlMsg);

            errorMsg = xformat.getFormattedXML("ErrorMessage.xml", insertArgs);
        } catch (Exception e) {
            log.error("getErrorMsg()", "Hit exception while generating XML");
        }

        return errorMsg;
    }

    //run the queries and commands
    public String getXML(Map<String, String[]> parms, String additionalArgs, ClientProcessor client)
        throws Exception {
        // One insert table is shared with the dispatched handler, so inserts it adds are
        // substituted together with those added below.
        Hashtable<String, String> inserts = new Hashtable<String, String>();

        // Missing parameters or a missing "cmd" return an error page rather than throwing.
        if (parms == null) {
            return getErrorMessage("IWNG5000E", null, client, "getXML");
        }

        String pageName = getArg(parms, "cmd");

        if (pageName == null) {
            return getErrorMessage("IWNG5001E", null, client, "getXML");
        }

        log.info("getXML()", "page = " + pageName);

        StringBuffer response = new StringBuffer();

        // "command" is a reserved page name; every other value must name a public query method on
        // the subclass.
        if (pageName.equals("command")) {
            response.append(this.runCommand(parms, additionalArgs, client, inserts));
        } else {
            response.append(this.runQuery(pageName, parms, additionalArgs, client, inserts));
        }

        //Need to add all the inserts here
        String date = MessageProvider.getFormattedDate(client.getLocale());
        // Timestamps are put after the handler runs, so they replace any ${timeStamp} value the
        // handler may have set.
        inserts.put("${timeStamp}", date);

        String timeAsMillis =
            MessageProvider.getFormattedDateAsMillis(client.getLocale(), new java.util.Date());
        inserts.put("${timeStampAsMillis}", timeAsMillis);

        // Health overview inserts are skipped for the "queryAllCommands" and "query" pages; every
        // other page gets them.
        if (!pageName.equals("queryAllCommands") && !pageName.equals("query")) {
            getHealthOverviewInfo(inserts);
        }

        inserts.put("${commands}", client.getTasksAsXML());

        //replace the inserts in the response
        response = xformat.replaceInserts(response, inserts);
        // The logged text is the response after insert substitution, exactly as returned.
        xmlLog.info("getPage", "Requested Page: " + pageName
            + System.getProperty("line.separator") + response);
        log.exit("getPage()");

        return response.toString();
    }

    /**
     * Parses "a=1&b=x=y" into a={"1"} and b={"x=y"}: only the first "=" splits, pieces without "="
     * are dropped, and a repeated key keeps its last value. No URL decoding is done, and the
     * one-element arrays let getArg read the values.
     */
    protected static Map<String, String[]> convertAdditionalArgsToMap(String args) {
        String[] params = args.split("&");
        Hashtable<String, String[]> table = new Hashtable<String, String[]>();

        for (int i = 0; i < params.length; i++) {
            String[] parts = params[i].split("=", 2);

            if ((parts != null) && (parts.length >= 2)) {
                table.put(parts[0], new String[] { parts[1] });
            }
        }

        return table;
    }

    /**
     * Copies filter parameters into hash and returns false as soon as "session" or "role" is
     * missing; "session" may already have been stored when "role" is found missing.
     */
    protected static boolean getFilterArgs(Hashtable<String, Object> hash,
        Map<String, String[]> parms) {
        String sessionName = getArg(parms, "session");

        if (sessionName == null) {
            return false;
        } else {
            hash.put("session", sessionName);
        }

        String role = getArg(parms, "role");

        if (role == null) {
            return false;
        } else {
            hash.put("role", role);
        }

        String h1 = getArg(parms, "H1");

        if (h1 == null) {
            h1 = "";
        }

        // H1 is always stored, as "" when absent, while the remaining H, J, T, I, C and R keys are
        // stored only when present.
        hash.put("H1", h1);

        String h2 = getArg(parms, "H2");

        if (h2 != null) {
            hash.put("H2", h2);
        }

        String h3 = getArg(parms, "H3");

        if (h3 != null) {
            hash.put("H3", h3);
        }

        String h4 = getArg(parms, "H4");

        if (h4 != null) {
            hash.put("H4", h4);
        }

        String j1 = getArg(parms, "J1");

        if (j1 != null) {
            hash.put("J1", j1);
        }

        String j2 = getArg(parms, "J2");

        if (j2 != null) {
            hash.put("J2", j2);
        }

        String j3 = getArg(parms, "J3");

        if (j3 != null) {
            hash.put("J3", j3);
        }

        String t1 = getArg(parms, "T1");

        if (t1 != null) {
            hash.put("T1", t1);
        }

        String t2 = getArg(parms, "T2");

        if (t2 != null) {
            hash.put("T2", t2);
        }

        String t3 = getArg(parms, "T3");

        if (t3 != null) {
            hash.put("T3", t3);
        }

        String i1 = getArg(parms, "I1");

        if (i1 != null) {
            hash.put("I1", i1);
        }

        String i2 = getArg(parms, "I2");

        if (i2 != null) {
            hash.put("I2", i2);
        }

        String i3 = getArg(parms, "I3");

        if (i3 != null) {
            hash.put("I3", i3);
        }

        String c1 = getArg(parms, "C1");

        if (c1 != null) {
            hash.put("C1", c1);
        }

        String c2 = getArg(parms, "C2");

        if (c2 != null) {
            hash.put("C2", c2);
        }

        String r1 = getArg(parms, "R1");

        if (r1 != null) {
            hash.put("R1", r1);
        }

        return true;
    }

    /**
     * Fills inserts with session counts, connectivity, host system and HA status under the ${...}
     * keys used by the page templates and by prepareRequestResult.
     */
    protected static void getHealthOverviewInfo(Hashtable<String, String> inserts) {
        int[] sessionCounts = system.getSessionCounts();

        GUIXMLHAResult haStatus = system.getHAStatus();
        boolean isLocalActive = haStatus.isLocalActive();
        // Without the HA licence enabled, the local server is always treated as active, so it is
        // never reported as standby.
        if (!HAStatusHandler.isHALicsenseEnabled()) isLocalActive = true;

        String haStatusString = haStatus.getHAStatus();

        String localServerConn = hwManager.getLocalConnectivityStatus();
        String remoteServerConn = hwManager.getRemoteConnectivityStatus();

        // host system status
        String hostSystemStatusArray[] =
            CSMSystem.getHostSystemManager().getHostSystemStatus();

        // Index 0 holds the local host system status and index 1 the remote one.
        String remoteHostSystemStatus = hostSystemStatusArray[1];

        // With no standby server, both remote fields show "No Standby" regardless of what the
        // hardware manager reported.
        if (haStatusString.equals("No Standby")) {
            remoteServerConn = "No Standby";
            remoteHostSystemStatus = "No Standby";
        } else if (!isLocalActive && haStatusString.equals("Synchronization Pending")
            && localServerConn.equals("INACTIVE") && remoteServerConn.equals("INACTIVE")) {
            // On a standby server that is pending synchronization, two INACTIVE connections are
            // reported as UNKNOWN instead.
            localServerConn = "UNKNOWN";
            remoteServerConn = "UNKNOWN";
        }

        inserts.put("${count.normal}", sessionCounts[0] + "");
        inserts.put("${count.warning}", sessionCounts[1] + "");
        inserts.put("${count.error}", sessionCounts[2] + "");
        inserts.put("${localConnStatus}", localServerConn);
        inserts.put("${remoteConnStatus}", remoteServerConn);
        inserts.put("${hostSystemStatus}", hostSystemStatusArray[0]);
        inserts.put("${remoteHostSystemStatus}", remoteHostSystemStatus);

        // HA status
        inserts.put("${haStatus}", haStatusString);
        // Stored as the string "true" or "false", the negation of the local-active flag.
        inserts.put("${haLocalServerIsStandby}", String.valueOf(! isLocalActive));
    }

    /**
     * Builds {"cmdResult": [...], "time": ..., "timeAsMillis": ...}, with one array entry per
     * result in the order given.
     */
    private JSONObject jsonCmdResult(ClientProcessor clientProc, String[][] inserts,
        CmdResult... results) throws IOException {
        // Time and date use the JVM default locale, not the client's locale used for message text.
        DateFormat time = DateFormat.getTimeInstance();
        DateFormat date = DateFormat.getDateInstance();

        JSONObject response = new JSONObject();
        JSONArray cmdResult = new JSONArray();
        response.put("cmdResult", cmdResult);

        Date today = new Date();
        response.put("time", date.format(today) + " " + time.format(today));
        response.put("timeAsMillis", today.getTime());

        // Index into inserts, matching each command result to its message inserts.
        int i = 0;

        for (CmdResult result : results) {
            Map<String, Object> map = result.buildJSONMap();

            // A non-empty message key adds localized "msgText"; inserts must then have a row at
            // that result's index.
            if ((result.getMsgKey() != null) && !result.getMsgKey().equals("")) {
                map.put("msgText", MessageProvider.getMessage(result.getMsgKey(), inserts[i],
                        clientProc.getLocale()));
            }

            // The map is serialized with Obj2Json and parsed back so the array holds a
            // com.ibm.json JSONObject.
            JSONObject o3 = JSONObject.parse(Obj2Json.toJson(map).serialize());
            cmdResult.add(o3);
            i++;
        }

        return response;
    }

    protected String prepareCmdResult(ClientProcessor clientProc, String[][] inserts,
        CmdResult... results) throws IOException {
        return jsonCmdResult(clientProc, inserts, results).toString();
    }

    /**
     * Same as the plain form, plus the original request echoed under "cmdRequest".
     */
    protected String prepareCmdResult(ClientProcessor clientProc, String[][] inserts,
        JSONObject cmdRequest, CmdResult... results) throws IOException {
        JSONObject response = jsonCmdResult(clientProc, inserts, results);
        response.put("cmdRequest", cmdRequest);

        return response.toString();
    }

    /**
     * This method prepares Response Data for Request.
     * Response data include information about Time, System Status and
     * Data for the Page expecting this Data as a Response for Request in JSON Form
     *
     * @param clientProc
     *            represents Client Processor
     * @param data
     *            represents JSONObject containing only the Data
     *            for the Pages expecting this Data as a Response for Request
     */
    protected String prepareRequestResult(ClientProcessor clientProc, JSONObject data)
        throws IOException {
        DateFormat time = DateFormat.getTimeInstance();
        DateFormat date = DateFormat.getDateInstance();
        JSONObject result = new JSONObject();
        Date today = new Date();
        // The time and system status are written into data itself, so the caller's object is
        // modified and the fields sit under "data" in the result.
        result.put("data", data);
        data.put("time", date.format(today) + " " + time.format(today));
        data.put("timeAsMillis", today.getTime());

        // Requests must contain information about system health overview info
        Hashtable<String, String> healthInfo = new Hashtable<String, String>();
        // Reuses the template health lookup and copies its values under JSON names; the counts
        // therefore arrive as strings.
        getHealthOverviewInfo(healthInfo);

        JSONObject systemStatus = new JSONObject();
        data.put("systemStatus", systemStatus);

        systemStatus.put("normalCount", healthInfo.get("${count.normal}"));
        systemStatus.put("warningCount", healthInfo.get("${count.warning}"));
        systemStatus.put("errorCount", healthInfo.get("${count.error}"));
        systemStatus.put("localServerConnState", healthInfo.get("${localConnStatus}"));
        systemStatus.put("remoteServerConnState", healthInfo.get("${remoteConnStatus}"));
        systemStatus.put("hostSystemStatus", healthInfo.get("${hostSystemStatus}"));
        systemStatus.put("remoteHostSystemStatus", healthInfo.get("${remoteHostSystemStatus}"));
        systemStatus.put("haState", healthInfo.get("${haStatus}"));
        systemStatus.put("haLocalServerIsStandby", healthInfo.get("${haLocalServerIsStandby}"));

        return result.serialize();
    }

    /**
     * Invokes the public method named by "type" and wraps the identifier it returns in the
     * CommandResponse.xml template.
     */
    protected String runCommand(Map<String, String[]> parms, String additionalArgs,
        ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
        String commandIdentifier = "";
        String commandName = getArg(parms, "type");
        // Command text is converted from its ASCII encoding to Unicode before it is escaped and
        // stored.
        String commandText = EncodingUtils.asciiToUnicode(getArg(parms, "cmdText"));

        if (commandName == null) {
            return getErrorMessage("IWNG5011E", null, client, "runCommand()");
        }

        log.info("runCommand()", "Command is " + commandName);

        // A "type" with no matching public method raises NoSuchMethodException, which propagates
        // to the caller of getXML.
        Method method = this.getClass().getMethod(commandName, new Class[]
                {
                    Map.class, String.class, ClientProcessor.class, Hashtable.class
                });
        // Appending to "" turns any return value into text, so a null return becomes "null".
        commandIdentifier += method.invoke(this, new Object[]
                {
                    parms, additionalArgs, client, inserts
                });

        // A handler that already built a full XML document, such as an error page, has it returned
        // unchanged.
        if (commandIdentifier.startsWith("<?xml")) {
            return commandIdentifier;
        }

        inserts.put("${command.id}", commandIdentifier);

        if (commandText != null) {
            inserts.put("${command.text}", XMLUtils.escapeString(commandText));
        }

        // Any identifier other than "-1" records the command text against that task and reports
        // status "false"; "-1" reports "true".
        if (!commandIdentifier.equals("-1")) {
            system.setTaskText(commandIdentifier, commandText);
            inserts.put("${command.status}", "false");
        } else {
            inserts.put("${command.status}", "true");
        }

        String response = xformat.getFormattedXML("CommandResponse.xml", inserts);
        xmlLog.info("runCommand", "Output: " + response);

        return response;
    }

    /**
     * Same reflective dispatch as runCommand, using the page name as the method name and returning
     * the handler's output as text.
     */
    protected String runQuery(String pageName, Map<String, String[]> parms,
        String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts)
        throws Exception {
        String response = "";

        Method method = this.getClass().getMethod(pageName, new Class[]
                {
                    Map.class, String.class, ClientProcessor.class, Hashtable.class
                });
        response += method.invoke(this, new Object[]
                {
                    parms, additionalArgs, client, inserts
                });

        return response;
    }
}
