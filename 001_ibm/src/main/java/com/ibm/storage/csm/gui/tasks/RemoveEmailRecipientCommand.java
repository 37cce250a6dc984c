/*
 * Removes a set of email addresses from the alert recipients through the client's email manager,
 * with or without an alert category, and records on the command either the manager's result or the
 * exception it throws.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.query.EmailRecipientResult;

import java.util.Collection;

public class RemoveEmailRecipientCommand extends Command {
	private Collection<String> emailsToDelete;
	
	/**
	 * Null unless the two-argument constructor was used; doWork makes the category-specific
	 * removal call only when this is set.
	 */
	private EmailManagerInterface.ALERT_CATEGORY category;
	
	public RemoveEmailRecipientCommand(Collection<String> emailsToDelete) {
		this.emailsToDelete = emailsToDelete;
	}
	
	public RemoveEmailRecipientCommand(Collection<String> emailsToDelete, EmailManagerInterface.ALERT_CATEGORY category) {
		this(emailsToDelete);
		this.category = category;
	}

	@Override
	public void doWork() {
		logger.entry("doWork");
		EmailManagerInterface emailMgr = getClient().getEmailMgr();
		EmailRecipientResult removeResult = null;
		
		try {
			if(category == null) {
				removeResult = emailMgr.removeEmailRecipients(emailsToDelete);
			}else {
				removeResult = emailMgr.removeEmailRecipients(emailsToDelete, category);
			}
		} catch (CSMException e) {
			addException(e);
			return;
		}
		
		// A null result adds nothing, so the command then ends with neither a result nor an
		// exception.
		if(null != removeResult) {
			addResult(removeResult);
		}
		
		logger.exit("doWork");
	}
}
