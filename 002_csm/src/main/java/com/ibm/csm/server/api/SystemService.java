/*
 * Exposes server-wide operations under /system as JSON REST endpoints: session type listing, login
 * and tokens, volume and storage-system lookups, log events and log packages, backups, heartbeat,
 * HA control, email alert settings, connection security and dual control. Each endpoint reads its
 * path, query or form parameters and passes them to a manager: the static session manager, or the
 * HA, alert, system or user manager fetched per call. The result becomes JSON through its
 * buildJSONMap and Obj2Json, or through ServiceHelper.buildResultJSON together with the caller's
 * acceptable languages. Event subscriptions go through the shared EventListener. A POST to a
 * listener path registers and returns a queue number and URI, a DELETE on that queue URI returns
 * the pending events, and a DELETE on the listener path with the same number unregisters. The
 * class extends Thread so that the log package request can start a fresh instance whose run builds
 * the package while the request returns.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CheckCompatibilityResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.VolumeSessionMapping;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.CopyRulesManager;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.notification.AlertNotification;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.replication.hw.Volume;
import com.ibm.replication.util.json.Obj2Json;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The JAX-RS resource rooted at /system. It also acts as the worker thread that makeLogPackage
 * starts. Instance state is not used by any endpoint; all shared state sits in the managers it
 * calls.
 */
@Path("/system")
public class SystemService extends Thread{

    /**
     * Static final, so it is read from CSM once, when the class is initialized, and every request
     * and every background thread uses that same instance. CSM must already hold its session
     * manager by then; a later replacement in CSM is not seen here.
     */
    private static final SessionMgr sessionMgr = CSM.getSessionMgr();
    /**
     * The base type set on the Element in isVolumeInUse, so that the Volume built from it is
     * tagged as a volume.
     */
    private static final String TYPE_VOLUME = "VOL";
    
    /**
     * Used to get the supported session types for this system, as short name and full name pairs.
     */
    @GET
    @Path("/sessiontypes")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionTypes() throws Exception{
        
        // The available copy rules define the session types. Each rule contributes one entry, so
        // the list has as many entries as the rules array has rules.
        CopyRulesResult result = sessionMgr.getAvailableCopyRules();
        CopyRules[] rules = result.getRules();
        
        List<Map<String, String>> types = new ArrayList<Map<String, String>>();
        
        // Each rule becomes a two-key map. For example, a rule with short name "X" and name "Full
        // X" yields {"shortname":"X","name":"Full X"}. Key order inside each map is not fixed,
        // because HashMap is used.
        for (CopyRules r : rules){
            Map<String, String> map = new HashMap<String, String>();
            String name = r.getName();
            String shortName = r.getShortName();
            
            map.put("shortname", shortName);
            map.put("name", name);
            
            types.add(map);
        }
        
        // The list keeps the order of the rules array. An empty rules array produces an empty JSON
        // array.
        return Obj2Json.toJson(types).serialize();
    }

    /**
     * The path comes from the V1_TOKENS_PATH constant at the end of the class. An annotation needs
     * a compile-time constant, and its position in the class does not matter.
     */
    @POST
    @Path(V1_TOKENS_PATH)
    @Produces(MediaType.APPLICATION_JSON)
    public String requestToken(@Context HttpHeaders headers,  @FormParam("username") String username, @FormParam("password") String password) throws IOException{
        String METHOD = "requestToken";
        Log.entry(this, METHOD, username);
        
        // Only the user name is logged on entry, and the password goes straight to the user
        // manager. The client's acceptable languages are passed with the result when building the
        // reply, and they are null when no headers were injected.
        CmdResult result = UserMgr.getUserMgr().requestToken(username, password);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);        
    }
    
    /**
     * apiversion is a primitive int. Under JAX-RS, a request without it arrives as 0 rather than
     * failing, so the compatibility check then runs against version 0.
     */
    @GET
    @Path("/checkcompatibility")
    @Produces(MediaType.APPLICATION_JSON)
    public String checkCompatibility(@QueryParam("apiversion") int clientApiVersion) throws IOException{
                
        // The session manager decides compatibility. This method only serializes whatever map the
        // result builds.
        CheckCompatibilityResult result = sessionMgr.checkCompatibility(clientApiVersion);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    
    /**
     * Takes either a token, or a user name and password, as form fields. The result is serialized
     * directly, without passing client languages.
     */
    @POST
    @Path("/authenticateuser")
    @Produces(MediaType.APPLICATION_JSON)
    public String authenticateUser(@FormParam("authuser") String authuser, @FormParam("authpass") String authpass, @FormParam("authtoken") String authtoken) throws IOException{
        String METHOD = "authenticateUser";
        Log.entry(this, METHOD, authuser);
        
        // if this is going to be using the token instead, then build Parcel accordingly
        // token auth has priority
        // if it is not used, authtoken will be null, and we may as well just pass null for the token so the Auth Parcel is built accordingly
        AuthenticationParcel authParcel;
        // An empty token counts as absent. For example, authtoken="" with authuser and authpass
        // set builds a user-and-password parcel, while any non-empty token wins even if a user
        // name is also sent.
        if (authtoken != null && (!authtoken.isEmpty())){
            authParcel = new AuthenticationParcel(authtoken);
        }
        else {
            authParcel = new AuthenticationParcel(authuser, authpass);
        }
        
        AuthenticationResult result = UserMgr.getUserMgr().authenticate(authParcel);
        
        Log.exit(this, METHOD, result);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * The volume id comes from the path. The optional sessiontypes query parameter is a
     * comma-separated filter that may mix short and full session type names.
     */
    @GET
    @Path("/volumes/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionInfoByVolume(@PathParam("id") String volumeID, @QueryParam("sessiontypes") String sessionTypes) throws CSMException, IOException{
        String METHOD = "getSessionInfoByVolume";
        Log.entry(this, METHOD, "parameter sessiontypes = " + sessionTypes);
        
        ArrayList<String> lstSessionTypes = null;
        
        // Without the parameter, the list stays null and null is handed to the session manager
        // unchanged.
        if (sessionTypes != null){
            // String.split drops trailing empty pieces, so "A,B," gives two entries. An empty
            // parameter still gives one empty entry, which then goes through the name lookup like
            // any other.
            String[] types = sessionTypes.split(",");
            lstSessionTypes = new ArrayList<String>();
            for (String type : types){
                // short names could have been used here too
                String possibleFullName = CopyRulesManager.shortNameToFullName(type);
                // Names that resolve as a short name are replaced by their full name. Anything
                // else is kept as sent. For example, "S1,Some Full Name", where S1 is a known
                // short name, becomes [full name of S1, "Some Full Name"].
                if (possibleFullName != null){
                    lstSessionTypes.add(possibleFullName);
                }
                else {
                    lstSessionTypes.add(type);
                }
            }
        }        
        
        // The list passed here holds only the normalized names, in the order they were given.
        SessionVolumeMapResult result = sessionMgr.getSessionInfoByVolume(volumeID, lstSessionTypes);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * The volume ids arrive as one comma-separated form field and are split into an array.
     */
    @POST
    @Path("/volumes/")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionsByVolume(@FormParam("volumeids") String volumeIDs) throws CSMException, IOException{
        String METHOD = "getSessionsByVolume";
        Log.entry(this, METHOD, "parameter volumeids = " + volumeIDs);                
        
        String[] volumes = null;
        
        // A missing field leaves the array null, and null is passed to the session manager as is.
        if (volumeIDs != null){
            volumes = volumeIDs.split(",");
        }
        
        VolumeSessionMapping result = sessionMgr.getSessionsByVolume(volumes);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * activesessions is a primitive boolean, so leaving it out means false.
     */
    @GET
    @Path("/storagesystems/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionsByStorageSystem(@Context HttpHeaders headers, @PathParam("id") String systemName, @QueryParam("activesessions") boolean activeSessions) throws CSMException, IOException{
        String METHOD = "getSessionsByStorageSystem";

        List<Map<String, Object>> sessions = new ArrayList<Map<String, Object>>();
        
        SessionList sessionList = sessionMgr.getSessionsByStorageSystem(systemName, activeSessions);
        
        // On error the reply is the localized result object, not an array of sessions. Clients
        // must handle both shapes.
        if (sessionList.isError()){
            Log.exit(this, METHOD);
            return ServiceHelper.buildResultJSON(sessionList, headers != null ? headers.getAcceptableLanguages() : null);
        }
        
        // On success, each session overview becomes one map, in the order the session list returns
        // them.
        SessionOverview[] sessionOverviews = sessionList.getOverviews();
        for (SessionOverview sessionOverview : sessionOverviews){
            Map<String, Object> map = sessionOverview.buildJSONMap();
            sessions.add(map);
        }
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(sessions).serialize();
    }
    
    /**
     * Answers with a bare JSON boolean rather than a result object.
     */
    @GET
    @Path("/volumes/{id}/isinuse")
    @Produces(MediaType.APPLICATION_JSON)
    public String isVolumeInUse(@PathParam("id") String id) throws Exception{
        String METHOD = "isVolumeInUse";
        Log.entry(this, METHOD, id);
        
        // Builds a volume from just its id and the volume base type, so the in-use check does not
        // have to look the volume up first.
        Element element = new Element(id);
        element.setBaseType(TYPE_VOLUME);
        Volume volume = new Volume(element);
        
        boolean inUse = sessionMgr.isVolumeInUse(volume);
        
        Log.exit(this, METHOD);
        return Obj2Json.serializeBoolean(inUse);
    }

    /**
     * count is a primitive int, so leaving it out means 0. The session parameter chooses between
     * two sources.
     */
    @GET
    @Path("/logevents")
    @Produces(MediaType.APPLICATION_JSON)
    public String getRecentTopLevelLogEvents(@QueryParam("count") int count, @QueryParam("session") String session) throws CSMException, IOException{
        String METHOD = "getRecentTopLevelLogEvents";
        
        LogEventBundle logEventBundle = null;
        
        // Without a session name, the most recent top-level events are fetched. With one, the
        // events are limited to that session, using the same count.
        if (session == null){
            logEventBundle = sessionMgr.getRecentTopLevelLogEvents(count);
        }
        else {
            logEventBundle = sessionMgr.getRecentSessionLogEvents(session, count);
        }
        Log.exit(this, METHOD);
        return Obj2Json.toJson(logEventBundle.buildJSONMap()).serialize();
    }

    
    /**
     * Returns the event bundle for one event number. The number is parsed from the path as a long.
     */
    @GET
    @Path("/logevents/{eventnumber}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLogEventBundle(@PathParam("eventnumber") long eventNumber) throws CSMException, IOException{
        String METHOD = "getLogEventBundle";
        
        LogEventBundle logEventBundle = sessionMgr.getLogEventBundle(eventNumber);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(logEventBundle.buildJSONMap()).serialize();
    }
    
    /**
     * Reads the current heartbeat setting. The POST on the same path changes it.
     */
    @GET 
    @Path("/heartbeat")
    @Produces(MediaType.APPLICATION_JSON)
    public String getHeartbeat() throws CSMException, IOException{
        String METHOD = "getHeartbeat";
        Log.entry(this, METHOD);                
        
        GetHeartbeatResult result = sessionMgr.getHeartbeat(); 
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * heartbeat is a primitive boolean form field, so a request without it sets the heartbeat to
     * false.
     */
    @POST
    @Path("/heartbeat")
    @Produces(MediaType.APPLICATION_JSON)
    public String setHeartbeat(@FormParam("heartbeat") boolean heartbeat) throws CSMException, IOException{
        String METHOD = "setHeartbeat";
        Log.entry(this, METHOD, heartbeat);
        
        CmdResult result = sessionMgr.setHeartbeat(heartbeat);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * Starts a backup and returns its command result. The /backupserver path issues the same
     * backupDatabase call.
     */
    @PUT 
    @Path("/backupdatabase")
    @Produces(MediaType.APPLICATION_JSON)
    public String backupDatabase() throws CSMException, IOException{
        String METHOD = "backupdatabase";
        Log.entry(this, METHOD);
                
        CmdResult result = sessionMgr.backupDatabase();             
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * Uses the same sessionMgr.backupDatabase call as /backupdatabase. The two paths differ only
     * in name and in the method label they log.
     */
    @PUT 
    @Path("/backupserver")
    @Produces(MediaType.APPLICATION_JSON)
    public String backupserver() throws CSMException, IOException{
        String METHOD = "backupserver";
        Log.entry(this, METHOD);
                
        CmdResult result = sessionMgr.backupDatabase();             
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * The GET on /backupdatabase is served by the /backupserver listing, so both paths return
     * identical output.
     */
    @GET
    @Path("/backupdatabase") 
    @Produces(MediaType.APPLICATION_JSON)
    public String getDatabaseBackups(@Context UriInfo uriInfo) throws CSMException, IOException{ 
        return getServerBackups(uriInfo);
    }
    
    /**
     * Lists the existing backups. The reply is the result map with a "backups" array added, and
     * each entry holds a download URL and a size string.
     */
    @GET
    @Path("/backupserver")  
    @Produces(MediaType.APPLICATION_JSON)
    public String getServerBackups(@Context UriInfo uriInfo) throws CSMException, IOException{  
        
        String METHOD = "getServerBackups";
        Log.entry(this, METHOD);
        FileListResult result = sessionMgr.getDatabaseBackups();
        Map<String, Object> map = ServiceHelper.buildResultMap(result);
        List<File> files = result.getFiles();
        Map<File, Capacity> capacities = result.getCapacities();
        
        ArrayList<Map<String, String>> backups = new ArrayList<Map<String, String>>();
        URI baseuri = uriInfo.getBaseUri().resolve("..");
        
        for(File file: files){ 
            URI uri = baseuri.resolve(file.getPath());
            String size = "";
            // Sizes are looked up by the same File object that is in the list. A file without a
            // capacity entry gets an empty size string rather than no size key.
            Capacity capacity = capacities.get(file);
            Map<String, String> m = new HashMap<String, String>();
            m.put("backup", uri.toURL().toString());
            if(capacity != null){
                size = capacity.toString();
            }
            m.put("size", size);
            backups.add(m);
        }
        
        // "backups" is added to the common result fields, so callers also receive the result
        // status keys.
        map.put("backups", backups);
        Log.exit(this, METHOD);
        return Obj2Json.toJson(map).serialize();
    }
    
    /**
     * With no name, the session manager is asked for all log packages (null argument). The
     * overload below passes a specific name.
     */
    @GET
    @Path("/logpackages")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLogPackages() throws CSMException, IOException{
        
        String METHOD = "getLogPackages";
        Log.entry(this, METHOD);
        
        List<String> logpackages = sessionMgr.getLogPackages(null);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(logpackages).serialize();
    }
    
    /**
     * The same lookup as above, but filtered by the package name given in the path.
     */
    @GET
    @Path("/logpackages/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLogPackages(@PathParam("id") String logfileName) throws CSMException, IOException{
        
        String METHOD = "getLogPackages(id)";
        Log.entry(this, METHOD);
        
        List<String> logpackages = sessionMgr.getLogPackages(logfileName);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(logpackages).serialize();
    }
    
    /**
     * Starts building a log package and answers at once with a fixed informational message key.
     * Completion is not reported through this reply.
     */
    @PUT
    @Path("/logpackages")
    @Produces(MediaType.APPLICATION_JSON)
    public String makeLogPackage(@Context HttpHeaders headers) throws CSMException, IOException{
        
        String METHOD = "makeLogPackage";
        Log.entry(this, METHOD);
        // the package is built in the background by run()
        SystemService Me = new SystemService();
        Me.start();
        // The reply is built without waiting for the background thread, so it says nothing about
        // whether packaging succeeded.
        CmdResult result = new CmdResult();
        result.setMsgKey("IWNR6027I");

        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * Runs on the thread started by makeLogPackage. Its outcome only reaches the trace log,
     * because the HTTP request has already returned.
     */
    public void run(){
        String METHOD = "run makeLogPackage()";
        Log.entry(this, METHOD);
    
        // Only CSMException is caught and logged. Any runtime exception ends this thread without
        // the exit trace.
        try{
        CmdResult result = sessionMgr.makeLogPackage();    
        Log.trace(this, METHOD, result.getMsgKey());

        } catch (CSMException e){
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
    }
    
    public LicenseResult queryLicense() throws CSMException{
        return null;
    }
    
    public LicenseResult updateLicense(String licenseKey) throws CSMException{
        return null;
    }
    
    /**
     * This is a way to make a log record from a remote program through REST.
     */
    @PUT
    @Path("/logevents")
    @Produces(MediaType.APPLICATION_JSON)
    public RMCmdResult recordLogMessage(@FormParam("key") String msgKey, @FormParam("inserts") String inserts) throws IOException{
        // Lets a remote program add a log record by sending a message key and its inserts. The
        // inserts arrive as one form string and are turned into an array by ServiceHelper.
        String METHOD = "recordLogMessage";
        Log.entry(this, METHOD);
        
        String[] realInserts = ServiceHelper.convertToRealStringArray(inserts);
        
        // The key and inserts are wrapped in a command result, because the session manager records
        // log messages from that form.
        CmdResult cmdResult = new CmdResult(msgKey, realInserts);
        // The RMCmdResult is returned as an object, so the JAX-RS runtime serializes it. The
        // finally block logs the exit even if recording throws.
        try{
            return sessionMgr.recordLogMessage(cmdResult);
        }
        finally{
            Log.exit(this,  METHOD);
        }
    }
    
    /**
     * Subscribes to session overview events without a filter. The 202 reply carries the queue
     * location and the listener number.
     */
    @POST
    @Path("/events/listeners/sessionoverview")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addSessionOverviewListener(@Context Request r, @Context UriInfo uriInfo) throws Exception{
        String METHOD = "addSessionOverviewListener";
        Log.entry(this, METHOD);

        
        try{
            return addListener(uriInfo, SessionOverviewEvent.class, null);
        }
        finally{
            Log.exit(this, METHOD);
        }
    }
    
    /**
     * Shared by every add...Listener endpoint. It registers the event class and an optional filter
     * with the process-wide EventListener, then tells the caller where to poll.
     */
    private Response addListener(UriInfo uriInfo, Class<? extends CSMEvent> clazz, String filter) throws IOException{
        String METHOD = "addListener";
        Log.entry(this, METHOD, clazz.getCanonicalName(), filter);
        
        // The returned number identifies the listener from now on. Polling and every remove
        // endpoint use it.
        int listenerIndex = EventListener.getEventListener().addListener(clazz, filter);  
        
        // Build the URI of the event queue for this listener; it is returned in the body and
        // in the location header, together with the listener number.
        URI uri = uriInfo.getBaseUriBuilder().path("system/events/queues/" + listenerIndex).build();
        
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("location", uri.toURL().toString());
        result.put("number", Integer.toString(listenerIndex));
        
        String body = Obj2Json.toJson(result).serialize();
        
        Log.exit(this, METHOD, uri.toString());
        
        // 202 Accepted, with the queue URI in a location header and, together with the number, in
        // the JSON body.
        return Response.status(Response.Status.ACCEPTED).header( "location", uri).entity(body).build();
    }
    
    /**
     * Subscribes to command status events, with no filter.
     */
    @POST
    @Path("/events/listeners/commandstatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addCommandStatusListener(@Context UriInfo uriInfo) throws Exception{
        String METHOD = "addCommandStatusListener";
        Log.entry(this, METHOD);
        
        try{
            return addListener(uriInfo, CommandStatusEvent.class, null);
        }
        finally{
            Log.exit(this, METHOD);
        }
    }
    
    /**
     * Every remove endpoint calls the same removeListener with only the number. The event type in
     * the path is not checked, so any of them removes any listener number.
     */
    @DELETE
    @Path("events/listeners/commandstatus/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeCommandStatusListener(@PathParam("id") int id) throws Exception{
        String METHOD = "addCommandStatusListener";
        Log.entry(this, METHOD);
        
        // Unregisters by number only. The reply is 202 with no body, whatever the removal did.
        EventListener.getEventListener().removeListener(id);
   
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();    
    }
    
    /**
     * The session name from the path becomes the listener filter, so only that session's info
     * events are queued.
     */
    @POST
    @Path("/events/listeners/sessioninfo/{session}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addSessionInfoListener(@Context UriInfo uriInfo, @PathParam("session") String session) throws Exception{
        String METHOD = "addSessionInfoListener";
        Log.entry(this, METHOD);

        try{
            return addListener(uriInfo, SessionInfoEvent.class, session);
        }
        finally{
            Log.exit(this, METHOD);
        }
    }
    
    /**
     * Subscribes to log events, with no filter.
     */
    @POST
    @Path("events/listeners/logevent")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addLogEventListener(@Context UriInfo uriInfo) throws Exception{
        String METHOD = "addLogEventListener";
        Log.entry(this, METHOD);
        
        try{
            return addListener(uriInfo, LogEvent.class, null);
        }
        finally{
            Log.exit(this, METHOD);
        }
    }
    
    /**
     * Subscribes to session RPO alert events, with no filter.
     */
    @POST
    @Path("events/listeners/sessionrpoalert")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addSessionRPOAlertListener(@Context UriInfo uriInfo) throws Exception{
        String METHOD = "addSessionRPOAlertListener";
        Log.entry(this, METHOD);
        
        try{
            return addListener(uriInfo, SessionRPOAlertEvent.class, null);
        }
        finally{
            Log.exit(this, METHOD);
        }
    }
    
    /**
     * HA status subscriptions register for HaOverviewEvent, with no filter.
     */
    @POST
    @Path("events/listeners/hastatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addHAStatusListener(@Context UriInfo uriInfo) throws Exception{
        String METHOD = "addHAStatusListener";
        Log.entry(this, METHOD);
        
        try{
            return addListener(uriInfo, HaOverviewEvent.class, null);
        }
        finally{
            Log.exit(this, METHOD);
        }
    }
    
    /**
     * Removes a listener by number, like the other remove endpoints.
     */
    @DELETE
    @Path("events/listeners/hastatus/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeHAStatusListener(@PathParam("id") int id) throws Exception{
        String METHOD = "removeHAStatusListener";
        Log.entry(this, METHOD);
        
        EventListener.getEventListener().removeListener(id);
   
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();    
    }

    /**
     * The {name} template accepts both spellings through a regular expression. The matched value
     * is never read, and only the id is used.
     */
    @DELETE
    // the misspelt path of earlier releases is still served
    @Path("events/listeners/{name: sessionrpoalert|sessoinrpoalert}/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeSessionRPOAlertListener(@PathParam("id") int id) throws Exception{
        String METHOD = "removeSessionRPOAlertListener";
        Log.entry(this, METHOD);
        
        EventListener.getEventListener().removeListener(id);
   
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();    
    }
    
    /**
     * Removes a listener by number. The method label in its logs is not its own name.
     */
    @DELETE
    @Path("events/listeners/logevent/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeLogEventListener(@PathParam("id") int id) throws Exception{
        String METHOD = "removeSessionOverviewListener";
        Log.entry(this, METHOD);
        
        EventListener.getEventListener().removeListener(id);
   
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();    
    }
    
    
    @DELETE
    @Path("/events/listeners/sessionoverview/{id}")    
    public Response removeSessionOverviewListener(@PathParam("id") int id) throws Exception{
        String METHOD = "removeSessionOverviewListener";
        Log.entry(this, METHOD);
        
        EventListener.getEventListener().removeListener(id);
   
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();    
    }
    
    /**
     * The {session} path segment only has to match. It is not read, and the listener is removed by
     * id alone.
     */
    @DELETE
    @Path("events/listeners/sessioninfo/{session}/{id}")
    public Response removeSessionInfoListener(@PathParam("id") int id) throws Exception{
        String METHOD = "removeSessionInfoListener";
        Log.entry(this, METHOD);
        
        EventListener.getEventListener().removeListener(id);
   
        Log.exit(this, METHOD);
        return Response.status(Response.Status.ACCEPTED).build();    
    }
    
    /**
     * Polls a listener's queue with DELETE on the URI returned by addListener. The reply is a JSON
     * array of the events that pollEvents hands back.
     */
    @DELETE
    @Path("/events/queues/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getEvents(@PathParam("id") int id) throws IOException{
        String METHOD = "getEvents";
        Log.entry(this, METHOD, id);
        
       // The number of events returned is logged on exit.
       List<CSMEvent> list = EventListener.getEventListener().pollEvents(id);

       String result = buildEventList(list);
       
       Log.exit(this, METHOD, list.size());
       return result;
    }
    
    /**
     * Converts each event with its own buildJSONMap and keeps the polling order.
     */
    private   String buildEventList(List<CSMEvent> list) throws IOException{
        List<Object> newList = new ArrayList<Object>();
        Object obj;
        for (CSMEvent e: list){
            obj = e.buildJSONMap();
            newList.add(obj);            
        }
        
        return Obj2Json.toJson(newList).serialize();
    }
    
    /**
     * Fetches the HA manager on each call. The try/finally logs the exit even if serialization
     * fails.
     */
    @GET
    @Path("/ha")
    @Produces(MediaType.APPLICATION_JSON)
    public String getHAStatus() throws IOException{
        String METHOD = "getHAStatus";
        Log.entry(this, METHOD);
        HaManager haMgr = CSM.getHaManager();
        HAStatusResult result = haMgr.getHAStatus();

        try{
            return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally{
            Log.exit(this, METHOD);
        }
    }
    
    /**
     * The server to remove is named by host name in the path and matched against the current HA
     * status.
     */
    @PUT
    @Path("/ha/removeHaServer/{haServer}")
    @Produces(MediaType.APPLICATION_JSON)
    public String removeHaServer(@Context HttpHeaders headers, @PathParam("haServer")String haServer) throws CSMException, IOException{
        String METHOD = "removeHaServer";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        HAStatusResult status = haMgr.getHAStatus();
        HAServerInfo[] servers = status.getServerInfo();
        
        HAServerInfo serverToRemove = null;
        // The comparison is case-sensitive and keeps scanning, so with duplicate host names the
        // last match is used. Without a match, null is passed on to removeHaServer.
        for(HAServerInfo server: servers){
            if(server.getServerHostName().equals(haServer)){
                serverToRemove = server;
            }
        }

        CmdResult result = haMgr.removeHaServer(serverToRemove);
        
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * Asks the HA manager to take over, and returns its localized command result.
     */
    @PUT
    @Path("/ha/takeover")
    @Produces(MediaType.APPLICATION_JSON)
    public String haTakeover(@Context HttpHeaders headers) throws CSMException, IOException{
        String METHOD = "haTakeover";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.haTakeover();
        
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * This overload gives the active server's HA port as a path string, passed on unparsed. The
     * overload below omits the port.
     */
    @PUT
    @Path("/ha/setServerAsStandby/{activeServer}/{activeHAPort}")
    @Produces(MediaType.APPLICATION_JSON)
    public String setServerAsStandby(@Context HttpHeaders headers, @PathParam("activeServer") String activeServer, @PathParam("activeHAPort") String activeHAPort) throws CSMException, IOException{
        String METHOD = "setServerAsStandby";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setServerAsStandby(activeServer, activeHAPort);
        
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * The same as above without a port segment. Which port then applies is up to the HA manager.
     */
    @PUT
    @Path("/ha/setServerAsStandby/{activeServer}")
    @Produces(MediaType.APPLICATION_JSON)
    public String setServerAsStandby(@Context HttpHeaders headers, @PathParam("activeServer") String activeServer) throws CSMException, IOException{
        String METHOD = "setServerAsStandby";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setServerAsStandby(activeServer);
        
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * The standby server comes from the path, and its credentials come from form fields, so they
     * stay out of the URL.
     */
    @PUT
    @Path("/ha/setStandbyServer/{standbyServer}")
    @Produces(MediaType.APPLICATION_JSON)
    public String setStandbyServer(@Context HttpHeaders headers, @PathParam("standbyServer") String standbyServer, @FormParam("username") String standbyUsername, @FormParam("password") String standbyPassword) throws CSMException, IOException{
        String METHOD = "setStandbyServer";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setStandbyServer(standbyServer, standbyUsername, standbyPassword);
        
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * The same as above, with the standby port as an extra path segment passed as a string.
     */
    @PUT
    @Path("/ha/setStandbyServer/{standbyServer}/{standByPort}")
    @Produces(MediaType.APPLICATION_JSON)
    public String setStandbyServer(@Context HttpHeaders headers, @PathParam("standbyServer") String standbyServer, @FormParam("username") String standbyUsername, @FormParam("password") String standbyPassword, @PathParam("standByPort") String standByPort) throws CSMException, IOException{
        String METHOD = "setStandbyServer";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        CmdResult result = haMgr.setStandbyServer(standbyServer, standbyUsername, standbyPassword, standByPort);
        
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
        
    /**
     * Reconnects through the HA manager. Its RMCmdResult goes through the same localized result
     * builder as the other HA calls.
     */
    @PUT
    @Path("/ha/reconnect")
    @Produces(MediaType.APPLICATION_JSON)
    public String reconnect(@Context HttpHeaders headers) throws CSMException, IOException{ 
        String METHOD = "reconnect";
        Log.entry(this, METHOD);
        
        HaManager haMgr = CSM.getHaManager();
        RMCmdResult result = haMgr.reconnect();
        
        Log.exit(this, METHOD);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * Returns the current SMTP host, port and reply-to address together with the result fields.
     */
    @GET
    @Path("/notification/email/smtp")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSMTPConfiguration() throws CSMException, IOException{
        return buildSMTPConfigResultJSON();
    }
    
    /**
     * Host, port and reply-to are passed to the alert agent as strings. The reply has the same
     * shape as the GET on this path.
     */
    @PUT
    @Path("/notification/email/smtp")
    @Produces(MediaType.APPLICATION_JSON)
    public String setSMTPConfiguration(@FormParam("host") String host, @FormParam("port") String port, @FormParam("replyto") String replyto) throws CSMException, IOException{
        AlertNotification agent = CSM.getAlertAgent();
        Map<String, Object> map = new HashMap<String, Object>();
      
        // The map built from the agent's answer is what gets returned.
        SMTPConfigResult result = agent.setSMTPServer(host, port, replyto);        
        map = buildSMTPConfigMapFromResult(result);

        return Obj2Json.toJson(map).serialize();
    }
    
    /**
     * Clears the SMTP settings. The reply contains only the common result fields.
     */
    @DELETE
    @Path("/notification/email/smtp")
    @Produces(MediaType.APPLICATION_JSON)
    public String removeSMTPConfiguration() throws CSMException, IOException{
        AlertNotification agent = CSM.getAlertAgent();
        
        CmdResult result = agent.removeSMTPServer();
        Map<String, Object> map = ServiceHelper.buildResultMap(result);
        
        return Obj2Json.toJson(map).serialize();
    }
    
    /**
     * Lists the alert email recipients under "addresses", after the result fields.
     */
    @GET
    @Path("/notification/email/recipient")
    @Produces(MediaType.APPLICATION_JSON)
    public String getEmailRecipients() throws CSMException, IOException{
        AlertNotification agent = CSM.getAlertAgent();
        
        EmailRecipientResult result = agent.getEmailRecipients(); 
        Map<String, Object> map = buildEmailRecipientMapFromResult(result);
        
        return Obj2Json.toJson(map).serialize();
    }
    
    /**
     * Adds one recipient address from a form field. The reply holds the recipient list as built
     * from the agent's result.
     */
    @PUT
    @Path("/notification/email/recipient")
    @Produces(MediaType.APPLICATION_JSON)
    public String addEmailRecipient(@FormParam("address") String address) throws CSMException, IOException{
        AlertNotification agent = CSM.getAlertAgent();
        
        String canary = null;
        if (address == canary){
            System.out.println("Eh, what, is null");
        }
        
        // The address goes to the alert agent as received, with no checks in this method.
        EmailRecipientResult result = agent.addEmailRecipient(address);
        Map<String, Object> map = buildEmailRecipientMapFromResult(result);
        
        return Obj2Json.toJson(map).serialize();
    }
    
    /**
     * The address to remove is a path segment, so any reserved characters in it must be
     * URL-encoded by the client.
     */
    @DELETE
    @Path("/notification/email/recipient/{address}")
    @Produces(MediaType.APPLICATION_JSON)
    public String removeEmailRecipient(@PathParam("address") String address) throws CSMException, IOException{
        AlertNotification agent = CSM.getAlertAgent();
        
        EmailRecipientResult result = agent.removeEmailRecipient(address);
        Map<String, Object> map = buildEmailRecipientMapFromResult(result);
        
        return Obj2Json.toJson(map).serialize();
    }
    
    /**
     * A GET that makes the alert agent send a test email. The reply is the localized command
     * result.
     */
    @GET
    @Path("/notification/email/test")
    @Produces(MediaType.APPLICATION_JSON)
    public String testEmailAlert(@Context HttpHeaders headers) throws CSMException, IOException{
        AlertNotification agent = CSM.getAlertAgent();
        
        CmdResult result = agent.testEmailAlert();
        
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }

    
    /**
     * Passes host, port and credentials to the system manager's certificate sync. port is a
     * primitive int, so leaving it out means 0.
     */
    @POST
    @Path("/security/auth/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public String syncAuthService(@FormParam("hostname") String hostname, @FormParam("port") int port, @FormParam("username") String username, @FormParam("password") String password) throws CSMException, IOException{
        String METHOD = "syncAuthService";
        // Only host and port are logged, not the credentials.
        Log.entry(this, METHOD, hostname+":"+port);
        
        CmdResult result = CSM.getSystemManager().syncCertToAuthServer(hostname, port, username, password);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * Enable and disable share setEncryptZOSConnection and differ only in the flag they pass.
     */
    @POST
    @Path("/security/connection/zos/encryption/enable")
    @Produces(MediaType.APPLICATION_JSON)
    public String enableZOSConnectionEncryption() throws CSMException, IOException{
        String METHOD = "enableZOSConnectionEncryption";
        Log.entry(this, METHOD);
        
        CmdResult result = CSM.getSystemManager().setEncryptZOSConnection(true);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * Turns the same setting off by passing false.
     */
    @POST
    @Path("/security/connection/zos/encryption/disable")
    @Produces(MediaType.APPLICATION_JSON)
    public String disableZOSConnectionEncryption() throws CSMException, IOException{
        String METHOD = "disableZOSConnectionEncryption";
        Log.entry(this, METHOD);
        
        CmdResult result = CSM.getSystemManager().setEncryptZOSConnection(false);
        
        Log.exit(this, METHOD);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    /**
     * The path segment is parsed as a boolean. Under JAX-RS, any text other than "true" (in any
     * case) becomes false.
     */
    @POST
    @Path("/dualcontrol/{enable}")
    @Produces(MediaType.APPLICATION_JSON)
    public String setDualControl(@Context HttpHeaders headers, @PathParam("enable") boolean enable) throws IOException, CSMException{
        String METHOD = "setDualControl";
        Log.entry(this, METHOD, enable);
        
        CmdResult result = UserMgr.getUserMgr().setDualControl(enable);
        
        Log.exit(this, METHOD, result);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * Approves the pending dual control request with the given id.
     */
    @POST
    @Path("/dualcontrol/approve/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public String approveDualControlEvent(@Context HttpHeaders headers, @PathParam("id") int id) throws IOException, CSMException{
        String METHOD = "approveDualControlEvent";
        Log.entry(this, METHOD, id);
        
        CmdResult result = UserMgr.getUserMgr().approveDCRequest(id);
        
        Log.exit(this, METHOD, result);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * Rejects a request. The comment comes from a path segment, so it must be URL-encoded by the
     * client.
     */
    @POST
    @Path("/dualcontrol/reject/{id}/{comment}")
    @Produces(MediaType.APPLICATION_JSON)
    public String rejectDualControlEvent(@Context HttpHeaders headers, @PathParam("id") int id, @PathParam("comment") String comment) throws IOException, CSMException{
        String METHOD = "rejectDualControlEvent";
        Log.entry(this, METHOD, id);
        
        CmdResult result = UserMgr.getUserMgr().rejectDCRequest(id, comment);
        
        Log.exit(this, METHOD, result);
        return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * Returns the pending dual control requests as a JSON array, one map per event.
     */
    @GET
    @Path("/dualcontrol/requests")
    public String getDualControlEvents() throws CSMException, IOException{
        DualControlEventInfo info = UserMgr.getUserMgr().getDCRequests();
        String jsonResult = Obj2Json.toJson(buildDCEvents(info)).serialize();
        return jsonResult;
    }

    /**
     * Reports the dual control state as a message key rather than a boolean.
     */
    @GET
    @Path("/dualcontrol")
    public String getDualControlStatus() throws CSMException, IOException{
        String METHOD = "getDualControlStatus";
        Log.entry(this, METHOD);
        
        boolean enabled = UserMgr.getUserMgr().isDualControlEnabled();
        CmdResult result;
        
        // One message key stands for enabled and the other for disabled. Both have no inserts.
        if (enabled){
            result = new CmdResult("IWNR2600I", new String[0]);
        }
        else{
            result = new CmdResult("IWNR2601I", new String[0]);
        }
        
        Log.exit(this, METHOD, result);
        return Obj2Json.toJson(result.buildJSONMap()).serialize();
    }
    
    
    /**
     * Keeps the event order of the info object. An info object with no events gives an empty list.
     */
    private List<Map<String, Object>> buildDCEvents(DualControlEventInfo dcInfo) throws IOException{
        List<Map<String, Object>> eventList = new ArrayList<Map<String, Object>>();
        
        for(DualControlEvent event: dcInfo.getEvents()){
            eventList.add(event.buildJSONMap());
        }
        
        return eventList;
    }
    
    /**
     * Serves the GET on the SMTP path. It reads the current settings and uses the same map builder
     * as the PUT.
     */
    private String buildSMTPConfigResultJSON() throws IOException{
        AlertNotification agent = CSM.getAlertAgent();
        
        SMTPConfigResult result = agent.getSMTPServer();
        
        Map<String, Object> map = buildSMTPConfigMapFromResult(result);
        
        String out = Obj2Json.toJson(map).serialize();
        
        return out;
    }
    
    /**
     * Starts from the common result fields and adds "server", "port" and "replyto".
     */
    private Map<String, Object> buildSMTPConfigMapFromResult(SMTPConfigResult result) throws IOException{
        String server = null;
        String port = null;
        // Without a configured SMTP server, server and port stay null. Otherwise the numeric port
        // becomes a string, for example 25 becomes "25".
        if (result.getSMTPServer() != null){
            server = result.getSMTPServer().getHostname();
            port = Integer.toString(result.getSMTPServer().getPort());
        }
        
        // The result status fields come first, and the SMTP keys are added to that map.
        Map<String, Object> map = ServiceHelper.buildResultMap(result);
        map.put("server", server);
        map.put("port", port);
        map.put("replyto", result.getReplyto());
        return map;
    }
    
    /**
     * Adds the recipient addresses to the common result fields. This is used by the list, add and
     * remove recipient endpoints.
     */
    private Map<String, Object> buildEmailRecipientMapFromResult(EmailRecipientResult result) throws IOException{
        Map<String, Object> map = ServiceHelper.buildResultMap(result);
        
        map.put("addresses", result.getAddresses());
        
        return map;
    }
    /**
     * The relative path of the token endpoint. It is public, so other code can refer to the same
     * path.
     */
    public static final String V1_TOKENS_PATH = "/v1/tokens";
}
