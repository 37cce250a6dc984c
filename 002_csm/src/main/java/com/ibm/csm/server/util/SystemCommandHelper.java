package com.ibm.csm.server.util;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents a command to be runnable from server.
 */
public class SystemCommandHelper
{
	/* the command to run */
	private String command;

	/* timeout in millis (default 60 seconds) */
	private int timeout;

	/* stdout, stderr, & rc and accessors */
	private String stdout;
	private String stderr;
	private int rc;

	/* bookkeeping bits */
	private boolean timedout;
	private boolean ran;
	private Exception exception;

	/* the running process, destroyed on timeout */
	private volatile Process process;

	/* timeout executor */
	private static ExecutorService executor = null;
	private static Object LOCK = new Object();

	private static void initExecutor()
	{
		// One executor is shared by all instances and has a single thread. Commands therefore run
		// one at a time in submission order, and one running until its timeout delays the next.
		if (executor == null)
		{
			synchronized(LOCK)
			{
				if (executor == null)
				{
					executor = Executors.newSingleThreadExecutor();
				}
			}
		}
	}

	/**
	 * Create a new system command object
	 *
	 * @param command - the full command path
	 * @param timeout - the command timeout, in millis
	 */
	public SystemCommandHelper(String command, int timeout)
	{
		setCommand(command);
		setTimeout(timeout);
		setStdout(null);
		setStderr(null);
		// -1 means no exit code has been recorded yet.
		setRc(-1);
		setTimedout(false);
		setRan(false);

		initExecutor();
	}

	/**
	 * Create a new system command object with the default timeout
	 *
	 * @param command - the full command path
	 */
	public SystemCommandHelper(String command)
	{
		this(command,SystemCommandHelper.getDefaultTimeout());
	}

	/**
	 * The default timeout for commands, as defined by
	 * property "csm.server.system.command.timeout", or
	 * 60 seconds if no property exists.
	 *
	 * @return default timeout
	 */
	public static int getDefaultTimeout()
	{
		// The default is 60000 ms, 60 seconds.
		return CSMConfiguration.get(CSMConfiguration.SYSTEM_COMMAND_TIMEOUT, CSMConfiguration.DEFAULT_SYSTEM_COMMAND_TIMEOUT);
	}

	/**
	 * Run the command in an executor so we can timeout & clean up.
	 */
	public void runCommand()
	{
		final String METHOD = "runCommand";

		/* check if it's already been ran */
		if (isRan())
		{
			Log.trace(this, METHOD, "Command has already been ran");
			return;
		}

		/* set its ran so we don't run it again */
		setRan(true);

		/* log the command */
		Log.trace(this, METHOD, command);

		// The object is marked as ran before running, so a timed-out or failed run cannot be
		// retried on the same object.
		Future<Exception> f = null;
		try
		{
			/* spawn the runner */
			f = executor.submit(new Callable<Exception>()
			{
				@Override
				public Exception call()
				{
					// Failures come back as the return value rather than a throw, so
					// getException() reports them. Null means the command completed.
					return SystemCommandHelper.this.runCommandInExecutor();
				}
			});

			/* store the returned value */
			setException(f.get(getTimeout(), TimeUnit.MILLISECONDS));
		}
		catch (TimeoutException t)
		{
			/* we timed out waiting */
			Log.trace(this, METHOD, "Command timed out.");
			// The task is cancelled and a running process destroyed, so the command stops and frees
			// the executor thread for the next one.
			f.cancel(true);
			if (process != null)
			{
				process.destroy();
			}
			setTimedout(true);
			Log.exception(this, METHOD, t);
		}
		catch (Exception e)
		{
			// Interruption or an execution failure leaves the exception field null.
			Log.trace(this, METHOD, "Exception encountered running command.");
		}

		/* log the results */
		StringBuilder sb = new StringBuilder();
		// After a timeout or failure these may still be null, null and -1.
		sb.append("stdout: ").append(getStdout()).append("\n");
		sb.append("stderr: ").append(getStderr()).append("\n");
		sb.append("rc: ").append(getRc()).append("\n");
		sb.append("timedout: ").append(isTimedout()).append("\n");
		Log.trace(this, METHOD, sb.toString());
	}

	private Exception runCommandInExecutor()
	{
		final String METHOD = "runCommandInExecutor";
		Log.entry(this, METHOD);

		BufferedReader error = null;

		try
		{
			// exec(String) splits the command on whitespace and uses no shell, so no argument can
			// contain a space.
			Log.trace(this, METHOD, command);

			/* run it */
			process = Runtime.getRuntime().exec(command);

			InputStream stdout = process.getInputStream();
			InputStream stderr = process.getErrorStream();
			BufferedReader out = new BufferedReader(new InputStreamReader(stdout));
			// stderr is drained alongside stdout, so a command that fills its stderr pipe first
			// does not block while stdout is read.
			FutureTask<byte[]> stderrBytes = new FutureTask<byte[]>(stderr::readAllBytes);
			new Thread(stderrBytes).start();

			String line = null;
			StringBuilder stdoutBuilder = new StringBuilder();
			// Lines are rejoined with the platform separator and no trailing one. Output "a\nb\n"
			// is stored as "a", separator, "b".
			while((line = out.readLine()) != null)
			{
				if(stdoutBuilder.length() > 0) {
					stdoutBuilder.append(System.lineSeparator());
				}
				stdoutBuilder.append(line);
			}

			error = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stderrBytes.get())));
			StringBuilder stderrBuilder = new StringBuilder();
			while((line = error.readLine()) != null)
			{
				if(stderrBuilder.length() > 0) {
					stderrBuilder.append(System.lineSeparator());
				}
				stderrBuilder.append(line);
			}

			// The streams can close before the process ends, so wait for its exit code.
			int rc = process.waitFor();
			setStdout(stdoutBuilder.toString());
			setStderr(stderrBuilder.toString());
			setRc(rc);
		}
		catch (Exception e)
		{
			// stdout, stderr and rc keep their initial values when this path is taken.
			Log.exception(this, METHOD, e);
			return e;
		}

		return null;
	}

	public String getCommand()
	{
		return command;
	}

	private void setCommand(String command)
	{
		this.command = command;
	}

	public int getTimeout()
	{
		return timeout;
	}

	private void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getStdout()
	{
		return stdout;
	}

	private void setStdout(String stdout)
	{
		this.stdout = stdout;
	}

	public String getStderr()
	{
		return stderr;
	}

	private void setStderr(String stderr)
	{
		this.stderr = stderr;
	}

	public int getRc()
	{
		return rc;
	}

	private void setRc(int rc)
	{
		this.rc = rc;
	}

	public boolean isTimedout()
	{
		return timedout;
	}

	private void setTimedout(boolean timedout)
	{
		this.timedout = timedout;
	}

	public boolean isRan()
	{
		return ran;
	}

	private void setRan(boolean ran)
	{
		this.ran = ran;
	}

	public Exception getException()
	{
		return exception;
	}

	private void setException(Exception e)
	{
		exception = e;
	}
}
