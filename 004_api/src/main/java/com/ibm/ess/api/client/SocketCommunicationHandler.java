package com.ibm.ess.api.client;

import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ConfigBuilder;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.IOTools;
import com.ibm.ess.api.tools.Logger;
import com.ibm.ess.api.tools.ParameterConstants;
import com.ibm.ess.api.tools.io.CommitIOException;
import com.ibm.ess.api.tools.io.FccwEssniOutputStream;
import com.ibm.ess.api.tools.io.FccwInputStream;
import com.ibm.ess.api.tools.io.FccwOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SocketCommunicationHandler is the shared socket communication protocol
 * handler between the primary thread and the asynchronous thread. The primary
 * thread uses this class to send a message to the storage cluster and the
 * asynchronous thread runs in the background and waits for a response message
 * to come back from the storage cluster. After a message response is received,
 * processCommandStatus is called to notify the primary thread that the response
 * message has been received.
 *
 * Multiple threads will be using this handler for sending messages to the
 * storage cluster.
 */
public class SocketCommunicationHandler implements ParameterConstants
{
  private static final int WAIT_TIME_CONNECTION_TO_ESTABLISH_SECS = 120;

  /**
   * The size of the chunks in which large response payloads are read
   */
  private static final int PAYLOAD_READ_CHUNK_SIZE = 64 * 1024;

  protected String serverString = "";

  /*
   * Command Id generation for this connection
   */
  protected final ClientCommandIDGenerator commandIDGenerator;

  /*
   * Outstanding commands, keyed by command ID
   */
  protected final Map<Integer, CommandInformation> commandInfoMap;

  /*
   * Management of the connections to the cluster
   */
  private final ServerStatusMonitor serverStatusMonitor;
  private final SocketConnectionMonitor connectionMonitor;

  /**
   * This is the listener of cluster events, and passes those events out to any consumers
   * which may have registered for those events
   */
  private final EventHandler eventHandler;

  /**
   * The API client associated with this connection
   */
  protected final ESSAPIClient apiClient;

  /**
   * The command timeout in seconds
   */
  private final int COMMAND_TIMEOUT_SECS;

  /**
   * The amount of time to wait for a connection before timing out
   */
  private final int COMMAND_CONNECTION_TIMEOUT_SECS;

  private final Object LOCK_LSS_CLUSTER_MAPPING = new Object();

  /**
   * The running LSS configuration query, or null if none is running
   */
  private LssConfigurationRunner lssConfigRunner = null;
  private final Object LOCK_LSS_CONFIG_RUNNER = new Object();

  private final Object LOCK_FAILOVER_MODE = new Object();
  private boolean isFailoverMode = false;
  private boolean alwaysCommitWrites = false;
  private AtomicBoolean isPlannedDisconnect;

  private final LssConfigurationQueryLimiter lssConfigLimiter;

  /**
   * Constructor for the server listener thread and the socket connection to the storage cluster
   *
   * @param serverHostname the server name
   * @param serverPort the server port
   * @param username the ESS name
   * @param password the password to use for the connection
   * @param useEncryption TRUE uses an encrypted socket session, FALSE uses
   *          an unencrypted session
   * @param useAuthentication TRUE uses an authenticated socket session, FALSE
   *          uses an unauthenticated session
   * @param eventHandler the consumer for any cluster events that happen here
   * @param apiClient the apiClient instance for this user
   * @throws ClientCreationException if the client cannot be created
   */
  protected SocketCommunicationHandler(String serverHostname,
                                       int serverPort,
                                       String username,
                                       String password,
                                       boolean useEncryption,
                                       boolean useAuthentication,
                                       EventHandler eventHandler,
                                       ESSAPIClient apiClient,
                                       int COMMAND_TIMEOUT_SECS,
                                       int COMMAND_CONNECTION_TIMEOUT_SECS,
                                       boolean testConnectionMode,
                                       boolean isSequenceNumberNeeded,
                                       String uniqueName,
                                       int essniQueueSize,
                                       ZOSID zosId)
    throws ClientCreationException
  {
    this.commandIDGenerator = new ClientCommandIDGenerator();
    // The map is concurrent because callers register commands while the packet processor thread
    // and the close and failure paths remove them.
    this.commandInfoMap = new ConcurrentHashMap<Integer, CommandInformation>();

    // The event handler may be null; sendConnectionEvent checks for that before using it.
    this.eventHandler = eventHandler;
    this.apiClient = apiClient;
    this.COMMAND_TIMEOUT_SECS = COMMAND_TIMEOUT_SECS;
    this.COMMAND_CONNECTION_TIMEOUT_SECS = COMMAND_CONNECTION_TIMEOUT_SECS;

    this.isPlannedDisconnect = new AtomicBoolean();

    this.serverString = "[" + getServerTraceString(serverHostname, serverPort, username, password) + "]";
    // This port value does not name a TCP port; it selects an ESSNI connection. The password then
    // picks the cluster: CLUSTER_0_STRING gives 0, and anything else gives 1.
    if (serverPort == -559038737)
    {
      // create an essni connection
      connectionMonitor = new ESSNIConnectionMonitor(serverHostname, username,
          ESSNIClient.CLUSTER_0_STRING.equals(password) ? 0 : 1, useEncryption,
          useAuthentication, this, eventHandler, testConnectionMode, isSequenceNumberNeeded,
          essniQueueSize);
    }
    else if (serverPort == -1058161986)
    {
      // A second port value of this kind selects the z/OS CCW connection monitor; username and
      // password are not passed to it.
      connectionMonitor = new ZOSCCWSocketConnectionMonitor(serverHostname, useEncryption,
          useAuthentication, this, eventHandler, testConnectionMode, isSequenceNumberNeeded,
          uniqueName, essniQueueSize, zosId);
    }
    else
    { // CCW
      // Any other port value is treated as a real CCW server port.
      connectionMonitor = new SocketConnectionMonitor(serverHostname, serverPort, username, password,
          useEncryption, useAuthentication, this, eventHandler, testConnectionMode, isSequenceNumberNeeded, essniQueueSize);
    }

    // The limiter takes milliseconds, so a 60 s command timeout becomes 60000.
    this.lssConfigLimiter = new LssConfigurationQueryLimiter(COMMAND_TIMEOUT_SECS * 1000);

    // This comes last because the monitor thread starts immediately and reads connectionMonitor,
    // which has to be assigned first.
    serverStatusMonitor = createServerStatusMonitor();
  }

  public SocketConnectionMonitor getSocketConnectionMonitor()
  {
    return connectionMonitor;
  }

  protected ServerStatusMonitor createServerStatusMonitor()
  {
    ServerStatusMonitor monitor = new ServerStatusMonitor(this);
    monitor.start();
    return monitor;
  }

  protected String getServerTraceString(String serverHostname,
                                        int serverPort,
                                        String username,
                                        String password)
  {
    // Only for the ESSNI port value are username and password joined as "username.password" into
    // the trace string; for other ports no name is passed.
    return SocketConnectionMonitor.getServerTraceString(serverHostname,
        serverPort, (serverPort == -559038737 ? (username + "." + password)
            : null));
  }

  /**
   * Sets to always commit the writing to the cluster
   *
   * @param alwaysCommit TRUE always commits all writes, FALSE allows bundling of commands to occur
   */
  public void setAlwaysCommitWrites(boolean alwaysCommit)
  {
    alwaysCommitWrites = alwaysCommit;
  }

  /**
   * Gets whether commands are always committed
   *
   * @return TRUE to always commit, FALSE to allow bundling of commands
   */
  public boolean isAlwaysCommitWrites()
  {
    return alwaysCommitWrites;
  }

  /**
   * Get the retrieved version of the CCW server
   *
   * @return the version retrieved
   */
  public final byte getVersionCcwServer()
  {
    return connectionMonitor.getVersionCcwServer();
  }

  /**
   * Sets the user defined connection variables
   *
   * @return the result of updating the connection monitor's settings
   */
  public final boolean updateConnectionSettings(String serverHostname,
                                                int serverPort,
                                                String username,
                                                String password)
  {
    this.serverString = "[" + SocketConnectionMonitor.getServerTraceString(connectionMonitor.getServerHostname(), serverPort, connectionMonitor.getEssName()) + "]";
    return connectionMonitor.updateConnectionSettings(serverHostname, serverPort, username, password);
  }

  /**
   * Notifies the event handler and the API client that a connection event has happened;
   * on a lost connection all outstanding commands are completed as failed
   *
   * @param connectionEstablished TRUE means the connection has been made, FALSE means that the
   *          connection has been lost
   */
  protected final void sendConnectionEvent(boolean connectionEstablished)
  {
    // The event code is 110 when the connection is established and 111 when it is lost. The
    // payload is the cluster's LSS ownership as held by the API client.
    if (this.eventHandler != null)
    {
      // If we support cluster event listeners, build the "connected" or
      // "disconnected" event
      EventConnection connectionEvent = new EventConnection((connectionEstablished)
          ? 110
          : 111,
          ByteArrayConverter.buildByteArrayFromIntArray(apiClient.getClusterLssOwnership(this)));

      // Invoke the consumer's connection event handler callback
      this.eventHandler.eventOccured(connectionEvent);
    }

    // Outstanding commands are completed with 101 before the API client is notified, so no waiter
    // stays blocked until its own timeout.
    if (!connectionEstablished)
    {
      // We disconnected; complete any outstanding commands as failure
      completeCommandsAsConnectionLost();
    }

    if (apiClient != null)
    {
      // If we have a client, notify the client that we've either connected or disconnected
      // to this cluster
      this.apiClient.clusterConnectionEvent(this, connectionEstablished);
    }
  }

  /**
   * Called when a new connection packet has been received
   *
   * @param lssInfo an array of LSS numbers associated with this cluster
   */
  protected final void setClusterLssOwnership(int[] lssInfo)
  {
    // This only wakes threads waiting for the connection, and it does so while holding the LSS
    // mapping lock.
    synchronized (LOCK_LSS_CLUSTER_MAPPING)
    {
      // At this point, notify anybody waiting for a connection
      this.connectionMonitor.notifyConnectionWaitLine();
    }
  }

  /**
   * Notifies the API client to update the LSS ownership for this cluster
   *
   * @param lssInfo the array of LSS numbers
   * @param sendEvents if TRUE then fire cluster events, otherwise FALSE will not fire events
   */
  protected final void updateClusterLssOwnership(int[] lssInfo, boolean sendEvents)
  {
    apiClient.setClusterLssOwnership(this, lssInfo, sendEvents);
  }

  /**
   * Starts an LSS configuration query that sends events and updates the states, regardless of
   * the failover mode, unless a query is already running
   */
  protected final void forceClusterLssConfig()
  {
    final String METHOD = "forceClusterLssConfig";
    Logger.info(this, METHOD, serverString + " Running cluster LSS configuration");

    synchronized (LOCK_LSS_CONFIG_RUNNER)
    {
      if (lssConfigRunner == null)
      {
        try
        {
          // All three flags are true here, so events are sent and states updated; the failover
          // check made by clusterLssConfig is skipped.
          lssConfigRunner = new LssConfigurationRunner(true, true, true);
          lssConfigRunner.start();
          Logger.info(this, METHOD, serverString + " LSS configuration has been started");
        }
        catch (Throwable ex)
        {
          Logger.error(this, METHOD, serverString + " Error starting LSS configuration runner");
          Logger.exception(this, METHOD, ex);
        }
      }
      else
      {
        Logger.warn(this,
            METHOD,
            serverString + " LSS configuration was already running; will not be able to run at this time");
      }
    }
  }

  /**
   * Asynchronously query the LSS configuration of the cluster
   *
   * @param sendEvents TRUE triggers an event, FALSE does not trigger an event
   */
  protected final void clusterLssConfig(boolean sendEvents)
  {
    // If failover mode is enabled then do not query for the LSS mappings
    if (isFailoverModeEnabled())
    {
      Logger.warn(this,
          "clusterLssConfig()",
          serverString + " Cluster failover mode is enabled; will not query for LSS mappings");
      return;
    }

    Logger.info(this, "clusterLssConfig()", serverString + " Running cluster LSS configuration");

    // The failover check above is made without LOCK_LSS_CONFIG_RUNNER. Only one runner exists at a
    // time, and a request made while one is running is dropped, not queued.
    synchronized (LOCK_LSS_CONFIG_RUNNER)
    {
      if (lssConfigRunner == null)
      {
        try
        {
          // States are not updated on this path, unlike forceClusterLssConfig.
          lssConfigRunner = new LssConfigurationRunner(sendEvents, false, true);
          lssConfigRunner.start();
          Logger.info(this, "clusterLssConfig()", serverString + " LSS configuration has been started");
        }
        catch (Throwable ex)
        {
          Logger.error(this, "clusterLssConfig()", serverString
              + " Error starting LSS configuration runner");
          Logger.exception(this, "clusterLssConfig()", ex);
        }
      }
      else
      {
        Logger.warn(this,
            "clusterLssConfig()",
            serverString
                + " LSS configuration was already running; will not be able to run at this time");
      }
    }
  }

  /**
   * Checks the cluster LSS ownership for the specified LSS number
   *
   * @param lssNumber the LSS number to check
   * @return TRUE if this cluster owns the LSS specified
   */
  protected boolean checkClusterLssOwnership(int lssNumber)
  {
    return apiClient.checkClusterLssOwnership(this, lssNumber);
  }

  /**
   * Gets whether the cluster is in failover mode or not
   *
   * @return TRUE means that we're currently in failover mode
   */
  protected boolean isFailoverModeEnabled()
  {
    synchronized (LOCK_FAILOVER_MODE)
    {
      return isFailoverMode;
    }
  }

  /**
   * Sets whether the cluster is in failover mode or not.
   * <p>
   * <i>When failover mode is turned on, clusterLssConfig() does not query for the LSS
   * mappings</i>
   * </p>
   *
   * @param enableFailover TRUE is in failover mode
   * @param performLssQuery if TRUE and failover is disabled, then will query for an LSS mapping
   *          for this cluster
   */
  protected final void enableFailoverMode(boolean enableFailover, boolean performLssQuery)
  {
    synchronized (LOCK_FAILOVER_MODE)
    {
      // The flag is logged only when it actually changes; repeated calls with the same value are
      // silent.
      if (isFailoverMode != enableFailover)
      {
        isFailoverMode = enableFailover;
        Logger.warn(this, "enableFailoverMode()", serverString + " Failover mode has been "
            + (enableFailover ? "ENABLED" : "DISABLED"));
      }
    }

    // The query runs after the failover lock is released. clusterLssConfig reads the flag again,
    // so a concurrent re-enable can still suppress it.
    if (performLssQuery && !enableFailover)
    {
      // Failover mode is not the desired mode; get back the original mode
      clusterLssConfig(false);
    }
  }

  /**
   * Checks the connection status between the client and server
   *
   * @return the connection state code of the connection monitor
   */
  public int checkConnectionCode()
  {
    return connectionMonitor.checkConnectionCode();
  }

  /**
   * Gets the server hostname associated with this connection
   *
   * @return the server hostname
   */
  public final String getServerHostname()
  {
    return connectionMonitor.getServerHostname();
  }

  /* -----------------------------------------------------------------------------------------
   *  FCCW BOUNDARY LINE
   * -----------------------------------------------------------------------------------------
   */

  /**
   * Removes the command ID from the map
   *
   * @param commandID the command ID to remove
   */
  protected final void completeCommandAsFailure(int commandID)
  {
    cleanupCommandInfo(commandID);
  }

  protected final void completeCommandsAsConnectionLost()
  {
    completeCommandInfoRequests(101);
  }

  public CCWReturn invokeCommand(CCWBuffer ccwCommand, boolean checkForInitialization,
                                 boolean verifyLss, int commandTimeoutSecs)
  {
    // The deadline is fixed before the connection wait, so time spent waiting for the connection
    // counts against the command timeout. The long multiply keeps large second values from
    // overflowing; 900 s gives 900000 ms.
    long finalWaitTime = System.currentTimeMillis() + (commandTimeoutSecs * 1000L);

    int lss = -1;
    if (verifyLss)
    {
      lss = ccwCommand.getLSSNumber();
    }

    // An LSS of -1 is passed when the LSS is not to be verified.
    if (!connectionMonitor.checkConnection(COMMAND_CONNECTION_TIMEOUT_SECS, lss))
    {
      // If there is no connection, 141 is reported when this cluster no longer owns the LSS, and
      // 100 otherwise.
      if (verifyLss && !apiClient.checkClusterLssOwnership(this, ccwCommand.getLSSNumber()))
      {
        return ccwCommand.buildResultData(141);
      }
      return ccwCommand.buildResultData(100);
    }

    long timeStamp1 = System.currentTimeMillis();
    // The command is only entered in commandInfoMap inside sendCCWCommand, so a send that fails
    // early leaves nothing to clean up beyond what sendCCWCommand removes.
    CommandInformation commandInfo = new CommandInformation(this.commandIDGenerator);
    int commandID = commandInfo.getCommandID();

    // A single command is always committed at once rather than left for bundling.
    int returnCode = sendCCWCommand(commandInfo, ccwCommand, verifyLss, true);
    byte[] resultByteData = new byte[0];
    if (returnCode != 0)
    {
      Logger.warn(this, "invokeCommand(CCWBuffer)", serverString + "|cmdID=" + commandID
          + " Error sending command CCW buffer to server:" + returnCode);
      cleanupCommandInfo(commandID);
      return ccwCommand.buildResultData(returnCode, resultByteData);
    }

    Logger.info(this, "invokeCommand(CCWBuffer)", serverString + "|cmdID=" + commandID
        + " Waiting for response");
    // The wait is bounded by whatever is left of the deadline.
    commandInfo.callWait((int)(finalWaitTime - System.currentTimeMillis()));

    if (!commandInfo.isCommandCompleted())
    {
      // The entry is removed so that a late response is dropped by processCommandStatus and does
      // not complete a command nobody waits for.
      cleanupCommandInfo(commandID);

      // Failures are classified in this order: 140 if LSS ownership moved away, then 101 if the
      // connection code is neither 0 nor 1, and otherwise 130 for a timeout while still connected.
      if (apiClient != null && !apiClient.checkClusterLssOwnership(this, ccwCommand.getLSSNumber()))
      {
        // The LSS ownership has changed to another cluster in the time that we were waiting for the
        // command to return back to us;
        Logger.info(this, "invokeCommand(CCWBuffer)", serverString + "|cmdID=" + commandID + "|lss="
            + ccwCommand.getLSSNumber()
            + " A LSS failover has occured while waiting for the results of the command: returnCode="
            + 140);

        return ccwCommand.buildResultData(140);
      }
      else if (checkConnectionCode() != 0 && checkConnectionCode() != 1)
      {
        // We're no longer connected to the server
        Logger.info(this, "invokeCommand(CCWBuffer)",
            serverString
                + "|cmdID="
                + commandID
                + " Connection with server has been lost after command has been sent; no response has ever been received: returnCode="
                + 101);

        return ccwCommand.buildResultData(101, resultByteData);
      }
      else
      {
        // We are still connected but the command has timed out
        Logger.info(this, "invokeCommand(CCWBuffer)", serverString + "|cmdID=" + commandID
            + " Command has timed out from the server; no response has ever been received: returnCode="
            + 130);

        return ccwCommand.buildResultData(130, resultByteData);
      }
    }

    long timeStamp2 = System.currentTimeMillis();
    resultByteData = commandInfo.getResponseData();
    Logger.info(this, "invokeCommand(CCWBuffer)", serverString + "|cmdID=" + commandID
        + " Command has returned with return code " + commandInfo.getReturnCode() + ": runtime="
        + (timeStamp2 - timeStamp1));

    if (Logger.debugEnabled())
    {
      // Re-interpret the response bytes as ints for the debug output
      int[] responseData = ByteArrayConverter.buildIntArrayFromByteArray(resultByteData);
      Logger.debug(this, "invokeCommand(CCWBuffer)", serverString + "|cmdID=" + commandID
          + " Command returned with return code " + commandInfo.getReturnCode() + ": Response: "
          + ByteArrayConverter.buildCCWInfoString(
              ByteArrayConverter.buildByteArrayFromIntArray(responseData)).toString());
    }

    return ccwCommand.buildResultData(commandInfo.getReturnCode(), resultByteData);
  }

  /**
   * Sends the command without waiting for its response; the similarities with
   * invokeCommand(CCWBuffer, ...) must be kept in mind when the execution changes
   *
   * @param ccwCommand the command to send
   * @param verifyLss TRUE verifies that the LSS of the command is owned by this cluster
   * @param waitForConn TRUE waits for a connection to be established
   * @param issueCommitWrites TRUE commits the writes after sending
   * @return the command information to wait on, or null if no command was given
   */
  protected CommandInformation invokeCommandSendOnly(CCWBuffer ccwCommand, boolean verifyLss,
                                                     boolean waitForConn, boolean issueCommitWrites)
  {
    // A null command gives null, not a completed CommandInformation.
    if (ccwCommand == null)
    {
      return null;
    }

    int lss = -1;
    if (verifyLss)
    {
      lss = ccwCommand.getLSSNumber();
    }

    // When waitForConn is false, the connection is checked without waiting.
    if (!connectionMonitor.checkConnection(waitForConn ? COMMAND_CONNECTION_TIMEOUT_SECS : 0, lss))
    {
      // Without a connection, a CommandInformation is returned that is already completed with 141
      // or 100. It is never entered in the map, so callers can treat it like one that was sent.
      CommandInformation commandInfo = new CommandInformation(this.commandIDGenerator);
      if (verifyLss && !apiClient.checkClusterLssOwnership(this, ccwCommand.getLSSNumber()))
      {
        commandInfo.setResultData(141, new byte[0]);
      }
      else
      {
        commandInfo.setResultData(100, new byte[0]);
      }

      return commandInfo;
    }

    long timeStamp1 = System.currentTimeMillis();

    CommandInformation commandInfo = new CommandInformation(this.commandIDGenerator);
    int commandID = commandInfo.getCommandID();

    int returnCode = sendCCWCommand(commandInfo, ccwCommand,
                                    verifyLss, issueCommitWrites);
    byte[] resultByteData = new byte[0];
    if (returnCode != 0)
    {
      Logger.warn(this, "invokeCommandSendOnly(CCWBuffer,int)", serverString
          + "|cmdID=" + commandID + " Error sending command CCW buffer to server: " + returnCode);

      // The entry is removed before the result is set, so a late response cannot overwrite the
      // send error.
      cleanupCommandInfo(commandID);
      commandInfo.setResultData(returnCode, resultByteData);
      return commandInfo;
    }

    long timeStamp2 = System.currentTimeMillis();
    Logger.info(this, "invokeCommandSendOnly(CCWBuffer,int)", serverString + "|cmdID=" + commandID
        + " Waiting for response: runtime=" + (timeStamp2 - timeStamp1));

    return commandInfo;
  }

  /**
   * Every command in the batch is checked against the single lssNumber. Null entries are skipped
   * and leave a null in the returned array.
   */
  public final CCWReturn[] invokeCommand(int lssNumber, CCWBuffer[] ccwCommand)
  {
    if (ccwCommand == null)
    {
      return new CCWReturn[0];
    }

    int arrSize = ccwCommand.length;
    CCWReturn[] theResults = new CCWReturn[arrSize];
    String traceString = serverString + "|arrSize=" + arrSize;

    Logger.entry(this,
        "invokeCommand(int,CCWBuffer[])",
        traceString + " Command Starting for " + arrSize + " CCWs");

    // One deadline is shared by the whole batch. If the timeout is 60 s and the first wait takes
    // 45 s, the next command gets at most the 15 s that remain.
    long finalWaitTime = System.currentTimeMillis()
        + (apiClient.getTimeout() * 1000);

    {
      // check the connection to the cluster is alive
      if (!connectionMonitor.checkConnection(COMMAND_CONNECTION_TIMEOUT_SECS, lssNumber))
      {
        // Without a connection, every non-null command gets the same code: 141 if the LSS is no
        // longer owned here, 100 otherwise.
        int returnCode = 100;
        if (!apiClient.checkClusterLssOwnership(this, lssNumber))
        {
          returnCode = 141;
        }

        // assign all return codes based on return code
        for (int i = 0; i < arrSize; i++)
        {
          if (ccwCommand[i] != null)
          {
            theResults[i] = ccwCommand[i].buildResultData(returnCode);
          }
        }
        return theResults;
      }
    }

    long timeStamp1 = System.currentTimeMillis();
    byte[] resultByteData = new byte[0];
    int returnCode;

    // build up arrays for use
    CommandInformation[] commandInfo = new CommandInformation[arrSize];
    int[] commandID = new int[arrSize];

    {
      // build up and send the commands block
      for (int i = 0; i < arrSize; i++)
      {
        if (ccwCommand[i] != null)
        {
          commandInfo[i] = new CommandInformation(commandIDGenerator);
          commandID[i] = commandInfo[i].getCommandID();

          // Commands are sent with LSS verification and without a commit, so they can be bundled
          // and committed together below.
          returnCode = sendCCWCommand(commandInfo[i], ccwCommand[i], true, false);

          if (returnCode != 0)
          {
            Logger.warn(this, "invokeCommand(int,CCWBuffer[])", traceString + "|cmdID=" + commandID[i]
                + " Error sending command CCW buffer to server:" + returnCode);

            // A non-null result marks the command as settled, so the wait loop below skips it.
            theResults[i] = ccwCommand[i].buildResultData(returnCode, resultByteData);

            cleanupCommandInfo(commandID[i]);
          }
          else
          {
            Logger.debug(this, "invokeCommand(int,CCWBuffer[])", traceString + "|cmdID=" + commandID[i]
                + " Command issued successfully");
          }
        }
      }
      try
      {
        // One commit covers every command sent above. A null output stream also ends up here as an
        // IOException.
        conditionalCommitWrites();
      }
      catch (CommitIOException cioe)
      {
        // The CommandInformation instances of the failed commands are completed with the
        // return code of the exception, which wakes up their waiters below.
        Logger.exception(this, "invokeCommandInternal", cioe);
        // The commands named in the exception are completed with its return code, which wakes
        // their waits below.
        handleCommitIOException(cioe);
      }
      catch (IOException ioe)
      {
        // Complete every command as a write failure
        Logger.exception(this, "invokeCommandInternal", ioe);
        // Commands that already failed to send have results set, so completing them again here
        // does not change what is returned for them.
        for (int i = 0; i < arrSize; i++)
        {
          if (commandInfo[i] != null)
          {
            cleanupCommandInfo(commandInfo[i].getCommandID());
            commandInfo[i].setResultData(122, new byte[0]);
          }
        }
      }
    }

    // cycle back through and see if all the commands completed quickly.
    for (int i = 0; i < arrSize; i++)
    {
      // A null result means the command was sent and its outcome is still open.
      if (ccwCommand[i] != null && theResults[i] == null)
      {
        if (!commandInfo[i].isCommandCompleted())
        {
          // build waitTime
          int waitTime = (int) (finalWaitTime - System.currentTimeMillis());
          // if the wait time left is positive we wait for the command;
          // otherwise we fall to the failure code below
          if (waitTime > 0)
          {
            commandInfo[i].callWait(waitTime);
          }
        }

        // This is checked even when no time was left to wait, so a response that has already
        // arrived is still used.
        if (!commandInfo[i].isCommandCompleted())
        {
          // the call to wait above timed out
          cleanupCommandInfo(commandID[i]);

          // The same order of classification as in invokeCommand: failover 140, lost connection
          // 101, timeout 130.
          if (!apiClient.checkClusterLssOwnership(this, lssNumber))
          {
            // The LSS ownership has changed to another cluster in the time that we were waiting for the
            // command to return back to us;
            Logger.info(this, "invokeCommand(int,CCWBuffer[])", serverString + "|cmdID=" +
                commandID[i] + "|lss=" + lssNumber +
                " A LSS failover has occured while waiting for the results of the command: returnCode=" +
                140);

            theResults[i] = ccwCommand[i].buildResultData(140,
                resultByteData);
          }
          else if (checkConnectionCode() != 0 && checkConnectionCode() != 1)
          {
            // We're no longer connected to the server
            Logger.info(this, "invokeCommand(int,CCWBuffer[])", traceString + "|cmdID=" +
                commandID[i] +
                " Connection with server has been lost after command has been sent; no response has ever been received: returnCode="
                + 101);

            theResults[i] = ccwCommand[i].buildResultData(101,
                resultByteData);
          }
          else
          {
            // We are still connected but the command has timed out
            Logger.info(this,
                "invokeCommand(int,CCWBuffer[])",
                traceString
                    + "|cmdID="
                    + commandID[i]
                    + " Command has timed out from the server; no response has ever been received: returnCode="
                    + 130);

            theResults[i] = ccwCommand[i].buildResultData(130,
                resultByteData);
          }
        }
        else
        {
          resultByteData = commandInfo[i].getResponseData();

          if (Logger.debugEnabled())
          {
            // Re-interpret the response bytes as ints for the debug output
            int[] responseData = ByteArrayConverter.buildIntArrayFromByteArray(resultByteData);

            Logger.debug(this, "invokeCommand(int,CCWBuffer[])", traceString + "|cmdID=" +
                commandID[i] +
                " Command returned with return code "
                + commandInfo[i].getReturnCode()
                + ": Response: "
                + ByteArrayConverter.buildStringFromArray(responseData));
          }

          theResults[i] = ccwCommand[i].buildResultData(commandInfo[i].getReturnCode(), resultByteData);
        }
      }
    }

    long timeStamp2 = System.currentTimeMillis();
    Logger.exit(this, "invokeCommand(int,CCWBuffer[])", traceString + " Command Completed; runtime="
        + (timeStamp2 - timeStamp1));

    return theResults;
  }

  /**
   * Registers the command as outstanding and builds its informational packet.
   *
   * @param commandInfo the command information to register
   * @param ccwCommand the command to be sent
   * @return the informational packet
   */
  protected final int[] setupCommandInfoPacket(
                                               CommandInformation commandInfo, CCWBuffer ccwCommand)

  {
    int commandID = commandInfo.getCommandID();

    // The command is registered before any bytes are written, so a response read by the status
    // monitor thread always finds its entry.
    commandInfoMap.put(commandID, commandInfo);

    // Six ints, sent as 24 bytes.
    int[] infoPacket = new int[6];

    // Informational packet:
    // CCW Type
    // Command Id
    // Number of CCWs in the buffer
    // Total Size of the CCW Buffer
    // Actual Size of the CCW Buffer
    // LSS number

    infoPacket[0] = ccwCommand.getCCWType();
    infoPacket[1] = commandID;
    infoPacket[2] = ccwCommand.getNumberCCWs();
    infoPacket[3] = ccwCommand.getCCWBufferTotalSize();
    infoPacket[4] = ccwCommand.getCCWBufferActualSize();
    infoPacket[5] = ccwCommand.getLSSNumber();

    return infoPacket;
  }

  protected final void cleanupCommandInfo(int commandID)
  {
    commandInfoMap.remove(Integer.valueOf(commandID));
  }

  /**
   * Builds the IDs of the outstanding commands.
   *
   * @return the outstanding command IDs
   */
  protected final Collection<Integer> buildOutstandingCommandIDArray()
  {
    Collection<Integer> commandIDs = new ArrayList<Integer>();
    for (CommandInformation cmdInfo : commandInfoMap.values())
    {
      commandIDs.add(cmdInfo.getCommandID());
    }

    return commandIDs;
  }

  /**
   * Sends a command to the storage cluster
   *
   * @param commandInfo the CommandInformation instance for sending this command
   * @param ccwCommand the command buffer to be sent
   * @param verifyLss TRUE means that the LSS of the command will be verified as being on this client
   * @return the return code status for the sending of the command (0 = command sent successfully)
   */
  protected synchronized int sendCCWCommand(CommandInformation commandInfo, CCWBuffer ccwCommand,
                                            boolean verifyLss, boolean issueCommitWrites)
  {
    // The method is synchronized so that the info packet, identifiers and CCW bytes of concurrent
    // callers do not interleave on the shared output stream. conditionalCommitWrites uses the same
    // monitor.
    final String METHOD = "sendCCWCommand";

    // 141 is returned before the command is registered, so there is nothing to remove.
    if (verifyLss && !apiClient.checkClusterLssOwnership(this, ccwCommand.getLSSNumber()))
    {
      return 141;
    }

    long timeStamp1 = System.currentTimeMillis();
    long timeStamp2 = -1;
    int commandID = commandInfo.getCommandID();
    byte[] ccwBytes = ccwCommand.getCCWCommandBuffer();
    int[] infoPacket = setupCommandInfoPacket(commandInfo, ccwCommand);

    FccwOutputStream output = this.connectionMonitor.getOutputStream();
    // The command was registered above, so every early return from here on removes it again.
    if (output == null)
    {
      // We're not connected to the server
      cleanupCommandInfo(commandID);
      Logger.warn(this, METHOD, serverString + "|cmdID=" + commandID
          + " Not able to send command since there is no longer a connection with the server");
      return 100;
    }

    // Write the informational packet, which tells the server what type of command
    // is about to be sent
    Logger.debug(this, METHOD, serverString + "|cmdID=" + commandID + " Sending Informational Packet: "
        + ByteArrayConverter.buildStringFromArray(infoPacket));
    try
    {
      // Each int value is packed into 4 bytes
      output.write(ByteArrayConverter.buildByteArrayFromIntArray(infoPacket));
    }
    catch (Throwable tex)
    {
      cleanupCommandInfo(commandID);
      timeStamp2 = System.currentTimeMillis();
      Logger.error(this, METHOD, serverString + "|cmdID=" + commandID
          + " Error writing informational packet to buffer: runtime=" + (timeStamp2 - timeStamp1));
      Logger.exception(this, "sendCCWCommand(CommandInformation,CCWBuffer)", tex);
      return 120;
    }

    // Write the CCW Identifier Data
    byte[] ccwIdentifiers = ccwCommand.getCCWIdentifierBuffer();
    // The CCW buffer is written only inside this block, so a command without identifiers sends
    // only the informational packet.
    if (ccwIdentifiers != null && ccwIdentifiers.length > 0)
    {
      Logger.info(this, METHOD, serverString + "|cmdID=" + commandID + " Sending CCW Identifiers: "
          + ByteArrayConverter.buildStringFromArray(ccwIdentifiers));
      try
      {
        output.write(ccwIdentifiers);
      }
      catch (IOException ex)
      {
        cleanupCommandInfo(commandID);
        timeStamp2 = System.currentTimeMillis();
        Logger.error(this, METHOD, serverString + "|cmdID=" + commandID
            + " Error writing ccw identification packet to buffer: runtime=" + (timeStamp2 -
                timeStamp1));
        Logger.exception(this, "sendCCWCommand(CommandInformation,CCWBuffer)", ex);
        return 120;
      }

      // Write the actual CCW command buffer
      if (ccwBytes != null && ccwBytes.length > 0)
      {
        Logger.info(this, METHOD, new StringBuffer("[").append(serverString).append("|cmdID=")
            .append(commandID).append("] Sending CCW: ")
            .append(ByteArrayConverter.buildCCWInfoString(ccwBytes))

            .toString());
        try
        {
          output.write(ccwBytes);
        }
        catch (IOException ex)
        {
          cleanupCommandInfo(commandID);
          timeStamp2 = System.currentTimeMillis();
          Logger.error(this, METHOD, new StringBuffer("[").append(serverString).append("|cmdID=")
              .append(commandID).append("] Error writing ccw packet to buffer: runtime=")
              .append(timeStamp2 - timeStamp1).toString());
          Logger.exception(this, METHOD, ex);
          return 120;
        }
      }
    }

    try
    {
      // if we are to be writing on demand or the command requests a commit
      // then commit. Otherwise we leave it to the bundling to commit sometime
      // later.
      if (issueCommitWrites || alwaysCommitWrites)
      {
        // When the commit is skipped, the bytes wait for a later commit, such as
        // conditionalCommitWrites.
        output.commitWrites();
      }
    }
    catch (CommitIOException cioe)
    {
      // Complete the failed commands and pass the return code of the exception up to the caller
      handleCommitIOException(cioe);

      // handleCommitIOException has already completed and removed the commands named in the
      // exception, so this command is not removed again here.
      timeStamp2 = System.currentTimeMillis();
      Logger.error(this, METHOD, new StringBuffer("[").append(serverString).append("|cmdID=")
          .append(commandID).append("] Error committing ccw packet to buffer: runtime=")
          .append(timeStamp2 - timeStamp1).toString());
      Logger.exception(this, METHOD, cioe);
      // The caller gets the exception's own return code, which may differ from 122.
      return cioe.getReturnCode();
    }
    catch (IOException ex)
    {
      cleanupCommandInfo(commandID);
      timeStamp2 = System.currentTimeMillis();
      Logger.error(this, METHOD, new StringBuffer("[").append(serverString).append("|cmdID=")
          .append(commandID).append("] Error committing ccw packet to buffer: runtime=")
          .append(timeStamp2 - timeStamp1).toString());
      Logger.exception(this, METHOD, ex);
      // A plain commit failure is always reported as 122.
      return 122;
    }

    timeStamp2 = System.currentTimeMillis();
    Logger.info(this, METHOD, new StringBuffer("[").append(serverString).append("|cmdID=")
        .append(commandID).append("] Command has been sent successfully: runtime=")
        .append(String.format("%03d", (timeStamp2 - timeStamp1))).toString());
    return 0;
  }

  /**
  * Executes when a commit I/O exception occurs. For each failed command ID of the
  * exception, the CommandInformation object associated with that command is completed
  * with the exception's return code and removed from the outstanding commands.
  */
  public void handleCommitIOException(CommitIOException cioe)
  {
    ArrayList failedCommands = cioe.getFailedCommandIDs();
    int rc = cioe.getReturnCode();
    byte[] responseData = new byte[0];
    // Each listed ID is completed with the exception's code and removed. IDs with no entry are
    // only logged.
    for (Iterator it = failedCommands.iterator(); it.hasNext();)
    {
      Integer cmdId = (Integer)it.next();
      CommandInformation commandInfo = commandInfoMap.get(cmdId);

      if (commandInfo != null)
      {
        commandInfo.setResultData(rc, responseData);
      }
      else
      {
        Logger.warn(this, "handleCommitIOException", "CommandInformation object does not exist"
            + " for command id: " + cmdId);
      }

      // Done. Clean up
      cleanupCommandInfo(cmdId);
    }
  }

  /**
   * Used with 101 when the connection is lost and with 255 when the client is closed.
   */
  private final void completeCommandInfoRequests(int returnCode)
  {
    Collection<CommandInformation> commandInfoValue = commandInfoMap.values();
    for (CommandInformation commandInfo: commandInfoValue)
    {
      commandInfo.setResultData(returnCode, new byte[0]);
    }

    // Clearing the values view empties commandInfoMap itself.
    commandInfoValue.clear();
  }

  /**
   * Stop the connection monitor
   */
  public void closeClient()
  {
    closeClient(null);
  }

  /**
   * Closes the client and cleans up any outstanding commands
   */
  public void closeClient(CountDownLatch doneSignal)
  {
    // The status monitor is stopped first, so the read errors caused by closing the connection end
    // its loop instead of restarting the connection.
    if (serverStatusMonitor != null)
    {
      serverStatusMonitor.stopThread();
    }

    specificCloseClient();

    // Outstanding commands are completed with 255 only after the connection monitor has stopped.
    connectionMonitor.stopConnectionMonitor(doneSignal);

    // Clean up any outstanding commands
    completeCommandInfoRequests(255);

    Logger.exit(this, "closeClient()", new StringBuffer("[").append(this.serverString)
        .append("] Client connection has been closed").toString());
  }

  /**
   * This hook runs after the status monitor stops and before the connection monitor stops.
   */
  protected void specificCloseClient()
  {
    //noop
  }

  protected final String getClientGUID()
  {
    return apiClient.getClientGUID();
  }

  /* -----------------------------------------------------------------------------------------
   *  LSS CONFIGURATION QUERY
   * -----------------------------------------------------------------------------------------
   */

  /**
   * Queries the LSS configuration from the storage cluster
   *
   * @return the query return code with the list of valid LSSs, or null as the list if the
   *         query failed
   */
  protected LssConfigurationResult getLssConfiguration()
  {
    Logger.entry(this,
        "getLssConfiguration()",
        new StringBuffer("[").append(serverString)
            .append("] Entering query for LSS configuration").toString());

    long timestamp1 = System.currentTimeMillis();
    // The limiter's finish call is in a finally block, so a failing query still releases the
    // limiter.
    lssConfigLimiter.runLSSConfigQuery();

    LssConfigurationQueryResult lssConfigResult;
    try
    {
      lssConfigResult = (LssConfigurationQueryResult)invokeCommand(new LssConfigurationQuery(), false, true, ESSAPIClient.COMMAND_INTERNAL_CONFIGURATION_QUERY_TIMEOUT_SECS);
    }
    finally
    {
      lssConfigLimiter.finishLSSConfigQuery();
    }

    int returnCode = lssConfigResult.getReturnCode();
    int[] validLSSs;
    // A null list means the query failed and has to be retried. A successful query in which every
    // entry is -1 gives an empty array instead.
    if (returnCode != 0)
    {
      Logger.warn(this,
          "getLssConfiguration()",
          new StringBuffer("[")
              .append(serverString)
              .append("] Unable to query for LSS configuration; will not be able to find out what LSSs this ")
              .append("cluster currently owns: returnCode=").append(lssConfigResult.getReturnCode())
              .append(", errorMsg=")
              .append(new String(lssConfigResult.getResponseData()))

              .toString());

      // Cannot query for LSS; indicate that this result needs to be retried
      validLSSs = null;
    }
    else
    {
      // The response is a sequence of 4-byte ints in which -1 entries are dropped; for example 3,
      // -1, 7 becomes 3, 7.
      int[] serverLSSs = ByteArrayConverter.buildIntArrayFromByteArray(lssConfigResult.getResponseData());
      int serverArrLen = serverLSSs.length;

      List<Integer> validLssList = new ArrayList<Integer>(serverArrLen);
      for (int i = 0; i < serverArrLen; i++)
      {
        // do not add in "-1" as a valid LSS, it should be skipped
        if (serverLSSs[i] != -1)
        {
          validLssList.add(serverLSSs[i]);
        }
      }

      int validArrLen = validLssList.size();
      validLSSs = new int[validArrLen];
      for (int i = 0; i < validArrLen; i++)
      {
        validLSSs[i] = validLssList.get(i);
      }
    }

    long timestamp2 = System.currentTimeMillis();
    Logger.exit(this,
        "getLssConfiguration()",
        new StringBuffer("[").append(serverString)
            .append("] Exiting query for LSS configuration; runtime=")
            .append(timestamp2 - timestamp1).toString());

    return new LssConfigurationResult(returnCode, validLSSs);
  }

  /**
   * Queries the cluster configuration for an ESS configuration
   *
   * @return the resulting configuration for this ESS
   */
  protected EssConfigurationResult getClusterConfig()
  {
    Logger.entry(this,
        "getClusterConfig()",
        new StringBuffer("[").append(serverString)
            .append("] Entering query for ESS configuration").toString());

    ESSAPIClient.ConfigurationQueryResult configResult = (ESSAPIClient.ConfigurationQueryResult)invokeCommand(new ESSAPIClient.ConfigurationQuery(), false, true, ESSAPIClient.COMMAND_INTERNAL_CONFIGURATION_QUERY_TIMEOUT_SECS);

    // Every failure path returns the query's return code with a null configuration.
    if (configResult.getReturnCode() != 0)
    {
      Logger.error(this,
          "getClusterConfig()",
          new StringBuffer("[").append(serverString)
              .append("] Unable to query for ESS configuration: returnCode=")
              .append(configResult.getReturnCode()).append(", errorMsg=")
              .append(new String(configResult.getResponseData()))

              .toString());

      // No ESS configuration available
      return new EssConfigurationResult(configResult.getReturnCode(), null);
    }

    ESSConfig config;
    try
    {
      config = ConfigBuilder.buildESSConfiguration(configResult
          .getResponseData());
    }
    catch (ConfigBuildException ex)
    {
      Logger.error(this,
          "getClusterConfig()",
          new StringBuffer("[").append(serverString)
              .append("] Error occured in config building: ")
              .append(ex.getMessage()).toString());

      // No ESS configuration available
      return new EssConfigurationResult(configResult.getReturnCode(), null);
    }

    // A null configuration is passed through with the query's return code; only a non-null one has
    // its ESS name checked.
    if (config != null && !ESSAPIClient.isValidEssName(config.getEssName()))
    {
      Logger.error(this,
          "getClusterConfig()",
          new StringBuffer("[").append(serverString)
              .append("]-(")
              .append(this.getServerHostname())
              .append(") Invalid ESS name returned from ESS configuration query: essName=")
              .append(config.getEssName())

              .toString());

      // No ESS configuration available
      return new EssConfigurationResult(configResult.getReturnCode(), null);
    }

    return new EssConfigurationResult(configResult.getReturnCode(), config);
  }

  protected final ESSConfig testGetEssConfig()
  {
    return connectionMonitor.testGetEssConfig();
  }

  /* -----------------------------------------------------------------------------------------
   *  TOGGLE SERVER SOCKET LOGGING COMMAND
   * -----------------------------------------------------------------------------------------
   */

  /**
   * Tells the server to toggle the socket server logging for the logging port of the API client.
   */
  protected final void toggleServerSocketLogging()
  {
    // Servers below CCW version 2 do not support the toggle command, so nothing is sent.
    if (connectionMonitor.getVersionCcwServer() < 2)
    {
      // log and bail as the toggle command is not supported by this server
      Logger.debug(this, "toggleServerSocketLogging()", new StringBuffer("[").append(serverString)
          .append("] Server socket logging is not supported on this CCW server ")
          .append("version of ").append(connectionMonitor.getVersionCcwServer())
          .toString());
      return;
    }

    int loggingPortNumber = apiClient.getServerSocketLoggingPort();
    // A logging port of -1 means server socket logging is disabled.
    if (loggingPortNumber == -1)
    {
      Logger.debug(this, "toggleServerSocketLogging()", new StringBuffer("[").append(serverString)
          .append("] Server socket logging is disabled").toString());
      return;
    }

    Logger.entry(this,
        "toggleServerSocketLogging()",
        new StringBuffer("[").append(serverString)
            .append("] Toggling the server socket logging for port number ")
            .append(loggingPortNumber).toString());

    long timestamp1 = System.currentTimeMillis();

    // The toggle command has a 90 s timeout; its result is only logged.
    ToggleServerSocketLoggingResult socketLoggingResult = (ToggleServerSocketLoggingResult)invokeCommand(new ToggleServerSocketLogging(
        loggingPortNumber), false, true, ESSAPIClient.COMMAND_INTERNAL_TIMEOUT_SECS);

    long timestamp2 = System.currentTimeMillis();
    Logger.exit(this,
        "toggleServerSocketLogging()",
        new StringBuffer("[").append(serverString)
            .append("] Toggling the server socket logging has been completed for port number ")
            .append(loggingPortNumber).append("; returnCode=")
            .append(socketLoggingResult.getReturnCode()).append(", runtime=")
            .append(timestamp2 - timestamp1).toString());
  }

  protected final String getServerString()
  {
    return serverString;
  }

  public final String getSequenceNumber()
  {
    return connectionMonitor.getSequenceNumber();
  }

  @Override
  public final String toString()
  {
    return this.serverString;
  }

  /**
   * Reads each 16-byte result information packet and its payload from the connection's input
   * stream and queues them for the packet processor. Read errors, invalid packets and bad sizes
   * restart the connection.
   */
  protected final class ServerStatusMonitor extends Thread
  {
    private static final int MAX_INVALID_RESPONSE_COUNT = 1;

    // Increase the thread priority for our monitor
    private static final int INCREASED_THREAD_PRIORITY = 7;

    /**
     * True means that this status monitor thread is running,
     * False means that the status monitor thread is in shutdown mode
     */
    private volatile boolean threadRunning = false;

    /**
     * This is how many times we've received an invalid response back from our monitored socket
     * server
     */
    private int invalidResponseCounter = 0;

    private final SocketCommunicationHandler communicationHandler;
    private final InputStreamPacketProcessor packetProcessor;

    ServerStatusMonitor(SocketCommunicationHandler communicationHandler)
    {
      this.communicationHandler = communicationHandler;
      packetProcessor = new InputStreamPacketProcessor(communicationHandler);
      // The reader runs at a raised priority of 7.
      this.setPriority(INCREASED_THREAD_PRIORITY);
    }

    @Override
    public void run()
    {
      Logger.info(this, "run()", "[" + serverString + "] Starting up Server Status Monitor...");

      this.threadRunning = true;
      
      // Responses are handled on this separate daemon thread so that the socket keeps being read
      // while earlier responses are processed. Because it is a daemon, it does not hold the JVM
      // open; stopThread shuts it down.
      Thread t = new Thread(packetProcessor);
      t.setDaemon(true);
      t.start();

      while (this.threadRunning)
      {
        // wait until the client has been connected to the server
        while (this.threadRunning
            && !connectionMonitor.checkConnection(WAIT_TIME_CONNECTION_TO_ESTABLISH_SECS, -1))
        {
          Logger.info(
              this,
              "run()",
                  "[" + serverString
                      + "] Server Status Monitor is not running; will wait until the client has been connected to the server");

          try
          {
            sleep(100);
          }
          catch (InterruptedException ex)
          {
            Logger.exception(this, "run()", ex);
          }
        }

        // stopThread may have been called during the connection wait; leaving here avoids reading
        // from a stream that is being closed.
        if (!this.threadRunning)
        {
          break;
        }

        FccwInputStream input = connectionMonitor.getInputStream();
        if (input == null)
        {
          Logger.info(this, "run()", "[" + serverString
              + "] InputStream from server is null; will wait for connection");
          // Goes back to the connection wait at the top of the outer loop.
          continue;
        }

        // Look for any information coming back from the server
        int[] resultPacket;
        try
        {
          // Read the response info packet; format of the packet is:
          //
          // 0 return type
          // 1 client assigned command id
          // 2 command response status
          // 3 number of bytes in the payload
          byte[] buffer = new byte[16];
          // The result information packet is 16 bytes, i.e. the four 4-byte ints listed above, and
          // it is always read in full before the payload.
          int bufferLen = buffer.length;
          IOTools.readInputStreamWrapper(bufferLen, input, buffer);

          Logger.debug(
              this,
              "run()",
              new StringBuffer("[").append(serverString)
                  .append("] Received Result Information Packet").toString());

          // Convert this response information packet to an int array
          resultPacket = ByteArrayConverter.buildIntArrayFromByteArray(buffer);
        }
        catch (Exception ex)
        { // IOException, NoSuchElementException, etc...
          // If this thread has been shut down, then the socket stream won't be available;
          // do not trigger a rebuild if the module was shut down, because then we'll be
          // restarting something which we just moved on to shutting down
          if (!this.threadRunning)
          {
            // A read error after stopThread is expected during shutdown, so the connection is not
            // restarted.
            break;
          }

          // Error reading off of the socket; trigger a rebuild of the connection
          Logger.error(this,
              "run()",
              new StringBuffer("[").append(serverString)
                  .append("] Error reading result information packet from buffer; will reconnect to server (")
                  .append(ex.getClass().getName()).append(")").toString());

          Logger.exception(this, "run()", ex);

          // After the restart the loop waits for the new connection before reading again.
          connectionMonitor.restartConnection();
          continue;
        }

        int returnType = resultPacket[0];
        int clientCommandID = resultPacket[1];
        // Only the payload size is needed to keep reading the stream; the command status in
        // resultPacket[2] is left for processCommandStatus.
        int returnByteSize = resultPacket[3];
        String trackingInfo;

        if (returnType == RETURN_TYPE_CCW_COMPLETION)
        {
          trackingInfo = serverString + "|cmdID=" + clientCommandID;
        }
        else
        {
          trackingInfo = serverString;
        }

        // If we received an invalid return type, terminate the connection once
        // the maximum number of consecutive invalid packets has been reached
        if (returnType == RETURN_TYPE_INVALID)
        {
          invalidResponseCounter++;
          Logger.warn(this,
              "run()",
              new StringBuffer("[").append(trackingInfo)
                  .append("] Invalid result information packet return type: invalidResponseCounter=")
                  .append(invalidResponseCounter).toString());

          // With the limit at 1, the first packet with return type 0 already restarts the
          // connection.
          if (invalidResponseCounter >= MAX_INVALID_RESPONSE_COUNT)
          {
            Logger.error(this,
                "run()",
                new StringBuffer("[").append(trackingInfo)
                    .append("] The maximum number (").append(MAX_INVALID_RESPONSE_COUNT)
                    .append(") of consecutive invalid result information packets has been reached; ")
                    .append("will reconnect to server").toString());

            connectionMonitor.restartConnection();
          }

          continue;
        }

        // Any valid packet resets the count, so only consecutive invalid packets are counted.
        invalidResponseCounter = 0;

        // A negative size would make the payload read allocate a negative-length array, so the
        // stream is treated as out of step and the connection restarted.
        if (returnByteSize < 0)
        {
          Logger.error(this,
              "run()",
              new StringBuffer("[").append(trackingInfo)
                  .append("] Invalid response data size ").append(returnByteSize)
                  .append(" in result information packet; will reconnect to server").toString());

          connectionMonitor.restartConnection();
          continue;
        }

        byte[] resultByteData = null;
        try
        {
          // read the response data that comes back
          resultByteData = readPayload(input, returnByteSize);
        }
        catch (IOException ex)
        {
          Logger.error(this,
              "run()",
              new StringBuffer("[").append(trackingInfo)
                  .append("] Error reading response data from buffer; will reconnect to server")
                  .toString());

          Logger.exception(this, "run()", ex);
          connectionMonitor.restartConnection();
          continue;
        }

        Logger.debug(
            this,
            "run()",
            new StringBuffer("[").append(trackingInfo).append("] Response received with byte size ")
                .append(returnByteSize).toString());
        
        // The response time is recorded when the packet is read from the socket, not when the
        // packet processor gets to it.
        connectionMonitor.setLastResponseTime(System.currentTimeMillis());

        // queue the packet; it is processed by the packet processor thread
        packetProcessor.enqueue(new ResponsePacket(resultPacket, resultByteData));
      }

      Logger.info(this, "run()", serverString + " Status Monitor has been shut down");
    }

    public void stopThread()
    {
      this.threadRunning = false;
      packetProcessor.shutdown();
    }
  }

  /**
   * Processes the response packets read by the server status monitor on a separate thread,
   * so that reading from the socket and processing the responses are segregated.
   * Each communications handler maintains its own packet processing instance.
   */
  protected class InputStreamPacketProcessor implements Runnable
  {
    private final SocketCommunicationHandler communicationHandler;
    private final ConcurrentLinkedQueue<ResponsePacket> queue = new ConcurrentLinkedQueue<ResponsePacket>();
    private final Object lock = new Object();
    private boolean okToRun = true;
    private long size = 0;

    public InputStreamPacketProcessor(SocketCommunicationHandler communicationHandler)
    {
      this.communicationHandler = communicationHandler;
    }

    public void enqueue(ResponsePacket packet)
    {
      queue.add(packet);
      size++;
      // The notify is made under the lock after the packet is queued. run re-checks the queue
      // under the same lock before waiting, so a packet added between its two emptiness checks is
      // not missed.
      synchronized (lock)
      {
        lock.notifyAll();
      }
    }

    @Override
    public void run()
    {
      Logger.entry(this, "run", "Starting");
      long numProcessed = 0;
      while (okToRun)
      {
        try
        {
          // Always check if there is work available
          while (this.okToRun && queue.isEmpty())
          {
            // If there is nothing to process, wait for a notification,
            // at most for a second
            synchronized (lock)
            {
              if (queue.isEmpty())
              {
                try
                {
                  // The wait is bounded to one second so that okToRun is re-checked at least that
                  // often even without a notify.
                  lock.wait(1000);
                }
                catch (InterruptedException ie)
                {
                  // log it and continue
                  Logger.exception(this, "run", ie);
                  // This leaves only the inner wait loop; the outer loop keeps running until
                  // shutdown.
                  break;
                }
              }
            }
          }

          if (!this.okToRun)
          {
            // if we are no longer okay to run because of an internal
            // shutdown, just exit the loop.
            Logger.info(this, "run", "no longer okay to run");
            break;
          }

          // This can be null when the wait loop was left on an interrupt with the queue still
          // empty.
          ResponsePacket packet = queue.poll();
          if (null != packet)
          {
            size--;
            if (!processCommandStatus(packet.getResultPacket(),
                packet.getResultByteData(), communicationHandler))
            {
              Logger.warn(this, "run()", serverString + " Failed to process command status");
            }
            numProcessed++;
            // The queue size is logged once for every 1024 packets processed.
            if ((numProcessed % 1024) == 0)
            {
              Logger.info(this, "run()", serverString + " approximate queue size: " + size);
            }
          }
        }
        catch (Throwable t)
        {
          Logger.exception(this, "run()", t);
        }
      }
      Logger.exit(this, "run", "Done");
    }

    public void shutdown()
    {
      // notify the lock so that a waiting run method wakes up immediately
      synchronized (lock)
      {
        // okToRun is set and waiters are notified under the lock, so a run blocked in lock.wait
        // wakes at once instead of after its one-second timeout.
        this.okToRun = false;
        this.lock.notifyAll();
      }
    }
  }

  /**
   * Pairs a result information packet with its payload as read; neither array is copied.
   */
  protected static class ResponsePacket
  {
    private int[] resultPacket;
    private byte[] resultByteData;

    public ResponsePacket(int[] resultPacket, byte[] resultByteData)
    {
      this.resultPacket = resultPacket;
      this.resultByteData = resultByteData;
    }

    public int[] getResultPacket()
    {
      return this.resultPacket;
    }

    public byte[] getResultByteData()
    {
      return this.resultByteData;
    }
  }

  /**
   * The LSS configuration thread runner; this helps us asynchronously send a command to the storage
   * cluster and retrieve the LSS configuration for this client.
   *
   * This should only run once at any particular given moment, to avoid querying for the LSS
   * configuration more than once at the same time.
   *
   */
  public final class LssConfigurationRunner extends Thread
  {
    final boolean sendEvents;
    final boolean updateStates;
    final boolean updateFailoverMode;

    public LssConfigurationRunner(boolean sendEvents, boolean updateStates, boolean updateFailoverMode)
    {
      this.updateStates = updateStates;
      this.sendEvents = sendEvents;
      this.updateFailoverMode = updateFailoverMode;
    }

    @Override
    public void run()
    {
      // This runs on the runner's own thread, so the callers that start it do not block on the LSS
      // query.
      connectionMonitor.updateLssConfig(this.sendEvents, updateStates, updateFailoverMode);

      // Dump the outstanding thread
      synchronized (LOCK_LSS_CONFIG_RUNNER)
      {
        // The field is cleared under the same lock that guards its creation, which is what lets
        // the next clusterLssConfig or forceClusterLssConfig start a new runner.
        lssConfigRunner = null;
      }
    }
  }

  /**
   * lssConfig is null when the query failed, and empty when it succeeded with no valid LSS.
   */
  public static final class LssConfigurationResult
  {
    private int[] lssConfig;
    private int returnCode;

    public LssConfigurationResult(int returnCode, int[] lssConfig)
    {
      this.lssConfig = lssConfig;
      this.returnCode = returnCode;
    }

    public int getReturnCode()
    {
      return returnCode;
    }

    public int[] getLssConfig()
    {
      return lssConfig;
    }
  }

  /**
   * essConfig is null on a failed query, a configuration build error or an invalid ESS name.
   */
  public static final class EssConfigurationResult
  {
    private ESSConfig essConfig;
    private int returnCode;

    public EssConfigurationResult(int returnCode, ESSConfig essConfig)
    {
      this.essConfig = essConfig;
      this.returnCode = returnCode;
    }

    public int getReturnCode()
    {
      return returnCode;
    }

    public ESSConfig getEssConfig()
    {
      return essConfig;
    }
  }

  public static final class LssConfigurationQuery extends CCWBuffer
  {
    public LssConfigurationQuery()
    {
      super(FUNCTION_LSS_CONFIGURATION, (byte)0, new int[0], new byte[0]);
    }

    @Override
    public int getLSSNumber()
    {
      return LSS_FOR_NO_FAILOVER_FAILBACK_CHECKING;
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {
      return new LssConfigurationQueryResult(returnCode, responseData);
    }
  }

  public static final class LssConfigurationQueryResult extends CCWReturn
  {
    private static final long serialVersionUID = 1L;

    public LssConfigurationQueryResult(int returnCode, byte[] responseData)
    {
      super(returnCode, responseData);
    }
  }

  /**
   * Sends a request to the server to toggle socket logging for the given port number.
   */
  public static final class ToggleServerSocketLogging extends CCWBuffer
  {
    public ToggleServerSocketLogging(int loggingPortNumber)
    {
      // The logging port number is sent as the data bytes of the command.
      super(FUNCTION_TOGGLE_SOCKET_LOGGER,
          new byte[0],
          0,
          new int[0],
          ByteArrayConverter.buildByteArrayFromInteger(loggingPortNumber));
    }

    @Override
    public int getLSSNumber()
    {
      return LSS_FOR_NO_FAILOVER_FAILBACK_CHECKING;
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {
      return new ToggleServerSocketLoggingResult(returnCode, responseData);
    }
  }

  public static final class ToggleServerSocketLoggingResult extends CCWReturn
  {
    private static final long serialVersionUID = 1L;

    public ToggleServerSocketLoggingResult(int returnCode, byte[] responseData)
    {
      super(returnCode, responseData);
    }
  }

  public EventHandler getEventHandler()
  {
    return this.eventHandler;
  }

  private static byte[] readPayload(FccwInputStream input, int size) throws IOException
  {
    // Payloads up to 64 KiB are read into one array. Larger ones are read in 64 KiB chunks, so
    // 150000 bytes become reads of 65536, 65536 and 18928. A size of 0 gives a zero-length array;
    // negative sizes are rejected by the caller before this is reached.
    if (size <= PAYLOAD_READ_CHUNK_SIZE)
    {
      byte[] data = new byte[size];
      IOTools.readInputStreamWrapper(size, input, data);
      return data;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream(PAYLOAD_READ_CHUNK_SIZE);
    int remaining = size;
    while (remaining > 0)
    {
      // The last chunk is shorter whenever size is not a multiple of the chunk size, and remaining
      // reaches exactly 0.
      int len = Math.min(remaining, PAYLOAD_READ_CHUNK_SIZE);
      byte[] chunk = new byte[len];
      IOTools.readInputStreamWrapper(len, input, chunk);
      out.write(chunk, 0, len);
      remaining -= len;
    }
    return out.toByteArray();
  }

  // available to derived classes which commonly need this
  public ESSAPIClient getApiClient()
  {
    return apiClient;
  }

  /**
   * Conditionally commits the writes of the output stream. In failover mode on an ESSNI
   * output stream, the pending command writes are first completed as an LSS failover.
   *
   * @throws IOException if there is no output stream or the commit fails
   */
  public synchronized void conditionalCommitWrites() throws IOException
  {
    long startTime = System.currentTimeMillis();
    FccwOutputStream output = this.connectionMonitor.getOutputStream();

    // In failover mode on an ESSNI stream, writes that are still pending are taken from the stream
    // and completed with 140 before the commit, so they are not sent.
    if (isFailoverModeEnabled() && output instanceof FccwEssniOutputStream)
    {
      FccwEssniOutputStream essniOutput = (FccwEssniOutputStream)output;
      List failedCommands = essniOutput.getAndClearPendingCmdWrites();

      byte[] responseData = new byte[0];
      for (Iterator it = failedCommands.iterator(); it.hasNext();)
      {
        Integer cmdId = (Integer)it.next();
        CommandInformation commandInfo = commandInfoMap.get(cmdId);

        if (commandInfo != null)
        {
          // Waiters on these commands wake with 140 as if an LSS failover had happened.
          commandInfo.setResultData(140, responseData);
        }
        else
        {
          Logger.warn(this, "handleCommitIOException", "CommandInformation object does not exist"
              + " for command id: " + cmdId);
        }

        // Done. Clean up
        cleanupCommandInfo(cmdId);
      }
    }

    if (output != null)
    {
      output.conditionalCommitWrites();
      long endTime = System.currentTimeMillis();
      Logger.info(this, "conditionalCommitWrites", "duration = " + (endTime - startTime));
    }
    else
    {
      // Callers such as the batch invokeCommand turn this into 122 for every outstanding command.
      throw new IOException("Output Stream is null");
    }
  }

  public void setPlannedDisconnect(boolean plannedDisconnect)
  {
    isPlannedDisconnect.set(plannedDisconnect);
  }

  public boolean isPlannedDisconnect()
  {
    return isPlannedDisconnect.get();
  }

  protected ClientCommandIDGenerator getCommandIDGenerator()
  {
    return commandIDGenerator;
  }

  /**
   * One generator serves the whole handler; the synchronized method keeps IDs unique across
   * threads.
   */
  static final class ClientCommandIDGenerator
  {
    private static final int INITIAL_CLIENT_COMMAND_ID = 0;

    private int clientCommandID = INITIAL_CLIENT_COMMAND_ID;

    public ClientCommandIDGenerator()
    {
    }

    // Wrap the clientCommandID around before it reaches the maximum client ID value
    public synchronized int nextClientCommandID()
    {
      // IDs run from 1 up to 2147483546 and then wrap back to 1, so 0 is never handed out and the
      // +1 test cannot overflow int. For example, at 2147483545 this returns 2147483546, and the
      // call after that resets and returns 1.
      if (clientCommandID + 1 >= 2147483547)
      {
        clientCommandID = INITIAL_CLIENT_COMMAND_ID;
      }

      return ++clientCommandID;
    }
  }

  /**
   * Processes incoming CCW Command status information; this method receives the result information
   * packet and also the response data byte array if present, and then processes the data.
   *
   * @param resultPacket the int[] representation of the return packet
   * @param resultByteData the data payload associated with the return packet
   * @return TRUE if the client was updated successfully with the response, FALSE if there was an
   *         error seen
   */
  protected final boolean processCommandStatus(int[] resultPacket, byte[] resultByteData,
                                               SocketCommunicationHandler communicationHandler)
  {
    // 0 return type
    // 1 client assigned command id
    // 2 command response status
    // 3 number of bytes in the payload
    int returnType = resultPacket[0];
    int clientCommandID = resultPacket[1];
    int commandStatus = resultPacket[2];
    int returnByteSize = resultPacket[3];
    // Note: Currently not processing the returnByteSize. To be safe, it might be
    // wise to check the number of bytes returned from the array and validate it
    // against the size in the information packet

    String trackingInfo;
    if (returnType == RETURN_TYPE_CCW_COMPLETION)
    {
      trackingInfo = new StringBuffer(serverString).append("|cmdID=").append(clientCommandID).toString();
    }
    else
    {
      trackingInfo = serverString;
    }

    Logger.info(this, "processCommandStatus()", new StringBuffer("[").append(trackingInfo)
        .append("] Result Packet: returnType=").append(returnType).append(", clientCommandID=")
        .append(clientCommandID).append(", commandStatus=").append(commandStatus)
        .append(", returnByteSize=").append(returnByteSize).toString());

    switch (returnType)
    {
      // A server shutdown packet restarts the connection and is still reported as processed.
      case RETURN_TYPE_SHUTDOWN:
      {
        // Server shutting down
        Logger.info(this,
            "processCommandStatus()",
            new StringBuffer("[").append(trackingInfo)
                .append("] Server shutting down; require a client connection restart").toString());

        connectionMonitor.restartConnection();
      }
        break;

      case RETURN_TYPE_INVALID:
      {
        // Invalid return type
        Logger.warn(this,
            "processCommandStatus()",
            new StringBuffer("[").append(trackingInfo)
                .append("] An invalid result was returned from the storage system").toString());

        return false;
      }

      // Every return type listed here carries the result of a client command. The entry is taken
      // out of the map with remove rather than get, so each command is completed at most once. A
      // response that arrives after invokeCommand has cleaned up a timed-out command finds no
      // entry and is reported as having no waiter.
      case RETURN_TYPE_CCW_COMPLETION:
      case RETURN_TYPE_CONFIGURATION:
      case RETURN_TYPE_CODE_LEVEL:
      case RETURN_TYPE_LSS_CONFIGURATION:
      case RETURN_TYPE_HEARTBEAT_REQUEST:
      case RETURN_TYPE_TOGGLE_SOCKET_LOGGER:
      {
        // Command result: the command status and the response data of the command

        CommandInformation commandInfo = commandInfoMap.remove(clientCommandID);
        if (commandInfo == null)
        {
          Logger.warn(
              this,
              "processCommandStatus()",
                  trackingInfo
                      + " There is no client with the ID of "
                      + clientCommandID
                      + " waiting for a command to complete; this should never happen unless the client timed out the command");

          return false;
        }

        // update command information so that the client that created this is
        // notified with the results from the server
        commandInfo.setResultData(commandStatus, resultByteData);
      }
        break;

      case RETURN_TYPE_CONNECTION_PINGER:
      {
        // Connection ping from the idle server; nothing to do here
        Logger.info(this,
            "processCommandStatus()",
            new StringBuffer("[").append(trackingInfo)
                .append("] Connection ping received from server; server was idle").toString());
      }
        break;

      case RETURN_TYPE_EVENT:
      {
        // Event; the command status holds the event type
        Logger.info(this,
            "processCommandStatus()",
            trackingInfo + " Event occured (eventType=" + commandStatus + ")");

        // Event type 13 triggers a new LSS configuration query instead of being passed to
        // consumers.
        if (commandStatus == EVENTTYPE_CSW_MESSAGE_LSS_OWNER)
        {
          // Query the LSS configuration again
          clusterLssConfig(false);
        }
        else
        {
          // Notify any of the consumers that this event has occurred
          this.eventHandler.eventOccured(commandStatus, resultByteData, communicationHandler);
        }
      }
        break;

      // Unknown return types are only logged and still count as processed.
      default:
      {
        Logger.info(this, "processCommandStatus()", new StringBuffer("[").append(trackingInfo)
            .append("] Unsupported return type of " + returnType).toString());

      }
        break;
    }

    // If we've reached here, no errors have been reported; let caller
    // know that everything is good
    return true;
  }
}
