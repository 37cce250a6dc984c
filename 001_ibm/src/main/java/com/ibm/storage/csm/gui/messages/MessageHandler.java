/*
 * Keeps a bounded, in-memory list of recent top-level log events and renders it as console HTML or
 * as XML fragments for auto-refresh. A single instance is built during class initialization. Its
 * constructor registers it as the session manager's log-event listener, loads the recent backlog,
 * and starts an hourly timer task that reloads the list. The messageQueue list is the lock for
 * messageQueue, updateList and isUpdatingList. Listener callbacks, the timer thread and request
 * threads all read or change these under that lock. Rendering goes from getMessage or
 * getMessageAsXml through getMessageHtml into buildJustMessageTextHTML, which formats, translates
 * and post-processes each message's inserts.
 */
package com.ibm.storage.csm.gui.messages;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.LogEventListener;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.exception.PropertyException;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.tasks.QueryChildMessages;
import com.ibm.storage.csm.gui.util.ConfigurationManager;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MessageHandler implements LogEventListener {
	
	protected static Logger logger = LoggerFactory.getLogger("ServletLogger", MessageHandler.class);
	
	/**
	 * Upper bound on the console list, read from the server configuration with a default of 1000;
	 * it also limits how many recent events are requested when the list is loaded or reloaded.
	 */
	private static final int maxSize = CSMConfiguration.get("server.max.console.msgs", 1000);
	/**
	 * Interval between reloads by the timer task; DELAY_TIME below is how long the first reload
	 * waits after initialize.
	 */
	private static final long PERIOD_TIME = 1000*60*60L; //one hour in ms
	private static final long DELAY_TIME = 1000*60*60L; //one hour in ms
	/**
	 * Maps English insert text as the server sends it to a key in StrInternalStrings.js. It is
	 * built before singleton because static fields initialize in textual order, and the
	 * constructor's work can call translateInserts.
	 */
	private static final Hashtable<String, String> insertsToTranslate = buildInsertsHashTable();
	/**
	 * Declared after logger, maxSize and insertsToTranslate so they are already set when this
	 * constructor runs initialize. Moving it above them would leave them null or zero during
	 * startup.
	 */
	private static final MessageHandler singleton = new MessageHandler();
	
	/**
	 * Class initialization has already run the constructor, so the returned instance has its
	 * client and listener in place, or has logged why not.
	 */
	public static MessageHandler getInstance(){
		return singleton;
	}
	
	/**
	 * Called from the constructor and again by restart. Exceptions from the session manager are
	 * logged and do not stop the method, so the reload timer is scheduled even when the initial
	 * load failed.
	 */
	public void initialize(){
		logger.info("MessageHandler", "MessageHandler is being created");
		//add this class as a log event listener
		//get the latest messages from the server and add them to the list
		synchronized (messageQueue) {
			// Everything below runs while holding the queue lock. A listener callback on another
			// thread therefore waits until the whole backlog is loaded, then appends after it.
			setDebugProperty();
			// May block here indefinitely, retrying every five seconds until a connected client
			// exists. When csmClient is already set, as on restart, it is returned at once.
			csmClient = getClient();
			try {
				if (csmClient != null) {
					SessionMgrInterface sessionMgr = csmClient.getSessionMgr();
					if (sessionMgr != null) {
						// The listener is registered before the backlog is fetched, so events
						// raised during the fetch still reach logMessageAdded.
						sessionMgr.addLogEventListener(this);
						LogEventBundle logEvents = sessionMgr
								.getRecentTopLevelLogEvents(maxSize);
						LogEvent[] events = logEvents.getQueryEvents();
						if (events != null) {
							// Walks from the last index down to 0, so events[0] is appended last
							// and ends at the tail. The tail is the position getNewMessages and
							// the timer task treat as the newest.
							for (int i = events.length - 1; i >= 0; i--) {
								this.logMessageAdded(events[i]);
							}
						}
					} else {
						logger.error("MessageHandler()",
								"Session Manager is null!!!");
					}
				} else {
					logger.info("MessageHandler", "csmClient is null");
				}
			} catch (Exception e) {
				logger.error("MessageHandler()", "Exception occurred in constructor", e);
			}
		}
		
		// Daemon timer, so it does not keep the JVM alive. The first reload runs one hour after
		// this call and then every hour.
		requeryTimer = new Timer(true);
		requeryTimer.schedule(new RequeryMessagesTimerTask(this), DELAY_TIME, PERIOD_TIME);
		logger.info("MessageHandler", "MessageHandler has been created");
	}
	
	/**
	 * Reads the debug switch from the "rmserver" configuration with a default of "false". It gates
	 * only the per-event debug logging in logMessageAdded and logMessageAddedInternal.
	 */
	private void setDebugProperty(){
		try{
			ConfigurationManager rmserverPreferences = new ConfigurationManager("rmserver");
			String debugString = rmserverPreferences.getPropertyValue(
					"com.ibm.storage.csm.gui.messages.MessageHandler.debug", "false");
			// Boolean.valueOf yields true only for "true" in any letter case; any other text turns
			// debug off.
			debug = Boolean.valueOf(debugString);
		}catch(PropertyException pe){
			logger.error("MessageHandler", "initialize", pe);
			//exception during initialization - means debug is false
			debug = false;
		}
	
	}
	
	/**
	 * Keys are the exact English strings that appear as message inserts, and values are resource
	 * keys looked up in StrInternalStrings.js. A put with an existing key replaces the earlier
	 * value.
	 */
	private static Hashtable<String, String> buildInsertsHashTable(){
		Hashtable<String, String> insertsTable = new Hashtable<String, String>();
		// This "Unknown" entry is replaced by the later HA status put of the same key, so
		// "Unknown" is translated through HA_STATUS_UNKNOWN_TRANS.
		insertsTable.put("Unknown", "SESSION_STATUS_UNKNOWN_TRANS");
		insertsTable.put("Inactive", "SESSION_STATUS_INACTIVE_TRANS");
		insertsTable.put("Normal", "SESSION_STATUS_NORMAL_TRANS");
		insertsTable.put("Warning", "SESSION_STATUS_WARNING_TRANS");
		insertsTable.put("Severe", "SESSION_STATUS_SEVERE_TRANS");
		insertsTable.put("Defined", "SESSION_STATE_DEFINED_TRANS");
		insertsTable.put("Preparing", "SESSION_STATE_PREPARING_TRANS");
		insertsTable.put("Prepared", "SESSION_STATE_PREPARED_TRANS");
		insertsTable.put("Target Available", "SESSION_STATE_TARGET_AVAILABLE_TRANS");
		insertsTable.put("Suspended", "SESSION_STATE_SUSPENDED_TRANS");
		insertsTable.put("Terminating", "SESSION_STATE_TERMINATING_TRANS");
		insertsTable.put("SuspendedH2H3", "SESSION_STATE_SUSPENDEDH2H3_TRANS");
		insertsTable.put("SuspendedH1H3", "SESSION_STATE_SUSPENDEDH1H3_TRANS");
		insertsTable.put("Recovering", "SESSION_STATE_RECOVERING_TRANS");
		insertsTable.put("Suspending", "SESSION_STATE_SUSPENDING_TRANS");
		insertsTable.put("Flashing", "SESSION_STATE_FLASHING_TRANS");
		insertsTable.put("Flash", "ACTION_FLASH_TRANS");
		String term = "Terminate";
		assert("Terminate".equals(term)); //check to make sure source file is in sync.
		insertsTable.put(term, "ACTION_TERMINATE_TRANS");
		insertsTable.put("Start", "ACTION_START_TRANS");
		insertsTable.put("Initiate Background Copy", "ACTION_INITBG_TRANS");
		insertsTable.put("Suspend", "ACTION_SUSPEND_TRANS");
		insertsTable.put("Suspend When Drained", "ACTION_SUSPEND_DRAINED_TRANS");
		insertsTable.put("Recover", "ACTION_RECOVER_TRANS");
		insertsTable.put("Start H1->H2", "ACTION_STARTH1H2_TRANS");	
		insertsTable.put("Start H2->H1", "ACTION_STARTH2H1_TRANS");
		insertsTable.put("StartGC", "ACTION_STARTGC");
		insertsTable.put("StartGC H1->H2", "ACTION_STARTGCH1H2");
		insertsTable.put("StartGC H2->H1", "ACTION_STARTGCH2H1");
		insertsTable.put("Start H1->H2->H3", "ACTION_STARTH1H2H3_TRANS");
		insertsTable.put("Start H1->H3", "ACTION_STARTH1H3_TRANS");
		insertsTable.put("Start H3->H1->H2", "ACTION_STARTH3H1H2_TRANS");
		insertsTable.put("Start H2->H1->H3", "ACTION_STARTH2H1H3_TRANS");
		insertsTable.put("Start H2->H3", "ACTION_STARTH2H3_TRANS");
		insertsTable.put("SuspendH2H3", "ACTION_SUSPENDH2H3_TRANS");
		insertsTable.put("SuspendH1H3", "ACTION_SUSPENDH1H3_TRANS");
		insertsTable.put("RecoverH1", "ACTION_RECOVERH1_TRANS");
		insertsTable.put("RecoverH2", "ACTION_RECOVERH2_TRANS");
		insertsTable.put("RecoverH3", "ACTION_RECOVERH3_TRANS");
		insertsTable.put("Release I/O", "ACTION_UNFREEZE_TRANS");
		insertsTable.put("HyperSwap", "ACTION_HYPERSWAP_TRANS");
		insertsTable.put("Stop", "ACTION_STOP_TRANS");
		insertsTable.put("Enable Copy to Site 1", "ACTION_ENABLE_SITE1");
		insertsTable.put("Enable Copy to Site 2", "ACTION_ENABLE_SITE2");
		insertsTable.put("Re-enable Copy to Site 1", "ACTION_RENABLE_SITE1_TRANS");
		insertsTable.put("Re-enable Copy to Site 2", "ACTION_RENABLE_SITE2_TRANS");
		insertsTable.put("Re-enable Copy to Site 3", "ACTION_RENABLE_SITE3_TRANS");
		insertsTable.put("Free Journal Space", "ACTION_FREE_JOURNAL_TRANS");
		//build ServerConfig connection status inserts
		insertsTable.put(ServerConfig.getStatus(-1), "SUBSYSTEM_CONNECTIVITY_UNKNOWN_TRANS");
		// These keys are whatever strings ServerConfig.getStatus returns for each connection
		// status code. Codes 3, 31, 32 and 33 all resolve to the same authentication-failure
		// resource.
		insertsTable.put(ServerConfig.getStatus(0), "SUBSYSTEM_CONNECTIVITY_CONNECTED_TRANS");
		insertsTable.put(ServerConfig.getStatus(1), "SUBSYSTEM_CONNECTIVITY_DISCONNECTED_TRANS");
		insertsTable.put(ServerConfig.getStatus(2), "SUBSYSTEM_CONNECTIVITY_CONNECTING_TRANS");
		insertsTable.put(ServerConfig.getStatus(3), "SUBSYSTEM_CONNECTIVITY_AUTH_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(31),"SUBSYSTEM_CONNECTIVITY_AUTH_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(32),"SUBSYSTEM_CONNECTIVITY_AUTH_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(33),"SUBSYSTEM_CONNECTIVITY_AUTH_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(4), "SUBSYSTEM_CONNECTIVITY_CONN_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(5), "SUBSYSTEM_CONNECTIVITY_COMM_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(6), "SUBSYSTEM_CONNECTIVITY_SSL_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(7), "SUBSYSTEM_CONNECTIVITY_CONFIG_FAILURE_TRANS");
		insertsTable.put(ServerConfig.getStatus(8), "SUBSYSTEM_CONNECTIVITY_CLUSTER_MISMATCH_TRANS");
		insertsTable.put(ServerConfig.getStatus(9), "SUBSYSTEM_CONNECTIVITY_CONN_TIMEOUT_TRANS");
		insertsTable.put(ServerConfig.getStatus(10), "SUBSYSTEM_CONNECTIVITY_AMBIGUOUS_LOCALHOST_TRANS");
		insertsTable.put(ServerConfig.getStatus(11), "SUBSYSTEM_CONNECTIVITY_MAX_SERVER_CONN_TRANS");
		insertsTable.put(ServerConfig.getStatus(12), "SUBSYSTEM_CONNECTIVITY_UNSUPPORTED_SERVER_TRANS");
		insertsTable.put(ServerConfig.getStatus(13), "SUBSYSTEM_CONNECTIVITY_CONNECTION_NOT_USED_TRANS");
		insertsTable.put(ServerConfig.getStatus(14), "SUBSYSTEM_CONNECTIVITY_DEVICES_NOT_CONNECTED_TRANS");
		insertsTable.put(ServerConfig.getStatus(15), "SUBSYSTEM_CONNECTIVITY_CONTROLLER_DISCONNECTED_TRANS");
		insertsTable.put(ServerConfig.getStatus(16), "SUBSYSTEM_CONNECTIVITY_DISCONNECTED_NOT_ZOS");
		insertsTable.put(ServerConfig.getStatus(17), "SUBSYSTEM_CONNECTIVITY_DISCONNECTED_ZOS_NATIVE_LIBRARY");
		insertsTable.put(ServerConfig.getStatus(18), "SUBSYSTEM_CONNECTIVITY_DISCONNECTED_OVERALL_NOT_ZOS");
		insertsTable.put(ServerConfig.getStatus(19), "SUBSYSTEM_CONNECTIVITY_HMC_CONNECTION_DEGRADED");
		insertsTable.put(ServerConfig.getStatus(20), "SUBSYSTEM_CONNECTIVITY_PENDING");

		
		
		// High-availability command names shown as inserts.
		insertsTable.put("Reconnect", "HA_COMMAND_RECONNECT_TRANS");
		insertsTable.put("Define Standby", "HA_COMMAND_DEFINE_STANDBY_TRANS");
		insertsTable.put("Remove Standby", "HA_COMMAND_REMOVE_STANDBY_TRANS");
		insertsTable.put("Remove Active", "HA_COMMAND_REMOVE_ACTIVE_TRANS");
		insertsTable.put("Set this Server as Standby", "HA_COMMAND_SET_SERVER_AS_STANDBY_TRANS");
		insertsTable.put("Takeover","HA_COMMAND_TAKEOVER_TRANS");
		//transalation for options
		
		insertsTable.put("Incremental", "OPTION_INCREMENTAL_TRANS");
		insertsTable.put("Persistent", "OPTION_PERSISTENT_TRANS");
		insertsTable.put("No Copy", "OPTION_NO_COPY_TRANS");
		insertsTable.put("FAIL_FC_SEFC_OUT_OF_SPACE", "OPTION_FAIL_FC_SEFC_TRANS");
		insertsTable.put("RESET_SECONDARY_RESERVE", "OPTION_RESET_SECONDARY_RESERVE_TRANS");
		insertsTable.put("FREEZE_AND_STOP", "OPTION_FREEZE_AND_STOP_TRANS");
		insertsTable.put("RPO", "OPTION_RPO_TRANS");
		// strings used to describe HA status
		
		insertsTable.put("Unknown", "HA_STATUS_UNKNOWN_TRANS");
		insertsTable.put("No Standby", "HA_STATUS_NO_STANDBY_TRANS");
		insertsTable.put("Synchronization Pending", "HA_STATUS_SYNC_PENDING_TRANS");
		insertsTable.put("Synchronized", "HA_STATUS_SYNCHRONIZED_TRANS");
		insertsTable.put("Disconnected", "HA_STATUS_DISCONNECTED_TRANS");
		insertsTable.put("Connected", "HA_STATUS_CONNECTED_TRANS");
		insertsTable.put("Disconnected Consistent", "HA_STATUS_DISCONNECTED_CONSISTENT_TRANS");

		//strings for ESSNI-related messages
		
		insertsTable.put("ESSNI_UNKNOWN_ERROR", "ESSNI_UNKNOWN_ERROR_TRANS");
		insertsTable.put("ESSNI_COMMAND_NOT_AUTHORIZED", "ESSNI_COMMAND_NOT_AUTHORIZED_TRANS");
		insertsTable.put("ESSNI_PASSWORD_EXPIRED", "ESSNI_PASSWORD_EXPIRED_TRANS");
		insertsTable.put("ESSNI_NEW_ACCOUNT_PWD_EXPIRED", "ESSNI_NEW_ACCOUNT_PWD_EXPIRED_TRANS");
		insertsTable.put("ESSNI_DISCONNECTED", "ESSNI_DISCONNECTED_TRANS");
		insertsTable.put("ESSNI_MAX_CLIENTS", "ESSNI_MAX_CLIENTS_TRANS");
		insertsTable.put("ESSNI_REFUSED", "ESSNI_REFUSED_TRANS");
		insertsTable.put("ESSNI_STORAGE_SERVER_UNAVAILABLE", "ESSNI_STORAGE_SERVER_UNAVAILABLE_TRANS");
		
		
		// The table is never changed after this, so lookups from many request threads only read
		// it.
		return insertsTable;
	}
	
	/**
	 * Set once by getClient and reused afterwards; restart keeps the same client because getClient
	 * returns at once when this is not null.
	 */
	private InternalClient csmClient;
	
	/**
	 * Console list ordered oldest at the head to newest at the tail, capped at maxSize. The object
	 * also serves as the lock for isUpdatingList and updateList.
	 */
	public final LinkedList<LogEvent> messageQueue = new LinkedList<LogEvent>();
	/**
	 * True while the timer task is reloading the list. During that window logMessageAdded also
	 * records each event in updateList so the reload can keep it.
	 */
	public boolean isUpdatingList = false;
	/**
	 * Events received during a reload. The timer task drains it completely after rebuilding
	 * messageQueue.
	 */
	public final LinkedList<LogEvent> updateList = new LinkedList<LogEvent>();
	
	/**
	 * Child-message results keyed by the parent id string exactly as requested, for example "42".
	 * Each entry is removed the first time it is read.
	 */
	private Hashtable<String, LogEventBundle> childMessageTable = new Hashtable<String, LogEventBundle>();
	/**
	 * Replaced by each initialize and cancelled by shutdown, since a cancelled Timer cannot
	 * schedule again.
	 */
	private Timer requeryTimer;
	private boolean debug = false; //debug variable
	
	//blocks until a connected csm client is available
	private InternalClient getClient(){
		// The outer loop repeats until a client is obtained. The inner loop first waits, in
		// five-second steps, until the default connection exists and reports connected. Interrupts
		// are swallowed, so an interrupt does not end the wait.
		while (csmClient == null) {
			CSMConnectionAgent csmagent = (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
			while (csmagent == null || !csmagent.isConnected()) {
				logger.info("getClient", "Waiting for the csm client to become connected");
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException ie) {
					//ignore - try again
				}
				csmagent = (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
			}
			// The connection can drop between the inner loop's check and this one. In that case
			// csmClient stays null and the outer loop tries again.
			if (csmagent.isConnected()) {
				csmClient = csmagent.getCSMClient();
			}
			if (csmClient == null) {
				logger.info("getClient", "CSMClient is null -- waiting to try again");
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException ie) {
					//ignore - try again
				}
			}
		}
		return csmClient;
	}
	
	/**
	 * Listener callback from the session manager. Events with no message id are rejected and only
	 * logged.
	 */
	@Override
	public void logMessageAdded(LogEvent e){
		if(debug)logger.debug("MessageHandler.logMessageAdded", (e == null? "null" : e.toString()));
		if (isMessageValid(e)) {
			synchronized (messageQueue) {
				// While a reload is running, the event is also saved so that clearing messageQueue
				// during the reload does not lose it.
				if (isUpdatingList){
					updateList.addLast(e);
				}
				messageQueue.addLast(e);
				// Evicts only the oldest entry. With maxSize 1000, adding the 1001st event removes
				// the head, so the size stays at 1000.
				if (messageQueue.size() > maxSize) {
					messageQueue.removeFirst();
				}
			}
		} 
		else{
			logger.warn("MessageHandler.logMessageAdded", "invalid logEvent" + e);
		}
	}
	
	/**
	 * Same as logMessageAdded but never touches updateList. The timer task calls this while
	 * iterating updateList, where adding to that list would make the iterator fail.
	 */
	private void logMessageAddedInternal(LogEvent e){
		if(debug)logger.debug("MessageHandler.logMessageAdded", (e == null? "null" : e.toString()));

		if (isMessageValid(e)) {
			synchronized (messageQueue) {
				messageQueue.addLast(e);
				if (messageQueue.size() > maxSize) {
					messageQueue.removeFirst();
				}
			}
		} 
		else{ 
			logger.warn("MessageHandler.logMessageAdded", "invalid logEvent" + e);
		}
	}
	
	
	/**
	 * Rejects null events and events whose message id is null or empty, since rendering uses the
	 * id as the message key and help-link target.
	 */
	private boolean isMessageValid(LogEvent e) {
		if (e == null || e.getMsgID() == null || e.getMsgID().equals("")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the full console page: a header, then one table row per queued event from oldest to
	 * newest.
	 */
	public String getHTMLResponse(ClientProcessor client){
		logger.info("getHTMLResponse", "Console request");
		//build an html string, AutoRefresh
		StringBuffer htmlString = new StringBuffer("");
		
		String consoleTitle = JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_TITLE", client.getLocale(), "Console");
		//<AutoRefresh>
		
		htmlString.append(getConsoleHeader(consoleTitle, client));
		//<ConsoleList>
		htmlString.append("<table><tbody id=\"consoleTableBody\" >");
		
		// Held for the whole render so callbacks and the timer cannot change the list while the
		// iterator walks it.
		synchronized (messageQueue) {

			//iterate through backing array and add each message as a string to the buffer
			Iterator<LogEvent> iterator = messageQueue.iterator();
			while (iterator.hasNext()) {
				LogEvent logEvent = iterator.next();
				String logXML = getMessage(logEvent, client, false);
				String msgVal = logXML;
				htmlString.append("<tr>");
				htmlString.append(msgVal).append(System.getProperty("line.separator"));
				htmlString.append("</tr>");
			}
		}
		//</ConsoleList/>
		htmlString.append("</tbody></table>");
		//</AutoRefresh/>
		return JSVariableReader.getHTMLUnicodeFromJsString(htmlString.toString());
	}

	/**
	 * Heading table with the localized title on the left and a "Last Update" label with the
	 * current time, formatted for the client's locale, on the right.
	 */
	private StringBuilder getConsoleHeader(String consoleTitle, ClientProcessor client){
		StringBuilder html = new StringBuilder("");
		html.append("<div id='consoleheader'>");
		html.append("<table id= 'pageTitle' width='100%' cellSpacing='0px'>");
		//<Title>
		html.append("<tr><td width='50%' ><h1 style='display:inline;'>").append(consoleTitle).append("</h1></td>");
		//</Title>
		
		
		String time = MessageProvider.getFormattedDate(client.getLocale(), new Date());
		
		//<PageUpdateTime>
		html.append("<td><p id='pageUpdateTime' align= 'right'>");
		//<b> </b> + <time>
		String lastUpdateStr = JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_LAST_UPDATE", client.getLocale(), "Last Update: ");
		html.append("<b>").append(lastUpdateStr).append("</b>").append(" ").append(time);
		//</b> + <time>
		html.append("</p></td>");
		//</PageUpdateTime>
		html.append("</tr></table>");
		html.append("</div><br />");
		
		return html;
	}
	
	/**
	 * Returns the cells of one row: a status icon and the message text. The caller supplies the
	 * enclosing <tr> and </tr>.
	 */
	private String getMessage(LogEvent logEvent, ClientProcessor client, boolean isChild){
		StringBuffer html = new StringBuffer("");
		//<CellImage>
		html.append("<td style=\"padding-right:4px;\">");
		html.append(getImageHtml(logEvent, client));
		html.append("</td>");
		//</CellImage>
		//<CellText></CellText>
		html.append("<td style=\"padding-bottom:4px;\">");
		html.append(getMessageHtml(logEvent, client));
		html.append("</td>");
		//</CellText>
		if (logEvent.getNumChildren() > 0) {
			//<NextRow>
			html.append("</tr>");
			// For a parent event, the first row is closed and a second row is opened inside the
			// caller's <tr>, holding an indent image and a link to the children.
			html.append("<tr>");
			//</NextRow>
			if (isChild) {
				// In the child view every row starts with a tree-line cell, so an extra empty cell
				// keeps the indent under the message text column.
				html.append("<td>&nbsp;</td>");
			}
			//<CellImage>
			
			//<Image -> console_indent.gif>
			String imgLocation = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, "Images.js", "IMG_LOC", client, 
					"theme/pictures/", false);
			String img = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, "Images.js", "IMG_CONSOLE_INDENT", client, 
					"console_indent.gif", false);
			String altText = JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_ALT_TEXT_INDENT", client.getLocale(), 
					"Indentation Image");
			// Image path is the theme location followed by the image name, both read from
			// Images.js with the shown defaults.
			html.append("<td><img src=\"").append(imgLocation).append(img).append("\" alt=\"").append(altText).append("\"></td>");
			//</Image -> console_indent.gif>
			
			html.append("<td>");
			//<Link -> 4 children messages>
			html.append(getChildLinkHTML(logEvent, client));
			//</Link -> 4 children messages>
			html.append("</td>");
			//</CellImage>
		}
		return html.toString();
	}
	
	/**
	 * Cell pair for a command result, with the icon chosen from the result type instead of a log
	 * event's message type.
	 */
	private String getResult(CmdResult result, ClientProcessor client, boolean isChild){
		StringBuffer html = new StringBuffer("");
		//<CellImage>
		html.append("<td style=\"padding-right:4px;\">");
		html.append(getImageHtml(result.getResultType(), client));
		html.append("</td>");
		//</CellImage>
		//<CellText></CellText>
		html.append("<td style=\"padding-bottom:4px;\">");
		html.append(getResultHtml(result, client));
		html.append("</td>");
		//</CellText>
		return html.toString();
	}
	/**
	 * The link calls the page's openChildMessage function with a quoted ChildConsole.jsp URL
	 * carrying the parent id. The buffer is returned as Object, so callers append its toString
	 * text.
	 */
	private Object getChildLinkHTML(LogEvent logEvent, ClientProcessor client){
		StringBuffer html = new StringBuffer("");
		// The URL is wrapped in single quotes so it becomes a string literal inside the onclick
		// call, for example 'ChildConsole.jsp?parentId=42'.
		StringBuffer url = new StringBuffer("'ChildConsole.jsp?parentId=").append(Long.toString(logEvent.getId())).append("'");
		//<Link -> 4 children messages>
		html.append("<a href=\"#\" onclick=\"openChildMessage(" + url + ");return false;\" >");
		String childrenMsgs = JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_NUM_CHILDREN", client.getLocale(), 
				"{1} children messages");
		String numChildrenMsgs = insertChildren(logEvent.getNumChildren(), childrenMsgs); //Replace {1} with # of children
		html.append(numChildrenMsgs).append("</a>");
		//</Link -> 4 children messages>
		return html;
	}
	
	/**
	 * Replaces the first "{1}" with the count; 4 and "{1} children messages" give "4 children
	 * messages". If the localized text has no "{1}", the count is prefixed directly, so "msgs"
	 * gives "4msgs".
	 */
	private String insertChildren(int children, String msg){
		int index = msg.indexOf("{1}");
		if (index >= 0){
			return msg.substring(0, index) + Integer.toString(children) + msg.substring(index + 3);
		}
		return Integer.toString(children) + msg;
	}
	
	/**
	 * Builds "date : user : <a href=help>key</a> :" followed by the formatted message text. A
	 * missing timestamp is shown as the current time.
	 */
	private StringBuffer getMessageHtml(LogEvent logEvent, ClientProcessor client){
		
		StringBuffer html = new StringBuffer("");
				
		String msgKey = logEvent.getMsgID();
		
		Date date = logEvent.getTimestamp();
		if (date == null){
			date = new Date();
		}
		
		html.append(MessageProvider.getFormattedDate(client.getLocale(), date));
		html.append(" : ");
		String user = logEvent.getUser();
		// A null user is shown as the localized word for the system.
		if (user == null){
			user = JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_USER_SYSTEM", client.getLocale(), "SYSTEM");
		}
		// The literal user "Server" is shown as its localized role name; any other user name is
		// displayed as given.
		if (user.equals("Server")){
			user = JSVariableReader.getVariableFromFile("StrInternalStrings.js", "USER_ROLE_SERVER_TRANS", client.getLocale(), 
					"Server");
		}
		// The user name is escaped before it goes into the HTML, while the key and message text
		// are appended as produced by MessageProvider.
		html.append(escapeHtml(user));
		html.append(" : ");
		html.append("<a href=\"").append(MessageProvider.getHelpURL(msgKey));
		html.append("\" >").append(msgKey).append("</a>");
		html.append(" :");
		
		StringBuffer message = buildJustMessageTextHTML(logEvent.getInserts(), client, msgKey);
		html.append(message);
		
		return html;
	}
	
	/**
	 * Same layout as getMessageHtml for a command result, without the user field.
	 */
	private StringBuffer getResultHtml(CmdResult result, ClientProcessor client){
		
		StringBuffer html = new StringBuffer("");
				
		String msgKey = result.getMsgKey();
		
		Date date = result.getBaseDate();
		if (date == null){
			date = new Date();
		}
		
		html.append(MessageProvider.getFormattedDate(client.getLocale(), date));
		html.append(" : ");
		html.append("<a href=\"").append(MessageProvider.getHelpURL(msgKey));
		html.append("\" >").append(msgKey).append("</a>");
		html.append(" :");
		
		StringBuffer message = buildJustMessageTextHTML(result.getInserts(), client, msgKey);
		html.append(message);
		
		return html;
	}
	
	/**
	 * Formats the message text for a key and its raw inserts, then strips the leading key and any
	 * placeholder bracket left by the formatter.
	 */
	private StringBuffer buildJustMessageTextHTML(String[] msgInserts, ClientProcessor client, String msgKey){
		
		//build inserts
		StringBuffer message = new StringBuffer("");
		// Inserts that have help links are replaced first. translateInserts then changes the
		// returned array in place.
		String[] inserts = MessageProvider.replaceInsertsWithHelpLinks(msgKey, msgInserts, client.getLocale());
		//translates any inserts that have a known translation
		translateInserts( inserts , client.getLocale() );
		
		// A placeholder is put at index 0 so the real inserts move to index 1 onward. For example
		// ["a","b"] becomes ["REPLACEME","a","b"]. If the formatted text shows the placeholder, it
		// is removed further below.
		String[] tempInserts = new String[inserts.length + 1];
		tempInserts[0] = "REPLACEME";
		for (int i = 0; i < inserts.length; i++){
			tempInserts[i+1] = inserts[i];
		}
		inserts = tempInserts;
		// For this key only, the first insert containing ".jar" becomes a link into the
		// diagnostics directory.
		if (msgKey.equals("IWNR1198I")){
			//individual wrapping for path to diagnostic zip
			for (int i = 0; i < inserts.length; i++){
				if (inserts[i].contains(".jar")){
					String filePath = inserts[i];
					String fileSeparator = File.separator;
					// String.split takes a regular expression, and a lone backslash is not a valid
					// pattern, so the Windows separator is doubled.
					if (fileSeparator.equals("\\")){
						fileSeparator = "\\\\";
					}
					// The last path token is used as the file name. For "/opt/x/diag.jar" the link
					// target is "diagnostics/diag.jar", and the full path stays as the link text.
					String[] tokens = filePath.split(fileSeparator);
					if (tokens.length > 0){
						String fileName = tokens[tokens.length - 1];
						String path = "diagnostics";
						inserts[i] = "<a href=\"" + path + "/" + fileName + "\">" + filePath + "</a>";
					}
					// Stops after the first ".jar" insert, whether or not a link was made.
					break;
				}
			}
		}
		message.append(MessageProvider.getMessage(msgKey, inserts, client.getLocale(), false));
		
		
		// Removes the key only when the formatted text begins with it. "IWNR1198I The file..."
		// becomes " The file...". Any other position keeps the text whole and logs an error.
		int msgKeyEndIndex = message.indexOf(msgKey) + msgKey.length();
		if (msgKeyEndIndex > -1 && message.indexOf(msgKey) == 0){
			message = new StringBuffer(message.substring(msgKeyEndIndex, message.length()));
		}
		else{
			logger.error("getMessageHtml", "MsgKey not at start of String. start = " + message.indexOf(msgKey) + ", end = " + msgKeyEndIndex);
		}
		
		//Check to see if we have a [], if so remove it
		int replaceme = message.indexOf("REPLACEME");
		// If the placeholder shows up, the enclosing bracket span is removed when there is one.
		// "text [REPLACEME] more" becomes "text  more".
		if (replaceme > -1){
			// Takes the nearest "[" before the placeholder and the first "]" after it.
			int lastStartBracket = message.substring(0, replaceme).lastIndexOf("[");
			int firstEndBracket = message.indexOf("]", replaceme);
			// A "]" that is not the last character lets the text on both sides be joined.
			if (lastStartBracket > -1 && firstEndBracket > -1 && firstEndBracket + 1 < message.length()){
				message = new StringBuffer(message.substring(0, lastStartBracket)).append(
								message.substring(firstEndBracket + 1, message.length()));
			}
			else if (lastStartBracket > -1 && firstEndBracket > -1){
				// The "]" is the last character, so the text is cut at the "[".
				message = new StringBuffer(message.substring(0, lastStartBracket));
			}
			else{
				// No bracket pair was found, so only the nine characters of "REPLACEME" are cut.
				// "abc REPLACEME def" becomes "abc  def".
				if (replaceme + 9 < message.length()){
					message = new StringBuffer(message.substring(0, replaceme)).append(
							message.substring(replaceme + 9, message.length()));
				}
				else{
					message = new StringBuffer(message.substring(0, replaceme));
				}
			}
		}
		return message;
	}
	
	
	/**
	@param inserts values to translate
	@param locale - locale to translate to
	
	translates the inserts - if they are in the hastable of translations 
	*/
	public static void translateInserts( String[] inserts , Locale locale ) {
		// Changes the array in place. A null array and null entries are skipped.
		if( inserts != null ) {	
			for(int i = 0; i < inserts.length; i++){
				if( inserts[i] != null ) {
					//see if it needs to be translated
					if( insertsToTranslate.containsKey(inserts[i]) ){
						// The original English text is passed as the default, so a missing
						// resource leaves the insert unchanged.
						inserts[i] = JSVariableReader.getVariableFromFile("StrInternalStrings.js", 
										insertsToTranslate.get(inserts[i]), locale, inserts[i]);
					}
					else{
						// "None" is handled apart from the table because its resource is in
						// StrReplacementStrings.js.
						if (inserts[i].equals("None")){
							inserts[i] = JSVariableReader.getVariableFromFile("StrReplacementStrings.js", "GBL_NONE",
									locale, "None");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parent row for the child view, with no child link.
	 */
	private StringBuffer getParentHtml(LogEvent logEvent, ClientProcessor client){
		StringBuffer html = new StringBuffer("");
		//<CellImage>
		html.append("<td style=\"padding-right:4px;\">");
		html.append(getImageHtml(logEvent, client));
		html.append("</td>");
		//</CellImage>
		//<CellText></CellText>
		html.append("<td colspan=\"2\" >");
		// colspan 2 lets the text span both the tree-line column and the message column used by
		// the child rows below it.
		html.append(getMessageHtml(logEvent, client));
		html.append("</td>");
		//</CellText>
		return html;
	}
	
	/**
	 * Parent row for a command result, laid out like getParentHtml.
	 */
	private StringBuffer getParentResultHtml(CmdResult result, ClientProcessor client){
		StringBuffer html = new StringBuffer("");
		//<CellImage>
		html.append("<td style=\"padding-right:4px;\">");
		html.append(getImageHtml(result.getResultType(), client));
		html.append("</td>");
		//</CellImage>
		//<CellText></CellText>
		html.append("<td colspan=\"2\" >");
		html.append(getResultHtml(result, client));
		html.append("</td>");
		//</CellText>
		return html;
	}
	
	private StringBuffer getImageHtml(LogEvent logEvent, ClientProcessor client){
		return getImageHtml(logEvent.getMsgType(), client);
	}
	
	/**
	 * Only 0 and 1 have their own icons.
	 */
	private StringBuffer getImageHtml(int msgType, ClientProcessor client){
		StringBuffer html = new StringBuffer("");
		switch(msgType){
			case 0:{
					String strNormal = JSVariableReader.getVariableFromFile("StrMainPage.js", "STATUS_NORMAL_NUM", 
							client.getLocale(), "normal");
					html.append("<img src=\"theme/pictures/normal16.png\" alt=\"" + strNormal + "\"");
					html.append("></img>");			
				break;
				}
			case 1:{
				String strWarning = JSVariableReader.getVariableFromFile("StrMainPage.js", "STATUS_WARNING_NUM", 
						client.getLocale(), "warning");
				html.append("<img src=\"theme/pictures/warning16.png\" alt=\"" + strWarning + "\"");
				html.append("></img>");			
				break;
				}
			// Any other type, for example 2 or -1, gets the error icon.
			default:{
				String strError = JSVariableReader.getVariableFromFile("StrMainPage.js", "STATUS_ERROR", client.getLocale(), "error");
				html.append("<img src=\"theme/pictures/error16.png\" alt=\"" + strError + "\"");
				html.append("></img>");				
				break;
				}
		}
		
		return html;
	}
	
	/**
	 * Returns XML for events newer than lastMessageId, oldest first, headed by a
	 * lastConsoleMessage element carrying the newest id. The client sends that id on its next
	 * poll.
	 */
	public String getNewMessages(String lastMessageId, ClientProcessor client){
		
		StringBuilder sb = new StringBuilder("");
		long id = -1L;
		long newId = -1L;
		try {
			// An unparsable id leaves id at -1. The walk then reaches the head unless some event
			// carries that id.
			id = Long.parseLong(lastMessageId);
			newId = id;
		} catch (NumberFormatException nfe) {
			//ignore - id = -1
		}
		synchronized (messageQueue) {
			// An empty queue returns only the header, with msgId equal to the parsed id.
			if (!messageQueue.isEmpty()) {
				//check to see if there are new messages
				//build another string buffer and place it there.
				ListIterator<LogEvent> itr = messageQueue.listIterator();
				Object last = null;
				while (itr.hasNext()) {
					itr.next();
				}
				// The iterator now sits past the tail, so previous() returns the newest event.
				last = itr.previous(); //get last element in list
				if (last != null) {
					LogEvent logEvent = (LogEvent) last;
					newId = logEvent.getId();
					// If the newest event is the one already seen, nothing more is added.
					if (logEvent.getId() != id) {
						// Each older event is prepended, so the output runs oldest to newest.
						// Queue ids 5, 6, 7, 8 with lastMessageId 6 give XML for 7 then 8 and
						// msgId 8.
						sb = getMessageAsXml(logEvent, client).append(sb);
						while (itr.hasPrevious()) {
							last = itr.previous();
							logEvent = (LogEvent) last;
							// Stops at the last event the client already has. If that event has
							// been evicted, every queued event is returned.
							if (logEvent.getId() == id) {
								break;
							}
							sb = getMessageAsXml(logEvent, client).append(sb);
						}
					}
				}
			}
		}

		// The header is prepended after the walk because newId is known only then.
		sb = new StringBuilder("<lastConsoleMessage msgId=\"").append(Long.toString(newId)).append("\" />").append(sb);
		
		return JSVariableReader.getHTMLUnicodeFromJsString(sb.toString());
	}
	
	
	/**
	@param lastMessageId
	@param sessionName
	@param client
	@return String XML of session messages (for auto-refresh)
	*/
	public String getNewSessionMessages(String sessionName, String lastMessageId, ClientProcessor client){
		// Uses the same walk as getNewMessages, but keeps only events whose session equals
		// sessionName.
		StringBuilder sb = new StringBuilder();
		long id = -1L;
		long newId = -1L;
		try {
			id = Long.parseLong(lastMessageId);
			newId = id;
		} catch (NumberFormatException nfe) {
			//ignore - id = -1
		}
		synchronized (messageQueue) {
			if (!messageQueue.isEmpty()) {
				//check to see if there are new messages
				//build another string buffer and place it there.
				ListIterator<LogEvent> itr = messageQueue.listIterator(messageQueue.size());
				//get last element in list
				Object last = null;
				// previous() cannot fail here because the list was checked to be non-empty.
				last = itr.previous(); 
				if (last != null) {
					LogEvent logEvent = (LogEvent) last;
					// newId comes from the newest event of any session, so the client's cursor
					// also moves past other sessions' messages.
					newId = logEvent.getId();
					if (logEvent.getId() != id) {
						String eventSession = logEvent.getSession();
						// Events with no session never match.
						if( eventSession != null && eventSession.equals(sessionName)  ) {
							sb = getMessageAsXml(logEvent, client).append(sb);
						}
						while (itr.hasPrevious()) {
							last = itr.previous();
							logEvent = (LogEvent) last;
							if (logEvent.getId() == id) {
								break;
							}
							eventSession = logEvent.getSession();
							if( eventSession != null && eventSession.equals(sessionName)  ) {
								sb = getMessageAsXml(logEvent, client).append(sb);
							}
						}
					}
				}
			}
		}
		
		sb = new StringBuilder("<lastConsoleMessage msgId=\"").append(Long.toString(newId)).append("\" />").append(sb);
		
		return JSVariableReader.getHTMLUnicodeFromJsString(sb.toString());
		
	}
	
	/**
	 * Builds one event element with image, messagetxt and, for parents only, children. The HTML in
	 * each is wrapped in CDATA so its tags are not parsed as XML.
	 */
	private StringBuilder getMessageAsXml(LogEvent logEvent, ClientProcessor client){
		StringBuilder xml = new StringBuilder("");
		xml.append(XMLUtils.createOpenTag("event"));
		
		xml.append(XMLUtils.createOpenTag("image"));
		xml.append("<![CDATA[");
		xml.append(getImageHtml(logEvent, client));
		xml.append("]]>");
		xml.append(XMLUtils.createCloseTag("image"));
		
		xml.append(XMLUtils.createOpenTag("messagetxt"));
		xml.append("<![CDATA[");
		xml.append(getMessageHtml(logEvent, client));
		xml.append("]]>");
		xml.append(XMLUtils.createCloseTag("messagetxt"));
		
		if(logEvent.getNumChildren() > 0){
			xml.append(XMLUtils.createOpenTag("children"));
			xml.append("<![CDATA[");
			xml.append(getChildLinkHTML(logEvent, client));
			xml.append("]]>");
			xml.append(XMLUtils.createCloseTag("children"));
		}
		xml.append(XMLUtils.createCloseTag("event"));
		
		return xml;
	}
	
	//singleton private constructor
	private MessageHandler(){	
		//initialize and listen for new events
		initialize();
	}
	
	/**
	 * shutdown clears the list and the timer. initialize then reloads the backlog and starts a new
	 * timer, reusing the existing client.
	 */
	public void restart(){
		shutdown();
		initialize();
	}
	
	/**
	 * Unregisters the listener, cancels the timer, and empties all lists and the child table. An
	 * exception at any step is logged and the steps after it are skipped.
	 */
	public void shutdown() {
		logger.info("shutdown", "MessageHandler is shutting down");
		try {
			SessionMgrInterface sessionMgr = csmClient.getSessionMgr();
			if (sessionMgr != null) {
				sessionMgr.removeLogEventListener(this);
			}
			requeryTimer.cancel();
			//Clear Lists
			synchronized (messageQueue) {
				// Clearing the reload state here means callbacks that arrive after shutdown do not
				// also fill updateList.
				messageQueue.clear();
				updateList.clear();
				isUpdatingList = false;
			}
			// Hashtable has its own synchronization, so this clear needs no queue lock.
			childMessageTable.clear();
		} catch (Exception cse) {
			logger.error("shutdown()", "Exception occurred while shutting down", cse);
		}
	}
	
	/**
	 * Two-step flow. The first request for a parent id starts a background query and returns a
	 * page that polls for it. Once addChildMessageBundle has stored the result, the next request
	 * renders the parent and its children as a tree.
	 */
	public String getChildMessagesHTML(String messageIdStr, ClientProcessor client){
		logger.info("getChildMessagesHTML", "Child Console request:" + messageIdStr);
		//build an html string, AutoRefresh
		StringBuffer html = new StringBuffer("");
		LogEvent[] events;
		int count = 0;
		LogEvent parent;
		
		if (messageIdStr != null) {
			long messageId = -1;
			try {
				messageId = Long.parseLong(messageIdStr);
			} catch (NumberFormatException nfe) {
				logger.error("getChildMessagesHTML", "Exception occurred", nfe);
				return JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_INTERNAL_ERROR", 
						client.getLocale(), "Internal Error occurred");
			}
			LogEventBundle bundle;
			SessionMgrInterface sessionMgr = csmClient.getSessionMgr();
			if (sessionMgr == null) {
				logger.error("getChildMessagesHTML", "Session Manager is null");
				return JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_INTERNAL_ERROR", client.getLocale(), 
						"Internal Error occurred");
			}

			
			// remove makes the stored bundle one-shot, so a later request for the same id starts a
			// fresh query.
			bundle = childMessageTable.remove(messageIdStr);
			if (bundle == null){
				//not yet queried - start a query task and let the page poll for it
				String queryID = CSMSystem.getTaskManager().addTask(new QueryChildMessages(messageId, sessionMgr));
				// The returned page holds only the header and a script that calls queryMessageTask
				// with the task id.
				String consoleTitle = JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_TITLE", client.getLocale(), 
						"Console");
				
				html.append(getConsoleHeader(consoleTitle, client));
				html.append("<script type=\"text/javascript\">")
						.append("queryMessageTask(").append(queryID).append(");");
				html.append("</script>");
			}
			else{
				// A non-INFO bundle means the query failed, so the not-found text is returned
				// instead of a page.
				if (bundle.getResultType() != CmdResult.INFO) {
					logger.error("getChildMessagesHTML", "Error or Warning CmdResult with msg id = " + bundle.getMsgKey());
					return JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_MESSAGE_NOT_FOUND", client.getLocale(), 
							"Internal Error occurred");
				}
				String consoleTitle = JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_TITLE", client.getLocale(), 
						"Console");
				html.append(getConsoleHeader(consoleTitle, client));
				html.append("<table cellspacing=\"0\"><tbody id=\"consoleTableBody\" >");
				// The parent row, when present, comes before the children.
				parent = bundle.getParentEvent();
				if (parent != null){
					html.append("<tr>");
					html.append(getParentHtml(parent, client));
					html.append("</tr>");
				}
				
				// Children render in array order, each preceded by a tree-line cell.
				events = bundle.getChildrenEvents();
				if (events != null){
					count = events.length;
					for (int i = 0; i < count; i++) {
						html.append("<tr>");
						//<CellImage>
						String imgLocation = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, 
								"Images.js", "IMG_LOC", client, 
								"theme/pictures/", false);
						String treeVert = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, 
								"Images.js", "IMG_TREE_VERT", client, 
								"treeVertical.gif", false);
						String treeHoriz = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, 
								"Images.js", "IMG_TREE_HORIZ", client, 
								"treeHorizontal.gif", false);
						// The last child gets a cell where the vertical line stops and the
						// horizontal connector sits below, closing the tree. Other children get a
						// continuous vertical line with the connector.
						if (i == count - 1){
							//final element
							html.append("<td style=\"vertical-align:top;\"><table cellspacing=\"0\"><tbody>");
							html.append("<tr><td style=\"background-image:url(").append(imgLocation).append(treeVert);
							html.append("); background-repeat:repeat-y; width:20px; background-position: center;\">");
							html.append("&nbsp;</td></tr>");
							html.append("<tr><td>").append("<image src=\"").append(imgLocation).append(treeHoriz).append("\"/>").append("</td></tr>");
							html.append("</tbody></table></td>");
						}
						else{
							html.append("<td style=\"background-image:url(").append(imgLocation).append(treeVert);
							html.append("); background-repeat:repeat-y; width:16px; background-position: center;\">");
							html.append("<image src=\"").append(imgLocation).append(treeHoriz).append("\"/>");
							html.append("</td>");
						}
						// isChild true adds the empty cell that lines up a grandchild link under
						// the text column.
						html.append(getMessage(events[i], client, true));
						//</CellText>
						html.append("</tr>");
					}
				}
				html.append("</tbody></table>");
				//</AutoRefresh/>
			}
		} else {
			logger.error("getChildMessagesHTML", "messageIdStr is null");
			return JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_INTERNAL_ERROR", 
					client.getLocale(), "Internal Error occurred");
		}
		// In the query branch count stays 0, so this log line reports no children for that
		// request.
		logger.info("getChildMessagesHTML", "Child Console request completed.  # children = " + count);
		return JSVariableReader.getHTMLUnicodeFromJsString(html.toString());
	}
 	
	/**
	 * Renders a command result as a table. Its sub-results are rendered as tree rows only when it
	 * is an RMCmdResult. There is no page header.
	 */
	public String getTestCmdResultHTML(CmdResult result, ClientProcessor client){
		//build an html string, AutoRefresh
		StringBuffer html = new StringBuffer("");
		CmdResult[] events;
		int count = 0;
		html.append("<table cellspacing=\"0\"><tbody id=\"consoleTableBody\" >");
		if (result != null){
			html.append("<tr>");
			html.append(getParentResultHtml(result, client));
			html.append("</tr>");
		}
		
		// A plain CmdResult produces only the parent row.
		if (result instanceof RMCmdResult){
			RMCmdResult rmresult = (RMCmdResult) result;
			events = rmresult.getResults();
			if (events != null){
				count = events.length;
				for (int i = 0; i < count; i++) {
					html.append("<tr>");
					//<CellImage>
					String imgLocation = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, 
							"Images.js", "IMG_LOC", client, 
							"theme/pictures/", false);
					String treeVert = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, 
							"Images.js", "IMG_TREE_VERT", client, 
							"treeVertical.gif", false);
					String treeHoriz = JSVariableReader.getVariableFromFile("Utility"+JSVariableReader.FILE_SEPARATOR, 
							"Images.js", "IMG_TREE_HORIZ", client, 
							"treeHorizontal.gif", false);
					if (i == count - 1){
						//final element
						html.append("<td style=\"vertical-align:top;\"><table cellspacing=\"0\"><tbody>");
						html.append("<tr><td style=\"background-image:url(").append(imgLocation).append(treeVert);
						html.append("); background-repeat:repeat-y; width:20px; background-position: center;\">");
						html.append("&nbsp;</td></tr>");
						html.append("<tr><td>").append("<image src=\"").append(imgLocation).append(
								treeHoriz).append("\"/>").append("</td></tr>");
						html.append("</tbody></table></td>");
					}
					else{
						html.append("<td style=\"background-image:url(").append(imgLocation).append(treeVert);
						html.append("); background-repeat:repeat-y; width:16px; background-position: center;\">");
						html.append("<image src=\"").append(imgLocation).append(treeHoriz).append("\"/>");
						html.append("</td>");
					}
					html.append(getResult(events[i], client, true));
					//</CellText>
					html.append("</tr>");
				}
			}
		}
		html.append("</tbody></table>");

		return JSVariableReader.getHTMLUnicodeFromJsString(html.toString());
	}
	
	/**
	 * Fetches up to 100 recent events for one session. A null name, a missing session manager or a
	 * CSMException each return an empty bundle rather than null.
	 */
	public LogEventBundle getSessionMessagesBundle(String sessionName){
		logger.info("getSessionMessagesBundle", "Filter console request.");

		LogEventBundle bundle = null;
		SessionMgrInterface sessionMgr = null;
        if (sessionName == null) {
            logger.error("getSessionMessagesBundle", "messageIdStr is null");
            return new LogEventBundle(new LogEvent[] {});
        }
		sessionMgr = csmClient.getSessionMgr();
		if (sessionMgr == null) {
			logger.error("getSessionMessagesBundle", "Session Manager is null");
			return new LogEventBundle(new LogEvent[] {});
		}

		try {
			// Only CSMException is caught here; other exceptions reach the caller.
			bundle = sessionMgr.getRecentSessionLogEvents(sessionName, 100);
		} catch (CSMException e) {
			logger.error("getSessionMessagesBundle", "CSMException occurred", e);
			return new LogEventBundle(new LogEvent[] {});
		}
		logger.info("getSessionMessagesBundle", "bundle retrieved");
		return bundle;
	}
	
	public String getSessionMessagesHTML(LogEventBundle bundle, String sessionName, ClientProcessor c) {
		//build an html string, AutoRefresh
		StringBuffer html = new StringBuffer("");
		// A null bundle or one whose result type is not INFO yields the internal-error text
		// instead of a page.
		if (bundle == null || bundle.getResultType() != CmdResult.INFO) {
			logger.error("getSessionMessagesHTML", "Error or Warning CmdResult with msg id = " + (bundle == null ? "null" : bundle.getMsgKey()));
			return JSVariableReader.getVariableFromFile("StrConsole.js", "CONSOLE_INTERNAL_ERROR", 
					c.getLocale(), "Internal Error occurred");
		}
		LogEvent[] events;
		int count;
		// The session name is escaped because it is placed into the page heading.
		String consoleTitle = escapeHtml(sessionName) + " " + JSVariableReader.getVariableFromFile("StrSessionMessages.js", 
				"SESSION_MESSAGES_TITLE", c.getLocale(), "Messages");
		html.append(getConsoleHeader(consoleTitle, c));
		html.append("<table><tbody id=\"consoleTableBody\" >");
		events = bundle.getQueryEvents();
		if (events != null) {
			count = events.length;
			logger.info("getSessionMessagesHTML", count + "events received");
			//display in reverse order
			for (int i = count - 1; i >= 0; i--) {
				// Rows are written from the last index down to 0, the same order initialize uses,
				// so events[0] is the last row.
				html.append("<tr>");
				html.append(getMessage(events[i], c, false));
				//</CellText>
				html.append("</tr>");
			}
		} else {
			logger.info("getSessionMessagesHTML", "events are null");
		}
		html.append("</tbody></table>");
		//</AutoRefresh/>
		logger.info("getSessionMessagesHTML", "exit");
		return JSVariableReader.getHTMLUnicodeFromJsString(html.toString());
	}
	
	/**
	 * Replaces the five characters that are special in HTML text and attributes, so "a<b" becomes
	 * "a&lt;b". Null is returned unchanged.
	 */
	private static String escapeHtml(String text){
		if (text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Stores the query result for getChildMessagesHTML. The key must equal the id string the page
	 * later requests, since "42" and "042" are different keys. A second put for the same id
	 * replaces the first.
	 */
	public void addChildMessageBundle(String messageID, LogEventBundle childMessageBundle){
		logger.entry("addChildMessageBundle()");
		childMessageTable.put(messageID, childMessageBundle);
		logger.exit("addChildMessageBundle()");
	}
 	
	
 	/**
 	 * Inner class that reaches the outer instance's fields directly. The messageHandler field is
 	 * the same instance, used for listener registration.
 	 */
 	private class RequeryMessagesTimerTask extends TimerTask{
 		
		private final MessageHandler messageHandler; 	
		
 		private RequeryMessagesTimerTask(MessageHandler messageHandler){
 			this.messageHandler = messageHandler;
 		}
 		

		@Override
		public void run() {
			// Rebuilds the list from the server's recent events and keeps events that arrived
			// while the reload was in progress.
			logger.info("run", "requerying messages");
			SessionMgrInterface sessionMgr;
			LogEventBundle logEvents;
			LogEvent[] events;
			
			sessionMgr = csmClient.getSessionMgr();
			if (sessionMgr != null) {
				//get most recent events, compare against list.
				try {
					// Raising the flag first makes logMessageAdded copy every new event into
					// updateList until the merge below finishes.
					synchronized (messageQueue) {
						isUpdatingList = true;
					}
					// Removing and then adding the listener re-registers this handler before the
					// fresh fetch.
					sessionMgr.removeLogEventListener(messageHandler);
					sessionMgr.addLogEventListener(messageHandler);
					logEvents = sessionMgr.getRecentTopLevelLogEvents(maxSize);
				} catch (CSMException csme) {
					logger.error("run",
							"CSMException occurred", csme);
					// On a failed fetch the reload is abandoned and the existing list is kept.
					isUpdatingList = false;
					return;
				}
				// The rebuild and merge run under one lock hold, so readers never see the cleared
				// list.
				synchronized (messageQueue) {
					
					logger.info("run", "obtained lock");
					logger.info("run", "original length: " + messageQueue.size());
					
					events = logEvents.getQueryEvents();
					if (events != null) {
						
						// The list is cleared only when events came back. A null array keeps the
						// old list, and updateList is still merged into it.
						messageQueue.clear();
						for (int i = events.length - 1; i >= 0; i--) {
							// Uses the internal add because updateList is iterated below and must
							// not grow.
							logMessageAddedInternal(events[i]);
						}
					} else {
						logger.info("run", "events is null --- keeping old list");
					}
					
					logger.info("run", "update list size: " + updateList.size());
					Iterator<LogEvent> itr = updateList.iterator();
					while(itr.hasNext()){
						LogEvent e = itr.next();
						boolean found = false;
						//check if it's in the list
						for ( LogEvent e1 : messageQueue ){
							// Events are matched by id, so an event already in the fresh server
							// list is not added twice.
							if (e.getId() == e1.getId()){
								found = true;
								break;
							}
						}
						// Events missing from the fresh list are appended at the tail in arrival
						// order.
						if (!found){
							//add it to the list
							logMessageAddedInternal(e);
						}
						// Removing each entry through the iterator leaves updateList empty when
						// the loop ends.
						itr.remove();
					}
					
					logger.info("run", "new length: " + messageQueue.size());
					
					// Cleared while still holding the lock, so no callback can add to updateList
					// after the drain.
					isUpdatingList = false;
				}
				logger.info("run", "done requerying messages");
			} else {
				logger.error("run", 
						"Session Manager is null!!!");
				isUpdatingList = false;
			}
		}
 		
 	}
	
}
