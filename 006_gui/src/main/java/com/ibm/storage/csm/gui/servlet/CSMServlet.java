/*
 * Serves as the single HTTP entry point of the GUI. Each GET or POST goes through handleRequest,
 * which needs a cmd parameter, wraps the request to read its post data, and looks up the command
 * name in a table of request handlers. The handler's text is written back as HTML, JSON or XML.
 * Handlers run inside Subject.doAs with the caller's ClientProcessor as the only principal, and
 * failures become error documents instead of exceptions. init must run first, because it creates
 * the logger, loads the static server properties, builds the handler table and starts the system;
 * destroy stops the background components and the default connection.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.client.CSMClientConfig;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.exception.PropertyException;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.tasks.TaskManager;
import com.ibm.storage.csm.gui.util.PropertiesReader;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;
import com.ibm.storage.csm.system.ExportDeleter;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The Servlet responsible for responding to all requests.
 * 
 */
public class CSMServlet extends HttpServlet implements PageCommands
{

    private static final long serialVersionUID = 1L;

    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5725-Z54, 5698-E01, 5698-E02\n"
            + "(C)Copyright IBM Corp. 2006, 2020 All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication \nor disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Shared by all instances and replaced as a whole by loadServerPropertiesFile during init;
     * until then, or if that load fails, it stays as it was and both getters fall back to their
     * defaults.
     */
    private static Properties properties = new Properties();

    /**
     * Returns the stored value untrimmed, or defaultValue only when the key is absent.
     */
    public static String getProperty(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Trims before parsing, so " TRUE " gives true while "yes" or "1" give false; only a missing
     * key yields defaultValue, never an unparsable one.
     */
    public static boolean getProperty(String key, boolean defaultValue)
    {
        String value = properties.getProperty(key);

        if (value == null)
            return defaultValue;
        return Boolean.valueOf(value.trim());
    }

    /***************************************************************************************************************************************************************************************************************************************************************************************************
     * **** Instance objects ****
     */

    private ClientRegistry registry;
    /**
     * Given its base directory and started at the end of init.
     */
    private CSMSystem system;
    /**
     * Created first in init, so doGet, doPost and every helper that logs rely on init having run.
     */
    private Logger log;
    /**
     * Maps each command name to the handler that builds its response; filled once in init and only
     * read afterwards, so one handler object serves many names and all concurrent requests.
     */
    private Hashtable<String, AbstractRequestHandler> requestHandlers;
    /**
     * Platform line separator, used to put each logged request parameter on its own line.
     */
    private static final String newline = System.getProperty("line.separator");

    /**
     * Called once the Servlet is about to be taken out of service. Stops the cache cleaner, the export deleter and all tasks,
     * and disconnects the default connection.
     * 
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy()
    {
        super.destroy();
        CacheManager.stopCacheCleaner();

        // Each component is null-checked, so a missing one is skipped and the remaining shutdown
        // steps still run.
        ExportDeleter exportDeleter = CSMSystem.getInstance().getExportDeleter();
        if (exportDeleter != null)
        {
            exportDeleter.stopThread();
        }

        TaskManager taskMgr = CSMSystem.getTaskManager();
        if (taskMgr != null)
        {
            taskMgr.stopAll();
        }

        ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
        if (agent != null)
        {
            agent.disconnect();
        }
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {

        // GET and POST share one path, so the HTTP method never affects which handler is chosen.
        log.entry("doGet()");
        handleRequest(req, resp);
        log.exit("doGet()");

    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Same handling as doGet, so commands can also arrive as posts whose body the wrapper
        // exposes as post data.
        log.entry("doPost()");
        handleRequest(req, resp);
        log.exit("doPost()");
    }

    /**
     * Carries one request's data into Subject.doAs, so that the handler lookup and the getXML call
     * run with the caller's ClientProcessor as the subject's principal.
     */
    class ResponsePrivilegedAction implements PrivilegedExceptionAction<String>
    {
        ClientProcessor processor;
        String pageName;
        String postData;
        Map<String, String[]> parameters;

        ResponsePrivilegedAction(ClientProcessor processor, String pageName, Map<String, String[]> parameters, String postData)
        {
            this.processor = processor;
            this.pageName = pageName;
            this.parameters = parameters;
            this.postData = postData;
        }

        @Override
        public String run() throws Exception
        {
            // An unknown name falls through to the test handler only when guiTest is exactly
            // "true". Unlike getProperty(key, boolean), this check neither trims nor ignores case,
            // so "TRUE" leaves test mode off.
            AbstractRequestHandler requestHandler = requestHandlers.get(pageName);

            if (requestHandler == null)
            {
                String testMode = properties.getProperty("guiTest", "false");

                if (testMode.equals("true"))
                    requestHandler = new TestRequestHandler();
            }

            // Without a handler the result is the IWNG5006E error document naming the page, so an
            // unknown command still returns a response instead of throwing.
            if (requestHandler == null)
                return GeneralRequestHandler.getErrorMessage("IWNG5006E", new String[] { pageName },
                        processor, "run()");
            else
                return requestHandler.getXML(parameters, postData, processor);
        }
    }

    /**
     * Handles one request in order: check for cmd, resolve the client, wrap the request, then
     * either render an error reported by the wrapper or dispatch to a handler, and finally choose
     * the content type and write the text. After wrapping, every path ends in the final write, so
     * the client always gets a body.
     */
    private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        log.entry("handleRequest()");

        // The raw request is checked before wrapping. A request without cmd is redirected to the
        // health overview page, keeping the portlet variant when the URL names the portlet panel
        // factory.
        if (req.getParameter("cmd") == null)
        {
            if (req.getRequestURL().toString().contains("PortletPanelFactory.jsp"))
            {
                log.error("handleRequest()", "Request did not specify the cmd parameter" + "- URI was: " + req.getRequestURI());
                log.exit("handleRequest()");
                resp.sendRedirect("PortletPanelFactory.jsp?pagename=HealthOverview");
            }
            else
            {
                log.error("handleRequest()", "Request did not specify the cmd parameter" + "- URI was: " + req.getRequestURI());
                log.exit("handleRequest()");
                resp.sendRedirect("PanelFactory.jsp?pagename=HealthOverview");
            }
            return;
        }

        // The session is created if needed. A caller without a j_username attribute is keyed by
        // remote host, so all such callers from one host map to the same registry entry.
        HttpSession session = req.getSession(true);
        String userid = (String) session.getAttribute("j_username");
        if (userid == null || userid.equalsIgnoreCase(""))
        {
            userid = req.getRemoteHost();
        }

        String userAgent = req.getHeader("User-Agent");

        // The processor's locale follows the request, and its user agent is overwritten only when
        // the header is present, leaving the earlier value otherwise.
        ClientProcessor processor = registry.getClientProcessor(userid);
        if (processor.getLocale() == null || processor.getLocale() != req.getLocale())
            processor.setLocale(req.getLocale());
        if (userAgent != null)
            processor.setUserAgent(userAgent);

        String response = "";

        // A request is wrapped only once, and one that arrives already wrapped is used as is. If
        // the wrapper rejects the parameters, the HTTP status code carried by the exception is
        // sent with no response text.
        if (!(req instanceof CSMHttpServletRequestWrapper))
        {
            try
            {
                req = new CSMHttpServletRequestWrapper(req);
            }
            catch (HTTPParameterException e)
            {
                log.error("handleRequest", e.getMessage());
                resp.sendError(e.getCode());
                return;
            }
        }

        CSMHttpServletRequestWrapper csmReq = (CSMHttpServletRequestWrapper) req;

        String pageName = null;
        String postData = csmReq.getPostData();
        Map<String, String[]> parameters = csmReq.getParameterMap();

        if (parameters == null)
        {
            log.error("handleRequest()", "null Map");
        }

        // cmd is read from the wrapper's parameter map, the same map that is later handed to the
        // handler.
        pageName = AbstractRequestHandler.getArg(parameters, "cmd");

        // The request wrapper reports a failure through this post data value.
        if (postData.equals("-error"))
        {
            // The text is resolved in the request locale only for the log; the response is built
            // through the processor's own error formatting.
            String message = MessageProvider.getMessage(csmReq.getErrorMessage(), csmReq.getErrorMessageInserts(), req.getLocale());
            log.error("doGet()", message);

            response = AbstractRequestHandler.getErrorMessage(csmReq.getErrorMessage(), csmReq.getErrorMessageInserts(), processor, "handleRequest");

            // For the CSV import commands the error goes out as a small HTML page that calls
            // csvErrorOccurred on the parent window, so the message has to be embedded as a
            // JavaScript string literal.
            if (pageName != null && (pageName.equals("csvImport") || pageName.equals("csvRemoveImport")))
            {
                // rewrite response to include call to display the error summary to the user.
                StringBuilder msgTxt = new StringBuilder();
                // Escapes the literal: quotes and backslashes get a leading backslash, '<' becomes
                // the four characters \x3c, and CR and LF are dropped. For example, Bad "x" <y>
                // followed by CRLF becomes Bad \"x\" \x3cy>.
                for (int i = 0; i < message.length(); i++)
                {
                    if (message.charAt(i) == '\"' || message.charAt(i) == '\\')
                    {
                        msgTxt.append('\\');
                    }
                    if (message.charAt(i) == '<')
                    {
                        // keep the message from closing the script element
                        msgTxt.append("\\x3c");
                    }
                    else if (!(message.charAt(i) == '\r' || message.charAt(i) == '\n'))
                    {
                        msgTxt.append(message.charAt(i));
                    }
                }

                // The message id goes in as the first argument and the escaped text as the second;
                // the body holds only a non-breaking space, and the call is made from init through
                // onload.
                StringBuffer html = new StringBuffer();
                html.append("<html><head>");
                html.append("<script type=\"text/javascript\" >");
                html.append("function init(){");
                html.append("parent.window.csvErrorOccurred(\"" + csmReq.getErrorMessage() + "\", \"" + msgTxt + "\");");
                html.append("}");
                html.append("</script>");
                html.append("</head>");
                html.append("<body onload=\"init();\" >");
                html.append("&nbsp;");
                html.append("</body>");
                html.append("</html>");

                response = html.toString();
            }
        }
        else
        {
            try
            {
                // A null page name is only logged, so response stays the empty string and an empty
                // line is written.
                if (pageName == null)
                {
                    log.error("doGet()", "null pageName");
                }
                else
                {

                    // Logged before the substitution below, so the log shows the command name as
                    // it was sent.
                    logRequest(parameters, pageName);

                    // The generic "command" name is replaced by its type argument, so
                    // cmd=command&type=getHealth is dispatched like cmd=getHealth. The replaced
                    // name is also the one used later to choose the content type.
                    if (pageName.equals("command"))
                    {
                        pageName = AbstractRequestHandler.getArg(parameters, "type");
                        log.info("doGet()", "pageName: " + pageName);
                    }
                    // Because ClientProcessor goes into the principal set it must be a Principal.
                    // The subject is read-only, has empty credential sets, and exists only for
                    // this call.
                    HashSet<ClientProcessor> principals = new HashSet<ClientProcessor>();
                    principals.add(processor);

                    Subject currentSubject = new Subject(true, principals, Collections.EMPTY_SET, Collections.EMPTY_SET);

                    ResponsePrivilegedAction privAct = new ResponsePrivilegedAction(processor, pageName, parameters, postData);

                    // doAs returns the string from run. Checked exceptions from the handler arrive
                    // wrapped in PrivilegedActionException and unchecked ones arrive as they are;
                    // the catch below takes both.
                    response = Subject.doAs(currentSubject, privAct);

                }
            }
            catch (Exception e)
            {
                // Any failure during dispatch is logged with its stack trace and replaced by the
                // generic IWNG9998E error document.
                String message = MessageProvider.getMessage("IWNG9998E", null, req.getLocale());
                log.error("doGet()", message, e);

                response = AbstractRequestHandler.getErrorMessage("IWNG9998E", null, processor, "handleRequest");
            }
        }

        // A handler that returns null still produces an error document, so the literal text null
        // is never written.
        if (response == null)
        {
            String message = MessageProvider.getMessage("IWNG5027E", null, req.getLocale());
            log.error("doGet()", message);

            response = AbstractRequestHandler.getErrorMessage("IWNG9998E", null, processor, "");
        }

        // The final page name is checked first, so the HTML-producing commands get text/html
        // whatever Accept says. Otherwise JSON is chosen only when Accept is exactly
        // application/json, so a list such as application/json, text/plain falls back to text/xml.
        if (pageName != null && (pageName.equals("Console") || pageName.equals("csvImport") || pageName.equals("csvRemoveImport")))
        {
            resp.setContentType("text/html");
        }
        else if (req.getHeader("Accept") != null && req.getHeader("Accept").equals("application/json"))
        {
            resp.setContentType("application/json");
        }
        else
        {
            resp.setContentType("text/xml");
        }

        resp.addHeader("Cache-Control", "no-cache"); //disable page caching
        // The encoding has to be set before getWriter is called, because the writer's charset is
        // fixed once it is obtained.
        resp.setCharacterEncoding("UTF-8");
        PrintWriter outStream = resp.getWriter();
        outStream.println(response);
        log.exit("handleRequest()");
    }

    /**
     * @see javax.servlet.GenericServlet#getServletInfo()
     */
    @Override
    public String getServletInfo()
    {
        return super.getServletInfo();
    }

    /**
     * Loads the rmserver properties from the properties directory under CSM_HOME, or under the
     * working directory when that variable is unset or empty. With CSM_HOME set to H on a system
     * using '/', the directory is H/properties. A load failure is only logged, and the previous
     * properties stay in place.
     */
    private void loadServerPropertiesFile()
    {
        String tpcrHome = System.getenv("CSM_HOME");
        if (tpcrHome == null || tpcrHome.equals(""))
            tpcrHome = ".";

        String fileSeparator = System.getProperty("file.separator", "/");
        String dir = null;
        try
        {
            dir = tpcrHome + fileSeparator + "properties";
            properties = PropertiesReader.load("rmserver", dir);
        }
        catch (PropertyException pe)
        {
            log.error("loadServerPropertiesFile", "Problem loading rmserver from " + dir, pe);
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        // The logger is created before anything else because every later step, including a failed
        // properties load, writes to it.
        log = LoggerFactory.getLogger("ServletLogger", CSMServlet.class);
        logInitialLogEntry();
        log.info("init()", "Constructing...");

        // Server properties are loaded first
        loadServerPropertiesFile();

        // ************ Load objects ************
        this.system = CSMSystem.getInstance();

        this.registry = ClientRegistry.getInstance();

        // Built before any request can arrive, since ResponsePrivilegedAction.run reads the table
        // without a null check.
        initializeRequestHandlers();

        // The servlet context is handed to the static helpers here, before any request is served.
        XMLFormatter.setServletContext(getServletContext());
        JSFileLocator.setServletContext(getServletContext());
        JSFileLocator.initializeAvailableLocales();

        // The base directory is the csmhome client configuration value, with CSM_HOME passed as
        // its default; a null result falls back to the working directory.
        String tpcrHome = CSMClientConfig.get("csmhome", System.getenv("CSM_HOME"));
        if (tpcrHome != null)
        {
            this.system.setBaseDir(tpcrHome);
        }
        else
        {
            String path = ".";
            log.debug("init", "Setting system.setBaseDir to " + path);
            this.system.setBaseDir(path);
        }

        // Started last, so the system starts with its base directory already set.
        this.system.start();
    }

    /**
     * Writes a fixed banner with the current time, so each start of the GUI is easy to find in the
     * log.
     */
    private void logInitialLogEntry()
    {
        log.info("CSMGUI", "*********************************************************************");
        log.info("CSMGUI", "**");
        log.info("CSMGUI", "**  STARTING CSM GUI ...");
        log.info("CSMGUI", "**  Version: 0.99");
        log.info("CSMGUI", "**  Available libraries: ");
        log.info("CSMGUI", "**  Date: " + new Date(System.currentTimeMillis()).toString());
        log.info("CSMGUI", "**");
        log.info("CSMGUI", "*********************************************************************");
    }

    /**
     * Builds the command-name table. One handler object per area is registered under every command
     * it serves, so handling a request takes a single lookup. Putting a name twice keeps only the
     * last handler, and a name left out here is answered with IWNG5006E unless test mode is on.
     */
    private void initializeRequestHandlers()
    {
        requestHandlers = new Hashtable<String, AbstractRequestHandler>();

        SessionRequestHandler sessionHandler = new SessionRequestHandler();
        HARequestHandler haHandler = new HARequestHandler();
        GeneralRequestHandler generalHandler = new GeneralRequestHandler();
        StorageDeviceRequestHandler storageHandler = new StorageDeviceRequestHandler();
        PathsRequestHandler pathHandler = new PathsRequestHandler();
        // The cached table manager is a shared singleton, registered as an ordinary handler for
        // cachedTableRequest, while the other handlers are created new here.
        CachedTableManager cachedTableManager = CachedTableManager.getInstance();
        AccessRequestHandler accessHandler = new AccessRequestHandler();
        AlertRequestHandler alertHandler = new AlertRequestHandler();
        ScheduleRequestHandler tasksHandler = new ScheduleRequestHandler();
        DualControlRequestHandler dualControlHandler = new DualControlRequestHandler();
        TopologyRequestHandler topologyHandler = new TopologyRequestHandler();
        VolumeRequestHandler volumeHandler = new VolumeRequestHandler();

        // Volume views handler
        requestHandlers.put("getJSONVolumes", volumeHandler);

        // Topology handler
        requestHandlers.put("topology", topologyHandler);
        requestHandlers.put("siteLSSMappings", topologyHandler);
        requestHandlers.put("refreshTopology", topologyHandler);

        requestHandlers.put("createScheduledTask", tasksHandler);
        requestHandlers.put("modifyScheduledTask", tasksHandler);
        requestHandlers.put("runScheduledTask", tasksHandler);
        requestHandlers.put("enableScheduledTask", tasksHandler);
        requestHandlers.put("disableScheduledTask", tasksHandler);
        requestHandlers.put("removeScheduledTask", tasksHandler);
        requestHandlers.put("scheduledTasks", tasksHandler);
        requestHandlers.put("getScheduledTasksBySession", tasksHandler);
        requestHandlers.put("getScheduledTaskById", tasksHandler);

        requestHandlers.put("dualControl", dualControlHandler);
        requestHandlers.put("enableDualControl", dualControlHandler);
        requestHandlers.put("approveDualControlEvent", dualControlHandler);
        requestHandlers.put("rejectDualControlEvent", dualControlHandler);
        requestHandlers.put("getNumOfDCNotification", dualControlHandler);
        requestHandlers.put("getSessions", sessionHandler);
        requestHandlers.put("SessionDetails", sessionHandler);
        requestHandlers.put("SessionCGDetails", sessionHandler);
        requestHandlers.put("SessionErrors", sessionHandler);
        requestHandlers.put("sessionProgress", sessionHandler);
        requestHandlers.put("SessionMessages", sessionHandler);
        requestHandlers.put("getSessionTypes", sessionHandler);
        requestHandlers.put("getSessionOptions", sessionHandler);
        requestHandlers.put("roleView", sessionHandler);
        requestHandlers.put("getRoleList", sessionHandler);
        requestHandlers.put("dataExposure", sessionHandler);
        requestHandlers.put("removeSession", sessionHandler);
        requestHandlers.put("createSession", sessionHandler);
        requestHandlers.put("matchCopySets", sessionHandler);
        requestHandlers.put("multiMatchCopySets", sessionHandler);
        requestHandlers.put("addCopySets", sessionHandler);
        requestHandlers.put("removeCopySets", sessionHandler);
        requestHandlers.put("sessionAction", sessionHandler);
        requestHandlers.put("getSessionCopySetsList", sessionHandler);
        requestHandlers.put("getSessionCopySetsListTable", sessionHandler);
        requestHandlers.put("getBackupDetaisAsJSON", sessionHandler);
        requestHandlers.put("modifySessionOptions", sessionHandler);
        requestHandlers.put("pairInfo", sessionHandler);
        requestHandlers.put("checkSessionCommand", sessionHandler);
        requestHandlers.put("getNumSites", sessionHandler);
        requestHandlers.put("changeSessionLocation", sessionHandler);
        requestHandlers.put("getSessionImage", sessionHandler);
        requestHandlers.put("exportCSV", sessionHandler);
        // csvImport and csvRemoveImport also get the HTML error page and text/html content type in
        // handleRequest.
        requestHandlers.put("csvImport", sessionHandler);
        requestHandlers.put("csvRemoveImport", sessionHandler);
        requestHandlers.put("requeryPairStates", sessionHandler);
        requestHandlers.put("submitSnapGroupCommand", sessionHandler);
        requestHandlers.put("getSnapshotSpecifics", sessionHandler);
        requestHandlers.put("getSessionCopySetsTable", sessionHandler);
        requestHandlers.put("exportRPOData", sessionHandler);
        requestHandlers.put("setHardwareCGNames", sessionHandler);
        requestHandlers.put("setGroupName", sessionHandler);
        requestHandlers.put("getSessionsAsJson", sessionHandler);
        requestHandlers.put("getSessionCopySetsJSON", sessionHandler);

        requestHandlers.put("checkHACommand", haHandler);
        requestHandlers.put("haReconnect", haHandler);
        requestHandlers.put("haSetStandBy", haHandler);
        requestHandlers.put("haTakeOver", haHandler);
        requestHandlers.put("haDefineStandBy", haHandler);
        requestHandlers.put("haRemoveServer", haHandler);
        requestHandlers.put("haRemoveActiveServer", haHandler);
        requestHandlers.put("managementServers", haHandler);

        requestHandlers.put("getHealth", generalHandler);
        requestHandlers.put("createLog", generalHandler);
        requestHandlers.put("getLogList", generalHandler);
        requestHandlers.put("createBackup", generalHandler);
        requestHandlers.put("getBackupList", generalHandler);
        requestHandlers.put("log", generalHandler);
        // Console is one of the names that handleRequest always serves as text/html.
        requestHandlers.put("Console", generalHandler);
        requestHandlers.put("getHeartbeat", generalHandler);
        requestHandlers.put("setHeartbeat", generalHandler);
        requestHandlers.put("getCSMServerHostnames", generalHandler);
        requestHandlers.put("query", generalHandler);
        requestHandlers.put("queryAllCommands", generalHandler);
        requestHandlers.put("refreshConsole", generalHandler);
        requestHandlers.put("refreshSessionConsole", generalHandler);
        requestHandlers.put("getAdministrationInfo", generalHandler);
        requestHandlers.put("updateKey", generalHandler);
        requestHandlers.put("getHostSystems", generalHandler);
        requestHandlers.put("addHostSystem", generalHandler);
        requestHandlers.put("removeHostSystem", generalHandler);
        requestHandlers.put("updateHostSystem", generalHandler);
        requestHandlers.put("removeSessionAssociation", generalHandler);
        requestHandlers.put("checkRemoveSessionAssociationCommand", generalHandler);
        requestHandlers.put("checkRemoveHostSystemCommand", generalHandler);
        requestHandlers.put("setHostSystemActivation", generalHandler);
        requestHandlers.put("getConnectedHostSystemTypes", generalHandler);
        requestHandlers.put("exportLicense", generalHandler);
        requestHandlers.put("copyLicense", generalHandler);
        requestHandlers.put("syncServer", generalHandler);
        requestHandlers.put("getServerProperties", generalHandler);
        requestHandlers.put("setServerProperties", generalHandler);

        requestHandlers.put("ServerDetails", storageHandler);
        requestHandlers.put("addESSStorageDevice", storageHandler);
        requestHandlers.put("addHMCDevice", storageHandler);
        requestHandlers.put("addSVCStorageDevice", storageHandler);
        requestHandlers.put("addXIVStorageConnection", storageHandler);
        requestHandlers.put("updateESSDirectConnection", storageHandler);
        requestHandlers.put("updateSVCDirectConnection", storageHandler);
        requestHandlers.put("updateHMCConnection", storageHandler);
        requestHandlers.put("updateXIVConnection", storageHandler);
        requestHandlers.put("removeStorageDevice", storageHandler);
        requestHandlers.put("reconnectStorageDevice", storageHandler);
        requestHandlers.put("createPEPackage", storageHandler);
        requestHandlers.put("refreshStorageDevice", storageHandler);
        requestHandlers.put("getSSList", storageHandler);
        requestHandlers.put("getLSSList", storageHandler);
        requestHandlers.put("getLSSList2", storageHandler);
        requestHandlers.put("getVolumeList", storageHandler);
        requestHandlers.put("getSessionSSList", storageHandler);
        requestHandlers.put("getSessionLSSList", storageHandler);
        requestHandlers.put("getSessionVolumeList", storageHandler);
        requestHandlers.put("getVolumeDetail", storageHandler);
        requestHandlers.put("matchVolumesWithFilter", storageHandler);
        requestHandlers.put("getVolumesInLSS", storageHandler);
        requestHandlers.put("protectVolumes", storageHandler);
        requestHandlers.put("getLocations", storageHandler);
        requestHandlers.put("modifyLocation", storageHandler);
        requestHandlers.put("getConnectionDetails", storageHandler);
        requestHandlers.put("getStorageSystemOverview", storageHandler);
        requestHandlers.put("removeZOSStorageSystem", storageHandler);
        requestHandlers.put("getZOSCandidates", storageHandler);
        requestHandlers.put("addZOSCandidates", storageHandler);
        requestHandlers.put("getStorageSystemDetails", storageHandler);
        requestHandlers.put("removeStorageConnection", storageHandler);
        requestHandlers.put("removeStorageSystem", storageHandler);
        requestHandlers.put("getAllStorageSystems", storageHandler);
        requestHandlers.put("getVolumes", storageHandler);
        requestHandlers.put("getAvailableStorageSystemTypes", storageHandler);

        // XIV Point in Time copier
        requestHandlers.put("enablePSTCopier", storageHandler);
        requestHandlers.put("disablePSTCopier", storageHandler);
        // XIV Snap group in Consistency group
        requestHandlers.put("addSystemToPSTCopier", storageHandler);
        requestHandlers.put("removeSystemFromPSTCopier", storageHandler);

        requestHandlers.put("getPathOverview", pathHandler);
        requestHandlers.put("getPathDetails", pathHandler);
        requestHandlers.put("getCandidatePaths", pathHandler);
        requestHandlers.put("paths", pathHandler);
        requestHandlers.put("removePath", pathHandler);

        requestHandlers.put("getPortPairingCSV", pathHandler);
        requestHandlers.put("setPortPairingCSV", pathHandler);

        requestHandlers.put("cachedTableRequest", cachedTableManager);

        requestHandlers.put("getUsersAndGroups", accessHandler);
        requestHandlers.put("getSessionsUserAccess", accessHandler);
        requestHandlers.put("setAccessRights", accessHandler);
        requestHandlers.put("getUserAccess", accessHandler);
        requestHandlers.put("setUserAccessRights", accessHandler);
        requestHandlers.put("getDefinedUsers", accessHandler);
        requestHandlers.put("removeUserAccess", accessHandler);
        requestHandlers.put("deleteUser", accessHandler);
        requestHandlers.put("createUser", accessHandler);
        requestHandlers.put("changePassword", accessHandler);
        requestHandlers.put("getLDAPConfig", accessHandler);
        requestHandlers.put("testLDAPConfig", accessHandler);
        requestHandlers.put("setLDAPConfig", accessHandler);
        requestHandlers.put("removeLDAPConfig", accessHandler);

        requestHandlers.put("getEmailRecipient", alertHandler);
        requestHandlers.put("setEmailRecipient", alertHandler);
        requestHandlers.put("getSmtpServer", alertHandler);
        requestHandlers.put("setSmtpServer", alertHandler);
        requestHandlers.put("testSmtpServer", alertHandler);
        requestHandlers.put("removeEmailRecipient", alertHandler);
        requestHandlers.put("removeSmtpServer", alertHandler);
        requestHandlers.put("getSnmpManager", alertHandler);
        requestHandlers.put("setSnmpManager", alertHandler);
        requestHandlers.put("testSnmpManager", alertHandler);
        requestHandlers.put("removeSnmpManager", alertHandler);

        // XIV Extended Settings
        requestHandlers.put("getStorageAdvancedSettings", storageHandler);

        // license check properties
        requestHandlers.put("checkLicenseKey", generalHandler);
    }

    /**
     * Builds one log entry with the page name and the first value of each parameter, each on its
     * own tab-indented key -> value line.
     */
    private void logRequest(Map<String, String[]> parms, String pageName)
    {
        StringBuffer logString = new StringBuffer();

        logString.append("Requested page name = ").append(pageName).append(" ").append(newline);

        Iterator<Map.Entry<String, String[]>> entrySet = parms.entrySet().iterator();
        while (entrySet.hasNext())
        {
            Map.Entry<String, String[]> entry = entrySet.next();
            String keyString = entry.getKey();
            // The match is case-sensitive on "assword", so both password and newPassword are left
            // out of the log.
            if (!keyString.contains("assword"))
            {
                // don't log potential password
                logString.append("\t").append(keyString);
                logString.append(" -> ");
                logString.append(entry.getValue()[0]);
                logString.append(" ").append(newline);
            }
        }

        log.info("logRequest()", logString.toString());
    }
}
