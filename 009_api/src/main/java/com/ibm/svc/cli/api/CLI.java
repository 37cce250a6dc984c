package com.ibm.svc.cli.api;

import com.ibm.net.ssh.SecureProcess;
import com.ibm.net.ssh.SecureSession;
import com.ibm.svc.cli.api.CLIEnvironment.Platform;
import com.ibm.svc.cli.api.command.EchoCommand;
import com.ibm.svc.cli.api.query.AbstractQuery;
import com.ibm.svc.cli.api.query.ProductIDQuery;
import com.ibm.svc.cli.api.query.ProductNameQuery;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;
import com.ibm.svc.cli.api.util.LogSettings;
import com.ibm.svc.cli.api.util.Logger;
import com.ibm.svc.cli.api.util.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * <code>CLI</code> is responsible for managing connections and issuing commands to the hardware over SSH
 */
public class CLI {

    // Defines the default SSH port to be used for connections
    public static final int DEFAULT_PORT = 22;

    // Defines the bit mask to pass when calling in to the SecureShell
    private static final int STREAM_FLAGS = 3;

    // The constant for the defined connection timeout period (in milliseconds)
    private static final int CONNECTION_TIMEOUT = 30000;

    // Variables holding the various defaults that are passed to the
    // secure shell (These are hard-coded here because they are currently
    // the same for every command issued to the hardware)
    private static final String TERMINAL = null;
    private static final int ROWS = 0;
    private static final int COLS = 0;
    private static final String[] ENVIRONMENT_VARIABLES = null;
    /**
     * Used for two limits: the number of opens tried for one command string, and the number of
     * full runs of a retryable command. Both counts start at one, so 3 means at most three tries.
     */
    private static final int MAX_RETRIES = 3;

    // The address of the server hosting the SSH service
    private String serverAddress = null;
    // The address and port of the server hosting the SSH service
    private InetSocketAddress serverSocketAddress = null;
    // The port of the server hosting the SSH service
    private int port = DEFAULT_PORT;
    // The user-name/password used to authenticate with the SSH Server
    private Authentication auth = null;

    // Holds the SSH representation of the secure shell connection
    private SecureSession secureSession = null;
    //The status of this CLI
    private ConnectionStatus status = new ConnectionStatus();
    // The listeners for this CLI
    private ArrayList<CliStatusListener> statusListeners = new ArrayList<>();

    // Holds the thread used to monitor each configured device
    private ConnectionMonitor connectionMonitor = null;

    //Controls how many threads are allowed to execute concurrently on a single CLI
    private static final int MAX_CONCURRENT_COMMANDS = 5;

    //Permits must be acquired from the semaphore prior to executing a command
    // and must be returned when the command is complete
    private Semaphore commandSemaphore = new Semaphore(MAX_CONCURRENT_COMMANDS);

    //a service for submitting commands to
    private static ExecutorService executionService = Executors.newFixedThreadPool(30);

    // Maximum times to wait (in ms) before a result query is considered to be timed out
    private static final long MAX_EXECUTION_TIME = 300000L;
    /**
     * Same value as MAX_EXECUTION_TIME, so the AbstractQuery check in execute() makes no
     * difference: both wait 300000 ms, which is five minutes.
     */
    private static final long MAX_QUERY_TIME = 300000L;
    // Maximum times to wait (in ms) before an attempt to open a process is considered to be timed out
    private static final long MAX_PROCESS_OPEN_TIME = 30000L;
    //number of milliseconds to wait... restricts how often a disconnect event is thrown
    private static final long DISCONNECT_TOLERANCE = 30000L;
    // Maximum times to wait when attempting to get a permit from the command semaphore
    private static final long MAX_SEMAPHORE_WAIT_TIME_IN_SECS = 300L;

    //the time of the last disconnect event
    private long disconnectEventTime = 0L;

    //a lock used to coordinate establishing connections and executing commands
    //  if monitoring the connection
    private Object connectionLock = new Object();

    //Defines the various logging settings for this CLI
    private static Settings settings = new Settings();

    /**
     * Runs once, when the class is loaded, after the settings field initializer above. The loaded
     * settings replace the empty default before any CLI is built, and the keep-alive interval is
     * read from them later.
     */
    static
    {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.ibm.net.ssh");
        CLI.settings = Settings.loadLogSettings();
        LogSettings.initializeLogging(CLI.settings, logger);
    }

    //the environment for this CLI
    private CLIEnvironment env = new CLIEnvironment(Platform.Unknown);

    /**
     * Constructor for the <code>CLI</code> (Command Line Driver) class
     *
     * @param serverAddress The address to hostname/IP of the server hosting the SSH Service
     * @param auth The Authentication to be used to authenticate with the SSH Service
     */
    public CLI(String serverAddress, Authentication auth) {
        this(serverAddress, auth, DEFAULT_PORT);
    }

    /**
     * Constructor for the <code>CLI</code> (Command Line Driver) class
     *
     * @param serverAddress The address to hostname/IP of the server hosting the SSH Service
     * @param auth The Authentication to be used to authenticate with the SSH Service
     * @param port The port on which the SSH services is running
     */
    public CLI(String serverAddress, Authentication auth, int port) {

        // A null authentication is rejected before any other field is set. connect() uses auth
        // without a null check.
        this.setAuthentication(auth);
        // The host name is only stored here. It is resolved on the first connect(), and that
        // address is reused by every later connect, including monitor reconnects.
        this.serverAddress = serverAddress;
        this.port = port;

        // Only creates the session object. No network activity happens until connect().
        this.initSecureSession();
    }

    /**
     * disconnect() calls this too, so the next connect() gets a new session instead of the one
     * that was closed.
     */
    private void initSecureSession() {
        this.secureSession = new SecureSession();
        // Interval in seconds from the loaded settings, with 60 as the default passed to getInt.
        this.secureSession.setKeepAliveInterval(settings.getInt("ssh.keepAlive.interval.secs", 60));
    }

    public void setAuthentication(Authentication authentication) {
        if (authentication == null) {
            throw new NullPointerException();
        }
        this.auth = authentication;
    }

    /**
     * Attempts to log in to the host using the configured authentication.
     *
     * @return boolean Whether the connection was successful
     */
    public boolean connect() throws ConnectionException {

        Logger.entry(this, "connect()", "hostAddres = " + serverAddress + ", port = " + port + ", user = "
                + this.auth.getUserName() + ", type = " + this.auth.getClass());

        // The lock is held for the whole connect, including the platform queries below.
        // disconnect() and a monitor reconnect wait until it ends. The lock is reentrant, so
        // startConnectionMonitor() can take it again.
        synchronized (connectionLock) {
            try {
                // if the socket address isn't known yet, attempt to resolve the hostname
                if (serverSocketAddress == null) {
                    InetAddress inetAddress = InetAddress.getByName(serverAddress);
                    // Store all the pertinent host information
                    serverSocketAddress = new InetSocketAddress(inetAddress, this.port);
                }

                // Attempt to establish connection and authenticate with the SSH service
                int rc = secureSession.connect(serverSocketAddress, CONNECTION_TIMEOUT, this.auth.getAuthMethod(), Locale.US);
                Logger.info(this, "connect() [" + serverAddress + "]",
                        "Fingerprint: " + secureSession.getFingerprint());

                // A return code of 1 is the only success. Any other code is recorded with status
                // 0, the session is closed and a ConnectionException carrying that code is thrown.
                if (rc != 1) {
                    int status = secureSession.getConnectionStatus();
                    changeConnectionStatus(0, rc);
                    Logger.error(this, "connect() [" + serverAddress + "]",
                            "Connection attempt failed with reason code " + rc + ", current status is " + status);
                    secureSession.disconnect();
                    throw new ConnectionException(rc);
                } else {
                    // Does nothing if a monitor already exists, which is the case when the monitor
                    // thread itself is reconnecting.
                    startConnectionMonitor();
                    changeConnectionStatus(1, 1);
                    Logger.debug(this, "connect() [" + serverAddress + "]", "Successfully authenticated!");

                    // The platform is only probed while it is Unknown. disconnect() never resets
                    // env, so a detected platform is kept across reconnects. The queries go
                    // through execute(), which checks isConnected(), so they must come after the
                    // status change above.
                    if (this.env.getPlatform() == Platform.Unknown) {
                        CliResult queryResult = this.execute(new ProductNameQuery());
                        ProductIDQueryResult productResult = (queryResult instanceof ProductIDQueryResult) ? (ProductIDQueryResult) queryResult : null;
                        //if we didn't get back a valid result, or didn't get the platform returned... look by product id
                        if (productResult == null || (productResult.isSuccess() && (productResult.getPlatform() == Platform.Unknown)) ||
                                !productResult.isSuccess()) {
                            //fall back on product id... if we have something in that result, it'll take precedent
                            queryResult = execute(new ProductIDQuery());
                            productResult = (queryResult instanceof ProductIDQueryResult) ? (ProductIDQueryResult) queryResult : null;
                        }
                        // If neither query succeeds, env stays Unknown and the probe runs again on
                        // the next successful connect.
                        if (productResult != null && productResult.isSuccess()) {
                            //we got back a result, update the environment
                            Platform p = productResult.getPlatform();
                            this.env = new CLIEnvironment(p);
                            Logger.info(this, "connect() [" + serverAddress + "]",
                                    "Platform is currently: " + p);
                        }
                    }
                }
            } catch (UnknownHostException uhe) {
                // Couldn't resolve the host to an IP and couldn't find host at given IP
                Logger.exception(this, "connect() [" + serverAddress + "]", uhe);
                // serverSocketAddress is still null on this path, so the next connect() tries to
                // resolve the name again.
                changeConnectionStatus(0, 2);
                throw new ConnectionException(4);
            }
        }

        Logger.exit(this, "connect()", "serverAddress = " + serverAddress);
        // Every path that does not throw returns true, even when platform detection failed.
        return true;
    }

    /**
     * Will kick off the monitoring of the connection for this CLI.
     */
    public void startConnectionMonitor() {
        final String METHOD = "startConnectionMonitor";
        Logger.entry(this, "startConnectionMonitor", "serverAddress = " + serverAddress);
        boolean wasAlreadyStarted = true;
        synchronized (connectionLock) {
            // A monitor is created only when the field is null. disconnect(true, ...) clears the
            // field, so a later connect() builds a new thread and never restarts the finished one.
            if (this.connectionMonitor == null) {
                wasAlreadyStarted = false;
                this.connectionMonitor = new ConnectionMonitor();
                this.connectionMonitor.startMonitoring();
            }
        }
        Logger.exit(this, "startConnectionMonitor", "serverAddress = " + serverAddress +
                "; was already started = " + wasAlreadyStarted);
    }

    /**
     * Will disconnect and clean up HOSTLIB resources
     * <p>
     * Note: This method stops the connection monitor, if it is running.
     * </p>
     */
    public void disconnect() {
        disconnect(true, null);
    }

    /**
     * Will disconnect and clean up HOSTLIB resources.
     * <p>
     * Note: This method stops the monitor, if it is running.
     * If present the doneSignal will be invoked after the monitoring thread has stopped
     * </p>
     * @param doneSignal a signal to raise when the cli is actually disconnected
     */
    public void disconnect(CountDownLatch doneSignal) {
        disconnect(true, doneSignal);
    }

    /**
     * Will disconnect, clean up HOSTLIB resources and stop the connection monitor
     *
     * @param stopMonitoring whether or not to stop monitoring the connection
     * @param doneSignal if present this signal will be raised after this cli is actually disconnected
     */
    private void disconnect(boolean stopMonitoring, CountDownLatch doneSignal) {

        Logger.entry(this, "disconnect() [" + serverAddress + "]", "stopMonitoring = "
                + stopMonitoring);

        // Waits for a connect() in progress, including its platform queries, to finish first.
        synchronized (connectionLock) {
            if (secureSession != null) {
                secureSession.disconnect();
            }

            // The session is replaced even when stopMonitoring is false, so a monitor that keeps
            // running reconnects on a new session.
            this.initSecureSession();

            if (stopMonitoring) {
                if (null != connectionMonitor) {
                    // The latch goes to the monitor, which counts it down when its run() exits.
                    // This call only signals the thread and does not wait for it.
                    connectionMonitor.stopMonitoring(doneSignal);
                    connectionMonitor = null; // allow the thread to be garbage collected
                } else {
                    //if we have a signal, and no live connection monitor
                    if (null != doneSignal) {
                        //raise the countdown signal
                        doneSignal.countDown();
                    }
                }
            }
            // Unlike other status 0 changes, this one is not held back by DISCONNECT_TOLERANCE.
            this.disconnectEventTime = 0L;
            changeConnectionStatus(0, -2147483647);

        }

        Logger.exit(this, "disconnect() [" + serverAddress + "]", "");
    }

    /**
     * Used to determine if we are currently connected to the MCS device
     *
     * @return boolean: True = currently connected; False = currently disconnected
     */
    private boolean isConnected() {
        // Does not query secureSession. It only reflects the last status recorded by
        // changeConnectionStatus().
        boolean connected = status.isConnected();
        Logger.info(this, "isConnected() [" + serverAddress + "]",
                "connected = " + connected);
        return connected;
    }

    /**
     * Attempts to open a remote process to issue a command. To prevent the connection monitor thread from going
     * non-responsive an asynchronous approach is used to open the remote process. If the remote process is able
     * to be opened in the given time period the resultant process is returned. If the remote process is unable
     * to be opened, the associated thread is left hanging in memory until such time as the remote process is opened.
     * <p>
     * Note that the associated thread can possibly consume memory resources until this time as well!
     * </p>
     *
     * @param command The command being issued
     * @return resultant process, null if an error occurs
     */
    private SecureProcess openRemoteProcess(String command) {
        //kick off the thread...
        RemoteProcessOpener rpo = new RemoteProcessOpener(command);
        // A separate thread lets the caller give up after MAX_PROCESS_OPEN_TIME even if
        // executeCommand blocks. Each open attempt creates a new thread.
        Thread t = new Thread(rpo);
        t.start();
        //...and give it 30 sec before giving up on us
        try {
            t.join(MAX_PROCESS_OPEN_TIME);
        } catch (InterruptedException ie) {
            Logger.error(this, "openRemoteProcess", "Thread was interrupted attempting to open a process");
        }
        // Null when the opener saw no connection, had not finished within 30 s, or got null from
        // executeCommand.
        return rpo.getProcessOpened();
    }

    private class RemoteProcessOpener implements Runnable {
        private String command;
        private SecureProcess process = null;

        public RemoteProcessOpener(String command) {
            this.command = command;
        }

        public void run() {
            if (isConnected()) {
                process = secureSession.executeCommand(command, TERMINAL, ROWS, COLS, ENVIRONMENT_VARIABLES, STREAM_FLAGS);
            } else {
                Logger.warn(this, "run() [" + serverAddress + "]", "connection is no longer available.");
            }
        }

        public SecureProcess getProcessOpened() {
            return this.process;
        }
    }

    /**
     * Submits the specified command to the MCS and pulls the output
     *
     * @param command The command being issued
     * @return The results of the processed command
     */
    public CliResult execute(CliCommand command)
            throws ConnectionException {
        Logger.entry(this, "execute() [" + serverAddress + "]", "command = " + command);

        // This check and the permit timeout below throw ConnectionException to the caller. Only
        // failures that happen after a permit is held are turned into a failed CliResult.
        if (this.isConnected() == false) {
            Logger.info(this, "execute()", "Not connected.  Failing command and letting connection monitor handle reconnect.");
            throw new ConnectionException(this.secureSession.getConnectionStatus());
        }

        try {
            Logger.info(this, "execute() [" + serverAddress + "]",
                    "available permits: " + commandSemaphore.availablePermits());
            //get a permit to execute
            if (this.commandSemaphore.tryAcquire(MAX_SEMAPHORE_WAIT_TIME_IN_SECS, TimeUnit.SECONDS) == false) {
                //we didn't get a permit to execute in the given time
                Logger.warn(this, "execute() [" + serverAddress + "]", "Could not acquire permit to run.");
                // No permit was acquired, so nothing is released on this path.
                throw new ConnectionException("Timeout getting semaphore!!!");
            } else {
                //we have permission to run a command
                //make 1 more check of the connection status
                if (this.isConnected() == false) {
                    //we are no longer connected
                    Logger.warn(this, "execute() [" + serverAddress + "]", "No longer connected!");
                    // This exit is outside the try whose finally releases the permit, so the
                    // permit has to be released here.
                    commandSemaphore.release();
                    //let the connection monitor deal with any disconnected state and just return back right away
                    throw new ConnectionException(this.secureSession.getConnectionStatus());
                }
            }
        } catch (InterruptedException ie) {
            Logger.exception(this, "execute() [" + serverAddress + "]", ie);
            throw new ConnectionException(ie);
        }

        //we have a valid permit... file a report!
        CliResult result = null;

        // From here on, the finally block releases the permit exactly once on every exit.
        try {
            boolean commandComplete = false;
            int attemptNum = 0;

            // Each pass is one full attempt. The command strings are rebuilt from the current env
            // and all of them are issued again.
            do {
                attemptNum++;

                // Gets the commands to be issued and loops through them
                String[] commandsToIssue = command.getCommandStrings(this.env);

                StringBuffer stdOutText = new StringBuffer();
                StringBuffer stdErrText = new StringBuffer();
                int exitStatus = 0;
                // With an empty array both buffers stay empty, so the no-output check below throws
                // and the -1 never reaches parseResults.
                if (commandsToIssue.length > 0) {
                    // Output from all command strings is appended to one stdout buffer and one
                    // stderr buffer, so the parser sees no boundary between commands.
                    for (int currCmd = 0; currCmd < commandsToIssue.length; currCmd++) {
                        //the actual remote process
                        SecureProcess remoteProcess = null;
                        // The current command being processed
                        String currentCommand = commandsToIssue[currCmd];

                        Logger.info(this, "execute() [" + serverAddress + "]",
                                "Issuing command: " + currentCommand);

                        //obtain a remote process within the appropriate time frame
                        int attempt = 0;
                        // Up to MAX_RETRIES opens are tried. Every failed open, including the
                        // last, is followed by a 1 to 4 s pause. The loop stops early once the
                        // stored status is no longer connected.
                        while (true) {
                            remoteProcess = openRemoteProcess(currentCommand);

                            if (remoteProcess == null) {
                                Logger.info(this, "execute() [" + serverAddress + "]",
                                        "Unable to open remote process on attempt " + attempt + ". Checking connection status: "
                                                + this.secureSession.getConnectionStatus());

                                //verify if we are still connected...
                                // if we are no longer connected then just time out here
                                if (isConnected() == false) {
                                    Logger.warn(this, "execute() [" + serverAddress + "]", "Connection lost");
                                    break;
                                }
                                performRandomSleep(5);

                                //open remote process failed, but still connected, will wait and try again
                                attempt++;
                            }

                            //if we have exceeded max retry count, then break out with a null remote process
                            if (attempt == MAX_RETRIES) {
                                break;
                            }

                            //if we have a process break out and continue on
                            if (null != remoteProcess) {
                                break;
                            }
                        } //end of while(true) open process loop

                        // Reached both after the retries run out and after the connection is lost.
                        // The session is dropped but the monitor keeps running, so it can
                        // reconnect.
                        if (remoteProcess == null) {
                            int secureSessionStatus = this.secureSession.getConnectionStatus();
                            Logger.error(this, "execute() [" + serverAddress + "]",
                                    "Remote process execution failed - current connection status = " + secureSessionStatus);
                            disconnect(false, null);
                            throw new ConnectionException(secureSessionStatus);
                        }

                        //issue the command within the appropriate time frame
                        CommandRunner runner = new CommandRunner(remoteProcess);
                        // Runs on the pool of 30 threads shared by every CLI instance. The per-CLI
                        // semaphore only limits how many of those one CLI can use.
                        Future<?> future = this.executionService.submit(runner);
                        synchronized (future) {
                            long waitTime = MAX_EXECUTION_TIME;
                            if ((command instanceof AbstractQuery) == true) {
                                waitTime = MAX_QUERY_TIME;
                            }

                            try {
                                // A TimeoutException or ExecutionException from get() is not
                                // caught here. It leaves through the Throwable handler below as a
                                // failed CliResult. Only an interrupt falls through to the
                                // isDone() check.
                                future.get(waitTime, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException ie) {
                                Logger.exception(this, "execute() [" + serverAddress + "]", ie);
                            }
                        }

                        //the command finished, get the results
                        if (runner.isDone()) {
                            stdOutText.append(runner.getStandardOutput());
                            stdErrText.append(runner.getStandardError());
                        } else {
                            Logger.error(this, "execute() [" + serverAddress + "]",
                                    "Command execution has timed out after "
                                            + TimeUnit.SECONDS.convert(MAX_EXECUTION_TIME, TimeUnit.MILLISECONDS) + " seconds");

                            //fail since we are not sure what state the connection is in.
                            throw new ConnectionException(this.secureSession.getConnectionStatus());
                        }
                    } // end of for loop
                } else {
                    // If there are no commands to issue, log the issue
                    Logger.info(this, "execute() [" + serverAddress + "]", "No commands to issue to the hardware");
                    // Nothing was issued, so report a failing exit status
                    exitStatus = -1;
                }

                Logger.debug(this, "execute() [" + serverAddress + "]", "STDOUT: '" + stdOutText +
                        "'");
                Logger.debug(this, "execute() [" + serverAddress + "]", "STDERR: '" + stdErrText +
                        "'");

                //only do this if we got no std out AND no std err
                if ((stdOutText.length() == 0) && (stdErrText.length() == 0)) {
                    Logger.error(this, "execute() [" + serverAddress + "]",
                            "Command completed but returned no results, we have a connection issue");
                    throw new ConnectionException(this.secureSession.getConnectionStatus());
                }

                // Generic construction of the result object for the given command
                result = command.parseResults(exitStatus, stdOutText, stdErrText);

                // Reruns happen straight away with no pause. For example, if attempts 1 and 2 end
                // in retryable failures, the result of attempt 3 is returned whatever it is.
                if (command.isRetryable() == true) {
                    if (result.isRetryableFailure() == true) {
                        Logger.debug(this, "execute() [" + serverAddress + "]", "Retryable failure found.");
                        if (attemptNum >= MAX_RETRIES) {
                            Logger.debug(this, "execute() [" + serverAddress + "]", "Maximum number of retries encountered.");
                            commandComplete = true;
                        }
                    } else {
                        //didn't hit any retryable problems... just move on
                        commandComplete = true;
                    }
                } else {
                    //command is not retryable... just move on
                    commandComplete = true;
                }
            } while (commandComplete == false);

            Logger.exit(this, "execute() [" + serverAddress + "]", "result = " + result);
            //obtained result.
            return result;
        } catch (ConnectionException ce) {
            //let the caller know that we got a connection exception
            StringBuffer stackTrace = new StringBuffer(ce.getClass().getName()).append(" ")
                    .append(ce.getMessage());

            // Only the exception's own frames are logged, not those of its cause.
            for (StackTraceElement ste : ce.getStackTrace()) {
                stackTrace.append(System.getProperty("line.separator")).append("\t").append(ste.toString());
            }

            Logger.error(this, "execute() [" + serverAddress + "]", stackTrace.toString());

            // execute() does not throw past this point. Any failure once a permit is held comes
            // back as a CliResult with the server address and the exception message.
            return new CliResult("IWNH1031E",
                    serverAddress, ce.getMessage());

        } catch (Throwable t) {
            //catch everything under the sun

            StringBuffer stackTrace = new StringBuffer(t.getClass().getName()).append(" ")
                    .append(t.getMessage());

            for (StackTraceElement ste : t.getStackTrace()) {
                stackTrace.append(System.getProperty("line.separator")).append("\t").append(ste.toString());
            }

            Logger.error(this, "execute() [" + serverAddress + "]", stackTrace.toString());

            return new CliResult("IWNH1215E",
                    serverAddress, t.getMessage());
        } finally {
            commandSemaphore.release();
        }
    }

    /**
     * Sleeps the current thread for a pre-determined amount of time up to the specified maximum number of seconds
     *
     * @param max The maximum number of seconds for which the current thread can sleep (must be greater than 1)
     */
    private void performRandomSleep(int max) {
        // An interrupt ends the sleep early and leaves the interrupted flag set for the caller's
        // next blocking call.
        try {
            // With max 5, adjustedMax is 4. The random product is truncated to 0 to 3 whole
            // seconds before the 1000 ms base is added, giving 1000, 2000, 3000 or 4000 ms. A max
            // of 1 or less always gives 1000 ms.
            Thread.sleep(getRandomSleepTime(max));
        } catch (InterruptedException ie) {
            // Restore the interrupted flag
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Determines and returns a pseudo-random sleep time as a number of milliseconds. The sleep time is always at
     * least 1 second and no more than the specified maximum number of seconds.
     *
     * @param max The maximum number of seconds for which the current thread can sleep (must be greater than 1)
     * @return A long value with a random number of milliseconds beyond the minimum 1 second sleep time
     */
    private long getRandomSleepTime(int max) {
        // Variables to hold the conversion information between seconds and milliseconds
        final long oneSecond = 1000L;

        // Validate the maximum number of seconds
        int adjustedMax = (max <= 0 ? 0 : max - 1);

        // Sleep for a pre-determined amount of time
        return oneSecond + TimeUnit.MILLISECONDS.convert((long) (Math.random() * adjustedMax), TimeUnit.SECONDS);
    }

    /**
     * Returns the connection status
     *
     * @return connectionStatus: The current connection status
     */
    public ConnectionStatus getConnectionStatus() {
        // This is the object that gets updated in place. Listeners receive separately built
        // ConnectionStatus objects.
        return this.status;
    }

    /**
     * Returns the CLI's environment.
     *
     * @return env The CLI's environment.
     */
    public CLIEnvironment getEnv() {
        // When the platform is detected env is replaced, not changed, so a reference returned
        // earlier still holds the old platform.
        return env;
    }

    /**
     * Updates the internal connection status
     *
     * @param newStatus The new status of the connection.
     * @param reasonCode The reason for the new status.  valid codes are located
     *  in the {@link ConnectionStatus} class
     */
    private void changeConnectionStatus(int newStatus, int reasonCode) {

        // Only the status value is compared. A new reason code alone sends no event.
        if (status.isStatus(newStatus)) {
            //no status change, nothing to do
            return;
        }
        if (newStatus == 0) {

            // At most one disconnect is accepted per 30 s. A throttled change is dropped entirely,
            // so the stored status is not updated either. disconnectEventTime starts at 0, so the
            // first disconnect always passes.
            if ((System.currentTimeMillis() - this.disconnectEventTime) <=
                    DISCONNECT_TOLERANCE) {

                //not enough time has passed since the last disconnect event
                return;
            } else {
                //we are going to fire a disconnect event, so update the time
                this.disconnectEventTime = System.currentTimeMillis();
            }
        }

        status.setStatusAndReason(newStatus, reasonCode);

        //update the event we are going to send so that it
        // contains the current copy of the status information
        ConnectionStatus connectionStatusEvent = new ConnectionStatus(status);
        // Listeners run on whatever thread changed the status. That can be the monitor thread, or
        // a caller still holding connectionLock inside connect() or disconnect().
        notifyListeners(connectionStatusEvent);
    }

    /**
     * Adds a status listener to receive events from this CLI.
     *
     * @param listener The listener to add.
     */
    public void addStatusListener(CliStatusListener listener) {
        synchronized (statusListeners) {
            // Duplicates are ignored, so a listener added twice is notified once and is removed by
            // a single removeStatusListener call.
            if (statusListeners.contains(listener)) {
                //Already added this listener, nothing to do
                return;
            }

            statusListeners.add(listener);
        }
    }

    /**
     * Notify the status listeners of a change to the connection status
     *
     * @param statusToSend The new connection status, defined in {@link ConnectionStatus}
     */
    private void notifyListeners(ConnectionStatus statusToSend) {
        //notify the listeners
        //create a new collection for safe iteration (client can remove themselves from the listener)
        ArrayList<CliStatusListener> listenersToNotify = new ArrayList<>();
        // The snapshot is taken under the lock and listeners are called outside it. A listener can
        // therefore add or remove listeners during its callback without blocking or breaking the
        // iteration.
        synchronized (statusListeners) {
            listenersToNotify.addAll(statusListeners);
        }
        Logger.info(this, "notifyListeners(int) [" + serverAddress + "]",
                "Sending connection status event: " + statusToSend.getStatus());

        for (CliStatusListener listener : listenersToNotify) {
            // If a listener throws, the listeners after it are not notified of this event and the
            // exception reaches the code that changed the status.
            listener.connectionStatusChanged(statusToSend);
        }

    }

    /**
     * Removes a status listener from this CLI.
     *
     * @param listener The listener to remove.
     */
    public void removeStatusListener(CliStatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    /**
     * Monitors the connection status for this MCS device and notifies any interested listeners
     *
     */
    private class ConnectionMonitor extends Thread {
        /**
         * volatile because stopMonitoring() writes it from another thread while run() reads it
         * outside waitLock.
         */
        private volatile boolean monitorConnection = true;
        private Object waitLock = new Object();
        private String echo = "csm";
        // allows the caller to optionally be notified that this thread is actually finished.
        private volatile CountDownLatch doneSignal = null;

        public ConnectionMonitor() {
            super();
        }

        public void run() {
            Logger.entry(this, "run() [" + serverAddress + "]", "Starting to monitor connection");

            try {
                while (this.monitorConnection == true) {
                    synchronized (this.waitLock) {
                        try {
                            // Waits up to 30 s between checks. stopMonitoring() ends the wait at
                            // once with notifyAll on the same lock.
                            this.waitLock.wait(DISCONNECT_TOLERANCE);
                        } catch (InterruptedException ie) {
                            // In case this thread was interrupted, reset the interrupted flag
                            Thread.currentThread().interrupt();
                            // An interrupt ends monitoring, and the finally block still counts
                            // down doneSignal.
                            break;
                        }
                    }

                    if (this.monitorConnection == false) {
                        // If we are no longer meant to monitor the connection, quit the method, effectively
                        // killing this thread
                        Logger.info(this, "run() [" + serverAddress + "]", "No longer monitoring connection");
                        break;
                    } else {
                        // We are still supposed to monitor the connection for this MCS device, so check
                        // its connection status and update current connection status
                        try {
                            if (isConnected() == false) {
                                //we are disconnected, go ahead and attempt to reconnect
                                try {
                                    // Takes connectionLock, so this waits while another thread is
                                    // connecting or disconnecting.
                                    connect();
                                } catch (ConnectionException connex) {
                                    //we weren't able to connect
                                    Logger.error(this, "checkConnectionStatus() [" + serverAddress + "]",
                                            "Unable to reconnect - sending disconnected event");
                                    changeConnectionStatus(0, secureSession.getConnectionStatus());
                                }
                            }

                            //fire off an echo command to verify the connection
                            CliResult result = execute(new EchoCommand(this.echo));
                            // The echo is sent even right after a failed reconnect. In that case
                            // execute() throws ConnectionException, the handler below logs it, and
                            // the loop waits for the next cycle.
                            if (result.isSuccess()) {
                                //we got a response from the echo command,
                                //update the connection status
                                changeConnectionStatus(1, 1);
                            } //else command failed.. wait for next sleep/wake cycle to try again

                        } catch (Throwable t) {
                            // Catching everything keeps the thread running, so one failed check
                            // does not end monitoring.
                            Logger.error(this, "run() [" + serverAddress + "]", t.toString());
                        }
                    }
                }
            } finally {
                // ensure we alert that this thread is finished
                if (null != doneSignal) {
                    doneSignal.countDown();
                }
            }

            Logger.exit(this, "run() [" + serverAddress + "]", "Finished monitoring connection");
        }

        /**
         * Used to tell the monitor to stop
         *
         * @param doneSignal The means in which the caller desires to be alerted when this
         *  thread completes its operations.
         */
        public void stopMonitoring(CountDownLatch doneSignal) {
            synchronized (waitLock) {

                // A thread that is not running has no run() left to count the latch down, so it is
                // counted down here.
                if (null != doneSignal && !this.isAlive()) {
                    //if this thread isn't alive, there's no point in getting
                    //notified that it has been interrupted.
                    doneSignal.countDown();
                } else {
                    // doneSignal is set before monitorConnection is cleared. Both are volatile, so
                    // a run() that sees the cleared flag also sees the latch in its finally block.
                    this.doneSignal = doneSignal;
                }

                this.monitorConnection = false;
                this.waitLock.notifyAll();
            }
        }

        /**
         * Used to start the monitoring
         */
        public void startMonitoring() {
            // A Java thread can be started only once. On a monitor whose run() has already ended,
            // isAlive() is false and start() throws IllegalThreadStateException, which is logged
            // below and not rethrown.
            monitorConnection = true;

            // Only start the thread if it is not already alive
            if (!isAlive()) {
                try {
                    this.start();
                } catch (Throwable t) {
                    String lineSeparator = System.getProperty("line.separator");

                    StringBuffer errorText = new StringBuffer().append(t);
                    for (StackTraceElement ste : t.getStackTrace()) {
                        errorText.append(lineSeparator).append("\t");
                        errorText.append(ste.toString());
                    }
                    if (t.getCause() != null) {
                        errorText.append(lineSeparator).append("Caused By:");
                        for (StackTraceElement ste : t.getCause().getStackTrace()) {
                            errorText.append(lineSeparator).append("\t");
                            errorText.append(ste.toString());
                        }
                    }
                    Logger.error(this, "startMonitoring() [" + serverAddress + "]", errorText.toString());

                }
            }
        }
    }

    /**
     * Runs a command and captures the standard out and standard error.
     * Used to help manage threading.
     */
    private class CommandRunner implements Runnable {
        //holds onto the standard out text
        private StringBuffer stdOutText = new StringBuffer();
        //holds onto the standard error text
        private StringBuffer stdErrText = new StringBuffer();
        //the process to issue the command to
        private SecureProcess process = null;

        //flag indicating if this thread has completed its purpose
        private boolean done = false;

        public CommandRunner(SecureProcess process) {
            this.process = process;
        }

        public void run() {
            // done becomes true only after both streams have been appended, or at once when there
            // is no process.
            this.done = false;
            if (null != this.process) {
                //we have some real work to do
                this.stdOutText.append(this.process.getStandardOutput());
                this.stdErrText.append(this.process.getStandardError());
                this.done = true;
            } else {
                //no real work to do here
                this.done = true;
            }
        }

        public StringBuffer getStandardOutput() {
            return this.stdOutText;
        }

        public StringBuffer getStandardError() {
            return this.stdErrText;
        }

        public boolean isDone() {
            return this.done;
        }
    }
}
