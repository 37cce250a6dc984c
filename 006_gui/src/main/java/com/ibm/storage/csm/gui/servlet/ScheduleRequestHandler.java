/*
 * Serves the scheduled-task pages of the GUI. Each public method reads request parameters, gets
 * the session manager for the user that the ClientProcessor reports through ConnectionFactory, and
 * hands the outcome to prepareCmdResult or prepareRequestResult from the parent handler. Create
 * and modify build a TaskSchedule from a JSON schedule and ScheduledActionOption objects from a
 * URL-encoded JSON array of actions. The batch commands split comma-separated ids and names and
 * call the manager once per id. The page sends and receives times as epoch milliseconds under
 * timeUTC, while schedules hold a local timeOfDay, and addLocalTime and addUTCTime convert between
 * the two in the server's default time zone.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.BackupInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledActionOptionFactory;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.common.schedule.TaskScheduleFactory;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.system.Session;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class ScheduleRequestHandler extends AbstractRequestHandler {
	/**
	 * Request parameter name read by getScheduledTaskById.
	 */
	private static final String TASK_ID = "taskId";

	/**
	 * Creates one task. runTaskOnSuccess and runTaskOnFailure must parse as integers and actions
	 * must be a URL-encoded JSON array, or parsing throws before anything reaches the manager. The
	 * checkbox value counts as true only for the text true, ignoring case.
	 */
	public String createScheduledTask(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String taskDescriptionTextbox = getArg(parms,
				"taskDescriptionTextbox");
		String taskNameTextbox = getArg(parms, "taskNameTextbox");
		int runOnSuccess = Integer.parseInt(getArg(parms,
				"runTaskOnSuccess"));
		int runOnFailure = Integer.parseInt(getArg(parms,
				"runTaskOnFailure"));
		boolean logOnFailure = Boolean.parseBoolean(getArg(parms,
				"createPEPackageCheckbox"));

		// The actions parameter arrives percent-encoded, so it is decoded as UTF-8 before parsing;
		// a literal plus sign in it becomes a space.
		String urlDecodedActions = URLDecoder.decode(getArg(parms, "actions"),"UTF-8");
		JSONArray jsonActions = JSONArray.parse(urlDecodedActions);
		ScheduledActionOption[] actions = new ScheduledActionOption[jsonActions.size()];
		
		JSONObject json = JSONObject.parse(getArg(parms, "json"));
		// Must run before buildFromJSON, because it replaces the page's timeUTC millisecond value
		// with the timeOfDay object the schedule is built from.
		addLocalTime(json);
		TaskSchedule taskSchedule = TaskScheduleFactory.buildFromJSON(json);

		// Each action object needs actionTypeValue and session keys; a missing key gives null and
		// the toString call throws. The whole object is also passed as the option text, and the
		// array keeps the page's order.
		for (int i = 0; i < jsonActions.size(); i++) {
			JSONObject jsonAction = (JSONObject) jsonActions.get(i);
			String actionType = jsonAction.get("actionTypeValue").toString();
			String sessionName = jsonAction.get("session").toString();

			ScheduledActionOption action = ScheduledActionOptionFactory
					.createActionOption(actionType, sessionName,jsonAction.toString());

			actions[i] = action;
		}
		SessionMgrInterface sessMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getSessionMgr();
		ScheduledTaskInfo info = sessMgr.createTask(taskNameTextbox,
				taskDescriptionTextbox, taskSchedule, logOnFailure, 0,
				runOnSuccess, runOnFailure, actions);
		
		// A single row holding the task name, passed to prepareCmdResult along with the result.
		String[][] taskNames = new String[1][1];
		taskNames[0][0] = taskNameTextbox;

		return prepareCmdResult(clientProc, taskNames, info);
	}

	/**
	 * Pauses each listed task. taskIDs and taskNames are parallel comma-separated lists, so ids[i]
	 * pairs with names[i]. names needs at least as many entries as ids or the loop throws, and an
	 * id that is not an integer also throws, after the earlier ids have already been paused.
	 */
	public String disableScheduledTask(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String taskIDs = getArg(parms, "taskIDs");
		String[] ids = taskIDs.split(",");
		String taskNamesString = getArg(parms, "taskNames");
		String[] names = taskNamesString.split(",");
		SessionMgrInterface sessMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getSessionMgr();
		String[][] taskNames = new String[ids.length][1];
		CmdResult[] results = new CmdResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Each call's result is stored at the same index as its name, so the combined reply
			// lines up.
			results[i] = sessMgr.pauseTask(Integer.parseInt(ids[i]));
			taskNames[i][0] = names[i];
		}
		return prepareCmdResult(clientProc, taskNames, results);
	}

	/**
	 * Resumes each listed task; the same parallel-list rules apply as for disableScheduledTask.
	 */
	public String enableScheduledTask(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String taskIDs = getArg(parms, "taskIDs");
		String[] ids = taskIDs.split(",");
		String taskNamesString = getArg(parms, "taskNames");
		String[] names = taskNamesString.split(",");
		Date startAt = null;
		// startAt is optional epoch milliseconds. When it is missing or empty the date stays null,
		// and the one date is passed for every task in the list.
		if (getArg(parms, "startAt") != null && !getArg(parms, "startAt").equals("")) {
			startAt = new Date(Long.parseLong(getArg(parms, "startAt")));
		}
		SessionMgrInterface sessMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getSessionMgr();
		String[][] taskNames = new String[ids.length][1];
		CmdResult[] results = new CmdResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			results[i] = sessMgr.startTask(Integer.parseInt(ids[i]), startAt);
			taskNames[i][0] = names[i];
		}

		return prepareCmdResult(clientProc, taskNames, results);
	}

	/**
	 * Parses its input the same way as createScheduledTask, but sends the change for the existing
	 * task whose integer id is taskID.
	 */
	public String modifyScheduledTask(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String taskID = getArg(parms, "taskID");
		String taskDescriptionTextbox = getArg(parms, "taskDescriptionTextbox");
		String taskNameTextbox = getArg(parms, "taskNameTextbox");
		int runOnSuccess = Integer.parseInt(getArg(parms,
				"runTaskOnSuccess"));
		int runOnFailure = Integer.parseInt(getArg(parms,
				"runTaskOnFailure"));
		boolean logOnFailure = Boolean.parseBoolean(getArg(parms,
				"createPEPackageCheckbox"));

		String urlDecodedActions = URLDecoder.decode(getArg(parms,"actions"),"UTF-8");
		JSONArray jsonActions =  JSONArray.parse(urlDecodedActions);
		ScheduledActionOption[] actions = new ScheduledActionOption[jsonActions.size()];
		JSONObject json = JSONObject.parse(getArg(parms, "json"));
		
		addLocalTime(json);
		TaskSchedule taskSchedule = TaskScheduleFactory.buildFromJSON(json);
		
		for (int i = 0; i < jsonActions.size(); i++) {
			JSONObject jsonAction = (JSONObject) jsonActions.get(i);
			String actionType = jsonAction.get("actionTypeValue").toString();
			String sessionName = jsonAction.get("session").toString();

			ScheduledActionOption action = ScheduledActionOptionFactory
					.createActionOption(actionType, sessionName,jsonAction.toString());

			actions[i] = action;
		}
		SessionMgrInterface sessMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getSessionMgr();
		ScheduledTaskInfo info = sessMgr.modifyTask(Integer.parseInt(taskID),
				taskNameTextbox, taskDescriptionTextbox, taskSchedule,
				logOnFailure, runOnSuccess, runOnFailure, actions);
		
		String[][] taskNames = new String[1][1];
		taskNames[0][0] = taskNameTextbox;

		return prepareCmdResult(clientProc, taskNames, info);
	}

	/**
	 * Deletes each listed task with one manager call per id, under the same parallel-list rules.
	 */
	public String removeScheduledTask(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String taskIDs = getArg(parms, "taskIDs");
		String[] ids = taskIDs.split(",");
		String taskNamesString = getArg(parms, "taskNames");
		String[] names = taskNamesString.split(",");
		SessionMgrInterface sessMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getSessionMgr();
		String[][] taskNames = new String[ids.length][1];
		CmdResult[] results = new CmdResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			results[i] = sessMgr.removeTask(Integer.parseInt(ids[i]));
			taskNames[i][0] = names[i];
		}

		return prepareCmdResult(clientProc, taskNames, results);
	}

	/**
	 * Starts each listed task at once through runTaskNow, under the same parallel-list rules.
	 */
	public String runScheduledTask(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String taskIDs = getArg(parms, "taskIDs");
		String[] ids = taskIDs.split(",");
		String taskNamesString = getArg(parms, "taskNames");
		String[] names = taskNamesString.split(",");
		SessionMgrInterface sessMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getSessionMgr();
		String[][] taskNames = new String[ids.length][1];
		CmdResult[] results = new CmdResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			results[i] = sessMgr.runTaskNow(Integer.parseInt(ids[i]));
			taskNames[i][0] = names[i];
		}
		return prepareCmdResult(clientProc, taskNames, results);
	}

	/**
	 * Lists all sessions, the flash copy sessions and all scheduled tasks
	 * with their actions.
	 */
	public String scheduledTasks(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		// build the JSONObject
		JSONObject data = new JSONObject();
		// scheduleManager
		JSONObject scheduleManager = new JSONObject();
		data.put("scheduleManager", scheduleManager);
		// sessionManager
		JSONObject sessionManager = new JSONObject();
		data.put("sessionManager", sessionManager);
		JSONArray sessions = new JSONArray();
		sessionManager.put("sessions", sessions);
		JSONArray flashSessions = new JSONArray();
		sessionManager.put("flashSessions", flashSessions);
		// A session whose type is FC, or whose specific type ends in Practice, is added to
		// flashSessions as well as to sessions; both arrays hold the same JSONObject instance.
		for (Session session : system.getAllSessions()) {
			JSONObject jsonSession = JSONObject.parse(session
					.toJson());
			if (session.getSessionType().equals("FC")
					|| session.getSessionSpecificType().endsWith("Practice")) {
				flashSessions.add(jsonSession);
			}

			sessions.add(jsonSession);
		}
		JSONArray scheduledTasks = new JSONArray();
		scheduleManager.put("tasks", scheduledTasks);

		InternalClient client = ConnectionFactory.getClient(clientProc
				.getUsername());
		SessionMgrInterface sessMgr = client.getSessionMgr();
		// Each task's JSON entry is appended to tasks before it is filled. Its nested actions and
		// affectedSessions arrays are also attached first and filled later, which works because
		// the objects are shared by reference.
		for (ScheduledTaskInfo itTask : sessMgr.getTasks()) {
			JSONObject scheduledTaskInfo = new JSONObject();
			JSONArray actions = new JSONArray();
			JSONArray affectedSessions = new JSONArray();
			scheduledTasks.add(scheduledTaskInfo);

			// copy all standard ScheduledTaskInfo object into json
			scheduledTaskInfo.put("id", itTask.getId());
			scheduledTaskInfo.put("name", itTask.getName());
			scheduledTaskInfo.put("description", itTask.getDescription());
			scheduledTaskInfo.put("createPEPackage", itTask.isLogOnFailure());
			// The schedule is sent as a JSON string rather than a nested object, with timeUTC
			// added by addUTCTime.
			scheduledTaskInfo.put("taskSchedule", addUTCTime(itTask.getSchedule()));
			scheduledTaskInfo.put("affectedSessions", affectedSessions);
			for (String itSess : itTask.getAffectedSessions()) {
				affectedSessions.add(itSess);
			}
			// Only the key of the newest message, the last list element, is sent; a task with no
			// messages gives an empty string.
			scheduledTaskInfo.put(
					"lastMsg",
					itTask.getMessages().size() == 0 ? "" : itTask
							.getMessages()
							.get(itTask.getMessages().size() - 1).getMsgKey());
			// Dates go out as epoch milliseconds, or as an empty string when the date is null.
			scheduledTaskInfo.put("lastRan", toUTC(itTask.getLastRan()));
			scheduledTaskInfo.put("isRunning", itTask.isRunning());
			scheduledTaskInfo.put("isEnabled", itTask.isEnabled());
			scheduledTaskInfo
					.put("isPendingApproval", itTask.isPendingApproval());
			scheduledTaskInfo.put("nextRun", toUTC(itTask.getNextRun()));
			scheduledTaskInfo.put("actions", actions);
			scheduledTaskInfo.put("runTaskOnSuccess", itTask.getRunTaskOnSuccess());
			scheduledTaskInfo.put("runTaskOnFailure", itTask.getRunTaskOnFailure());

			for (ScheduledActionOption itAction : itTask.getActions()) {
				JSONObject action = new JSONObject();
				action.put("type", itAction.getType());
				action.put("session", itAction.getSessionName());
				action.put("options", itAction.getOptionsForDB());
				// sessionType comes from the session whose name matches the action's. With no
				// match the key is left out, and a later match overwrites an earlier one.
				for(Session session: system.getAllSessions()) {
					if(session.getSessionName().equals(itAction.getSessionName())) {
						action.put("sessionType", session.getSessionType());
					}
				}
				actions.add(action);
			}
		}

		return prepareRequestResult(clientProc, data);
	}
	
	/**
	 * Lists the backup tasks recorded for one session, read from that session's state manager
	 * rather than through the client connection. Every backup's tasks are flattened into one
	 * array. Without a session parameter the reply is an empty object.
	 */
	public String getScheduledTasksBySession(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String sessionName = getArg(parms, "session");
		JSONObject result = new JSONObject();
		if (sessionName != null) {
			Session sess = system.getSession(sessionName);
			StateMgr sm = CSM.getCSM().getSessionManager()
					.getSessionStateMgr(sess.getSessionName());
			JSONArray scheduledTasks = new JSONArray();
			for (BackupInfo backup : sm.getBackupInfo()) {
				for (ScheduledTaskInfo taskInfo : backup.getBackupTasks()) {
					JSONObject taskJSON = new JSONObject();
					taskJSON.put("name", taskInfo.getName());
					taskJSON.put("description", taskInfo.getDescription());
					taskJSON.put("scheduled", addUTCTime(taskInfo.getSchedule()));  // schedule including its time of day as a UTC timestamp
					taskJSON.put("runTaskOnSuccess", taskInfo.getRunTaskOnSuccess());
					taskJSON.put("runTaskOnFailure", taskInfo.getRunTaskOnFailure());
					scheduledTasks.add(taskJSON);
				}
			}
			result.put("scheduledTasks", scheduledTasks);
		}
		return prepareRequestResult(clientProc, result);
	}
	
	/**
	 * Returns one task as the JSON map the task builds itself, plus an actions array laid out as
	 * in scheduledTasks. A missing taskId yields an empty object.
	 */
	public String getScheduledTaskById(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		String taskId = getArg(parms,TASK_ID);
		JSONObject result = new JSONObject();
		JSONArray actions = new JSONArray();
		if (taskId != null) {
			SessionMgrInterface sessMgr = ConnectionFactory.getClient(
					clientProc.getUsername()).getSessionMgr();
			ScheduledTaskInfo task = sessMgr.getTask(Integer.parseInt(taskId));
			// The task's JSON map is serialized and parsed back to get a JSONObject. The actions
			// key is put afterwards, so it replaces any actions entry the map held.
			result = JSONObject.parse(Obj2Json.toJson(task.buildJSONMap()).serialize());				
			for (ScheduledActionOption itAction : task.getActions()) {
				JSONObject action = new JSONObject();
				action.put("type", itAction.getType());
				action.put("session", itAction.getSessionName());
				action.put("options", itAction.getOptionsForDB());
				for(Session session: system.getAllSessions()) {
					if(session.getSessionName().equals(itAction.getSessionName())) {
						action.put("sessionType", session.getSessionType());
					}
				}
				actions.add(action);
			}
			result.put("actions", actions);
		}
		return prepareRequestResult(clientProc, result);
	}

	/**
	 * Turns the page's timeUTC milliseconds into hour, minute and second in the server's default
	 * time zone, with nano fixed at zero, then removes timeUTC. For example, timeUTC 3600000 is
	 * 01:00 UTC, which on a server at UTC+2 gives hour 3, minute 0, second 0. Without timeUTC the
	 * object is left unchanged.
	 */
	private void addLocalTime(JSONObject json) {
		if(json.get("timeUTC")!=null)
		{
			JSONObject timeOfDay = new JSONObject();
			Date date = new Date(Long.parseLong(json.get("timeUTC").toString()));
			// convert to local time.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			timeOfDay.put("hour",new Long(calendar.get(Calendar.HOUR_OF_DAY)));
			timeOfDay.put("minute",new Long(calendar.get(Calendar.MINUTE)));
			timeOfDay.put("second",new Long(calendar.get(Calendar.SECOND)));
			timeOfDay.put("nano",new Long(0));
			json.put("timeOfDay",timeOfDay);
			json.remove("timeUTC");
		}
	}

	/**
	 * Reverses addLocalTime for display. The stored local time of day is set on the current date
	 * in the default time zone, and its epoch milliseconds are added as timeUTC. On a server at
	 * UTC+2, a timeOfDay of 3:00:00 gives today's 01:00 UTC. A schedule without timeOfDay is
	 * returned with no timeUTC.
	 */
	private String addUTCTime(TaskSchedule schedule) throws IOException {
	    JSONObject s = JSONObject.parse(schedule.toJSON());

		// Add the local time of day as a UTC timestamp
		final Calendar calendar = Calendar.getInstance();
	    JSONObject timeOfDay = (JSONObject)s.get("timeOfDay");
	    if (timeOfDay != null) {
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeOfDay.get("hour").toString()));
			calendar.set(Calendar.MINUTE, Integer.parseInt(timeOfDay.get("minute").toString()));
			calendar.set(Calendar.SECOND, Integer.parseInt(timeOfDay.get("second").toString()));
			s.put("timeUTC", calendar.getTime().getTime());
	    }
		return s.toString();
	}

	/**
	 * Null becomes an empty string, so the JSON field is always present.
	 */
	private Object toUTC(Date date) {
		return date == null ? "" : date.getTime();    // Date internally keeps time in UTC
	}

}
