package com.ibm.csm.server.ha;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientConfig;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.HAOverviewListener;
import com.ibm.csm.common.events.HADCEvent;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.net.FirewallDirection;
import com.ibm.csm.common.net.FirewallEntry;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.CommControl;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.HaDCUpdated;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.host.HaHostCertificate;
import com.ibm.csm.server.ha.host.HaHostConnection;
import com.ibm.csm.server.ha.hw.HaHwMapping;
import com.ibm.csm.server.ha.msg.HaConnEstablishedMessage;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.net.FirewallMgr;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.DualControlManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.dgc.VMID;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * High-level HA management of the CSM servers.
 */

public class HaManager
  extends Thread
  implements HAConstants, CSMComponent, HAMgrInterface
{

  /**
   * The component identifier for tracing etc... 
   */
  private static final String COMPONENT = "HAMANAGER";

  /**
   * Default port to use for HA replication.
   * This is the starting point if user hasn't specified a port.
   */
  public static final int DEFAULT_HA_PORT = 9561;

  /**
   * Default port to use for GUI connections in HA replication.
   * This is the starting point if user hasn't specified a port.
   */
  public static final int DEFAULT_GUI_HTTPS_PORT = 9559;

  private static final String DEFAULT_TRUST_STORE = "etc/csmTrust.jks";
  private static SSLSocketFactory sslClientSocketFactory = null;

  /** Unique identifier for this server */
  private static final String SERVER_GUID = createGUID();

  /**
   * Whether to use I/O buffers to enhance performance.
   * Default is 'true', but can be overriden by prop var.
   */
  private static final boolean useBuffer =
    CSMConfiguration.get(
      HaManager.class.getName() + ".useBuffer",
      true);
  
  /** 
   * The license version required for HA to be
   * enabled.
   */
  private static final int LICENSE_VERSION = 3;

  /** Instance of the HA server manager */
  private final HaServerMgr serverMgr;

  /** Name that other servers refer to localhost as */
  private final String localHostName;

  /** IP address that other servers refer to localhost as */
  private final String localIpAddress;

  /** Port that this server uses for HA replication */
  private final int localHAPort;

  /** Port that this server uses for normal connections */
  private final int remotePort;

  /** Port that this server uses for HA replication connections */
  private final int remoteHAPort;

  /** Firewall entries */
  private FirewallEntry localHAEntry, remoteEntry, remoteHAEntry;

  /** 
   * Creates and returns a globally unique identifier.
   */
  public static final String createGUID()
  {
    // replace the ':' characters of the VMID
    final String str = new VMID().toString().replace(':', 'S');
    return str;
  }

  /**************
   * INSTANCE VARIABLES
   **************/

  /**
   * Whether this server is currently involved in sync-mode of a
   * connection.
   */
  private volatile boolean isSyncing = false;

  /** Object used to declare and inform when status changes */
  private final SyncChangeWaiter syncChangeWaiter;

  /**
   * The server socket that other servers use to connect with
   */
  private ServerSocket servSock = null;

  /** 
   * Indicates whether HA has yet to shutdown or not. 
   * This is here (instead of simply using "isAlive")
   * because the HA manager thread is recursive 
   * (so it's always alive).
   */
  private boolean isManagerRunning = false;

  /**
   * The main constructor, which doesn't start it up; doesn't make 
   * it listen.
   */
  public HaManager()
  {
    super("HAManager");
    final String METHOD = "HaManager()";

    // this will be set when HA is started up
    isManagerRunning = false;

    this.syncChangeWaiter = new SyncChangeWaiter();

    InetAddress netAddr = null;
    try
    {
      netAddr =
        HardwareLayer.getLocalHost(InetAddress.getLocalHost().getCanonicalHostName());
    }
    catch (UnknownHostException ex)
    {
      Log.fatal(
        this,
        METHOD,
        "Error looking up host address for localhost; will not know localhost net address: "
          + ex.getMessage());
      Log.exception(this, METHOD, ex);
    }
    if (netAddr != null)
    {
      this.localHostName = netAddr.getCanonicalHostName();
      this.localIpAddress = netAddr.getHostAddress();
    }
    else
    {
      this.localHostName = "localhost";
      this.localIpAddress = "127.0.0.1";
    }

    // initialize based on values set at startup
    this.localHAPort = getLocalHAPort();
    this.remotePort = getRemotePort();
    this.remoteHAPort = getRemoteHAPort();

    Log.info(this, METHOD, "Local HA standby port = " + localHAPort);

    this.localHAEntry = new FirewallEntry(localHAPort, FirewallDirection.INPUT);
    this.remoteEntry = new FirewallEntry(remotePort, FirewallDirection.OUTPUT);
    this.remoteHAEntry =
      new FirewallEntry(remoteHAPort, FirewallDirection.OUTPUT);

    Log.info(this, METHOD, localHAEntry.toString());
    Log.info(this, METHOD, remoteEntry.toString());
    Log.info(this, METHOD, remoteHAEntry.toString());

    // create the server manager for the local host
    this.serverMgr = new HaServerMgr(this, localHostName, localIpAddress);
  }

  /**
   * Starts listening for HA connections from other servers on the
   * local HA port, after adding the firewall entries needed.
   */
  @Override
  public final synchronized void startup()
  {
    // don't bother trying to startup if Manager
    // is already running
    final String METHOD = "startup()";

    if (!this.isManagerRunning)
    {

      // HA manager wants to know if HA manager is running.
      this.isManagerRunning = true;

      ServerSocketFactory ssFactory =
        CommControl.getSSLServerSocketFactory(
          "communications.haKeyStore",
          "communications.haKeyStorePwd");

      // add firewall entry
      CmdResult result =
        FirewallMgr.getFirewallMgr().addEntry(this.localHAEntry, COMPONENT);
      if (!result.isSuccessful())
        Log.error(
          this,
          METHOD,
          "Problems adding firewall entry for HA local port, will continue.");

      result =
        FirewallMgr.getFirewallMgr().addEntry(this.remoteEntry, COMPONENT);
      if (!result.isSuccessful())
        Log.trace(
          this,
          METHOD,
          "Problems adding firewall entry for remote port, will continue.");

      result =
        FirewallMgr.getFirewallMgr().addEntry(this.remoteHAEntry, COMPONENT);
      if (!result.isSuccessful())
        Log.error(
          this,
          METHOD,
          "Problems adding firewall entry for HA remote port, will continue.");

      // Needs to be defined before actually starting so that remote servers can connect
      try
      {
        servSock = ssFactory.createServerSocket(this.localHAPort);
      }
      catch (IOException ioe)
      {
        Log.fatal(
          this,
          "startup()",
          "Error creating server socket; will not be able to start HA manager: "
            + ioe.getMessage());
        Log.exception(this, "startup()", ioe);
        this.isManagerRunning = false;
        Log.message(this, "startup()", "IWNR3082E", new String[]{localHostName});
        // for some reason exception was thrown
        // so return now, instead of shutting down.
        return;
      }

      // now start up!
      start();
      Log.message(this, "startup()", "IWNR3080I", new String[]{localHostName});
      Log.info(
        this,
        "startup()",
        "CSM HA has been started on port " + this.localHAPort);
    }
  }

  /** 
   * Shuts down this manager. 
   */
  @Override
  public final synchronized void shutdown()
  {
    if (isManagerRunning)
    {
      try
      {
        // let the listening process know we're no longer running
        // (otherwise exceptions occurring from closing the socket
        // are not caught as a reason to quit working).
        isManagerRunning = false;

        // shutdown all HA connections (which will tell the remote server
        // we're no longer making HA connections
        closeHaConnections();

        // close the listening socket
        if (servSock != null)
        {
          try
          {
            servSock.close();
          }
          catch (Exception se)
          {
            Log.exception(this, "shutdown()", se);
          }
          servSock = null;
        }

        // let anything dependent on this to know it's about to die
        notifyAll();

      }
      finally
      {
        // take care of firewall
        FirewallMgr.getFirewallMgr().removeEntry(this.localHAEntry, COMPONENT);
        FirewallMgr.getFirewallMgr().removeEntry(this.remoteEntry, COMPONENT);
        FirewallMgr.getFirewallMgr().removeEntry(this.remoteHAEntry, COMPONENT);

        Log.message(this, "startup()", "IWNR3081I", new String[]{localHostName});
        Log.info(this, "shutdown()", "CSM HA has been shutdown");
      }
    }
  }

  /**
   * Gets the instance of the HA server manager 
   * (which has the Active server and/or Standby servers).
   * Querying of & setting the servers is done via this
   * server manager.
   * 
   * @return HaServerMgr the server manager
   */
  protected HaServerMgr getServerMgr()
  {
    return serverMgr;
  }

  /**
   * Closes all HA connections. This is called when CSM
   * is no longer managing HA connections.
   */
  private synchronized void closeHaConnections()
  {
    this.serverMgr.shutdown();
  }

  /**
   * Reads a HaObject from the input stream and throws a HaConnectionException
   * if any exceptions occur.
   */
  private final HaObject readHaObject(
    ObjectInputStream input,
    HAServerInfo serverInfo)
    throws HaConnectionException
  {
    try
    {
      return (HaObject) input.readObject();
    }
    catch (IOException ex)
    {
      Log.exception(this, "readHaObject()", ex);
      throw new HaConnectionException(
        "Unable to read messages from " + serverInfo + ": " + ex.getMessage(),
        new HaMessage(HaMessage.MESSAGE_CONNECTION_READ_FAILURE),
        ex);
    }
    catch (ClassCastException ex)
    {
      Log.exception(this, "readHaObject()", ex);
      throw new HaConnectionException(
        "ClassCastException from " + serverInfo + ": " + ex.getMessage(),
        new HaMessage(HaMessage.MESSAGE_CLASS_FORMAT_FAILURE),
        ex);
    }
    catch (ClassNotFoundException ex)
    {
      Log.exception(this, "readHaObject()", ex);
      throw new HaConnectionException(
        "ClassNotFoundException from "
          + serverInfo
          + ": "
          + ex.getMessage(),
        new HaMessage(HaMessage.MESSAGE_CLASS_FORMAT_FAILURE),
        ex);
    }
    catch (Exception ex)
    {
      Log.exception(this, "readHaObject()", ex);
      throw new HaConnectionException(
        "Unexpected exception from " + serverInfo + ": " + ex.getMessage(),
        new HaMessage(HaMessage.MESSAGE_UNKNOWN_FAILURE),
        ex);
    }
  }

  /**
   * Creates an active or standby connection manager for the connection
   * (no validation done here, just pure instantiation).
   * 
   * @param altServerInfo the server the connection manager will be 
   * communicating with.
   * @param isLocalActive whether to create an active connection manager
   * or a standby connection manager (for the localhost)
   * @param syncMgr the sync manager for the connection just established
   */
  protected final HaConnectionMgr connMgrFactory(
    HAServerInfo altServerInfo,
    boolean isLocalActive,
    Socket socket,
    ObjectInputStream input,
    ObjectOutputStream output,
    HaSyncManager syncMgr)
  {
    HaConnectionMgr connMgr;
    if (isLocalActive)
      connMgr =
        new HaActiveConnMgr(
          this,
          serverMgr,
          socket,
          input,
          output,
          new HAServerInfo(
            altServerInfo.getServerHostName(), //server name
            altServerInfo.getServerIpAddress(), //IP address
            "STANDBY", //HA role
            Integer.valueOf(altServerInfo.getServerPort()), //port
            Integer.valueOf(altServerInfo.getGuiHTTPSPort())), // GUI port
          (HaActiveSyncManager) syncMgr);
    else
      connMgr =
        new HaStandbyConnMgr(
          this,
          serverMgr,
          socket,
          input,
          output,
          new HAServerInfo(
            altServerInfo.getServerHostName(),
            altServerInfo.getServerIpAddress(),
            "ACTIVE",
            Integer.valueOf(altServerInfo.getServerPort()),
            Integer.valueOf(altServerInfo.getGuiHTTPSPort())),
          (HaStandbySyncManager) syncMgr);

    return connMgr;
  }

  /**
   * Creates a connection manager with the HA server. All of the
   * connection protocols are followed to make sure the receiving
   * and sending server processes are handled as needed.
   * 
   * @param serverInfo the server the connection manager will
   * communicate with.
   * @param isLocalActive whether this server is active or standby
   * @param syncMgr the synchronization manager for the connection
   * just made
   * @param calledFromActive whether this connection was initiated from
   * an active server
   */
  protected final HaConnectionMgr createConnection(
    HAServerInfo serverInfo,
    boolean isLocalActive,
    HaSyncManager syncMgr,boolean calledFromActive )
    throws HaConnectionException
  {
    Log.info(
      this,
      "createConnection()",
      "Creating a connection with "
        + serverInfo
        + " with the target port "
        + serverInfo.getServerPort()
        + "; isLocalActive="
        + isLocalActive
        + " calledFromActive="+calledFromActive);

    Socket socket = null;
    ObjectOutputStream output;
    ObjectInputStream input;

    try
    {
      socket =
        getClientSSLSocketFactory().createSocket(
          serverInfo.getServerHostName(),
          serverInfo.getServerPort());

      if (useBuffer)
      {
        output =
          new ObjectOutputStream(
            new BufferedOutputStream(socket.getOutputStream()));
        output.flush();
        input =
          new ObjectInputStream(
            new BufferedInputStream(socket.getInputStream()));
      }
      else
      {
        output = new ObjectOutputStream(socket.getOutputStream());
        input = new ObjectInputStream(socket.getInputStream());
      }
    }
    catch (IOException ex)
    {
      Log.exception(this, "createConnection()", ex);
      closeSocket(socket);
      throw new HaConnectionException(
        "Unable to connect to " + serverInfo + ": " + ex.getMessage(),
        new HaMessage(HaMessage.MESSAGE_CONNECTION_EST_FAILURE),
        ex);
    }

    try
    {
    boolean isDualControlEnabled = CSM.getUserManager().isDualControlEnabled();

    // send the ID and version of this server
    try
    {
      Log.trace(
        this,
        "createConnection()",
        "Sending HaConnEstParcel with local port = "
          + this.getLocalHAPort()
          + " and version = 0x"
          + Integer.toHexString(268435456).toUpperCase());

      int guiHttpsPort = getGUIHttpsPort();
      output.writeObject(
        new HaConnEstParcel(
          SERVER_GUID,
          268435456,
          CSM.getLocalServerGUID(),
          this.getLocalHAPort(),
          guiHttpsPort,
          isDualControlEnabled,
          calledFromActive));
      output.flush();
      output.reset();
    }
    catch (IOException ex)
    {
      // couldn't set the GUID, so fail
      Log.exception(this, "createConnection()", ex);
      throw new HaConnectionException(
        "Unable to send server UID to "
          + serverInfo
          + ": "
          + ex.getMessage(),
        new HaMessage(HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE),
        ex);
    }

    Log.trace(
      this,
      "createConnection()",
      "read the response of sedding the HaConnEstParcel to the active server");

    // read the response from the HaConnEstParcel
    HaMessage estResponse = (HaMessage) readHaObject(input, serverInfo);

    // make sure response is success
    if (estResponse.getMessage() != HaMessage.MESSAGE_CONNECTION_ESTABLISHED)
    {
      // log some information about why it could not be made
      Log.error(
        this,
        "createConnection()",
        "HA server connection failure due to: " + estResponse.toString());

      throw new HaConnectionException(
        "Server connection failure due to incompatibility: "
          + estResponse.getMessage(),
        estResponse);
    }

    if (estResponse instanceof HaConnEstablishedMessage)
    {
      HaConnEstablishedMessage haConnEstMsg =
        (HaConnEstablishedMessage) estResponse;

      Log.info(
        this,
        "createConnection()",
        "Remote GUI HTTPS Port = " + haConnEstMsg.getGuiHttpsPort());
      serverInfo.setGuiHttpsPort(haConnEstMsg.getGuiHttpsPort());
      serverInfo.setHaState(8);
    }

    int initialMsg;
    int expRespMsg;

    // the handshake messages depend on the local role
    if (isLocalActive)
    {
      initialMsg = HaMessage.MESSAGE_ACTIVE_MAKE_STANDBY;
      expRespMsg = HaMessage.MESSAGE_STANDBY_ALLOW_ACTIVE;
    }
    else
    {
      initialMsg = HaMessage.MESSAGE_STANDBY_MAKE_ACTIVE;
      expRespMsg = HaMessage.MESSAGE_ACTIVE_ALLOW_STANDBY;
    }

    HaMessage response;

    // send message that handshake is complete
    try
    {
      output.writeObject(new HaMessage(initialMsg));
      output.flush();
    }
    catch (IOException ex)
    {
      Log.exception(this, "createConnection()", ex);
      throw new HaConnectionException(
        "Unable to send messages to " + serverInfo + ": " + ex.getMessage(),
        new HaMessage(HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE),
        ex);
    }

    // read the initial sync response
    response = (HaMessage) readHaObject(input, serverInfo);

    // make sure response is success
    if (response.getMessage() != expRespMsg)
    {
      throw new HaConnectionException(
        "Unexpected message from " + serverInfo,
        new HaMessage(response.getMessage()));
    }

    return connMgrFactory(
      serverInfo,
      isLocalActive,
      socket,
      input,
      output,
      syncMgr);
    }
    catch (HaConnectionException ex)
    {
      closeSocket(socket);
      throw ex;
    }
    catch (RuntimeException ex)
    {
      closeSocket(socket);
      throw ex;
    }
  }

  /**
   * Closes the given socket, logging any error.
   */
  private static void closeSocket(Socket socket)
  {
    if (socket == null)
      return;
    try
    {
      socket.close();
    }
    catch (IOException ex)
    {
      Log.exception("HaManager", "closeSocket()", ex);
    }
  }

  /**
   * Gets the CSM GUI port to use.
   * @return int - the GUI https port to use; the default port
   *          if the port could not be located.
   * @see  com.ibm.csm.server.ha.HAGUIPortLocator
   */
  public int getGUIHttpsPort()
  {
    int guiHttpsPort = HAGUIPortLocator.getGUIHTTPSPort();

    if (guiHttpsPort < 0)
    {
      // could not find the port
      // use default
      return DEFAULT_GUI_HTTPS_PORT;
    }

    return guiHttpsPort;

  }
  /**
   * Looks up the host name given, and returns a new object representing it's server info 
   * using the java.net.InetAddress object lookup resources.
   * 
   * @see InetAddress
   * @param serverName the server name or IP address to search for
   * @param haServerRole the role of the server
   * @param port the port value to set the server to
   * @param guiHttpsPort the GUI https port of the server
   * @return HAServerInfo a new instance of the server object
   * @throws UnknownHostException if the server cannot be found
   */
  private static final HAServerInfo createServerInfo(
    String serverName,
    String haServerRole,
    int port, int guiHttpsPort)
    throws UnknownHostException
  {
    // look up the server info
    InetAddress netAddr = InetAddress.getByName(serverName);

    String canonicalHostName = netAddr.getCanonicalHostName();
    String hostAddress = netAddr.getHostAddress();

    return new HAServerInfo(
      canonicalHostName,
      hostAddress,
      haServerRole,
      Integer.valueOf(port),
      Integer.valueOf(guiHttpsPort));
  }

  /**
   * Changes this server to be standby for the given 
   * active server. 
   * This is executed by the backup method, if an incoming request specifies to
   * set this as standby, for it to do the necessary actions as the local server.
   * 
   * @param activeServer String the name of the active server to set this server to
   * @return CmdResult the result of the operation
   * 
   */
  private final CmdResult setServerAsStandbyInternal(String activeServer, String activeHAPort, boolean calledFromActive)
  {

    String traceStr = "activeServer=" + activeServer + ", haPort=" + activeHAPort;
    Log.entry(this, "setServerAsStandby()", traceStr);

    // make sure value is populated
    if ((activeServer == null) || (activeServer.trim().length() == 0))
    {
      final CmdResult result = new CmdResult("IWNR3010E", new String[0]);
      Log.exit(
        this,
        "setServerAsStandby()",
        "Exiting method for "
          + activeServer
          + ": "
          + result.toString());
      Log.message(this, "setServerAsStandby()", result);
      return result;
    }

    int activeHAPortInt = getPortFromString(activeHAPort, getRemoteHAPort());
    if (activeHAPortInt < 1)
    {
      final CmdResult result = new CmdResult("IWNR3022E", new String[0]);
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }
    HAServerInfo activeServerInfo;
    try
    {
      activeServerInfo =
        createServerInfo(activeServer, "ACTIVE", Integer.valueOf(activeHAPortInt), DEFAULT_GUI_HTTPS_PORT);
    }
    catch (UnknownHostException ex)
    {
      Log.error(
        this,
        "setServerAsStandby()",
        "Unknown active server host " + activeServer);
      Log.exception(this, "setServerAsStandby()", ex);
      final CmdResult result =
        new CmdResult(
          "IWNR3011E",
          new String[]{activeServer, this.localHostName });
      Log.exit(
        this,
        "setServerAsStandby()",
        "Exiting method for " + activeServer + ": " + result.toString());
      Log.message(this, "setServerAsStandby()", result);
      return result;
    }
    
    
    // now make sure not the same server
    Log.trace(
      this,
      "setServerAsStandby()",
      "activehost: "
        + activeServerInfo.getServerHostName()
        + " activeIP: "
        + activeServerInfo.getServerIpAddress()
        + " active HA port: "
        + activeHAPort
        + " standbyhost: "
        + this.localHostName
        + " standbyIP: "
        + this.localIpAddress
        + " standby HA port: "
        + this.getLocalHAPort());
    if (((this.localHostName.equals(activeServerInfo.getServerHostName()))
      || (this.localIpAddress
        .equals(activeServerInfo.getServerIpAddress())))
      && activeHAPortInt == this.getLocalHAPort())
    {
      final CmdResult result =
        new CmdResult(
          "IWNR3012E",
          new String[]{
            activeServer,
            this.localHostName });
      Log.exit(
        this,
        "setServerAsStandby()",
        "Exiting method with " + activeServer + ": " + result.toString());
      Log.message(this, "setServerAsStandby()", result);
      return result;
    }
    final CmdResult result = serverMgr.makeLocalStandby(activeServerInfo, calledFromActive);
    Log.exit(
      this,
      "setServerAsStandby()",
      "Exiting method with " + activeServer + ": " + result.toString());
    Log.message(this, "setServerAsStandby()", result);
    return result;
  }

  /**
   * Sends a request to the server specified to be the standby
   * server that this server will be writing changes to.
   * 
   * @param standbyServer String the server to stand by
   * @return CmdResult
   */
  public CmdResult setStandbyServer(
    String standbyServer,
    String standbyUsername,
    String standbyPassword,
    String standbyPort)
  {
    if (!isHaLicenseEnabled())
    {
      final CmdResult result = new CmdResult("IWNR3070E", new String[]{this.localHostName});
      Log.exit(
        this,
        "setServerAsStandby()",
        "Exiting method for "
          + standbyServer
          + ": "
          + result.toString());
      Log.message(this, "setServerAsStandby()", result);
      return result;

    }

    // check for access
    CSMAccessController.checkPermission(AdministratorPermission.permission);

    // Check if dual control enabled
    DualControlManager dcMgr = DualControlManager.getDualControlManager();
    if (dcMgr.isDualControlEnabled() && !isInternalCaller())
    {
      // add event to dual control queue
      return setStandbyServerWithDualControl(
        dcMgr,
        standbyServer,
        standbyUsername,
        standbyPassword,
        standbyPort);
    }

    // setting standby as internal
    return setStandbyServerInternal(standbyServer, standbyUsername, standbyPassword, standbyPort);
  }

  /**
   * Adds a dual control request for setting the standby server.
   * 
   * @param dcMgr the dual control manager
   * @return the result of adding the request
   */
  private RMCmdResult setStandbyServerWithDualControl(
    DualControlManager dcMgr,
    String standbyServer,
    String username,
    String password,
    String standbyPort)
  {
    final String METHOD = "setStandbyServerWithDualControl";

    Log.entry(this, METHOD);

    HADCEvent dcEvent =
      new HADCEvent(
        dcMgr.getCurrentUser(),
        standbyServer,
        standbyPort,
        username,
        password,
        HADCEvent.HAActionType.SET_STANDBY,
        false);

    // add the request
    DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
    if (addResult.isError() == false)
    {
      // redefine in case of error (with message) getting this info
      dcEvent = (HADCEvent) addResult.getEvents()[0];
      Log.info(
        this,
        METHOD,
        "Dual Control event "
          + dcEvent.getId()
          + "added for user "
          + dcEvent.getRequestingUser());
    }
    else
    {
      Log.error(
        this,
        METHOD,
        "error adding run command dc event " + dcEvent.toString());
    }
    Log.message(this, METHOD, addResult);
    Log.exit(this, METHOD);

    return addResult;
  }

  /**
   * Sets the standby server for an approved dual control event.
   * 
   * @param event the approved event
   * @return CmdResult
   */
  public CmdResult setStandbyServer(HADCEvent event)
  {
    // check external permission
    this.checkPermission(
      new CSMPrincipal(event.getRequestingUser()),
      AdministratorPermission.permission);

    // set as standby internal
    return setStandbyServerInternal(
      event.getServer(),
      event.getUserName(),
      event.getPassword(),
      event.getHAPort());

  }

  /**
   * Sends a request to the server specified to be the standby 
   * server that this server will be writing changes to.
   * 
   * @param standbyServer String the server to stand by
   * @return CmdResult
   */
  private final CmdResult setStandbyServerInternal(
    String standbyServer,
    String standbyUsername,
    String standbyPassword,
    String standByPort)
  {
    final String traceStr =
      "standbyServer="
        + standbyServer
        + ", standbyUsername="
        + standbyUsername
        + ", standbyPort="
        + standByPort;
    Log.entry(
      this,
      "setStandbyServer()",
      "Entering method with parms: " + traceStr);

    // make sure value is populated
    if ((standbyServer == null) || (standbyServer.trim().length() == 0))
    {
      final CmdResult result = new CmdResult("IWNR3030E", new String[0]);
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }

    // make sure username is populated
    if ((standbyUsername == null) || (standbyUsername.trim().length() == 0))
    {
      final CmdResult result = new CmdResult("IWNR3031E", new String[0]);
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }

    // make sure password is populated
    if ((standbyPassword == null) || (standbyPassword.trim().length() == 0))
    {
      final CmdResult result = new CmdResult("IWNR3032E", new String[0]);
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }

    int standByHAPortInt = getPortFromString(standByPort, getRemoteHAPort());
    if (standByHAPortInt < 1)
    {
      final CmdResult result = new CmdResult("IWNR3037E", new String[0]);
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }

    
    Log.info(this, "setStandbyServer", "Validated port: " + standByHAPortInt );
    
    // make sure the standby host can be resolved
    try
    {
      createServerInfo(standbyServer, "STANDBY", standByHAPortInt, DEFAULT_GUI_HTTPS_PORT );
    }
    catch (UnknownHostException ex)
    {
      Log.error(
        this,
        "setStandbyServer()",
        "Unknown standby server host " + standbyServer);
      Log.exception(this, "setStandbyServer()", ex);
      final CmdResult result =
        new CmdResult(
          "IWNR3033E",
          new String[]{standbyServer, this.localHostName});
      Log.message(this, "setStandbyServer()", result);
      return result;
    }

    // Create a CSM client to connect using the standby credentials
    CSMClient csm;
    try
    {
      int standByPortInt = this.getRemotePort();
      
      Log.info( this, "setStandbyServer", "Create Java connection with the standby server " + standbyServer + " to authenticate using port " + this.getRemotePort() );

        csm =
          new CSMClient(standbyServer, standByPortInt, standbyUsername, standbyPassword);
      
      Log.trace( this, "setStandbyServer", "Connect with the standby server success." );
      
    }
    catch (CSMClientException ex)
    {
      Log.exception(this, "setStandbyServer( )", ex);
      final CmdResult result =
        new CmdResult(
          "IWNR3034E",
          new String[]{
            this.localHostName,
            standbyServer,
            Integer.toString(ex.getType())});
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }

    CmdResult theResult;
    try
    {
      // now issue the setServerAsStandby command to the CSM client.
      Log.trace(
        this,
        "setStandbyServer",
        "Issue the setServerAsStandby command to the CSM client");
      if (this.localHostName.indexOf('.') == -1 )
      {
          Log.trace( this, "setStandbyServer", "For setServerAsStandby(): Do not have FQDN: " + localHostName + " using IP instead " + localIpAddress + " and port " + getLocalHAPort()  );
        
        theResult = 
          csm.getHAMgr().setServerAsStandby(
            localIpAddress, Integer.valueOf(this.getLocalHAPort() ).toString(), true );
      }
      else
      {
          Log.trace( this, "setStandbyServer", "For setServerAsStandby(): Have FQDN so using " + localHostName + " with port " + getLocalHAPort()  );

        theResult = 
          csm.getHAMgr().setServerAsStandby(
            localHostName, Integer.valueOf(this.getLocalHAPort() ).toString(), true);
      }
      
      
      if ( theResult.getMsgKey().equalsIgnoreCase("IWNR2999E") )
      {
        if (this.localHostName.indexOf('.') == -1 )
        {
            Log.trace( this, "setStandbyServer", "For setServerAsStandby(): Do not have FQDN: " + localHostName + " using IP instead " + localIpAddress + " and port " + getLocalHAPort()  );
          
          theResult = 
            csm.getHAMgr().setServerAsStandby(
              localIpAddress, Integer.valueOf(this.getLocalHAPort() ).toString(), true );
        }
        else
        {
            Log.trace( this, "setStandbyServer", "For setServerAsStandby(): Have FQDN so using " + localHostName + " with port " + getLocalHAPort()  );
  
          theResult = 
            csm.getHAMgr().setServerAsStandby(
              localHostName, Integer.valueOf(this.getLocalHAPort() ).toString(), true);
        }          
      }
    }
    catch (CSMClientException ex)
    {
      Log.exception(this, "setStandbyServer()", ex);
      final CmdResult result =
        new CmdResult(
          "IWNR3035E",
          new String[]{
            this.localHostName,
            standbyServer,
            Integer.toString(ex.getType())});
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }
    catch (Exception ex)
    {
      Log.error(
        this,
        "setStandbyServer()",
        "Unknown exception occured for "
          + traceStr
          + ": "
          + ex.getMessage());
      Log.exception(this, "setStandbyServer()", ex);
      final CmdResult result =
        new CmdResult(
          "IWNR3036E",
          new String[]{this.localHostName, standbyServer });
      Log.exit(
        this,
        "setStandbyServer()",
        "Exiting method for " + traceStr + ": " + result.toString());
      Log.message(this, "setStandbyServer()", result);
      return result;
    }

    // If the FQDN failed, then we try using the IP address instead
    if (theResult.getResultType() == CmdResult.ERROR && this.localHostName.indexOf('.') >= 0)
    {
      Log.info( this, "setStandbyServer()", "Failed to use the FQDN of " + this.localHostName + " for " + traceStr + "; will try the IP address (" + this.localIpAddress + ") and port: " + this.getLocalHAPort() + ": " + theResult.toString());

      CmdResult theResultIP = null;      
      try
      {
        theResultIP = csm.getHAMgr().setServerAsStandby(localIpAddress, Integer.valueOf(this.getLocalHAPort() ).toString(), true );
      }
      catch (CSMClientException ex)
      {
        Log.exception(this, "setStandbyServer()", ex);
        theResultIP = new CmdResult( "IWNR3035E", new String[]{this.localHostName, standbyServer, Integer.toString(ex.getType())});
        Log.warning(this, "setStandbyServer()", "Error setting with IP address for " + traceStr + ": " + theResultIP.toString());
      }
      catch (Exception ex)
      {
        Log.error( this, "setStandbyServer()", "Unknown exception occured for " + traceStr + ": " + ex.getMessage());
        Log.exception(this, "setStandbyServer()", ex);
        theResultIP = new CmdResult( "IWNR3036E", new String[]{this.localHostName, standbyServer });
        Log.exit( this, "setStandbyServer()", "Error setting with IP address for " + traceStr + ": " + theResultIP.toString());
      }
      
      if (theResultIP.getResultType() == CmdResult.INFO)
      {
        Log.exit( this, "setStandbyServer()", "Exiting method as successful for the IP address for " + traceStr + ": " + theResultIP.toString());
        Log.message(this, "setStandbyServer()", theResultIP);
        return theResultIP;        
      }
      else
      {
        // note that we don't exit here; we will again exit in the return call below...
        Log.warning( this, "setStandbyServer()", "Call to setServerAsStandby failed for the IP address for " + traceStr + ": " + theResultIP.toString());
      }

    }
    
    Log.exit(this, "setStandbyServer()", "Exiting method for "  + traceStr + ": " + theResult.toString());
    Log.message(this, "setStandbyServer()", theResult);
    return theResult;

  }

  /**
   * Sends a request to the server specified to backup to 
   * (this means that the server specified will become the
   * Active server in an HA connection, and this server
   * will become the standby server). 
   * 
   * Verifies the validity of the server specified first, 
   * and if it's not the local server, then calls 
   * setServerAsStandbyInternal to do the actual backup of the server.
   * @see setServerAsStandbyInternal
   * @param activeServer the server to set this server up 
   * behind in replication.
   *  @return CmdResult
   */
  @Override
  public CmdResult setServerAsStandby(String activeServer, String activeHAPort, boolean calledFromActive)
  {
    Log.entry(this, "setServerAsStandby(String, String, boolean)");
    // first check if HA is enabled

    if (!isHaLicenseEnabled())
    {
      final CmdResult result =
        new CmdResult("IWNR3070E", new String[]{this.localHostName});
      Log.exit(
        this,
        "setServerAsStandby()",
        "Exiting method for "
          + activeServer
          + ": "
          + result.toString());
      Log.message(this, "setServerAsStandby()", result);
      return result;
    }

    // check for access
    Log.trace(
      this,
      "setServerAsStandby(String, String)",
      "check Permission");
    CSMAccessController.checkPermission(AdministratorPermission.permission);

    // Check if dual control enabled
    DualControlManager dcMgr = DualControlManager.getDualControlManager();
    if (dcMgr.isDualControlEnabled() && !isInternalCaller())
    {
      // add event to dual control queue
      return setServerAsStandbyWithDualControl(
        dcMgr,
        activeServer,
        activeHAPort, calledFromActive);
    }
    // else dual control not enabled
    Log.trace(
      this,
      "setServerAsStandby(String, String)",
      "Dual Control is not enabled call internal");
    return setServerAsStandbyInternal(activeServer, activeHAPort, calledFromActive);
  }

  /**
   * Overloaded method that handles when dual control is enabled on the server.
   * 
   * @param dcMgr the dual control manager
   * @return the result of adding the request
   */
  private RMCmdResult setServerAsStandbyWithDualControl(
    DualControlManager dcMgr,
    String activeServer, String activeHAPort, boolean calledFromActive)
  {
    final String METHOD = "setServerAsStandbyWithDualControl";

    Log.entry(this, METHOD);

    HADCEvent dcEvent =
      new HADCEvent(
        dcMgr.getCurrentUser(),
        activeServer,
        activeHAPort,
        null,
        null,
        HADCEvent.HAActionType.SET_AS_STANDBY, calledFromActive);

    // add the request
    DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
    if (addResult.isError() == false)
    {
      // redefine in case of error (with message) getting this info
      dcEvent = (HADCEvent) addResult.getEvents()[0];
      Log.info(
        this,
        METHOD,
        "Dual Control event "
          + dcEvent.getId()
          + "added for user "
          + dcEvent.getRequestingUser());
    }
    else
    {
      Log.error(
        this,
        METHOD,
        "error adding run command dc event " + dcEvent.toString());
    }
    Log.message(this, METHOD, addResult);
    Log.exit(this, METHOD);

    return addResult;
  }

  /**
   * This method is used by the dual control manager when the
   * event was approved and ready to be run.
   * 
   * @param event the approved event
   * @return CmdResult
   */
  public CmdResult setServerAsStandby(HADCEvent event)
  {
    // check permission for external user
    this.checkPermission(
      new CSMPrincipal(event.getRequestingUser()),
      AdministratorPermission.permission);

    // set as standby internal
    return setServerAsStandbyInternal(event.getServer(), event.getHAPort(), event.wasCalledFromActive());

  }

  /**
   * Checks the user permissions.
   * @param user the user that is requesting access
   * @param permissionType the permission type to be granted
   */
  protected void checkPermission(
    CSMPrincipal user,
    RMPermission permissionType)
  {
    CSMAccessController.checkPermission(user, permissionType);
  }

  /**
   * Is the user an a internal caller. 
   * i.e Should we be going through the Dual Control approval 
   * process    
   */
  private boolean isInternalCaller()
  {
    final String server= "Server";
    CSMPrincipal user = CSMAccessController.getCurrentUser();
    if(3 == user.getType()
      &&  server.equals(user.getName()))
    {   
       return true;
    }
    else 
        return false;
  }

  /**
   * This method sets this server as standby for the given active server,
   * using the remote HA port from the configuration.
   *  
   * @param activeServer the active server to set this server as standby for.
   * @returns CmdResult
   */
  public final CmdResult setServerAsStandby(String activeServer)
  {
    Log.entry( this, "setServerAsStandby()", "Legacy client call. Looking up HA port.");

    int port = 0;
	String ipAddr = null;
  	try
	  {
	    InetAddress netAddr = InetAddress.getByName(activeServer);
		ipAddr = netAddr.getHostAddress();
  	}
  	catch( UnknownHostException e )
	{
	  Log.message( this, "setStandbyServer()", "Unable to get port for server " + activeServer );
  	}
	  
	port = this.getRemoteHAPort();

    return this.setServerAsStandby(activeServer, (Integer.valueOf( port )).toString() );
  }
  
  /**
   * This method sets the server specified as the Active server for this server. 
   * 
   * @param activeServer the active server to set this server as standby for.
   * @param activeHAPort  the HA port of the active server; the remote HA port is used if it is empty.
   * @return CmdResult
   */
  public CmdResult setServerAsStandby(String activeServer, String activeHAPort )
  {
    Log.entry( this, "setServerAsStandby(String, String)");
    return this.setServerAsStandby(activeServer, activeHAPort, false);
  }
  
  /**
   * Invokes the request to stand by the server, using the default
   * standby port.
   * 
   * @param standbyServer String
   * @param standbyUsername String
   * @param standbyPassword String
   * @return CmdResult
   */
  public final CmdResult setStandbyServer(
    String standbyServer,
    String standbyUsername,
    String standbyPassword)
  {
    return this.setStandbyServer( standbyServer, standbyUsername, standbyPassword, null );
  }
  

  /**
   * Removes the server specified from the server list.
   * 
   * @param haServer - the HA server to remove
   * @return CmdResult
   */
  public final CmdResult removeHaServer(HAServerInfo haServer)
  {
    Log.entry(
      this,
      "removeHaServer()",
      "Entering method with server " + haServer);

    // check feature
    if (!isHaLicenseEnabled())
    {
      final CmdResult result = new CmdResult("IWNR3070E", new String[]{this.localHostName});
      Log.exit(
        this,
        "removeHaServer()",
        "Exiting method for " + haServer + ": " + result.toString());
      Log.message(this, "removeHaServer()", result);
      return result;
    }

    HAServerInfo server = haServer;

    // if server is null, then fail
    if (server == null)
    {
      final CmdResult result = new CmdResult("IWNR3040E", new String[0]);
      Log.exit(
        this,
        "removeHaServer()",
        "Exiting method for " + haServer + ": " + result.toString());
      Log.message(this, "removeHaServer()", result);
      return result;
    }

    // real work done here    
    final CmdResult result = this.serverMgr.removeHaServer(server);
    Log.exit(
      this,
      "removeHaServer()",
      "Exiting method for " + haServer + ": " + result.toString());
    Log.message(this, "removeHaServer()", result);
    return result;
  }

  /**
   * Reconnects all the HA connections.
   * 
   * @return RMCmdResult
   */
  public final RMCmdResult reconnect()
  {
    Log.entry(this, "reconnect()", "Entering method...");

    if (!isHaLicenseEnabled())
    {
      final RMCmdResult result = new RMCmdResult("IWNR3070E", new String[]{this.localHostName});
      Log.exit(
        this,
        "reconnect()",
        "Exiting method with result: " + result.toString());
      Log.message(this, "reconnect()", result);
      return result;
    }

    final RMCmdResult result = serverMgr.reconnect();
    Log.exit(
      this,
      "reconnect()",
      "Exiting method with result: " + result.toString());
    Log.message(this, "reconnect()", result);
    return result;
  }

  /**
   * Forces a standby to take over as an active server. 
   * @return CmdResult
   */
  public final CmdResult haTakeover()
  {
    Log.entry(this, "haTakeover()", "Entering method...");

    if (!isHaLicenseEnabled())
    {
      final CmdResult result = new CmdResult("IWNR3070E", new String[]{this.localHostName});
      Log.exit(
        this,
        "haTakeover()",
        "Exiting method with result: " + result.toString());
      Log.message(this, "haTakeover()", result);
      return result;
    }

    final CmdResult result = serverMgr.haTakeover();
    Log.exit(
      this,
      "haTakeover()",
      "Exiting method with result: " + result.toString());
    Log.message(this, "haTakeover()", result);
    return result;
  }

  /**
   * Returns a result object contianing HAStatusResult (this
   * includes HAServerInfo objects of the servers involved).
   * @return HAStatusResult the HA status of the servers
   */
  public final HAStatusResult getHAStatus()
  {
  	Log.entry(this, "getHAStatus()", "Entering method");
    HAStatusResult result;

    if (!isHaLicenseEnabled())
    {
      result =
        new HAStatusResult(
          "IWNR3070E",
          new String[]{this.localHostName},
          true,
          new HAServerInfo[0],
          0);
      Log.exit(
        this,
        "getHAStatus()",
        "Exiting method with result: " + result.toString());
      return result;
    }

    result = serverMgr.getHAStatus();
    Log.exit(
      this,
      "getHAStatus()",
      "Exiting method with result: " + result.toString());
    Log.message(this, "getHAStatus()", result);

    return result;
  }

  /**
   * Checks the command to determine if the command should be invoked
   * 
   * @param haCommand String
   * @return CheckCmdResult
   */
  public CheckCmdResult checkCommand(String haCommand)
  {
    Log.entry(this, "checkCommand(String)", "haCommand=" + haCommand);

    if (!isHaLicenseEnabled())
    {
      final CheckCmdResult result =
        new CheckCmdResult("IWNR3070E", new String[]{this.localHostName});
      result.setCmdPrompts(new CmdPrompt[0]);

      Log.exit(
        this,
        "checkCommand(String)",
        "Exiting method with result: " + result.toString());
      Log.message(this, "checkCommand(String)", result);

      return result;
    }

    final CheckCmdResult result =
      new CheckCmdResult("IWNR3100I", new String[]{haCommand});

    CmdPrompt prompts[] = new CmdPrompt[1];
    if ("Define Standby".equalsIgnoreCase(haCommand))
    {
      prompts[0] = new CmdPrompt("IWNR3111W", new String[0], new Date(), 0);
    }
    else if ("Reconnect".equalsIgnoreCase(haCommand))
    {
      prompts[0] = new CmdPrompt("IWNR3110W", new String[0], new Date(), 0);
    }
    else if ("Remove Standby".equalsIgnoreCase(haCommand))
    {
      prompts[0] = new CmdPrompt("IWNR3112W", new String[0], new Date(), 0);
    }
    else if ("Set this Server as Standby".equalsIgnoreCase(haCommand))
    {
      prompts[0] = new CmdPrompt("IWNR3113W", new String[0], new Date(), 0);
    }
    else if ("Takeover".equalsIgnoreCase(haCommand))
    {
      prompts[0] = new CmdPrompt("IWNR3114W", new String[0], new Date(), 0);
    }
    else if ("Remove Active".equalsIgnoreCase(haCommand))
    {
      prompts[0] = new CmdPrompt("IWNR3115W", new String[0], new Date(), 0);
    }
    else
    { 
       result.setMsgKey( "IWNR3101E" );
       prompts = new CmdPrompt[0];
    }
    result.setCmdPrompts(prompts);

    Log.exit(
      this,
      "checkCommand(String)",
      "haCommand="
        + haCommand
        + "; Exiting method with result: "
        + result.toString());
    Log.message(this, "checkCommand(String)", result);

    return result;
  }

  /**
   * Adds a listener to be notified of when an HA object has
   * been updated
   * @param listener
   */
  public void addHaOverviewListener(HAOverviewListener listener)
  {

  }

  /**
   * Removes the listener from being notified
   * @param listener
   */
  public void removeHaOverviewListener(HAOverviewListener listener)
  {

  }

  /**
   * Sends a hw mapping command out.
   */
  public final void sendHwMappingCmd(final HaHwMapping mappingCmd)
  {
    serverMgr.sendUpdateCmd(mappingCmd);
  }

  /**
   * Sends a dual control setting.
   */
  public final void sendDCSettingCmd(final HaDCUpdated dcSetting)
  {
    serverMgr.sendUpdateCmd(dcSetting);
  }

  /**
   * Sends a host connection command out.
   */
  public final void sendHostConnectionCmd(final HaHostConnection hostConnectionCmd)
  {
    serverMgr.sendUpdateCmd(hostConnectionCmd);
  }

  /**
   * Sends a host certificate command out.
   */
  public final void sendHostCertificateCmd(final HaHostCertificate hostCertCmd)
  {
    serverMgr.sendUpdateCmd(hostCertCmd);
  }

  /**
   * Sends a update database out.
   */
  public final void sendUpdateDbCmd(final HaDb updateCmd)
  {
    serverMgr.sendUpdateCmd(updateCmd);
  }

  /**
   * Sends the current connection status to the other server.
   */
  public final void sendConnectionStatus(final HaObject status)
  {
    Log.entry(this, "sendConnectionStatus");
    serverMgr.sendConnectionStatus(status);
    Log.exit(this, "sendConnectionStatus");
  }

  /**
   * Sends a 'cmd to sync db'.
   */
  protected final void sendSyncDbCmd(final DbSyncMsg syncDbCmd)
  {

    // don't send if not in sync mode
    if (!isSyncing())
      return;
    serverMgr.sendSyncDbCmd(syncDbCmd);
  }

  /**
   * Call this method when HA has acknowledged a go-Sync to pending mode
   * is being done.
   *
   */
  protected final synchronized void haSyncPending()
  {
    // now syncing
    this.isSyncing = true;
    // update the state of the servers in a connection
    serverMgr.goSyncPending();
  }

  /**
   * Call this method when the sync to go-live mode is being done.
   *
   */
  protected final synchronized void haSyncStart()
  {
    // now syncing
    this.isSyncing = true;
    // update the state of the servers in a connection
    serverMgr.goSyncReady();
  }

  /**
   * Call this method when the sync to go-live mode is being completed.
   */
  protected final synchronized void haSyncComplete()
  {
    // no longer syncing
    this.isSyncing = false;
    this.syncChangeWaiter.notifyOfSyncCompletion();
    // update the state of the servers in a connection

    serverMgr.goSyncComplete();
  }

  /**
   * This method should be called when a failure occurs during synchronize mode.
   */
  protected final synchronized void haSyncFailed(HaSyncFailureMsg failureMsg)
  {
    // no longer syncing
    this.isSyncing = false;
    this.syncChangeWaiter.notifyOfSyncCompletion();

    // update the state of the servers in a synchronization connection
    if (serverMgr != null)
      serverMgr.goSyncFailure(failureMsg);
  }

  /**
   * Sync table start for active server.
   * @see com.ibm.csm.server.ha.HaManager#haSyncTableStart(String)
   */
  protected final boolean haSyncTableStart(String tableName)
  {
    return serverMgr.haSyncTableStart(tableName);
  }

  /**
   * Sync table complete for active server.
   * @see com.ibm.csm.server.ha.HaManager#haSyncTableComplete(String)
   */
  protected final boolean haSyncTableComplete(String tableName) {
    return serverMgr.haSyncTableComplete(tableName);
  }

  /**
   * This method waits for a notification before returning.
   * @see #isSyncing()
   */
  public final void waitForSyncComplete()
  {
    this.syncChangeWaiter.waitForSyncCompletion();
  }

  /**
   * Wrapper for serverMgr.isActive().
   * @see com.ibm.csm.server.ha.HaServerMgr#isActive()
   */
  public boolean isActive()
  {
    return serverMgr.isActive();
  }

  /**
   * Call this method to know if the server is in 
   * synchronize mode or normal mode.
   */
  public final synchronized boolean isSyncing()
  {
    return this.isSyncing;
  }

  /**
   * Checks to see that all updates to the dba are being synchronized
   * and that local processes should not be updating the dba
   */
  public boolean canLocalProcessUpdates()
  {
    return serverMgr.canLocalProcessUpdates();
  }

  /**
   * Wrapper for the method in serverManager
   */
  public final void waitForCanLocalProcessUpdates()
  {
    serverMgr.waitForCanLocalProcessUpdates();
  }

  /**
   * Used by HA connection managers to indicate these updates can
   * be processed
   */
  protected final void enableLocalProcessUpdates()
  {
    serverMgr.enableLocalProcessUpdates();
  }

  /**
   * This method indicates whether the manager
   * is running to listen for connections on the
   * receiving side.
   * 
   * This is mostly internal, though it is available in case
   * another service (e.g. GUI) needs to know.
   * @return <code>true</code> if this manager is running to listen for connections
   * on the receiving side; <code>false</code> if not
   * @see #isAlive
   */
  public synchronized boolean isManagerRunning()
  {
    return this.isManagerRunning;
  }

  /**
   * Continually loop and listen for new connections. When one is received, it is
   * handed off to the HaServerMgr, which handles the connection individually from
   * that point on.
   */
  @Override
  public final void run()
  {
    while (isManagerRunning())
    {
      Log.trace(this, "run()", "Waiting for new HA connection...");

      Socket newConn = null;
      ObjectInputStream ois = null;
      ObjectOutputStream oos = null;

      try
      {
        // grab a connection
        while ((isManagerRunning) && (newConn == null))
        {
          try
          {
            newConn = servSock.accept();
          }
          catch (IOException ioe)
          {
            if (isManagerRunning())
              loopToRestart();
          }
        }

        // don't go on if it stopped during this time
        if (!isManagerRunning())
          break;

        Log.info(
          this,
          "run()",
          "HA connection has been established to remote host "
            + newConn.getInetAddress().getHostName()
            + " on port "
            + newConn.getPort()
            + " from local host "
            + newConn.getLocalAddress().getHostName()
            + " and port "
            + newConn.getLocalPort());

        // accepted it, now get it on
        // a peer gets 30 seconds for each handshake message, so one that sends nothing cannot hold up the others
        newConn.setSoTimeout(CommControl.HANDSHAKE_TIMEOUT);
        if (useBuffer)
        {
          ois =
            new ObjectInputStream(
              new BufferedInputStream(newConn.getInputStream()));
          oos =
            new ObjectOutputStream(
              new BufferedOutputStream(newConn.getOutputStream()));

          oos.flush();
        }
        else
        {
          ois = new ObjectInputStream(newConn.getInputStream());
          oos = new ObjectOutputStream(newConn.getOutputStream());
        }
        ois.setObjectInputFilter(CommControl.PEER_FILTER);

        // first contact, so create local server info
        // since this came from an accept, initialize it as such
        HAServerInfo serverInfo =
          new HAServerInfo(
            newConn.getInetAddress().getCanonicalHostName(),
            newConn.getInetAddress().getHostAddress(),
            "UNKNOWN",
            Integer.valueOf(localHAPort),
            Integer.valueOf(DEFAULT_GUI_HTTPS_PORT) );
        serverInfo.setHaState(8);

        HaConnEstParcel estParcel;
                       
        // read the HaConnEstParcel
        try
        {
          estParcel = (HaConnEstParcel) readHaObject(ois, serverInfo);

          int port = estParcel.getHaPort();

          // This check err's if the ports are not the same.  Otherwise trace is logged indicating the ports ARE the same
          if( port != this.localHAPort )
          {
            Log.error( this, "run()", "Active and standby ports do not match. HaConnEstParcel port = " + port );
          }
          else       
            Log.trace(this, "run()", "HaConnEstParcel port = " + port );

          // Populate the port info in the ServerInfo object that we definitely have now
          serverInfo.setHaPort( port );
          Log.info( this, "run()", "Remote GUI HTTPS Port = " + estParcel.getGuiHttpsPort() );
          serverInfo.setGuiHttpsPort( estParcel.getGuiHttpsPort() );
        }
        catch (HaConnectionException haex)
        {
          // send reason for closing the connection, then close it
          try
          {
            oos.writeObject(haex.getHaMsg());
            oos.flush();
            oos.reset();
          }
          catch (IOException ioex)
          {
            Log.exception(this, "run():oos.writeObject", ioex );
          }
          throw haex.fillInStackTrace();
        }

        boolean isDualControlEnabled =
          CSM.getUserManager().isDualControlEnabled();
        
        Log.info( this,
            "run()",
            "isDualControlEnabledOnActive: " + isDualControlEnabled + " wasCalledFromActive: " + estParcel.isWasCalledFromActive() +
            " isStandbyDualControlEnabled: " + estParcel.isDualControlEnabled());

        // If local server has dual control enabled, the connection must be
        // initiated by the active server.
        if ( isDualControlEnabled && !estParcel.isWasCalledFromActive() )
        {
          HaMessage msg = new HaMessage( HaMessage.MESSAGE_ACTIVE_DC_STANDBY_INITIATED );
          oos.writeObject(msg);
          oos.flush();
          oos.reset();

          throw new HaConnectionException(
            "The local server has dc enabled but HA connection was initiated by the standby",
            msg);

        }
        
        // If local server has dual control enabled and remote does NOT, then we have to fail
        if( isDualControlEnabled && !estParcel.isDualControlEnabled() )
        {
          // Fail the connection
          HaMessage msg = new HaMessage( HaMessage.MESSAGE_ACTIVE_DC_STANDBY_NODC );
          oos.writeObject(msg);
          oos.flush();
          oos.reset();

          throw new HaConnectionException(
            "The local server has dc enabled by the remote server does NOT so fail the connection",
            msg);
        }

        // now check to see if this server is the same as this server
        if (SERVER_GUID.equals(estParcel.getServerUID()))
        {
          HaMessage msg = new HaMessage(HaMessage.MESSAGE_SERVERS_ARE_SAME);
          oos.writeObject(msg);
          oos.flush();
          oos.reset();
          throw new HaConnectionException(
            "The local server is the same as the one trying to connect with it",
            msg);
        }

        if (estParcel.getServerVersion() != 268435456)
        {
          HaMessage msg = new HaMessage(HaMessage.MESSAGE_CLASS_FORMAT_FAILURE);
          oos.writeObject(msg);
          oos.flush();
          oos.reset();

          throw new HaConnectionException(
            "The local server version (0x"
              + Integer.toHexString(268435456).toUpperCase()
              + ") is not the same version as the remote server version (0x"
              + Integer.toHexString(estParcel.getServerVersion()).toUpperCase()
              + ")",
            msg);
        }

        // If HA is not enabled then fail
        if (!isHaLicenseEnabled())
        {
          HaMessage msg = new HaMessage(700);
          oos.writeObject(msg);
          oos.flush();
          oos.reset();
          throw new HaConnectionException(
            "The local server doesn't have a valid license to support HA",
            msg);
        }
        CSM.setLocalServerGUID(estParcel.getHAHeartbeatGUID());

        // Send success, with GUI port number back
        // to the standby
        oos.writeObject(
          new HaConnEstablishedMessage(
            HaMessage.MESSAGE_CONNECTION_ESTABLISHED,
            this.getGUIHttpsPort(),
            isDualControlEnabled));
        oos.flush();
        oos.reset();

        // Now that we've sent that we are OK, then
        // after making sure it's active or standby, send another
        // confirmation.
        // we already have the new server info; read the request
        HaMessage request;
        try
        {
          request = (HaMessage) readHaObject(ois, serverInfo);
          newConn.setSoTimeout(0);
        }
        catch (HaConnectionException haex)
        {
          // then send response
          try
          {
            oos.writeObject(haex.getHaMsg());
            oos.flush();
            oos.reset();
          }
          catch (IOException ioex)
          {
            Log.exception(this, "run():oos.writeObject", ioex);
          }
          throw haex.fillInStackTrace();
        }

        // make sure this method isn't called while
        // someone manually setting it, so synchronize here.
        try
        {
          synchronized (this)
          {

            // switch works here to determine if the request is
            // appropriate to the server, and if it is, then
            // make the server as needed.
            switch (request.getMessage())
            {
              case HaMessage.MESSAGE_ACTIVE_MAKE_STANDBY :
                serverMgr.connectServerAsActive(
                  buildServerInfo(serverInfo, "ACTIVE"),
                  newConn,
                  ois,
                  oos);
                break;
              case HaMessage.MESSAGE_STANDBY_MAKE_ACTIVE :
                serverMgr.connectServerAsStandby(
                  buildServerInfo(serverInfo, "STANDBY"),
                  newConn,
                  ois,
                  oos);
                break;
              default :
                // for some reason this doesn't accept one of the messages
                // so throw exception 
                HaMessage msg = new HaMessage(HaMessage.MESSAGE_UNKNOWN_REQUEST);
                throw new HaConnectionException(
                  "The message request is invalid: " + msg.toString(),
                  msg);
            } // end of switch for what message is being requested
          } // end synchronized
        } // end try/catch for connecting a server as a
        // connection manager making the correct
        // type of connection.
        catch (HaConnectionException haex)
        {
          Log.error(
            this,
            "run()",
            "Error starting HA connection for "
              + serverInfo
              + ": "
              + haex.getMessage());

          // send reason for closing the connection, then close it
          try
          {
            oos.writeObject(haex.getHaMsg());
            oos.flush();
            oos.reset();
          }
          catch (IOException ioex)
          {
            Log.exception(this, "run():oos.writeObject", ioex);
          }
          throw haex.fillInStackTrace();
        }
      }
      catch (Throwable ex)
      {
        if (isManagerRunning())
          Log.exception(this, "run():Throwable", ex);

        if (ois != null)
          try
          {
            ois.close();
          }
          catch (Exception e)
          {
            if (isManagerRunning())
              Log.exception(this, "run():ois.close", e);
          }

        if (oos != null)
          try
          {
            oos.close();
          }
          catch (Exception e)
          {
            if (isManagerRunning())
              Log.exception(this, "run():oos.close", e);
          }

        if (newConn != null)
        {
          try
          {
            newConn.close();
          }
          catch (Exception e)
          {
            if (isManagerRunning())
              Log.exception(this, "run():newConn.close", e);
          }
        }

      }

      // pause before waiting for the next connection
      if (isManagerRunning())
        try
        {
          sleep(3000);
        }
        catch (InterruptedException ex)
        {
          Log.exception(this, "run()", ex);
        }

    } // end of overall while loop
    Log.info(
      this,
      "run()",
      "HA manager is no longer listening for connections");
  }

  /**
   * Tries to re-listen for new connections.
   */
  private void loopToRestart()
  {
    final String METHOD = "loopToRestart";

    //re-attempt to start every 15 seconds indefinitely
    boolean startupSuceeded = false;
    while (startupSuceeded == false)
    {

      // only try every 15 seconds
      try
      {
        Thread.sleep(15000);
      }
      catch (InterruptedException ie)
      {
        Thread.currentThread().interrupt();
      }

      Log.trace(this, METHOD, "Attempting to restart");

      // restart
      if ((servSock != null) && (!servSock.isClosed()))
      {
        try
        {
          servSock.close();
        }
        catch (IOException ioe)
        {
          Log.exception(this, METHOD, ioe);
        }
      }

      // recreate server socket factory - may now have privs
      ServerSocketFactory ssFactory =
        CommControl.getSSLServerSocketFactory(
          "communications.haKeyStore",
          "communications.haKeyStorePwd");

      try
      {
        synchronized (this)
        {
          if (!isManagerRunning)
            return;
          servSock = ssFactory.createServerSocket(localHAPort);
        }
        startupSuceeded = true;
      }
      catch (IOException ioe)
      {
        // keep trying
      	Log.exception(this, METHOD, ioe);
      }
    } // while
  }

  /**
   * Returns a HAServerInfo object equal to the one passed
   * in except containing the new role.
   * @param serverInfo
   * @return HAServerInfo
   */
  private static HAServerInfo buildServerInfo(
    HAServerInfo serverInfo,
    String newRole)
  {
    HAServerInfo newServerInfo =
      new HAServerInfo(
        serverInfo.getServerHostName(),
        serverInfo.getServerIpAddress(),
        newRole,
        Integer.valueOf(serverInfo.getServerPort()),
		Integer.valueOf( serverInfo.getGuiHTTPSPort() ) );
    newServerInfo.setHaState(serverInfo.getHaState());
    return newServerInfo;
  }

  /**
   * Obtain SSLSocketFactory that trusts the servers in the HA trust store.
   */
  private static SSLSocketFactory getClientSSLSocketFactory()
  {
    if (sslClientSocketFactory == null)
    {
      try
      {
        // Create a TrustManager that trusts servers based on keystore
        TrustManager[] tms = getTrustManagers();

        // Initialize the SSLContext to work with our trust managers
        String ssl_protocol =
          CSMClientConfig.get("csmclient.ssl_protocol", "TLSv1.2");
        SSLContext context = SSLContext.getInstance(ssl_protocol);
        context.init(null, tms, null);
        
        // Get a SecureSocketFactory from the SSLContext
        sslClientSocketFactory =
          context.getSocketFactory();
      }
      catch (Exception e)
      {
        Log.exception("HaManager", "getClientSSLSocketFactory()", e);
        sslClientSocketFactory =
          (SSLSocketFactory) SSLSocketFactory.getDefault();
      }
    }
    return sslClientSocketFactory;
  }
  
  /**
   * Returns a set of trust managers based on the 
   * configuration in the properties file. 
   * Each call to this method will involve a re-read
   * of the keystore, so care should be taken to limit
   * the frequency of calls.
   * 
   * @return set of trust managers containing the 
   * keystore to validate the remote servers
   * @throws IOException
   * @throws GeneralSecurityException
   */
  private static TrustManager[] getTrustManagers()
    throws IOException, GeneralSecurityException
  {

    String truststore =
      CSMConfiguration.get("communications.haTrustStore", DEFAULT_TRUST_STORE);
    Log.trace(
      "HaManager",
      "getTrustManagers()",
      "Using trust store at location " + truststore);
    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
    TrustManagerFactory factory =
      TrustManagerFactory.getInstance(algorithm);
    InputStream inStream = null;
    try
    {
      inStream = new FileInputStream(truststore);
      KeyStore kstore = KeyStore.getInstance("jks");
      kstore.load(inStream, null);
      factory.init(kstore);
    }
    finally
    {
      if (inStream != null)
        inStream.close();
    }

    return factory.getTrustManagers();
  }

  /**
   * Used to identify whether the commands
   * dealing with loading a DB, storing a DB,
   * or setting up an HA connection
   * are permitted on this server based on whether a 
   * valid license is found and it matches
   * the version required.
   */
  public static final boolean isHaLicenseEnabled()
  {
    boolean twoSiteEnabled = LicenseChecker.licenseCheck(
      FeatureLicense.FEATURE_ADVANCED, LICENSE_VERSION);
    boolean threeSiteEnabled = LicenseChecker.licenseCheck(
      FeatureLicense.FEATURE_MGM, LICENSE_VERSION);
    return (twoSiteEnabled || threeSiteEnabled);

  }

  /**
   * Maintain the method to use to read the 
   * port number from the CSM configuration, 
   * this pulls in default if nothing found.
   * @return the HA port to run replication over
   */
  public static int getLocalHAPort()
  {
    return CSMConfiguration.get("communications.haPort", DEFAULT_HA_PORT);
  }

  /**
   * Maintain the method to use to read the 
   * port number from the CSM configuration, 
   * this pulls in default if nothing found.
   * @return the port to make normal remote connections
   */
  public static int getLocalPort()
  {
    return CSMConfiguration.get(
      "communications.port",
      9560);
  }

  /**
   * Maintain the method to use to read the 
   * port number from the CSM configuration, 
   * this pulls in default if nothing found.
   * This is determined to be the local port if no remote port
   * is found.
   * 
   * @return the port to make normal remote connections
   */
  public static int getRemotePort()
  {
    return CSMConfiguration.get(
      "communications.remote.port",
      getLocalPort());
  }

  /**
   * Maintain the method to use to read the 
   * port number from the CSM configuration, 
   * this pulls in default if nothing found.
   * This is determined to be the local port if no remote port
   * is found.
   * 
   * @return the port to make HA remote replication connections
   */
  public static int getRemoteHAPort()
  {
    return CSMConfiguration.get(
      "communications.remote.haPort",
      getLocalHAPort());
  }

  /**
   * Converts the port String value passed in to an integer
   * and returns it.  If the port String value
   * is null or empty, it returns the default 
   * port value passed in.  If there is an error parsing
   * the value provided, or it is out of range, 0 is returned.
   * @param portStr, the port value to be converted to an integer.
   * @param portToUseIfNull, the default port 
   * @return the port, or 0 if it is invalid
   */
  public static int getPortFromString(String portStr, int portToUseIfNull )
  {
    int port = 0;
    
    if (portStr == null || portStr.equals("") )
      port = portToUseIfNull;
    else
    {
      try
      {
        port = Integer.parseInt(portStr);
      }
      catch (NumberFormatException ex)
      {
        // not a number
        return 0;
      }
      if (port < 1 || port > 65535)
        // out of range
        return 0;
    }

    return port;
  }

  // used for syncing threads
  /**
   * Simple class to encapsulate waiting for a flag to be
   * set to false during synchronization.
   */
  private final class SyncChangeWaiter
  {

    SyncChangeWaiter()
    {
    }

    /** 
    * Wait for a change in 'isSyncing' from 'true' to false.
    */
    public final synchronized void waitForSyncCompletion()
    {
      while (isSyncing)
      {
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          Log.exception(this, "waitForChange()", e);
        }
      }
    }

    /** 
    * Notify that the change has occurred.
    */
    public final synchronized void notifyOfSyncCompletion()
    {
      // only need to notify if switching to false
      if (!isSyncing)
        notifyAll();
    }

  }
}
