package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * A task the GUI queues on the TaskManager: doWork makes its server calls as the user who
 * queued it, and collects the results, exceptions and output the user reads afterwards.
 */
public abstract class Command implements Runnable {
	protected final Logger logger = LoggerFactory.getLogger("ServletLogger", getClass());
	/** set by the TaskManager when queued */
	protected String taskId;
	/** the XML the task gives back to the page */
	protected StringBuffer output = new StringBuffer();
	/** the GUI model the task reads and updates */
	protected final CSMSystem csmSystem = CSMSystem.getInstance();

	private ClientProcessor user;
	private final List<CmdResult> results = new ArrayList<CmdResult>();
	private final List<Exception> exceptions = new ArrayList<Exception>();
	private volatile boolean completed = false;

	/**
	 * The task's work.
	 */
	public abstract void doWork();

	@Override
	public final void run() {
		try {
			doWork();
		}
		catch (RuntimeException e) {
			logger.error("run#" + taskId, e.getMessage(), e);
			addException(e);
		}
		finally {
			completed = true;
		}
	}

	public void setUser(ClientProcessor user) {
		this.user = user;
	}

	public ClientProcessor getUser() {
		return user;
	}

	/**
	 * @return the client of the user's connection, or of the GUI's own connection for a task no
	 *         user queued
	 */
	public InternalClient getClient() {
		return user != null ? user.cmd() : ConnectionFactory.getClient(null);
	}

	public synchronized void addResult(CmdResult result) {
		results.add(result);
	}

	public synchronized void addException(Exception e) {
		exceptions.add(e);
	}

	public synchronized List<CmdResult> getResults() {
		return new ArrayList<CmdResult>(results);
	}

	public synchronized List<Exception> getExceptions() {
		return new ArrayList<Exception>(exceptions);
	}

	public void setOutput(String text) {
		output = new StringBuffer(text);
	}

	public String getOutput() {
		return output.toString();
	}

	public boolean isCompleted() {
		return completed;
	}

	void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
