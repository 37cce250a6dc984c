package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.util.EncodingUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Each public handler takes the request parameters, extra arguments, the calling client and the
 * XSLT insert table, and returns a String. Background operations return a command id, which
 * query() later polls for status and result.
 */
public class GeneralRequestHandler extends AbstractRequestHandler{
	
	/**
	 * Reported as the path of every entry in getBackupList.
	 */
	public final static String BACKUP_DIRECTORY = "database/backup";

	/**
	 * Retrieves the basic health state information.
	 * <br>
	 * @param parms unused.
	 * @param additionalArgs unused.
	 * @param client unused.
	 * @param inserts The Hashtable containing all the transformations that
	 *                	will be performed when returned XML is formatted
	 *                	via XSLT.
	 * @return a String containing the basic health state information.
	 * @throws Exception if an error occurs during transform from XML to HTML.
	 */
	public String getHealth(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		GUIXMLHAResult result = system.getHAStatus();
		//Response XML
		inserts.put("${data}", "<managementservers>"+result.getBasicXMLData()+"</managementservers>");
		return xformat.getFormattedXML("Response.xml",inserts);

	}//end getHealth()
	
	/**
	 * Creates a log package.  The createLog method returns immediately. The status
	 * of the createLog command can be checked by calling the query operation and 
	 * passing in the ID returned from the createLog method.
	 * <br>
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client the client requesting the log package
	 * @param inserts unused
	 * @return a String containing the command id.
	 * @throws Exception if an error occurs while creating log package
	 */
	public String createLog(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		log.info("createLog()", "Creating log package...");
		String commandIdentifier = system.makeLogPackage(client);
		return commandIdentifier;		
	}//end createLog()
	
	/**
	 * Exports the license keys.
	 * <br>
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client the client requesting the export
	 * @param inserts unused
	 * @return a String containing the command id
	 * @throws Exception if an error occurs while exporting license
	 */
	public String exportLicense(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		log.info("exportLicense()", "Exporting license...");
		String commandIdentifier = system.exportLicense(client);
		return commandIdentifier;
	}//end exportLicense()
	
	
	/**
	 * Lists all currently available diagnostic logs/packages. 
	 * <br>
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client the client requesting the list
	 * @param inserts The inserts used when formatting the response XML
	 * @return a String containing the log history
	 * @throws Exception if an error occurs while getting log history
	 */
	public String getLogList(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		
		log.info("getLogList()", "Retrieving log history...");
		//Response XML
		String xml =  CSMSystem.getDiagnosticsManager().getDiagnosticsFilesAsXML(client);
		inserts.put("${data}", xml);
		return xformat.getFormattedXML("Response.xml",inserts);
	}//end getLogList()

	/**
	 * Logs the getPage command. Just used for logging.
	 * <br>
	 * @param parms unused
	 * @param additionalArgs message to be logged
	 * @param client unused
	 * @param inserts unused
	 * @return a String blank.
	 * @throws Exception  
	 */
	public String log(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		guiLog.info("getPage()", additionalArgs);
		// Callers receive an empty body; the only effect is the log entry.
		return "";
	}//end log()
	
	
	/**
	 * Creates a database backup package. The createBackup method returns immediately.
	 * The status of a backup task can be checked by calling the query operation and
	 * passing in the value that was returned when createBackup was called.
	 * <br> 
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client the client requesting the backup
	 * @param inserts unused
	 * @return a String containing the command id.
	 * @throws Exception if an error occurs while creating the backup package
	 */
	public String createBackup(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception {
		log.info("createBackup()", "Creating backup package...");
		String commandIdentifier = system.makeBackupPackage(client);
		return commandIdentifier;
	}//end createBackup()
	
	/**
	 * Retrieves the list of available backups.
	 * <br> 
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client the client requesting the list
	 * @param inserts The inserts used when formatting the response XML
	 * @return a String containing the backup list
	 * @throws Exception if an error occurs while getting backup list
	 */
	public String getBackupList(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception {		
		
		SessionMgrInterface sessMgr = ConnectionFactory.getClient(client.getUsername()).getSessionMgr();
		
		FileListResult flr = sessMgr.getDatabaseBackups();
		Map<File,Capacity> fileCapacitiyMap = flr.getCapacities();
		
		StringBuffer xml = new StringBuffer("");
		// Backups are emitted in the map's iteration order, with no sorting. An empty map yields
		// an empty ${data}.
		for(Map.Entry<File, Capacity> fileEntry: fileCapacitiyMap.entrySet()) {
			File file = fileEntry.getKey();
			Capacity capacity = fileEntry.getValue();
			// The capacity is rendered in MiB and formatted for the requesting client's locale.
			String locale = capacity.localizedString(client.getLocale(), "MiB");
			// Each backup becomes an element whose attributes are name, path and capacity. The
			// path is always BASE_DIRECTORY, not the file's own parent directory.
			xml.append(XMLUtils.createOpenTag("backup", new String[]{"name", file.getName(), "path", BACKUP_DIRECTORY, "capacity", locale}));
			xml.append(XMLUtils.createCloseTag("backup"));
		}
		
		log.info("getBackupList()", "Retrieving backup history...");
		//Response XML
		String resultXml = xml.toString();
		inserts.put("${data}", resultXml);
		return xformat.getFormattedXML("Response.xml",inserts);		
	}//end getBackupList()
	
	
	
	
	/**
	 * Gets the console messages.
	 * <br> 
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client the client requesting the messages
	 * @param inserts unused
	 * @return The HTML form of the log entries.
	 * @throws Exception if an error occurs
	 */
	public String Console(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		String consoleMessages = MessageHandler.getInstance().getHTMLResponse(client);
		return consoleMessages;
	}
	
	/**
	 * Returns the host name of the management server.
	 * <br> 
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client unused
	 * @param inserts the inserts.
	 * @return The formatted host name response.
	 * @throws Exception if an error occurs
	 */
	public String getCSMServerHostnames(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		inserts.put("${data}", XMLUtils.createOpenTag("server", new String[] { "hostname", system.getLocalCSMServerHostname() })
				+ XMLUtils.createCloseTag("server"));
		return xformat.getFormattedXML("Response.xml",inserts);
	}
	
	/**
	 * Returns the current heartbeat information of the management server.
	 * <br> 
	 * @param parms unused
	 * @param additionalArgs unused
	 * @param client unused
	 * @param inserts the inserts.
	 * @return The formatted heartbeat response.
	 * @throws Exception if an error occurs
	 */
	public String getHeartbeat(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		GUIXMLResult result = system.getHeartbeat();
		//Response XML
		inserts.put("${data}", result.getXMLData());
		return xformat.getFormattedXML("Response.xml",inserts);
	}
	
	/**
	 * Enables or disables the heartbeat function of the server.
	 * <br> 
	 * @param parms the parameters, containing "enabled"
	 * @param additionalArgs unused
	 * @param client the client requesting the change
	 * @param inserts unused.
	 * @return a String containing the command id.
	 * @throws Exception if an error occurs
	 */
	public String setHeartbeat(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		//...get parameters
		String enabledStr = getArg(parms,"enabled");
		// Boolean.valueOf enables only for "true" in any case. A missing parameter or any other
		// text disables the heartbeat.
		boolean enabled = Boolean.valueOf(enabledStr);
		log.info("setHeartbeat()", "Setting heartbeat to "+enabled);
		String commandIdentifier = system.setHeartbeat(client, enabled);
		return commandIdentifier;
	}
	
	/**
	 * Determines whether or not a command has completed. This method is called with a task ID
	 * returned from one of the commands that executes in the background.
	 * <br> 
	 * @param parms the parameters, containing the task "id"
	 * @param additionalArgs unused
	 * @param client the client
	 * @param inserts the inserts.
	 * @return the formatted command response, including whether or not the task has completed.
	 * @throws Exception if an error occurs while query
	 */
	public String query(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		
		//...get parameters
		String taskID = getArg(parms,"id");
		
		// Without an id there is nothing to poll, so error IWNG5005E is returned instead of a
		// command response.
		if(taskID == null){
			return getErrorMessage("IWNG5005E", null, client, "query()");
		}

		//Response XML
		log.info("query()", "Querying task "+taskID);
		// The status is sampled before the output and text are read. A task that finishes between
		// these calls is still reported as not completed for this poll, and the next poll picks it
		// up.
		boolean taskStatus = system.taskCompleted(taskID);
		
		String queryResult = "";
		String message = "";
		String output = "";
		String commandText="";
		
		output = system.getTaskOutput(taskID);
		commandText = system.getTaskText(taskID);
		log.debug("query()", "commandText = " + commandText + ", encoded = " + EncodingUtils.toFormEncodedString(commandText));
		
		
		// The result message is fetched only for completed tasks. While the task runs, ${message}
		// stays the empty string.
		if(taskStatus){
			message = system.getTaskResult(client, taskID);
		}
		// Appending the boolean to "" gives the literal "true" or "false" for ${command.status}.
		queryResult = queryResult + taskStatus;
		inserts.put("${command.id}", ""+taskID);
		inserts.put("${command.status}", ""+queryResult);
		inserts.put("${command.message}", ""+output);
		// The command text is XML-escaped before it goes into CommandResponse.xml.
		inserts.put("${command.text}", ""+XMLUtils.escapeString(commandText));
		inserts.put("${message}", message);
		return xformat.getFormattedXML("CommandResponse.xml",inserts);
		
	}//End query()
	
	public String queryAllCommands(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{

		
		// Only the tasks held by this client are listed.
		inserts.put("${commands}", client.getTasksAsXML());
		return xformat.getFormattedXML("QueryAllCommands.xml",inserts);
		
	}//end queryAllCommands()
	/**
	 * Refreshes the console messages.
	 * <br> 
	 * @param parms the parameters
	 * @param additionalArgs unused
	 * @param client the client
	 * @param inserts the inserts used when formatting the messages
	 * @return a String containing the formatted messages
	 * @throws Exception if an error occurs
	 */
	public String refreshConsole(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		//...get parameters
		String lastMessageId = getArg(parms,"lastMessageId");
		
		// Without lastMessageId, error IWNG5011E is returned instead of console content.
		if(lastMessageId == null){
			return getErrorMessage("IWNG5011E", null, client, "refreshConsole()");
		} 
			
		String messages = MessageHandler.getInstance().getNewMessages(lastMessageId, client);

		inserts.put("${console.messages}", messages);

		return XMLFormatter.getInstance().getFormattedXML("Console.xml",inserts);
	}//End refreshConsole()

	/**
	 * Refreshes the console messages of the given session.
	 * <br> 
	 * @param parms the parameters
	 * @param additionalArgs unused
	 * @param client the client
	 * @param inserts the inserts used when formatting the messages
	 * @return a String containing the formatted messages
	 * @throws Exception if an error occurs
	 */
	public String refreshSessionConsole(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		//...get parameters
		String lastMessageId = getArg(parms,"lastMessageId");
		String sessionName = getArg(parms,"session");
		
		// Both parameters are required. The same error id and method tag as refreshConsole are
		// used.
		if(lastMessageId == null || sessionName == null){
			return getErrorMessage("IWNG5011E", null, client, "refreshConsole()");
		} 
			
		String messages = MessageHandler.getInstance().getNewSessionMessages(sessionName,lastMessageId, client);

		inserts.put("${console.messages}", messages);

		return XMLFormatter.getInstance().getFormattedXML("Console.xml",inserts);
	}//End refreshSessionConsole()
	

	public String getAdministrationInfo(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{

		String xml = system.getAdministrationInfo(client);

		inserts.put("${data}", xml);
		return XMLFormatter.getInstance().getFormattedXML("Response.xml",inserts);
	}

	public String updateKey(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{
		
		//...get parameters
		String tryBuykey = getArg(parms,"tryAndBuyKey");
		String keyFile = getArg(parms,"keyFile");
		
		log.info("updateKey()", "Updating License Keys");
		String commandIdentifier = system.updateLicenseKey(client,tryBuykey, keyFile);
		return commandIdentifier;
		
		
	}

	public String getHostSystems(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		String result = CSMSystem.getHostSystemManager().getHostSystemConnectionsAsXML(client.getLocale());
		inserts.put("${data}", result);
		return xformat.getFormattedXML("Response.xml",inserts);

	}
	
	public String addHostSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// Get parameters
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String type=getArg(parms, "hostType");
		String username = null;
		String password = null;
		// hostType must be present, because it is dereferenced here. Username and password are
		// read only for ZOS_IP, compared ignoring case. Every other type passes null for both.
		if (type.equalsIgnoreCase("ZOS_IP")) {
			username = getArg(parms, "userName");
			password = getArg(parms, "password");
		} 
		String certFile = getArg(parms, "certFile");
		// The log line carries the username but never the password.
		log.info("addHostSystem()", "Adding host system with type: "+type+" ip:"+ip +" port: "+port+" username: "+username);
		
		String commandIdentifier = CSMSystem.getHostSystemManager().addHostSystem(client, type, ip, port, username, password, certFile);
		return commandIdentifier;			
	}
	
	public String removeHostSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// Get parameters
		String id=getArg(parms, "id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		
		log.info("removeHostSystem()", "removing host system with ip:"+ip +" port: "+port+"id: "+id);
		
		String commandIdentifier = CSMSystem.getHostSystemManager().removeHostSystem(client, id, ip, port);
		return commandIdentifier;			
	}
	
	public String removeSessionAssociation(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// Get parameters
		String id=getArg(parms, "id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String session = getArg(parms, "session");
		
		log.info("removeSessionAssociation()", "removing session "+session+" from host system with ip:"+ip +" port: "+port+"id: "+id);
		
		String commandIdentifier = CSMSystem.getHostSystemManager().removeSessionAssociation(client, id, ip, port, session);
		return commandIdentifier;			
	}
	
	public String checkRemoveSessionAssociationCommand(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// Get parameters
		String id=getArg(parms, "id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String session = getArg(parms, "session");
		
		GUIXMLResult result = CSMSystem.getHostSystemManager().checkRemoveSessionAssociationCommand(client, id, ip, port, session);
		
		//Response XML
		inserts.put("${data}", result.getXMLData());
		// ${message} carries the localized long message for the result alongside its XML data.
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		return xformat.getFormattedXML("Response.xml",inserts);			
	}
	
	

	public String checkRemoveHostSystemCommand(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// Get parameters
		String id=getArg(parms, "id");
		
		GUIXMLResult result = CSMSystem.getHostSystemManager().checkRemoveHostSystemCommand(client, id);
		
		//Response XML
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		return xformat.getFormattedXML("Response.xml",inserts);			
	}
	
	
	public String updateHostSystem(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// Get parameters
		String id=getArg(parms, "id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String type=getArg(parms, "hostType");
		String username = null;
		String password = null;
		// Same rule as addHostSystem: credentials are read only for ZOS_IP hosts and are otherwise
		// null.
		if (type.equalsIgnoreCase("ZOS_IP")) {
			username = getArg(parms, "userName");
			password = getArg(parms, "password");
		} 
		String certFile = getArg(parms, "certFile");
		// Boolean.parseBoolean treats a missing parameter or anything other than "true" (any case)
		// as false.
		boolean onlyCertChange  = Boolean.parseBoolean(getArg(parms, "onlyCertChange"));
		

		log.info("updateHostSystem()", "updating host system with ip:"+ip +" port: "+port+"id: "+id+"username: "+username);
		
		String commandIdentifier = CSMSystem.getHostSystemManager().updateHostSystem(client, type, id, ip, port, username, password, certFile,onlyCertChange);
		return commandIdentifier;			
	}
	
	


	public String setHostSystemActivation(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// Get parameters
		String id=getArg(parms, "id");
		String ip = getArg(parms, "ip");
		String port = getArg(parms, "port");
		String setEnabled=getArg(parms, "enabled");
		
		log.info("setHostSystemActivation()", "updating host system with ip:"+ip +" port: "+port+"id: "+id+"enabled: "+setEnabled);
		
		String commandIdentifier = CSMSystem.getHostSystemManager().setHostSystemActivation(client, id, ip, port, setEnabled);
		return commandIdentifier;			
	}


	/**
	 * Get all connected host system types and return a xml
	 * @param parms
	 * @param additionalArgs
	 * @param client
	 * @param inserts
	 * @return xml The xml of connected host system types
	 * @throws Exception
	 */
	public String getConnectedHostSystemTypes(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	
		GUIXMLResult storageSystemResult = CSMSystem.getHostSystemManager().getConnectedHostSystemTypes();
		inserts.put("${data}", storageSystemResult.getXMLData());
		
		return xformat.getFormattedXML("Response.xml",inserts);
	}

	public String checkLicenseKey(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts) 
	throws Exception{	

		// The key arrives form-encoded, so "+" is decoded to a space and %XX sequences to UTF-8
		// characters. A literal "+" in a key must therefore be sent as %2B.
		String licenseKeyString = java.net.URLDecoder.decode(getArg(parms, "licenseKeyString"), "utf-8");
		GUIXMLResult result = system.checkLicenseKey(client, licenseKeyString);
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		// ${detail} carries the result's toString() next to its localized message.
		String msgStr = result.toString();
		inserts.put("${detail}", msgStr);
		return xformat.getFormattedXML("Response.xml",inserts);
	}

	public String copyLicense(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		GUIXMLResult result = system.copyLicense(client);
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		String msgStr = result.toString();
		inserts.put("${detail}", msgStr);
		return xformat.getFormattedXML("Response.xml",inserts);
	}
	
	public String syncServer(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts){
		String ip;
		String username;
		String password;
		try {
			// UTF-8 is a charset every Java platform must support, so each catch in this method
			// falls back to the raw parameter only if decoding reports the encoding as
			// unsupported. The method itself declares no checked exceptions.
			ip = java.net.URLDecoder.decode(getArg(parms, "ip"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			ip = getArg(parms, "ip");
		}
		// The port is passed on as received, without URL decoding.
		String port = getArg(parms, "port");
		try {
			username = java.net.URLDecoder.decode(getArg(parms, "userName"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			username = getArg(parms, "userName");
		}
		try {
			password = java.net.URLDecoder.decode(getArg(parms, "password"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			password = getArg(parms, "password");
		}
		
		return system.syncServer(client, ip, port, username, password);
	}
	
	public String getServerProperties(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		GUIXMLResult result = system.getServerProperties(client);
		inserts.put("${data}", result.getXMLData());
		inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
		return xformat.getFormattedXML("Response.xml",inserts);
	}
	
	
	public String setServerProperties(Map<String,String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String,String> inserts)
	throws Exception{
		String origin = getArg(parms, "content");
		// A missing content parameter becomes the empty string rather than null. Present content
		// is URL-decoded as UTF-8, with "+" turned into a space.
		String content = (origin==null)? "": java.net.URLDecoder.decode(origin, "utf-8");
		return system.setServerProperties(client, content);
	}
	}
