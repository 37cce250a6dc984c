/*
 * Sends one approval request for a dual-control request ID through the client's user manager. It
 * records the server's result and output for the task, and logs the result's message text.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.messages.MessageProvider;

public class ApproveDualControlCommand extends Command
{


	private Integer requestId = null;
	
	public ApproveDualControlCommand(Integer requestId)
	{
		this.requestId = requestId;
	}

	/**
	 * An exception from the approval call is logged and recorded with the command's exceptions.
	 */
	@Override
	public void doWork() {
		logger.entry("doWork#"+taskId,new Object[]{requestId});
		try
		{
			// The call only approves. The result's message key and inserts are resolved to text
			// for the log, and the raw result is still kept with addResult.
			CmdResult result = getClient().getUserMgr().approveDCRequest(requestId);
			logger.info("ApproveDualControlRequestCmd - doWork#"+taskId,
					MessageProvider.getMessage(result.getMsgKey(), result.getInserts()));
			addResult(result);
			setOutput(output.toString());
		}
		catch(Exception e)
		{
			logger.error("doWork#"+taskId, "Exception occurred while working with task.",e);
			addException(e);
		}
		logger.exit("doWork#"+taskId);
	}
	
	public Integer getRequestId() {
		return requestId;
	}


	public void setRequestId(Integer requestId) {
		this.requestId = requestId;
	}

}
