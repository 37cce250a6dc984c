/*
 * Adds email addresses as alert recipients through the client's email manager, passing an alert
 * category when one was given, and records on the command either the returned result or the thrown
 * exception.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.query.EmailRecipientResult;

import java.util.Collection;

public class SetEmailRecipientCommand extends Command {
	private Collection<String> newEmails;

	/**
	 * Null unless the two-argument constructor was used, which decides which addEmailRecipients
	 * overload doWork calls.
	 */
	private EmailManagerInterface.ALERT_CATEGORY alertCategory;

	public SetEmailRecipientCommand(Collection<String> newEmails) {
		this.newEmails = newEmails;
	}
	
	public SetEmailRecipientCommand(Collection<String> newEmails, EmailManagerInterface.ALERT_CATEGORY alertCategory) {
		this(newEmails);
		this.alertCategory = alertCategory;
	}

	@Override
	public void doWork() {
		logger.entry("doWork");
		EmailManagerInterface emailMgr = getClient().getEmailMgr();
		EmailRecipientResult addResult = null;
		
		try {
			if(alertCategory == null) {
				addResult = emailMgr.addEmailRecipients(newEmails);
			}else {
				addResult = emailMgr.addEmailRecipients(newEmails,alertCategory);
			}
		} catch (CSMException e) {
			addException(e);
			return;
		}
		
		// A null result from the manager adds nothing, so the command then ends with neither a
		// result nor an exception.
		if(null != addResult) {
			addResult(addResult);
		}

		logger.exit("doWork");
	}
}
