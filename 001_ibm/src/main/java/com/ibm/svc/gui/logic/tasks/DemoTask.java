/*
 * Runs a simulated long task that reports text updates and progress in five steps of about two
 * seconds each, checking for cancellation after every pause. When constructed with shouldSucceed
 * false, it throws after the 55% step.
 */
package com.ibm.svc.gui.logic.tasks;

import com.ibm.evo.tasks.BaseTask;
import com.ibm.evo.tasks.TaskCancelledException;
import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

public class DemoTask extends BaseTask
{
	private static final long serialVersionUID = 1L;
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();

	boolean shouldSucceed = true;

	public DemoTask(boolean shouldSucceed)
	{
		this.shouldSucceed = shouldSucceed;
		name = "Demo Task";
	}

	@Override
	public String call() throws TaskCancelledException, InterruptedException, Exception
	{
		logwriter.logEntry(LogLevel.DEBUG_MAX);
		checkCancelled();

		update("Beginning to do something...");
		setProgress(0);
		Thread.sleep(2000);
		checkCancelled();

		update("Working...");
		setProgress(25);
		Thread.sleep(2000);
		checkCancelled();

		update("Still working...");
		setProgress(55);
		Thread.sleep(2000);
		checkCancelled();

		// The exception is thrown after the cancellation check, so a task cancelled during the
		// third pause ends as cancelled, not as failed.
		if (!shouldSucceed) throw new Exception("Demo exception while performing task.");

		update("Preparing to finish...");
		setProgress(80);
		Thread.sleep(2000);
		checkCancelled();

		update("Finishing...");
		setProgress(95);
		Thread.sleep(2000);
		checkCancelled();

		update("Done.");
		logwriter.logExit(LogLevel.DEBUG_MAX);
		return "Demo Success Return Value";
	}

}
