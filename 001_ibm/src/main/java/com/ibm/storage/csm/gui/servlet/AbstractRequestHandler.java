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

public abstract class AbstractRequestHandler implements PageCommands, SessionConstants {
	protected static Logger log = LoggerFactory.getLogger("ServletLogger", AbstractRequestHandler.class);
	protected static Logger guiLog = LoggerFactory.getLogger("GUILog", AbstractRequestHandler.class);
	protected static Logger xmlLog = LoggerFactory.getLogger("XMLOutputLogger", AbstractRequestHandler.class);
	protected static Logger graphLog = LoggerFactory.getLogger("GraphLogger", AbstractRequestHandler.class);
	protected static XMLFormatter xformat = XMLFormatter.getInstance();
	protected static CSMSystem system = CSMSystem.getInstance();
	protected static HWManager hwManager = CSMSystem.getHWManager();

	/**
	 * Separated identifiers for counts
	 */
	protected static final int NORMAL = 0;
	protected static final int WARNING = 1;
	protected static final int ERROR = 2;

	/**
	 * Retrieves a parm value from the request
	 * 
	 * @param parms
	 *            The request parameters
	 * @param identifier
	 *            The parameter to be found
	 * @return The trimmed parameter value if it is found and not blank, null otherwise
	 */
	public static String getArg(Map<String, String[]> parms, String identifier) {
		String[] args = parms.get(identifier);
		if (args == null)
			return null;

		// we don't want empty spaces in the messages/queries
		for (int i = 0; i < args.length; i++) {
			args[i] = args[i].trim();
		}

		// if its blank return null
		if (args[0].equals(""))
			return null;

		else
			return args[0];
	}

	/**
	 * Returns the XML for an error message to the UI.
	 * 
	 * @param msg
	 *            The message key of the message to display
	 * @param inserts
	 *            Any inserts that the message requires
	 * @param client
	 *            The client processor object for this request
	 * @param callingMethod
	 *            The callers class/method
	 * @return The formatted XML for the error
	 */
	public static String getErrorMessage(String msg, String[] inserts, ClientProcessor client, String callingMethod) {
		String message = MessageProvider.getMessage(msg, inserts, client.getLocale());
		log.error(callingMethod, message);
		xmlLog.error(callingMethod, message);
		// send back a pseudo-CommandResponse with commandStatus set to false
		String xmlMsg = MessageProvider.getLongMessageAsXML(client, new GUIXMLResult(msg, inserts));

		String errorMsg = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><page name=\"ErrorMessage\" version=\"1.00\"><data><command id=\"-1\" status=\"false\" /></data><messages>"
				+ xmlMsg + "</messages></page>";

		try {
			Hashtable<String, String> insertArgs = new Hashtable<String, String>();
			getHealthOverviewInfo(insertArgs);
			insertArgs.put("${message}", xmlMsg);
			errorMsg = xformat.getFormattedXML("ErrorMessage.xml", insertArgs);
		}
		catch (Exception e) {
			log.error("getErrorMsg()", "Hit exception while generating XML");
		}

		return errorMsg;
	}

	/**
	 * Gets the XML for a given command or page.
	 * 
	 * @param parms
	 *            The request parameters
	 * @param additionalArgs
	 *            Additional args that are required for the query
	 * @param client
	 *            The client processor object for this thread
	 * @return The XML document for a command or query
	 * @throws Exception
	 *             If any error occurs
	 */
	public String getXML(Map<String, String[]> parms, String additionalArgs, ClientProcessor client) throws Exception {
		Hashtable<String, String> inserts = new Hashtable<String, String>(); // hashtable used for response inserts
		if (parms == null)
			return getErrorMessage("IWNG5000E", null, client, "getXML");

		String pageName = getArg(parms, "cmd");
		if (pageName == null)
			return getErrorMessage("IWNG5001E", null, client, "getXML");

		log.info("getXML()", "page = " + pageName);
		StringBuffer response = new StringBuffer();

		if (pageName.equals("command")) {
			response.append(runCommand(parms, additionalArgs, client, inserts));
		}
		else {
			// We have a query
			response.append(runQuery(pageName, parms, additionalArgs, client, inserts));
		}

		// set time stamp XML
		String date = MessageProvider.getFormattedDate(client.getLocale());
		inserts.put("${timeStamp}", date);
		String timeAsMillis = MessageProvider.getFormattedDateAsMillis(client.getLocale(), new Date());
		inserts.put("${timeStampAsMillis}", timeAsMillis);

		// The health overview is not collected for the queryAllCommands and query pages
		if ((!pageName.equals("queryAllCommands")) && (!pageName.equals("query"))) {
			// set health overview info
			getHealthOverviewInfo(inserts);
		}
		// set task list info
		inserts.put("${commands}", client.getTasksAsXML());

		// replace the remaining inserts
		response = xformat.replaceInserts(response, inserts);

		xmlLog.info("getPage", "Requested Page: " + pageName + System.getProperty("line.separator") + response);

		log.exit("getPage()");
		return response.toString();
	}

	/**
	 * Converts the additional args to a hashtable
	 * 
	 * @param args
	 *            The additional arguments
	 * @return The hashtable containing the key-value pairs from the additional args
	 */
	protected static Map<String, String[]> convertAdditionalArgsToMap(String args) {
		String[] params = args.split("&");
		Hashtable<String, String[]> table = new Hashtable<String, String[]>();

		for (int i = 0; i < params.length; i++) {
			String[] parts = params[i].split("=", 2);
			if (parts != null) {
				if (parts.length >= 2) {
					table.put(parts[0], new String[] { parts[1] });
				}
			}
		}

		return table;
	}

	/**
	 * Gets the filter parms from the request This is a static convenience method to allow command and query code to get
	 * these values.
	 * 
	 * @param hash
	 *            the hashtable used to store the filter arguments
	 * @param parms
	 *            The request parameters
	 * @return true if everything was set properly from the request, false otherwise.
	 */
	protected static boolean getFilterArgs(Hashtable<String, Object> hash, Map<String, String[]> parms) {
		String sessionName = getArg(parms, "session");
		if (sessionName == null)
			return false;
		hash.put("session", sessionName);

		String role = getArg(parms, "role");
		if (role == null)
			return false;
		hash.put("role", role);

		String h1 = getArg(parms, "H1");
		if (h1 == null)
			h1 = "";
		hash.put("H1", h1);

		String h2 = getArg(parms, "H2");
		if (h2 != null)
			hash.put("H2", h2);
		String h3 = getArg(parms, "H3");
		if (h3 != null)
			hash.put("H3", h3);
		String h4 = getArg(parms, "H4");
		if (h4 != null)
			hash.put("H4", h4);

		String j1 = getArg(parms, "J1");
		if (j1 != null)
			hash.put("J1", j1);
		String j2 = getArg(parms, "J2");
		if (j2 != null)
			hash.put("J2", j2);
		String j3 = getArg(parms, "J3");
		if (j3 != null)
			hash.put("J3", j3);

		String t1 = getArg(parms, "T1");
		if (t1 != null)
			hash.put("T1", t1);
		String t2 = getArg(parms, "T2");
		if (t2 != null)
			hash.put("T2", t2);
		String t3 = getArg(parms, "T3");
		if (t3 != null)
			hash.put("T3", t3);

		String i1 = getArg(parms, "I1");
		if (i1 != null)
			hash.put("I1", i1);
		String i2 = getArg(parms, "I2");
		if (i2 != null)
			hash.put("I2", i2);
		String i3 = getArg(parms, "I3");
		if (i3 != null)
			hash.put("I3", i3);

		String c1 = getArg(parms, "C1");
		if (c1 != null)
			hash.put("C1", c1);
		String c2 = getArg(parms, "C2");
		if (c2 != null)
			hash.put("C2", c2);

		String r1 = getArg(parms, "R1");
		if (r1 != null)
			hash.put("R1", r1);

		return true;
	}

	/**
	 * Gets the health overview information (message summary, connectivity status, host system status, HA status)
	 * 
	 * @param inserts
	 *            The hashtable to store the information
	 */
	protected static void getHealthOverviewInfo(Hashtable<String, String> inserts) {
		// Message Summary
		int[] sessionCounts = system.getSessionCounts();

		// HA server status
		GUIXMLHAResult haStatus = system.getHAStatus();
		boolean isLocalActive = haStatus.isLocalActive();
		if (!HAStatusHandler.isHALicsenseEnabled())
			isLocalActive = true;
		String haStatusString = haStatus.getHAStatus();

		// Server connectivity status
		String localServerConn = hwManager.getLocalConnectivityStatus();
		String remoteServerConn = hwManager.getRemoteConnectivityStatus();
		String[] hostSystemStatusArray = CSMSystem.getHostSystemManager().getHostSystemStatus();
		String remoteHostSystemStatus = hostSystemStatusArray[1];
		if (haStatusString.equals("No Standby")) {
			remoteServerConn = "No Standby";
			remoteHostSystemStatus = "No Standby";
		}
		else {
			// a standby server with both connections inactive while synchronization is pending reports them as unknown
			if (!isLocalActive) { // local is standby
				if (haStatusString.equals("Synchronization Pending") && localServerConn.equals("INACTIVE")
						&& remoteServerConn.equals("INACTIVE")) {
					localServerConn = "UNKNOWN";
					remoteServerConn = "UNKNOWN";
				}
			}
		}

		inserts.put("${count.normal}", sessionCounts[NORMAL] + "");
		inserts.put("${count.warning}", sessionCounts[WARNING] + "");
		inserts.put("${count.error}", sessionCounts[ERROR] + "");
		inserts.put("${localConnStatus}", localServerConn);
		inserts.put("${remoteConnStatus}", remoteServerConn);
		inserts.put("${hostSystemStatus}", hostSystemStatusArray[0]);
		inserts.put("${remoteHostSystemStatus}", remoteHostSystemStatus);
		inserts.put("${haStatus}", haStatusString);
		inserts.put("${haLocalServerIsStandby}", String.valueOf(!isLocalActive));
	}

	private JSONObject jsonCmdResult(ClientProcessor clientProc, String[][] inserts, CmdResult... results)
			throws IOException {
		DateFormat time = DateFormat.getTimeInstance();
		DateFormat date = DateFormat.getDateInstance();
		JSONObject response = new JSONObject();
		JSONArray cmdResult = new JSONArray();

		response.put("cmdResult", cmdResult);

		// timestamp
		Date today = new Date();
		response.put("time", date.format(today) + " " + time.format(today));
		// timestampMillis
		response.put("timeAsMillis", today.getTime());

		// convert each command result, adding the localized message text
		int i = 0;
		for (CmdResult result : results) {
			Map<String, Object> map = result.buildJSONMap();
			if (result.getMsgKey() != null) {
				if (!result.getMsgKey().equals("")) {
					map.put("msgText",
							MessageProvider.getMessage(result.getMsgKey(), inserts[i], clientProc.getLocale()));
				}
			}
			JSONObject jsonResult = JSONObject.parse(Obj2Json.toJson(map).serialize());
			cmdResult.add(jsonResult);
			i++;
		}

		return response;
	}

	/**
	 * Prepare the command results in JSON format
	 * 
	 * @param clientProc
	 *            - The client processor which contains the locale of the request
	 * @param inserts
	 *            - The inserts for the messages
	 * @param results
	 *            - The CmdResults to convert to JSON
	 * @return The results as a JSON formatted string
	 * @throws IOException
	 */
	protected String prepareCmdResult(ClientProcessor clientProc, String[][] inserts, CmdResult... results)
			throws IOException {
		return this.jsonCmdResult(clientProc, inserts, results).toString();
	}

	/**
	 * The clientProc is used to know the locale for the messages
	 * 
	 * @param clientProc
	 *            - The client processor which contains the locale of the request
	 * @param inserts
	 *            - The inserts for the messages
	 * @param cmdRequest
	 *            - The original request object
	 * @param results
	 *            - The CmdResults to convert to JSON
	 * @return The results as a JSON formatted string
	 * @throws IOException
	 */
	protected String prepareCmdResult(ClientProcessor clientProc, String[][] inserts, JSONObject cmdRequest,
			CmdResult... results) throws IOException {
		JSONObject response = this.jsonCmdResult(clientProc, inserts, results);

		response.put("cmdRequest", cmdRequest);

		return response.toString();
	}

	/**
	 * Prepare the query results in JSON format
	 * 
	 * @param clientProc
	 *            - The client processor which contains the locale of the request
	 * @param data
	 *            - The data to be transformed to JSON. The JSONObject is used instead of a Map interface to keep the
	 *            sequential write order of the object
	 * @return The result as a JSON formatted string
	 * @throws IOException
	 */

	protected String prepareRequestResult(ClientProcessor clientProc, JSONObject data) throws IOException {
		DateFormat time = DateFormat.getTimeInstance();
		DateFormat date = DateFormat.getDateInstance();
		JSONObject result = new JSONObject();

		// timestamp
		Date today = new Date();

		result.put("data", data);

		// timestamp
		data.put("time", date.format(today) + " " + time.format(today));

		// timestampMillis
		data.put("timeAsMillis", today.getTime());

		// check system status
		Hashtable<String, String> healthInfo = new Hashtable<String, String>();
		getHealthOverviewInfo(healthInfo);
		JSONObject systemStatus = new JSONObject();
		data.put("systemStatus", systemStatus);

		// copy the values into the JSON system status element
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
	 * Runs a command based on the user input from the page.
	 * 
	 * @param parms
	 *            The request parameters
	 * @param additionalArgs
	 *            Any additional data required
	 * @param client
	 *            The client processor for this request
	 * @param inserts
	 *            The current inserts Hashtable
	 * @return The command response XML
	 * @throws Exception
	 *             If anything bad happens
	 */
	protected String runCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client,
			Hashtable<String, String> inserts) throws Exception {
		String commandIdentifier = ""; // the object used to retrieve the unique command identifier

		// get the command name
		String commandName = getArg(parms, "type");
		String commandText = EncodingUtils.asciiToUnicode(getArg(parms, "cmdText"));
		if (commandName == null)
			return getErrorMessage("IWNG5011E", null, client, "runCommand()");
		else
			log.info("runCommand()", "Command is " + commandName);

		// get the method object (may throw NoSuchMethodException)
		Method method = this.getClass().getMethod(commandName,
				new Class[] { Map.class, String.class, ClientProcessor.class, Hashtable.class });

		// run the method passing it the parms
		// uses reflection to run the method
		// returns the commandIdentifier used to set the task text description later
		commandIdentifier += method.invoke(this, new Object[] { parms, additionalArgs, client, inserts });

		// the command returned a complete XML document
		if (commandIdentifier.startsWith("<?xml"))
			return commandIdentifier;

		// command identifier
		inserts.put("${command.id}", commandIdentifier);

		// command text
		if (commandText != null) {
			inserts.put("${command.text}", XMLUtils.escapeString(commandText));
		}

		// set the command text (in some cases, this just overwrites with the same value that was already set)
		// no task text is set for the command identifier -1
		if (!commandIdentifier.equals("-1")) {
			system.setTaskText(commandIdentifier, commandText);
			inserts.put("${command.status}", "false");
		}
		else {
			inserts.put("${command.status}", "true");
		}

		// get the message/response
		String response = xformat.getFormattedXML("CommandResponse.xml", inserts);

		xmlLog.info("runCommand", "Output: " + response);

		return response;
	}

	/**
	 * Runs a query when the user changes to a page by invoking the method named after the page.
	 * 
	 * @param pageName
	 *            The name of the page to be queried
	 * @param parms
	 *            The request parameters
	 * @param additionalArgs
	 *            Any additional data required
	 * @param client
	 *            The client processor owning this thread
	 * @param inserts
	 *            The inserts to store the health XML in
	 * @return The query results
	 * @throws Exception
	 *             If any error occurs
	 */
	protected String runQuery(String pageName, Map<String, String[]> parms, String additionalArgs,
			ClientProcessor client, Hashtable<String, String> inserts) throws Exception {
		String response = "";

		// get the method object (may throw NoSuchMethodException)
		Method method = this.getClass().getMethod(pageName,
				new Class[] { Map.class, String.class, ClientProcessor.class, Hashtable.class });

		// run the method passing it the parms
		// uses reflection to run the method
		response += method.invoke(this, new Object[] { parms, additionalArgs, client, inserts });

		return response;
	}
}
