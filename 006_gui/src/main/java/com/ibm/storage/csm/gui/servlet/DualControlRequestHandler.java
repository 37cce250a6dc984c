/*
 * Serves the GUI's dual control requests: listing pending events, turning dual control on or off,
 * approving or rejecting one event, and counting pending events. Most handlers fetch the user
 * manager for the session's user from ConnectionFactory, make one call on it, and wrap the outcome
 * as JSON. Queries go through prepareRequestResult and commands through prepareCmdResult. Approval
 * is the exception: it is handed to system.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;

import java.util.Hashtable;
import java.util.Map;

/**
 * The class handles the requests regarding DualControl.
 *
 */

public class DualControlRequestHandler extends AbstractRequestHandler {

	/**
	 * Name of the parameter with specify if the Dual Control should be enable
	 */
	final static String IS_DUAL_CONTROL_ENABLED_PARAM = "isEnabled";

	/**
	 * Name of the parameter with the ID of the Dual Control Event
	 */
	final static String ID_DUAL_CONTROL_EVENT_PARAM = "id";

	/**
	 * Name of the parameter with specify the reason for the Dual Control
	 * rejection
	 */
	final static String ID_DUAL_CONTROL_REJECT_REASON = "rejectReason";

	/**
	 * Query the list of dual control requests
	 */
	public String dualControl(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {

		JSONObject data;
		data = new JSONObject();
		UserMgrInterface userMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getUserMgr();

		DualControlEventInfo dualControl = userMgr.getDCRequests();

		JSONArray dualControlEvents = new JSONArray();

		// Each event goes from buildJSONMap through Obj2Json to a string, and is then parsed back.
		// The array therefore holds JSONObject nodes, not escaped strings.
		for (DualControlEvent dc : dualControl.getEvents()) {
			dualControlEvents.add(JSONObject.parse(Obj2Json.toJson(
					dc.buildJSONMap()).serialize()));
		}

		data.put("dualControlEvents", dualControlEvents);

		String resp = prepareRequestResult(clientProc, data);
		return resp;
	}

	/**
	 * Enable or disable dual control
	 */
	public String enableDualControl(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {

		// Boolean.parseBoolean gives false for null or any text other than a case-insensitive
		// "true". So an absent or malformed flag turns dual control off.
		boolean enable = Boolean.parseBoolean(getArg(parms,
				IS_DUAL_CONTROL_ENABLED_PARAM));
		UserMgrInterface userMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getUserMgr();

		CmdResult results = userMgr.setDualControl(enable);

		// The single row holds the inserts of this one command result. The sized row allocated
		// here is then replaced by the result's own array.
		String insertsCmdResult[][] = new String[1][results.getInserts().length];
		insertsCmdResult[0] = results.getInserts();

		JSONObject cmdRequest = new JSONObject();
		// The state is read back after the set call, so the reply reflects the server's actual
		// setting rather than the requested value.
		cmdRequest.put("isDualControlEnabled",
				userMgr.isDualControlEnabled() ? true : false);

		String resp = prepareCmdResult(clientProc, insertsCmdResult,
				cmdRequest, results);

		return resp;
	}

	/**
	 * Approve Dual Control event
	 */
	public String approveDualControlEvent(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {

		// A non-numeric id makes parseInt throw NumberFormatException, which leaves the method
		// through its throws clause.
		int idEvent = Integer.parseInt(getArg(parms, ID_DUAL_CONTROL_EVENT_PARAM));

		return system.approveDualControl(clientProc, idEvent);
	}
	/**
	 * Reject Dual Control event
	 */
	public String rejectDualControlEvent(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {

		UserMgrInterface userMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getUserMgr();

		int idEvent = Integer.parseInt(getArg(parms, ID_DUAL_CONTROL_EVENT_PARAM));

		String rejectReason = getArg(parms,ID_DUAL_CONTROL_REJECT_REASON);


		// A missing reason is sent as an empty string rather than null.
		CmdResult results = userMgr.rejectDCRequest(idEvent, rejectReason!= null ? rejectReason : "");					


		// As in enableDualControl, one row carries the result's inserts for the message text.
		String insertsCmdResult[][] = new String[1][results.getInserts().length];
		insertsCmdResult[0] = results.getInserts();

		String resp = prepareCmdResult(clientProc, insertsCmdResult,
				results);

		return resp;
	}

	/**
	 * Returns the number of the DUAL Control Notifications
	 */
	public String getNumOfDCNotification(Map<String, String[]> parms,
			String additionalArgs, ClientProcessor clientProc,
			Hashtable<String, String> inserts) throws Exception {
		JSONObject data;
		data = new JSONObject();
		int numOfDCNotifications = 0;
		UserMgrInterface userMgr = ConnectionFactory.getClient(
				clientProc.getUsername()).getUserMgr();

		// The count comes from the same event array that dualControl lists, so the two agree. No
		// pending events gives 0.
		numOfDCNotifications = userMgr.getDCRequests().getEvents().length;

		data.put("numOfDCNotifications", numOfDCNotifications);

		String resp = prepareRequestResult(clientProc, data);

		return resp;
	}



}
