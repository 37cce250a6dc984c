package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.storage.csm.gui.messages.MessageHandler;

/**
 * Reads the child messages of a console message and hands them to the MessageHandler, where the
 * console page finds them when it asks again.
 */
public class QueryChildMessages extends Query {
	private final long messageId;
	private final SessionMgrInterface sessionMgr;

	public QueryChildMessages(long messageId, SessionMgrInterface sessionMgr) {
		this.messageId = messageId;
		this.sessionMgr = sessionMgr;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			MessageHandler.getInstance().addChildMessageBundle(Long.toString(messageId), sessionMgr.getLogEventBundle(messageId));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
