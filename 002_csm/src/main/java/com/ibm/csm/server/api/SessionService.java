/*
 * Exposes session management over REST under /sessions. Each endpoint reads path, query and form
 * parameters, hands them to the shared session manager, and turns what comes back into a JSON
 * string. Command-style calls build their reply with ServiceHelper.buildResultJSON and the
 * caller's accepted languages. Query calls serialize result objects' own JSON maps, or maps built
 * by the private helpers, through Obj2Json. Option payloads arrive as JSON and go through
 * buildOption, which turns a class type plus properties into a core Options object; snap group
 * commands get their options from getSnapGroupOptions instead. Copy set calls can attach a
 * listener that forwards progress events to EventListener under a number the caller picks.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResult;
import com.ibm.csm.common.options.BackupIdCommandOption;
import com.ibm.csm.common.options.ChangePriorityOptions;
import com.ibm.csm.common.options.CommandSnapGroupOptions;
import com.ibm.csm.common.options.DeleteOptions;
import com.ibm.csm.common.options.DisbandOptions;
import com.ibm.csm.common.options.DuplicateOptions;
import com.ibm.csm.common.options.LockOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.OverwriteOptions;
import com.ibm.csm.common.options.RenameOptions;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.options.UnlockOptions;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.util.CapacityTools;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Json2Obj;
import com.ibm.replication.util.json.Obj2Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Where a literal segment and a template compete at the same position, JAX-RS prefers the literal.
 * So GET /sessions/scheduledtasks reaches getTasks, not getSessionInfo. Likewise GET
 * /{name}/storagedevices/roles reaches getSessionSystemsAndRoles rather than getSessionSubSystems
 * with a device named roles.
 */
@Path("/sessions")
public class SessionService
{
    /**
     * Resolved once when the class loads and shared by every instance and request, so all
     * endpoints work against the same manager.
     */
    private static final SessionMgr sessionMgr = CSM.getSessionMgr();

    public SessionService()
    {
        super();
    }
     
    /**
     * Returns every session as a JSON array with one map per SessionOverview, in the order the
     * SessionList holds them; with no sessions the reply is an empty array.
     */
    @GET
	@Produces(MediaType.APPLICATION_JSON) 
    public String getSessions() throws Exception
    {
    	String METHOD = "getSessions";
    	Log.entry(this, METHOD);
    	SessionList sl =sessionMgr.getSessionOverviews();
    	List<Map<String, Object>> sessions = new ArrayList<Map<String, Object>>();
    	for(SessionOverview overview : sl.getOverviews()) {
    		Map<String, Object> map = overview.buildJSONMap();
    		sessions.add(map);    		
    	}
    	Log.exit(this, METHOD);
    	return Obj2Json.toJson(sessions).serialize(); 
    }
    
    /**
     * Asks the manager to requery the session's states and reports its CmdResult. The headers null
     * check, repeated in each result-building endpoint, passes null languages when no HttpHeaders
     * were injected, for example when the method is called directly from Java.
     */
    @PUT
    @Path("/{name}/requerystates")
    @Produces(MediaType.APPLICATION_JSON)
    public String requeryStates(@Context HttpHeaders headers, @PathParam("name") String sessionName) throws CSMException, IOException
    {
    	String METHOD = "requerystates";
    	Log.entry(this, METHOD);
    	CmdResult result = sessionMgr.requeryStates(sessionName); 
    	Log.exit(this, METHOD);
    	return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * PUT on the session name creates it from the form fields type and description, which go to
     * the manager unchanged; the serialized result is logged on exit before it is returned.
     */
    @PUT
    @Path("/{name}")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})  
    @Produces(MediaType.APPLICATION_JSON)
    public String createSession(@Context HttpHeaders headers, @PathParam("name") String name, 
    		                    @FormParam("type") String type, @FormParam("description") String description) throws Exception 
    {
    	String METHOD = "createSession";
		Log.entry(this, METHOD, name, type, description);
		RMCmdResult result = sessionMgr.createSession(name, type, description);
		String jsonResult = ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
		Log.exit(this, METHOD, jsonResult);
		return jsonResult;
    }
    
    /**
     * Serializes the SessionInfo map for one session; unlike the command endpoints it logs neither
     * entry nor exit and builds no localized result.
     */
    @GET
    @Path("/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getSessionInfo(@PathParam("name") String name) throws IOException
    {
		SessionInfo si = sessionMgr.getSessionInfo(name);
		String jsonResult = Obj2Json.toJson(si.buildJSONMap()).serialize();
		return jsonResult;    	
    }
    
    /**
     * Destroys the named session through the manager and returns the localized result, which is
     * also logged on exit.
     */
    @DELETE
    @Path("/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public String destroySession(@Context HttpHeaders headers, @PathParam("name") String name) throws Exception
    {
    	String METHOD = "destroySession";
		Log.entry(this, METHOD, name);
		CmdResult result = sessionMgr.destroySession(name);
		String jsonResult = ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
		Log.exit(this, METHOD, jsonResult);
		return jsonResult;    	
    }
    
    /**
     * Returns each ScheduledTaskInfo from the manager as a JSON map, in list order, through
     * buildTasks.
     */
    @GET
    @Path("/scheduledtasks")
	@Produces(MediaType.APPLICATION_JSON)     
    public String getTasks() throws Exception
    {
    	List<ScheduledTaskInfo> tasks = sessionMgr.getTasks();
    	return Obj2Json.toJson(buildTasks(tasks)).serialize();
    }

    /**
     * Runs a scheduled task at once, passing the synchronous path segment straight to the manager;
     * the POST form without that segment below delegates here.
     */
    @POST
    @Path("/scheduledtasks/{taskid}/{synchronous}")
	@Produces(MediaType.APPLICATION_JSON)     
    public String runTaskNow(@Context HttpHeaders headers, @PathParam("taskid") int taskid,
                                                           @PathParam("synchronous") boolean synchronous) throws Exception
    {
    	String METHOD = "runTaskNow";
		Log.entry(this, METHOD, taskid);
		CmdResult result = sessionMgr.runTaskNow(taskid, synchronous);
		return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }

    /**
     * Same as the form above with synchronous fixed to false, so POST /scheduledtasks/7 behaves
     * like POST /scheduledtasks/7/false.
     */
    @POST
    @Path("/scheduledtasks/{taskid}")
	@Produces(MediaType.APPLICATION_JSON)     
    public String runTaskNow(@Context HttpHeaders headers, @PathParam("taskid") int taskid) throws Exception
    {
    	return runTaskNow(headers, taskid, false);
    }
    
    /**
     * Runs a named command on the session, with an optional options object.
     */
    @POST
    @Path("/{name}")
    @Produces(MediaType.APPLICATION_JSON)     
    public String runSessionCmd(@Context HttpHeaders headers, @PathParam("name") String name, 
    		                    @FormParam("cmd") String cmd, @FormParam("options") String options) throws IOException 
    {
    	String METHOD = "runSessionCmd";
		Log.entry(this, METHOD, name + " " + cmd + " options = " + options);

		// opt stays null when the options field is absent or empty, and the manager then runs the
		// command with no options. A non-empty value must parse as a single JSON object, and
		// buildOption can still give null if its class type is missing or not accepted.
		Options opt = null;
		if(options != null && options.isEmpty() == false) {
			JSONObject optionInJsonFormat = JSONObject.parse(options);
			opt = buildOption(optionInJsonFormat);
		}
		CmdResult result = sessionMgr.runCommand(name, cmd, opt);
		return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }

    /**
     * Unlike most endpoints this one returns a Response so it can set the status. On success the
     * body is the list of pair maps with 200; otherwise the PairInfo's own JSON map is sent with
     * 400.
     */
    @GET
    @Path("/{name}/pairs/{seqname}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPairInfo(@PathParam("name") String name, 
                          @PathParam("seqname") String seqname) throws IOException
    {
		PairInfo pairInfo = sessionMgr.getPairInfo(name, seqname);
		if(pairInfo.isSuccessful()) {
			List<Map<String, Object>> pairs = Obj2Json.buildPairs(pairInfo);
			String jsonResult = Obj2Json.toJson(pairs).serialize();
			return Response.ok().entity(jsonResult).build();
		}
		else {
			String jsonResult = Obj2Json.toJson(pairInfo.buildJSONMap()).serialize();
			return Response.status(Status.BAD_REQUEST).entity(jsonResult).build();
		}
    }
    
    /**
     * Checks whether the command could run on the session, without running it, and returns the
     * CheckCmdResult map.
     */
    @GET
    @Path("/{name}/checkcmd")
    @Produces(MediaType.APPLICATION_JSON)
    public String checkCommand(@PathParam("name") String name, @QueryParam("cmd") String cmd) throws IOException
    {
    	String METHOD = "checkCommand";
		Log.entry(this, METHOD, name, cmd);
	   	CheckCmdResult result = sessionMgr.checkCommand(name, cmd); 
        // The exit trace sits in finally so it is written even when serialization throws. An
        // exception from the manager call happens before the try and leaves no exit entry; the
        // history and export endpoints below follow the same pattern.
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }
    }

    /**
     * Returns only the command names from AvailableCmds, serialized as a JSON array of strings.
     */
    @GET
    @Path("/{name}/availablecommands")
    @Produces(MediaType.APPLICATION_JSON)
    public String getAvailableCommands(@Context HttpHeaders headers, 
                                       @PathParam("name") String name) throws IOException
    {
    	AvailableCmds avalCmds = sessionMgr.getAvailableCommands(name);
    	String[] cmds = avalCmds.getAvailCmds();
    	return Obj2Json.toJson(cmds).serialize();
    }

    /**
     * Passes null options so only the description is handed over. setOptions shares the same
     * manager call and passes a null description instead.
     */
    @POST
    @Path("/{name}/description")
    @Produces(MediaType.APPLICATION_JSON)
    public String modifyDescription(@Context HttpHeaders headers, @PathParam("name") String name,
    		                        @FormParam("description") String description) throws IOException
    {
    	String METHOD = "modifyDescription";
    	Log.entry(this, METHOD, description);
		CmdResult result = sessionMgr.setOptionsAndDescription(name, description, null);
    	Log.exit(this, METHOD);
    	return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * The manager takes a list of session names, so the single path name is wrapped in a
     * one-element list.
     */
    @POST
    @Path("/{name}/group")
    @Produces(MediaType.APPLICATION_JSON)
    public String setSessionGroup(@Context HttpHeaders headers, @PathParam("name") String name,
    		                        @FormParam("group") String group) throws Exception
    {
    	String METHOD = "setSessionGroup";
    	Log.entry(this, METHOD, group);
    	List<String>l = new ArrayList<String>();
    	l.add(name);
		CmdResult result = sessionMgr.setSessionGroup(l, group);
    	Log.exit(this, METHOD);
    	return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    	
    }
    
    /**
     * Sets the managed state for one role pair of the session. The role pair comes from the path
     * and the new state from the form field hyperswap_state; all three strings reach the manager
     * unchanged.
     */
    @POST
    @Path("/{name}/hyperswap_rolepair/{hyperswap_rolepair}/")
    @Produces(MediaType.APPLICATION_JSON)
    public String externalHyperSwapManagement(@Context HttpHeaders headers, @PathParam("name") String name,
                                              @PathParam("hyperswap_rolepair") String hyperswap_rolepair, 
                                              @FormParam("hyperswap_state") String hyperswap_state) throws Exception
    {
    	String METHOD = "externalHyperSwapManagement";
    	Log.entry(this, METHOD, hyperswap_state);
		CmdResult result = sessionMgr.setSessionExternalHyperSwapManagedState(name, hyperswap_rolepair, hyperswap_state);
    	Log.exit(this, METHOD);
    	return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }

    /**
     * Forwards a named event for one role pair of the session to the manager; the event name is
     * taken from the last path segment.
     */
    @POST
    @Path("/{name}/hyperswap_rolepair/{hyperswap_rolepair}/event_name/{event_name}")
    @Produces(MediaType.APPLICATION_JSON)
    public String externalHyperSwapEventNotification(@Context HttpHeaders headers, @PathParam("name") String name,
                                                     @PathParam("hyperswap_rolepair") String hyperswap_rolepair, 
                                                     @PathParam("event_name") String event_name) throws Exception
    {
    	String METHOD = "externalHyperSwapEventNotification";
    	Log.entry(this, METHOD, event_name);
		CmdResult result = sessionMgr.externalHyperSwapEventNotification(name, hyperswap_rolepair, event_name);
    	Log.exit(this, METHOD);
    	return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }


    /**
     * Returns every copy set of the session as a JSON array of copy set maps built by
     * buildCopySets.
     */
    @GET
    @Path("/{name}/copysets")
	@Produces(MediaType.APPLICATION_JSON)     
    public String getAllCopysets(@PathParam("name") String name) throws Exception
    {
    	CopysetInfo cs = sessionMgr.getAllCopysets(name);
    	return Obj2Json.toJson(buildCopySets(cs)).serialize();
    }
    
    /**
     * Non-static inner listener that relays command progress to EventListener. Each event is
     * tagged with the number the REST caller supplied, so events from concurrent commands stay
     * apart.
     */
    private class InternalRestCommandStatusListener implements CommandStatusListener
	{
		/**
		 * The caller-chosen number; instances are only created for numbers above zero.
		 */
		private final int listenerNumber;
		
		public InternalRestCommandStatusListener(int listenerNumbner)
		{
			listenerNumber = listenerNumbner;
		}
		
		@Override
		public void commandStatusEvent(CommandStatusEvent event)
		{	
		    // Each event is posted as it arrives, on whatever thread the manager uses to fire it.
		    EventListener.getEventListener().postEvent(listenerNumber, event);
		}
	}

    
    public String createCopysets(@Context HttpHeaders headers, 
    		                     @PathParam("name") String name,
    		                     @FormParam("copysets") String copysets) throws IOException
    {
    	// This form passes listener number 0, so the command runs with no status listener
    	// attached. It serves no path of its own: on REST a request without the form field
    	// listenernumber gets 0 in the form below.
    	return createCopysets(headers, name, copysets, 0);
    }

    /**
     * Creates copy sets from a JSON form field and can attach a progress listener for the run.
     */
    @POST
    @Path("/{name}/copysets")
	@Produces(MediaType.APPLICATION_JSON)     
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})        
    public String createCopysets(@Context HttpHeaders headers, 
                                 @PathParam("name") String name,
    		                     @FormParam("copysets") String copysets, 
    		                     @FormParam("listenernumber") int listenernumber) throws IOException
    {
    	String METHOD = "createCopysets";
    	Log.entry(this, METHOD, name, copysets, listenernumber);
    	
    	// A listener number of zero or below, including the 0 JAX-RS gives when the field is
    	// missing, leaves listener null, and the manager gets no listener.
    	InternalRestCommandStatusListener listener = null;
		if(listenernumber > 0) {
			listener = new InternalRestCommandStatusListener(listenernumber);
		}
		
		// copysets must be a JSON array of arrays of element ID strings. For example
		// [["a","b"],["c","d"]] yields two CopySets holding elements a,b and c,d, in that order. A
		// non-array entry or a non-string ID fails with a ClassCastException. An empty outer array
		// produces an empty CopySet array.
		JSONArray array = JSONArray.parse(copysets);
		List<CopySet> copysetsList = new ArrayList<CopySet>();
		for(Object o : array) {
			JSONArray jsonObj = (JSONArray) o;
			CopySet c = new CopySet();
			for(Object inner : jsonObj) {
				String elementID = (String) inner;
				Element e = new Element(elementID);
				c.addElement(e);
			}
			copysetsList.add(c);
		}
		// The array is sized from the list so toArray fills it in place and keeps the list order.
		CopySet cpArray[] = new CopySet[copysetsList.size()];
		cpArray = copysetsList.toArray(cpArray);
		CmdResult result = sessionMgr.createCopyset(name, cpArray, listener);
		return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }

    public String destroyCopyset(@Context HttpHeaders headers, 
                                 @PathParam("name") String name,
    		                     @FormParam("copysets") String copysets,
    		                     @PathParam("force") boolean force,
    		                     @PathParam("soft") boolean soft) throws IOException
    {
    	// This form passes listener number 0, so no status listener is attached; like
    	// createCopysets above it serves no path of its own.
    	return destroyCopyset(headers, name, copysets, force, soft, 0);
    }

    /**
     * Removes copy sets, identified by element IDs, with force and soft taken as path segments, so
     * the URL reads like /{name}/true/false/copysets.
     */
    @DELETE
    @Path("/{name}/{force}/{soft}/copysets")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})        
    public String destroyCopyset(@Context HttpHeaders headers, 
                                 @PathParam("name") String name,
    		                     @FormParam("copysets") String copysets,
    		                     @PathParam("force") boolean force,
    		                     @PathParam("soft") boolean soft,
    		                     @FormParam("listenernumber") int listenernumber) throws IOException
    {
    	String METHOD = "destroyCopyset";
    	Log.entry(this, METHOD, name, copysets, force, soft, listenernumber);

    	InternalRestCommandStatusListener listener = null;
		if(listenernumber > 0) {
			listener = new InternalRestCommandStatusListener(listenernumber);
		}
		
		// Here copysets is a flat JSON array of strings. For example ["x","y"] becomes the String
		// array x, y; any non-string entry fails the cast.
		JSONArray array = JSONArray.parse(copysets);
		List<String> cps = new ArrayList<String>();
		for(Object elementID : array) {
			cps.add((String)elementID);
		}
		String arrayElementIDs[] = new String[cps.size()];
		arrayElementIDs = cps.toArray(arrayElementIDs);
		CmdResult result = sessionMgr.destroyCopyset(name, arrayElementIDs, force, soft, listener);
    	Log.exit(this, METHOD, result);
		return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }

    
    /**
     * Validates a snap group command without running it. It builds the same
     * SnapGroupCommandContext through getSnapGroupOptions as runSnapGroupCommand, so the check and
     * the run see the same options for the same input.
     */
    @POST
    @Path("/{name}/checksnapgroupcmd")
    @Produces(MediaType.APPLICATION_JSON)   
    public String checkSnapGroupCommand(@PathParam("name") String name,                                        
    		                             @FormParam("cmd") String cmd,
    		                             @FormParam("groups") String groups,
    		                             @FormParam("options") String options) throws IOException
    {
    	String METHOD = "checkSnapGroupCommand";
    	Log.entry(this, METHOD, name, cmd, groups, options);
    	String snapGroupName[] = ServiceHelper.convertToRealStringArray(groups);
    	SnapGroupCommandContext context = getSnapGroupOptions(name, cmd, snapGroupName, options);
    	CheckCmdResult result = sessionMgr.checkSnapGroupCommand(context); 
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }
    }
    
    /**
     * Returns history for one sequence between starttime and endtime. The time strings are passed
     * on without being parsed here. exportLSSOOSHistory below takes the same inputs and returns a
     * CSVExportCmdResult instead.
     */
    @PUT
    @Path("/{name}/getlssooshistory/{seqname}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getLSSOOSHistory(@PathParam("name") String name,
                                  @PathParam("seqname") String seqname,
                                  @FormParam("starttime") String starttime,
                                  @FormParam("endtime") String endtime) throws IOException
    {
    	String METHOD = "getLSSOOSHistory";
    	Log.entry(this, METHOD, name, seqname, starttime, endtime);
    	ExportHistoryCmdResult result = sessionMgr.getLSSOOSHistory(name, seqname, starttime, endtime); 
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }
    }

    @PUT
    @Path("/{name}/exportlssooshistory/{seqname}")
    @Produces(MediaType.APPLICATION_JSON)
    public String exportLSSOOSHistory(@PathParam("name") String name,
                                     @PathParam("seqname") String seqname,
                                     @FormParam("starttime") String starttime,
                                     @FormParam("endtime") String endtime) throws IOException
    {
    	String METHOD = "exportLSSOOSHistory";
    	Log.entry(this, METHOD, name, seqname, starttime, endtime);
    	CSVExportCmdResult result = sessionMgr.exportLSSOOSHistory(name, seqname, starttime, endtime);
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }
    }

    /**
     * Returns the CSVExportConstraints map for the whole session; no sequence or time range is
     * taken.
     */
    @GET
    @Path("/{name}/exportrpoconstraints")
    @Produces(MediaType.APPLICATION_JSON)
    public String exportRPOConstraints(@PathParam("name") String name) throws IOException, CSMException
    {
    	String METHOD = "exportRPOConstraints";
    	CSVExportConstraints result = sessionMgr.exportRPOConstraints(name);
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }    	
    }

    
    /**
     * Like getLSSOOSHistory, but reads RPO history; the time strings again go to the manager as
     * given.
     */
    @PUT
    @Path("/{name}/getrpohistory/{seqname}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getRPOHistory(@PathParam("name") String name, @PathParam("seqname") String seqname,
    		                    @FormParam("starttime") String starttime, @FormParam("endtime") String endtime) throws IOException
    {
    	String METHOD = "getRPOHistory";
    	Log.entry(this, METHOD, name, seqname, starttime, endtime);
    	ExportHistoryCmdResult result = sessionMgr.getRPOHistory(name, seqname, starttime, endtime); 
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }
    }

    /**
     * Export form of getRPOHistory, returning the CSVExportCmdResult map rather than the history
     * rows.
     */
    @PUT
    @Path("/{name}/exportrpohistory/{seqname}")
    @Produces(MediaType.APPLICATION_JSON)
    public String exportRPOHistory(@PathParam("name") String name, @PathParam("seqname") String seqname,
                                   @FormParam("starttime") String starttime, @FormParam("endtime") String endtime) throws IOException
    {
    	String METHOD = "exportRPOHistory";
    	Log.entry(this, METHOD, name, seqname, starttime, endtime);
    	CSVExportCmdResult result = sessionMgr.exportRPOHistory(name, seqname, starttime, endtime);
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }    	
    }

    /**
     * types is converted to an int array by ServiceHelper, and the manager returns the last
     * results of those types for the session.
     */
    @GET
    @Path("/{name}/lastresults")
    public String getLastCommandResults(@PathParam("name") String name,
                                         @QueryParam("types") String types) throws IOException
    {
    	String METHOD = "getLastCommandResults";
    	Log.entry(this, METHOD, name, types);
    	int[] typesInt = ServiceHelper.convertToRealIntArray(types);
    	RMCmdResult result = sessionMgr.getLastCommandResults(name, typesInt); 
        try {
        	return Obj2Json.toJson(result.buildJSONMap()).serialize();
        }
        finally 
        {
        	Log.exit(this, METHOD);
        }
    }

    /**
     * Replaces session options from a JSON array of option objects, each in the form buildOption
     * accepts.
     */
    @PUT
    @Path("/{name}/options")
    public String setOptions(@Context HttpHeaders headers, @PathParam("name") String name,
    		                  @FormParam("options") String options) throws Exception, IOException
    {
    	String METHOD = "SetOptions";
    	Log.entry(this, METHOD, "Option List = " + options);
    	
    	// Every parsed entry is traced with its index before any conversion, so the log shows what
    	// arrived even if a later cast fails.
    	JSONArray listofOptions = JSONArray.parse(options);
    	for(int i=0; i<listofOptions.size() ; i++)
			{
				Log.trace(this, METHOD, "LISTPARSED="+i+'='+listofOptions.get(i));	
			}
    	// The result array keeps the request's positions. An entry that buildOption cannot convert
    	// stays null at its index and is passed on that way; a non-object entry fails the cast.
    	Options optionsArray[] = new Options[listofOptions.size()];
    	for(int i=0; i<listofOptions.size(); i++) {
    		JSONObject option = (JSONObject)listofOptions.get(i);
    		optionsArray[i] = buildOption(option);
    	}
    	RMCmdResult result = sessionMgr.setOptionsAndDescription(name, null, optionsArray);
    	return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
    /**
     * Turns one JSON option into a core Options object, or null when it cannot.
     */
    private Options buildOption(JSONObject option) throws IOException
    {
    	String METHOD = "buildOption";
    	Log.entry(this, METHOD, "Option = " + option.toString());
    	// The JSON is first read as an OptionsEntry, which carries the target class type and a
    	// separate properties object. Without a class type the method falls through to return
    	// null.
    	com.ibm.replication.rest.options.OptionsEntry optionsEntry = (com.ibm.replication.rest.options.OptionsEntry) Json2Obj.convert(option, 
    			com.ibm.replication.rest.options.OptionsEntry.class);
    	if (optionsEntry.getClassType() != null) {
    		// Conversion only goes ahead when the class type is a subtype of one of the two
    		// Options hierarchies, the REST one or the core one; for any other class it logs and
    		// returns null before Json2Obj is asked to build it.
    		if (!com.ibm.replication.rest.options.Options.class.isAssignableFrom(optionsEntry.getClassType())
    				&& !Options.class.isAssignableFrom(optionsEntry.getClassType())) {
    			Log.error(this, METHOD, "don't know how to translate type " + optionsEntry.getClassType());
    			return null;
    		}
        	Object obj = Json2Obj.convert(optionsEntry.getProperties(), optionsEntry.getClassType());
        	// REST-side options are turned into core Options by their build method, while core
        	// Options are returned as converted. The two Options names are written out in full
        	// because the import already binds the short name to the core type.
        	if(obj instanceof com.ibm.replication.rest.options.Options) {
        		com.ibm.replication.rest.options.Options options = (com.ibm.replication.rest.options.Options) obj;
        		return options.build();
        	} 
        	else if(obj instanceof Options){
        		Options options = (Options) obj;
        		return options;        		
        	}
        	else {
        		Log.error(this, METHOD, "don't know how to translate type " + obj.getClass());
        	}
    	}    	
    	return null;
    }
    

    /**
     * Returns the session's current options as a JSON array, one map per Options, through
     * buildOptions.
     */
    @GET
    @Path("/{name}/options")
    public String getOptions(@PathParam("name") String name)  throws CSMException, IOException
    {
    	List<Map<String, Object>> options = buildOptions(sessionMgr.getOptions(name));
    	String jsonResult = Obj2Json.toJson(options).serialize();
    	return jsonResult;
    }
    
    /**
     * Returns the pairs of one copy set in the session, using the same Obj2Json.buildPairs shape
     * as getPairInfo. It does not check success, so a failed lookup still yields whatever
     * buildPairs makes of it.
     */
    @GET
	@Path("/{name}/copysets/{id}/pairs")
	public String getPairInfoByCopyset(@PathParam("name") String name, @PathParam("id") String id) throws CSMException, IOException
	{
		List<Map<String, Object>> pairs = Obj2Json.buildPairs(sessionMgr.getPairInfoByCopyset(name, id));
		String jsonResult = Obj2Json.toJson(pairs).serialize();
		return jsonResult;
	}

    /**
     * Unlike the other copy set calls, matching goes to the ECMgr from CSM rather than the session
     * manager.
     */
    @POST
	@Path("/{name}/copysetmatches")
	public String getCopySetMatches(@PathParam("name") String sessionName, @FormParam("ids") String idsStr, @FormParam("listenernumber") int listenerNumber) throws Exception
	{
    	String METHOD = "getCopySetMatches";
		Log.entry(this, METHOD, sessionName);
		// ids must be a JSON array of strings; they are passed on in the same order as a String
		// array.
		JSONArray array = JSONArray.parse(idsStr);
		List<String> ids = new ArrayList<String>();
		for(Object o : array) {
			String id = (String) o;
			ids.add(id);
		}
		
		// Same listener rule as createCopysets: only a number above zero attaches one.
		InternalRestCommandStatusListener listener = null;
		if(listenerNumber > 0) {
			listener = new InternalRestCommandStatusListener(listenerNumber);
		}
		try {
			CopySetMatches matches = CSM.getECMgr().getCopySetMatches(sessionName, ids.toArray(new String[ids.size()]), listener);
			return Obj2Json.toJson(matches.buildJSONMap()).serialize();
		}
		finally {
			Log.exit(this, METHOD);
		}
	}

   public LogEventBundle getRecentSessionLogEvents(String sessionName, int count) throws CSMException
   {
        return null;
    }
    
	/**
	 * Returns the SequenceInfo map for one sequence of the session.
	 */
	@GET
	@Path("/{name}/sequences/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSequenceInfo(@PathParam("name") String name, @PathParam("seqname") String seqname) throws CSMException, IOException
	{
		String METHOD = "getSequenceInfo";
		Log.entry(this, METHOD, name, seqname);
		SequenceInfo info = sessionMgr.getSequenceInfo(name, seqname);
        Log.exit(this, METHOD);
		return Obj2Json.toJson(info.buildJSONMap()).serialize();
	}
	
	/**
	 * Returns the details of one sequence when the manager has them, and the command result
	 * otherwise.
	 */
	@GET
	@Path("/{name}/sequencespecs/{seqname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSequenceSpecifics(@Context HttpHeaders headers, @PathParam("name") String name, @PathParam("seqname") String seqname) throws CSMException, IOException
	{
		String METHOD = "getSequenceSpecifics";
		Log.entry(this, METHOD);
		SequenceSpecificsResult ssResult = sessionMgr.getSequenceSpecifics(name, seqname);
		SequenceSpecifics seq[] = ssResult.getSeqSpecifics();
		// This empty map is only a default: the success branch replaces it, and the else branch
		// returns without using it.
		Map<String , Object> map = new HashMap<String , Object>();
		
		// A null specifics array, or a Global Mirror status that is null because no master is selected
		// yet, means the lookup produced no data, so the command result is returned in its place.
		// Otherwise only the first entry is rendered.
		if (seq != null && !(seq[0] instanceof GMESSSequenceSpecifics && ((GMESSSequenceSpecifics) seq[0]).getGMSpecifics() == null))
		{
			map = buildSequenceSpecifics(name, seqname, seq[0]);
			Log.exit(this, METHOD);
			return Obj2Json.toJson(map).serialize();
		} 
		else 
		{
			return ServiceHelper.buildResultJSON(ssResult, headers != null ? headers.getAcceptableLanguages() : null);
		}

	}
	
	/**
	 * subsystemname is optional; without it JAX-RS supplies null, which is passed to the manager
	 * as is.
	 */
	@GET
	@Path("/{name}/copysets/{devicename}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionCopysetsByDevice(@PathParam("name") String sessionName, @PathParam("devicename") String deviceName, @QueryParam("subsystemname") String subSystemName) throws CSMException, IOException
	{
		CopysetInfo cs = sessionMgr.getSessionCopysetsByDevice(sessionName, deviceName, subSystemName);
		String jsonResult = Obj2Json.toJson(buildCopySets(cs)).serialize();
		return jsonResult;
	}

	/**
	 * Returns the subsystem names under one device of the session as a JSON array of strings.
	 */
	@GET
	@Path("/{name}/storagedevices/{devicename}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionSubSystems(@PathParam("name") String sessionName, @PathParam("devicename") String deviceName) throws CSMException, IOException
	{
		String subsystems[] = sessionMgr.getSessionSubSystems(sessionName, deviceName).getDeviceNames(); 
		String jsonResult = Obj2Json.toJson(subsystems).serialize();
		return jsonResult;
	}

	/**
	 * Returns the device names the session uses as a JSON array of strings.
	 */
	@GET
	@Path("/{name}/storagedevices")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionSystems(@PathParam("name") String sessionName) throws CSMException, IOException
	{
		String systems[] = sessionMgr.getSessionSystems(sessionName).getDeviceNames(); 
		String jsonResult = Obj2Json.toJson(systems).serialize();
		return jsonResult;
	}
	
	/**
	 * Returns one map per system with its name, role text and role number, built by
	 * buildSystemRoles.
	 */
	@GET
	@Path("/{name}/storagedevices/roles")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSessionSystemsAndRoles(@PathParam("name") String sessionName) throws CSMException, IOException
	{
		List<Map<String, Object>> systemsAndRoles = buildSystemRoles(sessionMgr.getSessionSystemsAndRoles(sessionName));
		String jsonResult = Obj2Json.toJson(systemsAndRoles).serialize();
		return jsonResult;
	}
	
	/**
	 * Returns one map per snapshot in the named group, built by buildSnapshots.
	 */
	@GET
	@Path("/{name}/snapshots/{groupname}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSnapshotInfo(@PathParam("name") String name, @PathParam("groupname") String groupname) throws CSMException, IOException
	{
		List<Map<String, Object>> snapshotInfo = buildSnapshots(sessionMgr.getSnapshotInfo(name, groupname));
		String jsonResult = Obj2Json.toJson(snapshotInfo).serialize();
		return jsonResult;
	}
	
	/**
	 * Runs a snap group command on the named groups. The options come from getSnapGroupOptions,
	 * and the result is logged on exit before it is localized.
	 */
	@POST
	@Path("/{name}/snapgroups")
	@Produces(MediaType.APPLICATION_JSON)   
    public String runSnapGroupCommand(@Context HttpHeaders headers, @PathParam("name") String name,                                        
    		                             @FormParam("cmd") String cmd,
    		                             @FormParam("groups") String groups,
    		                             @FormParam("options") String options) throws Exception
    {
    	String METHOD = "runSnapGroupCommand";
    	Log.entry(this, METHOD, name, cmd, groups, options);
    	String snapGroupName[] = ServiceHelper.convertToRealStringArray(groups);
    	SnapGroupCommandContext context = getSnapGroupOptions(name, cmd, snapGroupName, options);
    	RMCmdResult result = sessionMgr.runSnapGroupCommand(context); 
    	Log.exit(this, METHOD, result);
		return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
	
    /**
     * locations is converted to a String array by ServiceHelper and stored as the locations for
     * the named site of the session.
     */
    @POST
    @Path("/{name}/sites/{sitename}")
    @Produces(MediaType.APPLICATION_JSON)     
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})    
    public String setLocationsForSite(@Context HttpHeaders headers, @PathParam("name") String name, 
    		                          @PathParam("sitename") String sitename, @FormParam("locations") String locations) throws Exception 
    {
    	String METHOD = "setLocationForSite";
		Log.entry(this, METHOD, name, sitename, locations);
		String[] names = ServiceHelper.convertToRealStringArray(locations);
		RMCmdResult result = sessionMgr.setLocationsForSite(name, sitename, names);
		Log.exit(this, METHOD, result);
		return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }

    /**
     * Reads the details of one backup, looked up by a sequence name derived from the role.
     */
    @GET
    @Path("/{name}/backups/{role}/{backupid}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getBackupDetails(@PathParam("name") String name,
                                   @PathParam("role") String role,
                                   @PathParam("backupid") int backupid) throws CSMException, IOException
    {
    	String METHOD = "getBackupDetails";
    	Log.entry(this, METHOD);
    	// The sequence name is the role, a hyphen, B, then the role without its first character.
    	// For example role H1 gives siteLoc 1 and the sequence H1-B1; role H2 gives H2-B2. The
    	// role needs at least one character.
    	String siteLoc = role.substring(1);
    	StringBuffer sb = new StringBuffer(role);
    	sb.append("-").append("B").append(siteLoc);
    	String sequenceName = sb.toString();
        BackupDetails backupResult = sessionMgr.getBackupDetails(name, sequenceName, backupid); 
        // When the manager finds no backup the method returns null, which JAX-RS sends as a 204
        // reply with no body.
        String jsonResult = null;
        if (backupResult != null)
        {
        	jsonResult = Obj2Json.toJson(backupResult.buildJSONMap()).serialize();
        }
        Log.exit(this, METHOD);
        return jsonResult;
    }

    /**
     * Runs a session command against one backup: the backup ID is wrapped, as a string, in a
     * BackupIdCommandOption that goes to the same runCommand as runSessionCmd.
     */
    @POST
    @Path("/{name}/backups/{role}/{backupid}")
    @Produces(MediaType.APPLICATION_JSON)     
    public String runBackupIDSessionCmd(@Context HttpHeaders headers, @PathParam("name") String name, 
                                        @PathParam("role") String role,
                                        @PathParam("backupid") int backupid,
    		                            @FormParam("cmd") String command) throws IOException 
    {
    	String METHOD = "runBackupIDSessionCmd";
		Log.entry(this, METHOD, name + " " + role + " " + backupid + " " + command);
		Options opt = new BackupIdCommandOption(String.valueOf(backupid));
		CmdResult result = sessionMgr.runCommand(name, command, opt);
		return ServiceHelper.buildResultJSON(result, headers != null ? headers.getAcceptableLanguages() : null);
    }
    
	//helpers
	
	@SuppressWarnings("unchecked")
    private List<Map<String, Object>> buildCopySets(CopysetInfo copysetInfo) throws IOException
	{
		// Converts each CopySet into its own JSON map in list order; shared by getAllCopysets and
		// getSessionCopysetsByDevice.
		List<Map<String, Object>>copysetList = new ArrayList<Map<String, Object>>();
		for(CopySet copySet : copysetInfo.getCopysets()) {
			copysetList.add(copySet.buildJSONMap());		
		}
		return copysetList;
	}
	
	private List<Map<String, Object>> buildTasks(List<ScheduledTaskInfo> tasks)
	{
		// One JSON map per task, in the order the manager listed them.
		List<Map<String, Object>> taskList = new ArrayList<Map<String, Object>>();
		for(ScheduledTaskInfo taskInfo : tasks) {
			taskList.add(taskInfo.buildJSONMap());
		}
		return taskList;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object>[] buildElements(List<Element> elements) throws IOException
	{
		Map<String, Object>[] elementsMap = new HashMap[elements.size()];
		int index = 0;
		for(Element element : elements) {
			elementsMap[index] = element.buildJSONMap();
			index++;
		}
		return elementsMap;
	}
	
	private List<Map<String, Object>> buildSystemRoles(SystemRoleInfo systemRoleInfo) throws IOException
	{
		// Each SystemRole becomes a map with the keys systemname, role and rolenumber; these keys
		// are the reply format clients read.
		List<Map<String, Object>> systemRoleList = new ArrayList<Map<String, Object>>();
		List<SystemRole> systemRoles = systemRoleInfo.getDevices();
		
		for(SystemRole systemRole : systemRoles) {
			Map<String, Object> systemRoleMap = new HashMap<String, Object>();
			
			String systemName = systemRole.getSystemName();
			String role = systemRole.getRole();
			int roleNumber = systemRole.getRoleNumber();
			
			systemRoleMap.put("systemname", systemName);
			systemRoleMap.put("role", role);
			systemRoleMap.put("rolenumber", roleNumber);
		
			systemRoleList.add(systemRoleMap);
			
		}
		return systemRoleList;
	}
	
	private List<Map<String, Object>> buildOptions(OptionsInfo optionsInfo) throws IOException
	{
		List<Map<String, Object>> optionsList = new ArrayList<Map<String, Object>>();
		
		// One map per Options entry, in array order; an empty array gives an empty list.
		Options[] options = optionsInfo.getOptions();
		for(int i=0; i<options.length ; i++) {
			Map<String, Object> optionsMap = options[i].buildJSONMap();
			optionsList.add(optionsMap);
		}
		return optionsList;
	}
	
	/**
	 * Flattens each snapshot into one map combining its master volume, its snapshot volume, its
	 * capacity and its snap group.
	 */
	private List<Map<String, Object>> buildSnapshots(SnapshotInfo snapshotInfo)
	{
		List<Map<String, Object>> xivSnapshotList = new ArrayList<Map<String, Object>>();
		Collection<XIVSnapshot> xivSnapshots = snapshotInfo.getSnapshots();
		
		for(XIVSnapshot xivSnapshot : xivSnapshots) {
			// The master volume uses its own JSON map, while the snapshot volume is spelled out
			// field by field in buildXIVVolume.
			Map<String, Object> elementMap = xivSnapshot.getMasterVolume().buildJSONMap();
			Map<String, Object> xivVolumeMap = buildXIVVolume(xivSnapshot.getSnapshotVolume());
			
			Capacity capacity = xivSnapshot.getSnapshotCapacity();
			String defaultUnits = capacity.getDefaultUnits();
			String specificType = capacity.getSpecificType();
			// Besides the raw value and type, a track count derived from the capacity by
			// CapacityTools is included.
			long trackCnt = CapacityTools.getTracks(capacity);
			String type = capacity.getType().toString();
            long capacityValue = capacity.getValue();
            
            XIVSnapGroup xivSnapGroup = xivSnapshot.getSnapGroup();
            String snapGroupName = xivSnapGroup.getName();
            String deletionPriority = xivSnapGroup.getDeletionPriority().toString();
            Date timestamp = xivSnapGroup.getTimestamp();
            int volumeCnt = xivSnapGroup.getVolumeCount();
            
            // The keys below are the reply format for this endpoint and are written as they
            // appear; renaming any of them changes what clients receive.
            Map<String,Object> xivSnapshotMap = new HashMap<String, Object>();
            xivSnapshotMap.put("mastervolume", elementMap);
            xivSnapshotMap.put("xivvolume", xivVolumeMap);
            xivSnapshotMap.put("defaultunits", defaultUnits);
            xivSnapshotMap.put("specifictype", specificType);
            xivSnapshotMap.put("trackcnt", trackCnt);
            xivSnapshotMap.put("type", type);
            xivSnapshotMap.put("capacity", capacityValue);
            xivSnapshotMap.put("snapgroupname", snapGroupName);
            xivSnapshotMap.put("deletionprioity", deletionPriority);
            xivSnapshotMap.put("timestamp", timestamp);
            xivSnapshotMap.put("volumecnt", volumeCnt);
            
            xivSnapshotList.add(xivSnapshotMap);
		}
		return xivSnapshotList;
	}
	
    /**
     * Copies the string fields of an XIVVolume into a map keyed by lowercase names, one key per
     * getter. Most keys follow the getter name, but getSize is stored as volumesize and
     * getDeletePriority as deletionpriority.
     */
    private Map<String, Object> buildXIVVolume(XIVVolume xivVolume)
    {
    	String capacity = xivVolume.getCapacity();
    	String cgId = xivVolume.getCgId();
    	String cgName = xivVolume.getCgName();
    	String creator = xivVolume.getCreator();
    	String creatorCategory = xivVolume.getCreatorCategory();
    	String deletionPriority = xivVolume.getDeletePriority();
    	String id = xivVolume.getId();
    	String internal = xivVolume.getInternal();
    	String locked = xivVolume.getLocked();
    	String lockedByPool = xivVolume.getLockedByPool();
    	String masterID = xivVolume.getMasterId();
    	String masterName = xivVolume.getMasterName();
    	String mirrrored = xivVolume.getMirrored();
    	String modified = xivVolume.getModified();
    	String msecMcTime = xivVolume.getMsecMctime();
    	String name = xivVolume.getName();
    	String pool = xivVolume.getPool();
    	String poolName = xivVolume.getPoolName();
    	String remoteCopyUID = xivVolume.getRemoteCopyUid();
    	String serial = xivVolume.getSerial();
    	String sgName = xivVolume.getSgName();
    	String sgSnapshotof = xivVolume.getSgSnapshotOf();
    	String shortlivedIo = xivVolume.getShortLivedIo();
    	String volumeSize = xivVolume.getSize();
    	String sizeMib = xivVolume.getSizeMiB();
    	String snapshotof = xivVolume.getSnapshotOf();
    	String snapshotofUid = xivVolume.getSnapshotOfUid();
    	String snapshotSerial = xivVolume.getSnapshotSerial();
    	String snapshotTime = xivVolume.getSnapshotTime();
    	String snapshotTimeOnMaster = xivVolume.getSnapshotTimeOnMaster();
    	String usedCapacity = xivVolume.getUsedCapacity();
    	String usedCapacityMib = xivVolume.getUsedCapacityMiB();
    	String volume = xivVolume.getVolume();
    	String wwn = xivVolume.getWwn();
    	
    	Map<String,Object> xivVolumeMap = new HashMap<String, Object>();
    	xivVolumeMap.put("capacity", capacity);
    	xivVolumeMap.put("cgid", cgId);
    	xivVolumeMap.put("cgname", cgName);
    	xivVolumeMap.put("creator", creator);
    	xivVolumeMap.put("creatorcategory", creatorCategory);
    	xivVolumeMap.put("deletionpriority", deletionPriority);
    	xivVolumeMap.put("id", id);
    	xivVolumeMap.put("internal", internal);
    	xivVolumeMap.put("locked", locked);
    	xivVolumeMap.put("lockedbypool", lockedByPool);
    	xivVolumeMap.put("masterid", masterID);
    	xivVolumeMap.put("mastername", masterName);
    	xivVolumeMap.put("mirrrored", mirrrored);
    	xivVolumeMap.put("modified", modified);
    	xivVolumeMap.put("msecmctime", msecMcTime);
    	xivVolumeMap.put("name", name);
    	xivVolumeMap.put("pool", pool);
    	xivVolumeMap.put("poolname", poolName);
    	xivVolumeMap.put("remotecopyuid", remoteCopyUID);
    	xivVolumeMap.put("serial", serial);
    	xivVolumeMap.put("sgname", sgName);
    	xivVolumeMap.put("sgsnapshotof", sgSnapshotof);
    	xivVolumeMap.put("shortlivedio", shortlivedIo);
    	xivVolumeMap.put("volumesize", volumeSize);
    	xivVolumeMap.put("sizemib", sizeMib);
    	xivVolumeMap.put("snapshotof", snapshotof);
    	xivVolumeMap.put("snapshotofuid", snapshotofUid);
    	xivVolumeMap.put("snapshotserial", snapshotSerial);
    	xivVolumeMap.put("snapshottime", snapshotTime);
    	xivVolumeMap.put("snapshottimeonmaster", snapshotTimeOnMaster);
    	xivVolumeMap.put("usedcapacity", usedCapacity);
    	xivVolumeMap.put("usedcapacitymib", usedCapacityMib);
    	xivVolumeMap.put("volume", volume);
    	xivVolumeMap.put("wwn", wwn);
    	
    	return xivVolumeMap;
    }
    
    /**
     * Builds the sequence details map: the session and sequence names, then fields chosen by the
     * concrete type of seq. sequenceSpecificType tells the client which set it got: 1 for GMESS, 2
     * for MMSVC, 3 for GMSVC and 4 for XIV. Any other type gets no code, only a results map.
     */
    private Map<String , Object> buildSequenceSpecifics(String sessionName, String sequenceName, SequenceSpecifics seq) throws IOException{
        HashMap<String, Object> map = new HashMap<String, Object>();

    	map.put("sessionname", sessionName);
        map.put("sequencename", sequenceName);
                
        if (seq instanceof GMESSSequenceSpecifics)
        {
            GMESSSequenceSpecifics gmESS = (GMESSSequenceSpecifics)seq;
            // getSequenceSpecifics only calls this method when this value is not null, so the
            // getters below can read it directly.
            QueryAsyncMasterStatusResult result = gmESS.getGMSpecifics();
                    
        	int AsyncPPRCState = result.getAsyncPPRCState();
        	int CGIntervalTime = result.getConsistencyGroupIntervalTime();
        	Long currentRPO = result.getCurrentRPO();
        	Long currentTime = result.getCurrentTime();
        	int fatalReasonCode = result.getFatalReasonCode();
        	Long formationTimeLastSuccessfulCG = result.getFormationTimeForLastSuccessfulCG();
        	String masterEssname = result.getMasterEssName();
        	int masterLss = result.getMasterLss();
        	int masterSsid =result.getMasterSsid();
        	int numberofSucessfulCGs = result.getNumberOfSuccessfulCGs();
        	int numberofUnsuccessfulAttempts = result.getNumberOfUnsuccessfulAttempts();
        	int numberOfUnsuccessfulCGs = result.getNumberOfUnsuccessfulCGs();
        	int queryTimeIntervalSecs = result.getQueryTimeIntervalSecs();
        	int sessionNumber = result.getSessionNumber();
        	int totalNumberOfSuccessfulConsistencyGroups = result.getTotalNumberOfSuccessfulConsistencyGroups();
        	int totalNumberOfUnsuccessfulConsistencyGroups = result.getTotalNumberOfUnsuccessfulConsistencyGroups();

            // Long values such as currentRPO are stored as objects and may be null in the map; the
            // int values are boxed.
            map.put("sequenceSpecificType", 1);
            map.put("asyncpprcstate", AsyncPPRCState);
        	map.put("cgintervaltime", CGIntervalTime);
        	map.put("currentRPO", currentRPO);
        	map.put("currenttime", currentTime);
        	map.put("fatalreasoncode", fatalReasonCode);
        	map.put("formationtimelastsuccessfulcg", formationTimeLastSuccessfulCG);
        	map.put("masteressname", masterEssname);
        	map.put("masterLss", masterLss);
        	map.put("masterSsid", masterSsid);
        	map.put("numberofSucessfulcgs", numberofSucessfulCGs);
        	map.put("numberofunsuccessfulattempts", numberofUnsuccessfulAttempts);
        	map.put("numberofunsuccessfulcgs", numberOfUnsuccessfulCGs);
        	map.put("querytimeintervalsecs", queryTimeIntervalSecs);
        	map.put("sessionnumber", sessionNumber);
        	map.put("maxCGDrainTime", result.getMaxCGDrainTime());
        	map.put("maxCoordTime", result.getMaxCoordTime());
        	map.put("subordinateArrayString", result.getSubordinateArrayString());
        	map.put("successfulPercentage", result.getSuccessfulPercentage());
        	map.put("totalNumberOfSuccessfulConsistencyGroups", totalNumberOfSuccessfulConsistencyGroups);
        	map.put("totalNumberOfUnsuccessfulConsistencyGroups", totalNumberOfUnsuccessfulConsistencyGroups);
           
        }

        else if (seq instanceof MMSVCSequenceSpecifics || seq instanceof GMSVCSequenceSpecifics )
            {
            // Every match of this branch is cast to MMSVCSequenceSpecifics, so a
            // GMSVCSequenceSpecifics is expected to be one for the cast to succeed.
            MMSVCSequenceSpecifics mmSVC = (MMSVCSequenceSpecifics)seq;
            
      		String clusters[] = mmSVC.getClusters();
    		// The list starts with a space, each cluster adds itself and a comma, and the last
    		// character is then cut. For example A and B build " A,B," and end as " A,B"; an empty
    		// array leaves " " and ends as an empty string.
    		String listOfClusters = " ";
    		for(String cluster : clusters) {
    			listOfClusters = listOfClusters + cluster + ",";
    		}
    		listOfClusters = listOfClusters.substring(0, listOfClusters.length() - 1);
    		
      		String tgtClusters[] = mmSVC.getTgtClusters();
    		String listOfTgtClusters = " ";
    		for(String cluster : tgtClusters) {
    			listOfTgtClusters = listOfTgtClusters + cluster + ",";
    		}
    		listOfTgtClusters = listOfTgtClusters.substring(0, listOfTgtClusters.length() - 1);
    		
            String ioGroup = mmSVC.getSrcIoGroup();
            String type = mmSVC.getTypeStr(mmSVC.getType());
            
            map.put("iogroup", ioGroup);
            map.put("type", type);
            map.put("clusters", listOfClusters);
            map.put("tgtclusters", listOfTgtClusters);


        	// The GM variant adds its query interval and exposure time and takes code 3; the plain
        	// MM variant takes code 2.
        	if (seq instanceof GMSVCSequenceSpecifics)
        	{
                GMSVCSequenceSpecifics gmsvc = (GMSVCSequenceSpecifics)mmSVC;
                Long expTime = gmsvc.getExposureTime();
                
                map.put("queryInterval", gmsvc.getQueryInterval());
                map.put("exposureTime", expTime);
                map.put("sequenceSpecificType", 3);
            }
        	else {
                map.put("sequenceSpecificType", 2);
        	}
            
            }
            
          else if (seq instanceof XIVSequenceSpecifics) {
        	// XIV details hold a box ID and a pool map for each of H1 and H2, with the pools using
        	// their own JSON maps.
        	XIVSequenceSpecifics xiv = (XIVSequenceSpecifics)seq;
            String h1BoxID = xiv.getH1BoxID();
            Map<String, Object> h1Pool = xiv.getH1Pool().buildJSONMap();
             
            String h2BoxID = xiv.getH2BoxID();
            Map<String, Object> h2Pool = xiv.getH2Pool().buildJSONMap();
                
            map.put("sequenceSpecificType", 4);
                
            map.put("h1boxid", h1BoxID);
            map.put("h1pool", h1Pool);
            map.put("h2boxid", h2BoxID);
            map.put("h2pool", h2Pool);
        }
        else {
        	// For any other type the specifics object is rendered through
        	// ServiceHelper.buildResultMap and nested under results.
        	Map<String, Object> resultMap = ServiceHelper.buildResultMap(seq);
        	map.put("results", resultMap);
        }
        
        return map;
    	
    }
    
    /**
     * Maps a snap group command name to its options object and wraps everything into the context
     * that both the check and the run endpoints send to the manager.
     */
    private SnapGroupCommandContext getSnapGroupOptions(String sessionName, String commandName,
                                                        String[] snapGroupNames, String options)
        throws IllegalArgumentException
    {
        CommandSnapGroupOptions o;
        
        // Names are matched exactly and case-sensitively with equals, so delete or DELETE matches
        // nothing and ends with null options.
        if (commandName.equals("Delete")) {
            o = new DeleteOptions();
        }
        else if (commandName.equals("Disband")) {
            o = new DisbandOptions();
        }
        else if (commandName.equals("Duplicate")) {
            o = new DuplicateOptions();
        }
        else if (commandName.equals("Lock")) {
            o = new LockOptions();
        }
        else if (commandName.equals("Unlock")) {
            o = new UnlockOptions();
        }
        else if (commandName.equals("Overwrite")) {
            o = new OverwriteOptions();
        }
        else if (commandName.equals("Rename")) {
            // Rename and Restore take the raw options string as given; the other named commands
            // ignore it.
            o = new RenameOptions(options);
        }
        else if (commandName.equals("Restore")) {
            o = new RestoreOptions(options);
        }
        else if (commandName.equals("Set Priority")) {
            // For Set Priority the options string must be a decimal integer, for example "3",
            // which becomes XIVDeletionPriority.fromInt(3). A non-numeric value throws
            // NumberFormatException, which is an IllegalArgumentException and so matches the
            // throws clause.
            o = new ChangePriorityOptions(XIVDeletionPriority.fromInt(Integer.parseInt(options)));
        }
        else {
            // An unknown command still yields a context, with null options, so the manager rather
            // than this method decides how to treat it.
            o = null;
        }
        
        return new SnapGroupCommandContext(sessionName, commandName, snapGroupNames, o);
    }
    
}
