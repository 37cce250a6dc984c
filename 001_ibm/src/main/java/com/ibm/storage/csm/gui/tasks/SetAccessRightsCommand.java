/*
 * Assigns one access level to each given user through the user manager. For each user it builds a
 * group principal or a plain principal; for the operator level it also scopes the role to all
 * sessions or to the listed ones. Each user's setRole call yields a sub-result, and these are
 * sorted by result type into successes, warnings and errors. One summary result is added, with
 * errors taking precedence over warnings. The output becomes an XML summary element with the three
 * counts, followed by the error messages and then the warning messages in the requesting user's
 * locale, and a CSMException is recorded instead.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.Session;
import com.ibm.storage.csm.system.User;

import java.util.ArrayList;
import java.util.Iterator;

public class SetAccessRightsCommand extends Command {
	private User[] users = null;
	private Session[] sessions = null;
	/**
	 * Compared case-insensitively against the four level names Administrator, Operator, Monitor
	 * and UserAdministrator.
	 */
	private String accessLevel = null;

	private static final String NEW_LINE = System.getProperty("line.separator");
	
	/**
	 * Only the exact string "true" selects all sessions; any other value, including null, scopes
	 * operators to the sessions array.
	 */
	private String allSessionsSelected = null;
	
	public SetAccessRightsCommand(User[] userArray, Session[] sessionArray, String level, String _allSessionsSelected) {
		this.users = userArray;
		this.sessions = sessionArray;
		this.accessLevel = level;
		this.allSessionsSelected = _allSessionsSelected;
	}

	public SetAccessRightsCommand(User user, Session[] sessionArray, String level, String _allSessionsSelected) {
		this.users = new User[]{user};
		this.sessions = sessionArray;
		this.accessLevel = level;
		this.allSessionsSelected = _allSessionsSelected;
	}
	
	public void doWork() {
		InternalClient client = getClient();
		// With no users, a single result carrying a fixed message key is added and no output is
		// set.
		if(users.length == 0){
			CmdResult result = new CmdResult();
			result.setMsgKey("IWNG6002E");
			super.addResult(result);
			return;
		}
		try{
			logger.entry("SetAccessRightsCommand");
			UserMgrInterface userMgr = client.getUserMgr();
			// One slot per user, indexed in the same order as users.
			CmdResult[] subResults = new CmdResult[users.length];
			
			for(int i=0; i<users.length; i++){
				logger.debug("SetAccessRightsCommand","Setting access rights for user " + users[i].getName());
				// Sized to the session list for every user, but filled only in the session-scoped
				// operator case.
				String[] sessPerms = new String[sessions.length];
				CSMPrincipal prin;
				// Classifications other than 0 and 2 get a group principal and 0 and 2 get a plain
				// principal; apart from that, the two branches make the same role calls.
				if (users[i].getClassification() != 0 && users[i].getClassification() != 2) {
					prin = new CSMGroupPrincipal(users[i].getName());
					if (accessLevel.equalsIgnoreCase("Administrator")){
						subResults[i] = userMgr.setRole(prin, new Administrator());}
					else if(accessLevel.equalsIgnoreCase("Operator")){
						// The configuration flag defaults to true; when it is false, the operator
						// role gets null actions instead of the default action list.
						boolean newDefaultOperatorActions = CSMConfiguration.get("com.ibm.csm.new.operator.actions", true);
						String[] operatorActions = SessionPermission.NEW_OPERATOR_DEFAULT_ACTIONS;
						if(!newDefaultOperatorActions){
							operatorActions = null;
						}

						if(allSessionsSelected != null && allSessionsSelected.equals("true")) {
							subResults[i] = userMgr.setRole(prin, new SessionOperator(true, operatorActions));
						}
						else {
							// Session names are copied in array order, so sessPerms matches
							// sessions one to one.
							for(int j=0; j < sessions.length; j++){
								sessPerms[j]= sessions[j].getSessionName();
								logger.debug("SetAccessRightsCommand","Adding session " + sessions[j].getSessionName());
							}
							subResults[i] = userMgr.setRole(prin, new SessionOperator(sessPerms, operatorActions));
						}
					}
					else if(accessLevel.equalsIgnoreCase("Monitor")){
						subResults[i] = userMgr.setRole(prin, new Monitor());}
					else if(accessLevel.equalsIgnoreCase("UserAdministrator")){
						subResults[i] = userMgr.setRole(prin, new UserAdministrator());}
				}
				else {
					prin = new CSMPrincipal(users[i].getName());
					if (accessLevel.equalsIgnoreCase("Administrator")){
						subResults[i] = userMgr.setRole(prin, new Administrator());}
					else if(accessLevel.equalsIgnoreCase("Operator")){
						boolean newDefaultOperatorActions = CSMConfiguration.get("com.ibm.csm.new.operator.actions", true);
						String[] operatorActions = SessionPermission.NEW_OPERATOR_DEFAULT_ACTIONS;
						if(!newDefaultOperatorActions){
							operatorActions = null;
						}

						if(allSessionsSelected != null && allSessionsSelected.equals("true")) {
							subResults[i] = userMgr.setRole(prin, new SessionOperator(true, operatorActions));
						}
						else {
							for(int j=0; j < sessions.length; j++){
								sessPerms[j]= sessions[j].getSessionName();
								logger.debug("SetAccessRightsCommand","Adding session " + sessions[j].getSessionName());
							}
							subResults[i] = userMgr.setRole(prin, new SessionOperator(sessPerms, operatorActions));
						}
					}
					else if(accessLevel.equalsIgnoreCase("Monitor")){
						subResults[i] = userMgr.setRole(prin, new Monitor());}
					else if(accessLevel.equalsIgnoreCase("UserAdministrator")){
						subResults[i] = userMgr.setRole(prin, new UserAdministrator());}
				}
			}

			// save the results
			ArrayList<CmdResult> successes = new ArrayList<CmdResult>();
			ArrayList<CmdResult> warnings = new ArrayList<CmdResult>();
			ArrayList<CmdResult> errors = new ArrayList<CmdResult>();
			for(int i=0; i< subResults.length; i++) {
				// A sub-result with any other result type is counted in none of the three lists.
				switch(subResults[i].getResultType()) {
				case CmdResult.INFO:
					logger.debug("SetAccessRightsCommand --> doWork#" + taskId, "Adding INFO: " + subResults[i]);
					successes.add(subResults[i]);
					break;

				case CmdResult.WARNING:
					logger.debug("SetAccessRightsCommand --> doWork#" + taskId, "Adding WARN: " + subResults[i]);
					warnings.add(subResults[i]);
					break;

				case CmdResult.ERROR:
					logger.debug("SetAccessRightsCommand --> doWork#" + taskId, "Adding Error: " + subResults[i]);
					errors.add(subResults[i]);
					break;
				}
			}

			// Example: results INFO, WARNING, ERROR give the error summary; INFO, WARNING give the
			// warning summary; all INFO gives the info summary.
			if(errors.size() > 0) {
				CmdResult cmdRes = new CmdResult("IWNG6004E", new String[0]);
				cmdRes.setResultType(CmdResult.ERROR);
				super.addResult(cmdRes);
			} else if(warnings.size() > 0) {
				CmdResult cmdRes = new CmdResult("IWNG6005W", new String[0]);
				cmdRes.setResultType(CmdResult.WARNING);
				super.addResult(cmdRes);
			} else {
				CmdResult cmdRes = new CmdResult("IWNG6006I", new String[0]);
				cmdRes.setResultType(CmdResult.INFO);
				super.addResult(cmdRes);
			}

			// create the return
			StringBuffer output = new StringBuffer();
			output.append(NEW_LINE);
			// The counts are passed as strings after the labels info, warn and error; for example,
			// two successes and one error pass 2, 0 and 1.
			output.append(XMLUtils.createOpenTag("summary", new String[] { "info", successes.size() + "", "warn", warnings.size() + "", "error", errors.size() + ""})).append(NEW_LINE);

			// start with any errors
			Iterator<CmdResult> it = errors.iterator();
			while(it.hasNext()) {
				// getUser() supplies the locale, so each message renders for the requesting user.
				output.append(MessageProvider.getMessageAsXML(it.next(),getUser().getLocale())).append(NEW_LINE);
			}

			// then any warnings
			it = warnings.iterator();
			while(it.hasNext()) {
				output.append(MessageProvider.getMessageAsXML(it.next(),getUser().getLocale())).append(NEW_LINE);
			}

			// don't bother with successes

			output.append(XMLUtils.createCloseTag("summary"));
			// Successes appear only as a count in the summary tag, not as messages.
			super.setOutput(output.toString());
			logger.exit("SetAccessRightsCommand");
		}catch(CSMException e){
			logger.error("SetAccessRightsCommand --> doWork", "An error occurred while adding access rights", e);
			super.addException(e);
		}
	}
}
