package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;

import java.util.Map;

/**
 * Has the server write the history of a session's role pair to a CSV file for download: the RPO
 * history, or with dataType "lss" the out-of-sync history of its LSSs, between startTime and
 * endTime.
 */
public class ExportCSVDataCommand extends Command {
	private final Map<String, String[]> parms;

	public ExportCSVDataCommand(Map<String, String[]> parms) {
		this.parms = parms;
	}

	@Override
	public void doWork() {
		String session = AbstractRequestHandler.getArg(parms, "session");
		String sequence = AbstractRequestHandler.getArg(parms, "sequence");
		String start = AbstractRequestHandler.getArg(parms, "startTime");
		String end = AbstractRequestHandler.getArg(parms, "endTime");
		logger.entry("doWork#" + taskId, session + " " + sequence);
		try {
			if ("lss".equalsIgnoreCase(AbstractRequestHandler.getArg(parms, "dataType"))) {
				addResult(getClient().getSessionMgr().exportLSSOOSHistory(session, sequence, start, end));
			} else {
				addResult(getClient().getSessionMgr().exportRPOHistory(session, sequence, start, end));
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
