package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.client.ServerAuthenticationException;
import com.ibm.ess.api.client.ServerUnsupportedException;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.events.Event;
import com.ibm.ess.api.events.IEventListener;
import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The ESSNIClient class is the access point for the Enterprise Storage Server
 * Network Interface.
 * 
 */
public final class ESSNIClient {
  /**
   * All members are static; the private constructor keeps this class from being instantiated.
   */
  private ESSNIClient() {
  }

  /**
   * Fallback format for export timestamps when the server supplies none. The month (M) is not
   * zero-padded, and the hour (hh) is on the 12-hour clock.
   */
  private static final String DEFAULT_TIMESTAMP_FORMAT = "dd-M-yyyy hh:mm:ss";

  /**
   * Constant for the timestamp returned with exported ics data.
   * 
   * @see #exportConfigurationDataFiles(String, String, String, File, boolean)
   */
  public static final String ICS_TIMESTAMP_KEY = "ics-timestamp";

  /**
   * Constant for the ics file returned with exporting
   * configuration data.
   * 
   * @see #exportConfigurationDataFiles(String, String, String, File, boolean)
   */
  public static final String ICS_FILE_KEY = "ics";

  /**
   * Appended to the "type.sequence" base name. For example, type "t" and sequence "s" give
   * "t.s.ics.timestamp".
   */
  private static final String ICS_TIMESTAMP_EXTENSION = ".ics.timestamp";

  private static final String POKEABLE_TIMESTAMP_EXTENSION = ".pokeable.timestamp";

  /**
   * Constant for the timestamp returned with exported pokeable data files.
   * 
   * @see #exportConfigurationDataFiles(String, String, String, File, boolean)
   */
  public static final String POKEABLE_TIMESTAMP_KEY = "pokeable-timestamp";

  /**
   * Constant for the pokeable file returned with exporting.
   * 
   * @see #exportConfigurationDataFiles(String, String, String, File, boolean)
   */
  public static final String POKEABLE_FILE_KEY = "pokeable";

  /**
   * ESSNI header used as the prefix of server locations
   */
  public static final String ESSNI_SERVER_LOCATION_HEADER = "ESSNI";


  /**
   * Policy indicating to throw an exception when a connection to a second HMC
   * cannot be added to a client configured for a single HMC connection.
   */
  public static final int POLICY_THROW_EXCEPTION_ON_HOST_ERROR = 1;

  /**
   * Policy indicating to add a connection to a second HMC on a dual HMC
   * environment to a client only configured for a single HMC connection.
   */
  public static final int POLICY_ADD_CONNECTION_ON_HOST_ERROR = 2;

  /**
   * This is the number for cluster 0 in the ESS controller.
   */
  public static final int CLUSTER_0 = 0;

  /**
   * This is the number for cluster 1 in the ESS Controller.
   */
  public static final int CLUSTER_1 = 1;

  /**
   * This is the string representation for CLUSTER 0.
   * 
   * @see CLUSTER_0
   */
  public static final String CLUSTER_0_STRING = Integer.toString(CLUSTER_0);

  /**
   * This is the string representation for CLUSTER 1.
   * 
   * @see CLUSTER_1
   */
  public static final String CLUSTER_1_STRING = Integer.toString(CLUSTER_1);

  public static final int ESSNI_CLIENT_SERVER_PORT_IDENTIFIER = 0xdeadbeef;

  /**
   * Registry of open connections, keyed by connection location string ("main:" or
   * "main:secondary"). Hashtable rejects null keys and values, so a lookup with a null location
   * throws NullPointerException instead of returning null.
   */
  private static final Map essniClientMap = new Hashtable();

  /**
   * Holds at most one listener, because addListener clears the list before adding.
   */
  private static ArrayList essniListenerList = new ArrayList();

  /**
   * This puts a connection to an ESSNI in the ESS API Client URI
   * 
   * @param hmcAddressMain
   *        Hardware Management Console (HMC) IP Address
   * @param username
   *        HMC server user name
   * @param password
   *        HMC server password
   * @param policy
   *        Policy to use if connections cannot be established
   * @return URI connection URI identifier
   * @throws UnknownHostException
   *         if network issues occur
   */
  public static final String addEssniSingleConfig(final String hmcAddressMain,
      final String username,
      final String password, final int policy) throws UnknownHostException {
    // A null secondary makes the key "main:", with a trailing colon. It therefore differs from any
    // "main:secondary" key for the same main HMC.
    return addEssniInternalConfig(hmcAddressMain, null, username, password, policy);
  }

  /**
   * Adds ESSNI connection to ESS Client
   * 
   * @param hmcAddressMain
   *        Hardware Management Console (HMC) IP Address #1
   * @param hmcAddressSecondary
   *        Hardware Management Console
   *        (HMC) IP Address #2
   * @param username
   *        HMC server user name
   * @param password
   *        HMC server password
   * @param policy
   *        Describes policy to use if connections cannot be established.
   * @return URI connection URI identifier
   * @throws UnknownHostException
   *         If host cannot be resolved
   */
  public static final String addEssniDualConfig(final String hmcAddressMain,
      final String hmcAddressSecondary,
      final String username, final String password,
      final int policy) throws UnknownHostException {
    // Dual configs require a secondary here. Without one, the internal method would build a
    // single-HMC connection instead.
    if (null == hmcAddressSecondary || 0 == hmcAddressSecondary.length()) {
      throw new IllegalArgumentException("hmcAddressSecondary parameter is null or zero length");
    }
    return addEssniInternalConfig(hmcAddressMain, hmcAddressSecondary, username, password, policy);
  }

  /**
   * This puts a connection to an ESSNI in the ESS API Client URI
   * 
   * @param hmcAddressMain
   *        Hardware Management Console (HMC) IP Address #1
   * @param hmcAddressSecondary
   *        Hardware Management Console (HMC) IP Address #2
   * @param username
   *        HMC server user name
   * @param password
   *        HMC server password
   * @param policy
   *        Policy to use if the secondary HMC connection cannot be added
   * @return URI connection URI identifier
   * @throws UnknownHostException
   *         if network issues occur
   */
  private static final String addEssniInternalConfig(final String hmcAddressMain,
      final String hmcAddressSecondary,
      final String username, final String password,
      final int policy) throws UnknownHostException {
    final String METHOD = "addEssniInternalConfig()";
    // All arguments are validated before the registry is touched, so invalid input never changes
    // the map.
    if (null == hmcAddressMain || 0 == hmcAddressMain.length()) {
      throw new IllegalArgumentException("hmcAddressMain parameter is null or zero length");
    }
    if (null == username || 0 == username.length()) {
      throw new IllegalArgumentException("username parameter is null or zero length");
    }
    if (null == password || 0 == password.length()) {
      throw new IllegalArgumentException("password parameter is null or zero length");
    }
    // create connectionLocation (main:secondary)
    final String connectionLocation = buildConnectionLocation(hmcAddressMain, hmcAddressSecondary);
    // Key under which an earlier single-HMC add for the same main HMC would be stored. It lets a
    // dual add upgrade that connection instead of opening a second one.
    final String mainConnectionLocation = buildConnectionLocation(hmcAddressMain, null);

    Logger.info("ESSNIClient", METHOD, "ESSNI connection is being added: " + connectionLocation);
    // if the map already contains this connection, return it as is
    if (essniClientMap.containsKey(connectionLocation)) {
      Logger.warn("ESSNIClient", METHOD, "ESSNI connection has already been added to the configuration: "
          + connectionLocation);
      // A repeated add changes nothing. The username, password and policy passed in are ignored,
      // and the existing connection is kept as it was.
      return connectionLocation;
    }
    ESSNIConnection essniConn;
    boolean connected;

    // Upgrade path applies only when a secondary is given and a "main:" entry already exists.
    // Otherwise a new connection is built, even for a dual config.
    if (null != hmcAddressSecondary && 0 != hmcAddressSecondary.length()
        && essniClientMap.containsKey(mainConnectionLocation)) {

      // this is a second HMC being added, reuse existing object; add secondary
      essniConn = getESSNIConnection(mainConnectionLocation);
      // The reused connection keeps its original credentials; the username and password passed in
      // are not applied. The policy is consulted only on this path.
      connected = essniConn.addPeer(hmcAddressSecondary, policy);

      // remove the main only reference, it is now a hmc1:hmc2 connection
      essniClientMap.remove(mainConnectionLocation);
    } else {

      // this is a new connection being added to the configuration
      essniConn = new ESSNIConnection(hmcAddressMain, hmcAddressSecondary, username, password);
      // A new connection gets both addresses at once. The connect result is only logged below and
      // never stops the add.
      connected = essniConn.connect();
    }
    // add the connection for running essni tasks
    essniClientMap.put(essniConn.getConnectionLocation(), essniConn);
    // The connection is stored even when connected is false. The stored key comes from the
    // connection itself, not from the locally built connectionLocation.
    Logger.exit("ESSNIClient", METHOD, "ESSNI connection was added successfully: " + essniConn.getConnectionLocation()
        + "  connect() returned: " + connected);
    // Callers must keep this returned key; every other method in this class looks connections up
    // by it.
    return essniConn.getConnectionLocation();
  }

  /**
   * tests essni connection settings and returns transient connection status /
   * authentication status
   * 
   * @param hmcAddressMain
   *        HMC main or cec ip address
   * @param hmcAddressSecondary
   *        HMC secondary or null if only a
   *        single HMC is involved
   * 
   * @param username
   *        user name
   * @param password
   *        password
   * 
   * @return ESSNI check connection REASON code
   */
  public static final int testEssniConnection(final String hmcAddressMain,
      final String hmcAddressSecondary, final String username,
      final String password) {
    final String METHOD = "testEssniConnection()";

    if (null == hmcAddressMain || 0 == hmcAddressMain.length()) {
      throw new IllegalArgumentException("hmcAddressMain parameter is null or zero length");
    }
    if (null == username || 0 == username.length()) {
      throw new IllegalArgumentException("username parameter is null or zero length");
    }
    if (null == password || 0 == password.length()) {
      throw new IllegalArgumentException("password parameter is null or zero length");
    }

    // test the connection and return the results...
    final ESSNIConnection essniConn = new ESSNIConnection(hmcAddressMain, hmcAddressSecondary, username, password);
    // Transient connection: it is never put into essniClientMap, so testing does not affect
    // registered connections.
    final boolean connected = essniConn.connect();

    // clean out the API Client
    essniConn.disconnect();

    if (connected) {
      Logger.info("ESSNIClient", METHOD, "ESSNI connection was tested successfully: "
          + essniConn.getConnectionLocation());
      // 0 means the test connection succeeded. Any other value is the first connection state code.
      return 0;
    }

    // show the states for info
    final int[] connStates = essniConn.queryConnectionStates();
    Logger.warn("ESSNIClient", METHOD, "ESSNI connection failed the connection test: "
        + essniConn.getConnectionLocation() + " codes: " + connStates[0] + "|" + connStates[1]);

    // show the first
    return connStates[0];
  }

  /**
   * @param connectionLocation
   * @param username
   * @param password
   * @return boolean
   */
  public static final boolean updateEssniConfig(final String connectionLocation, final String username,
      final String password) {
    final String METHOD = "updateEssniConfig()";

    // Credentials are checked before the location, so empty credentials throw even for an unknown
    // or null location.
    if (null == username || 0 == username.length()) {
      throw new IllegalArgumentException("username parameter is null or zero length");
    }
    if (null == password || 0 == password.length()) {
      throw new IllegalArgumentException("password parameter is null or zero length");
    }
    if (null == connectionLocation) {
      Logger.error("ESSNIClient", METHOD, "connectionLocation is null");
      return false;
    }
    if (!essniClientMap.containsKey(connectionLocation)) {
      Logger.info("ESSNIClient", METHOD, "map " + essniClientMap.keySet().toString());
      Logger.error("ESSNIClient", METHOD, "connectionLocation not found in essniClientMap: "
          + connectionLocation);
      return false;
    }
    final ESSNIConnection essniConn = (ESSNIConnection) essniClientMap.get(connectionLocation);
    // The credentials are updated in place, so the connection's key in the map does not change.
    final boolean wasUpdated = essniConn.updateAuthentication(username, password);
    Logger.info("ESSNIClient", "updateEssniConfig(String,String)", "ESSNI connection authentication was updated: "
        + "connection=" + connectionLocation + ", user=" + username + ", updated=" + wasUpdated);
    return wasUpdated;
  }

  /**
   * @param connectionLocation
   *        Connection location for the ESSNI connection to have access to the ESS
   *        API Client
   * @return boolean
   */
  public static final boolean removeEssniConfig(final String connectionLocation) {
    final String METHOD = "removeEssniConfig()";

    if (null == connectionLocation) {
      Logger.error("ESSNIClient", METHOD, "connectionLocation is null");
      return false;
    }
    if (!essniClientMap.containsKey(connectionLocation)) {
      Logger.error("ESSNIClient", METHOD, "connectionLocation not found in essniClientMap: "
          + connectionLocation);
      Logger.error("ESSNIClient", METHOD, "essni client keys: " + essniClientMap.keySet());

      return false;
    }
    // disconnect and delete from map
    final ESSNIConnection essniConn = (ESSNIConnection) essniClientMap.remove(connectionLocation);

    // release associated essni targets
    essniConn.disconnect();
    // The entry leaves the map before disconnect(), so lookups no longer find it while it shuts
    // down. true means it was found and removed.
    Logger.exit("ESSNIClient", "removeEssniConfig(String)", "ESSNI connection was shutdown and removed: "
        + connectionLocation);
    return true;
  }

  /**
   * @param connectionLocation
   *        Connection location for the ESSNI connection
   * @return int[]
   */
  public static final int[] queryConnectionStates(final String connectionLocation) {
    final String METHOD = "queryConnectionStates(String)";

    if (null == connectionLocation) {
      Logger.info("ESSNIClient", METHOD, "Connection location was null");
      // Same two-element shape as a real result, so callers can index [0] and [1] without a length
      // check.
      return new int[] { -1, -1 };
    }

    if (!essniClientMap.containsKey(connectionLocation)) {
      Logger.info("ESSNIClient", METHOD, "Connection location was not found: " + connectionLocation);
      return new int[] { -1, -1 };
    }
    return ((ESSNIConnection) essniClientMap.get(connectionLocation)).queryConnectionStates();
  }

  /**
   * @param connectionLocation
   *        The essni connectionLocation id of the ESSNI connection to be tested
   * @return boolean
   */
  public static final boolean isEssniConnected(final String connectionLocation) {
    final String METHOD = "isEssniConnected()";

    if (null == connectionLocation) {
      Logger.error("ESSNIClient", METHOD, "connectionLocation is null");
      return false;
    }
    if (!essniClientMap.containsKey(connectionLocation)) {
      Logger.error("ESSNIClient", METHOD, "connectionLocation not found in essniClientMap: "
          + connectionLocation);
      return false;
    }

    return ((ESSNIConnection) essniClientMap.get(connectionLocation)).isConnected();
  }

  /**
   * @param connectionLocation
   *        Connection location of the ESSNI connection
   * @return ESSConfig[]
   */
  public static final ESSConfig[] queryEssList(final String connectionLocation) throws ConfigBuildException {
    final String METHOD = "queryEssList()";

    if (null == connectionLocation) {
      Logger.info("ESSNIClient", METHOD, "connectionLocation=null");
      // An unknown or null location yields an empty array, never null.
      return new ESSConfig[] {};
    }

    if (!essniClientMap.containsKey(connectionLocation)) {
      Logger.info("ESSNIClient", METHOD, "connectionLocation not found in essniClientMap: " + connectionLocation);
      return new ESSConfig[] {};
    }

    return ((ESSNIConnection) essniClientMap.get(connectionLocation)).getEssList();
  }

  /**
   * @param connectionLocation
   *        The ESSNI connection identifier
   * @param essName
   *        The name of the ess controller
   * @param clusterNumber
   *        either a 0 or 1
   * @param essniQueueSize
   *        The queue size for the ESSNI connection
   * @return NIFastCCWIOStream
   * @throws ServerUnsupportedException
   *         The server does not support the request
   * @throws ServerAuthenticationException
   *         The server has rejected the user's credential
   */
  public static final NIFastCCWIOStream getEssniFccwIOStream(final String connectionLocation,
      final String essName,
      final int clusterNumber,
      final int essniQueueSize) throws ServerUnsupportedException, ServerAuthenticationException {
    final ESSNIConnection connection = getESSNIConnection(connectionLocation);
    if (null == connection) {
      // Returns null, not an exception, when the location is null or not registered.
      return null;
    }
    return connection.getEssniFccwIOStream(essName, clusterNumber, essniQueueSize);
  }

  /**
   * @param connectionLocation
   *        Connection location of the ESSNI connection
   * @return ESSNIConnection
   */
  private static final ESSNIConnection getESSNIConnection(final String connectionLocation) {
    final String METHOD = "getESSNIConnection()";

    if (null == connectionLocation) {
      Logger.error("ESSNIClient", METHOD, "connectionLocation is null");
      return null;
    }
    if (!essniClientMap.containsKey(connectionLocation)) {
      Logger.error("ESSNIClient", METHOD, "connectionLocation not found in essniClientMap: "
          + connectionLocation);
      return null;
    }

    return (ESSNIConnection) essniClientMap.get(connectionLocation);
  }

  /**
   * Builds a connection location for caching and reference by the UI
   * 
   * @param hmcAddressMain
   *        Hardware Management Console (HMC) IP Address #1
   * @param hmcAddressSecondary
   *        Hardware Management Console (HMC) IP Address #2
   * @return ESSNI connectionLocation ID in the form main:secondary
   */
  public static final String buildConnectionLocation(final String hmcAddressMain,
      final String hmcAddressSecondary) {
    // For example, "hmcA" and "hmcB" give "hmcA:hmcB", and "hmcA" with null gives "hmcA:". The
    // result is the registry key.
    return new StringBuffer(hmcAddressMain).append(":")
        .append(null == hmcAddressSecondary ? "" : hmcAddressSecondary)
        .toString();
  }

  public static final String buildServerLocation(final String connectionLocation,
      final ESSConfig essInfo) {
    // For example, connection "hmcA:hmcB" and ESS name "e" give "ESSNI:hmcA:hmcB:e".
    return new StringBuffer(ESSNI_SERVER_LOCATION_HEADER).append(":").append(connectionLocation).append(":")
        .append(essInfo.getEssName()).toString();
  }

  public static final String buildServerLocation(final String connectionLocation,
      final String essName) {
    return new StringBuffer(ESSNI_SERVER_LOCATION_HEADER).append(":").append(connectionLocation).append(":")
        .append(essName).toString();
  }

  public static final void processEvent(final Event e) {
    Logger.info("ESSNIClient", "processEvent()", e.toString());

    // Listeners run in list order on the caller's thread. An exception thrown by one stops
    // delivery to the rest.
    final int num = essniListenerList.size();
    for (int i = 0; i < num; i++) {
      IEventListener l = (IEventListener) essniListenerList.get(i);
      l.eventOccured(e);
    }
  }

  public static final void addListener(final IEventListener listener) {
    final String METHOD = "addListener()";
    Logger.info("ESSNIClient", "addListener()", "IEventListener registering for events");
    // Only one listener is kept: registering a new one drops any previous listeners, including the
    // same one added twice.
    if (!essniListenerList.isEmpty()) {
      Logger.info("ESSNIClient", METHOD, "The essniListener should only contain 1 object. Clearing "
          + essniListenerList.size() + " items.");
      essniListenerList.clear();
    }

    essniListenerList.add(listener);
  }

  public static final void removeListener(final IEventListener listener) {
    Logger.info("ESSNIClient", "removeListener()", "IEventListener de-register events");
    // Removes the first element equal to listener. Removing a listener that is not registered does
    // nothing.
    essniListenerList.remove(listener);
  }

  /**
   * @param connectionLocation
   * @param sequence
   * @param lss
   * @param volumes
   * @return VolumeConfig[]
   */
  public static VolumeConfig[] querySingleLSS(final String connectionLocation,
      final String sequence,
      final LSSConfig lss,
      final int[] volumes) {
    final String METHOD = "querySingleLSS()";
    // Unlike the methods guarded by getESSNIConnection, a null location reaches Hashtable.get here
    // and throws NullPointerException.
    final ESSNIConnection essniConnection = (ESSNIConnection) essniClientMap.get(connectionLocation);
    if (null == essniConnection) {
      Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: " + connectionLocation + ", "
          + essniClientMap.keySet().toString());
      return null;
    }
    return essniConnection.queryForSingleLSS(sequence, lss, volumes);
  }

  public static NICopyServicesQueryResultWrapper queryFlashCopyRelationship(final String connectionLocation,
      final String sourceBoxName, final int lss, final int startVolume, final int endVolume, final boolean isSGC)
      throws NIExceptionWrapper {
    final String METHOD = "queryFlashCopyRelationship";
    final ESSNIConnection essniConnection = (ESSNIConnection) essniClientMap.get(connectionLocation);
    if (null == essniConnection) {
      Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: " + connectionLocation + ", "
          + essniClientMap.keySet().toString());
      return null;
    }

    // The first matching catch wins, so NIServerException is wrapped only when none of the more
    // specific catches above it match.
    try {
      return new NICopyServicesQueryResultWrapper(essniConnection.queryFlashCopy(sourceBoxName, lss, startVolume,
          endVolume, isSGC));
    } catch (final NIUnavailableServerException e) {
      throw new NIUnavailableServerExceptionWrapper(e);
    } catch (final NIUnsupportedException e) {
      throw new NIUnsupportedExceptionWrapper(e);
    } catch (final NIUnauthorizedServerException e) {
      throw new NIUnauthorizedServerExceptionWrapper(e);
    } catch (final NIServerException e) {
      throw new NIServerExceptionWrapper(e);
    }
  }

  public static NICopyServicesQueryResultWrapper queryPPRCRelationship(final boolean issueToSource,
      final String connectionLocation, final String issueToBoxName, final int lss, final int startVolume,
      final int endVolume) throws NIExceptionWrapper {
    final String METHOD = "queryPPRCRelationship";
    final ESSNIConnection essniConnection = (ESSNIConnection) essniClientMap.get(connectionLocation);
    if (null == essniConnection) {
      Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: " + connectionLocation + ", "
          + essniClientMap.keySet().toString());
      return null;
    }
    try {
      return new NICopyServicesQueryResultWrapper(essniConnection.queryPPRC(issueToSource, issueToBoxName, lss,
          startVolume, endVolume));
    } catch (final NIUnavailableServerException e) {
      throw new NIUnavailableServerExceptionWrapper(e);
    } catch (final NIUnsupportedException e) {
      throw new NIUnsupportedExceptionWrapper(e);
    } catch (final NIUnauthorizedServerException e) {
      throw new NIUnauthorizedServerExceptionWrapper(e);
    } catch (final NIServerException e) {
      throw new NIServerExceptionWrapper(e);
    }
  }

  /**
   * @param connectionLocation
   * @param issueToBoxName
   * @param lss
   * @param ssid
   * @return NILogicalPathQueryResultWrapper
   */
  public static NILogicalPathQueryResultWrapper queryPPRCPaths(final String connectionLocation,
      final String issueToBoxName,
      final int lss,
      final int ssid) throws NIExceptionWrapper {

    final String METHOD = "queryPPRCPaths";
    final ESSNIConnection essniConnection = (ESSNIConnection) essniClientMap.get(connectionLocation);
    if (null == essniConnection) {
      Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: " + connectionLocation + ", "
          + essniClientMap.keySet().toString());
      return null;
    }

    try {
      return new NILogicalPathQueryResultWrapper(essniConnection.queryPaths(issueToBoxName, lss, ssid));
    } catch (final NIUnavailableServerException e) {
      throw new NIUnavailableServerExceptionWrapper(e);
    } catch (final NIUnsupportedException e) {
      throw new NIUnsupportedExceptionWrapper(e);
    } catch (final NIUnauthorizedServerException e) {
      throw new NIUnauthorizedServerExceptionWrapper(e);
    } catch (final NIServerException e) {
      throw new NIServerExceptionWrapper(e);
    }
  }

  /**
   * @param connectionLocation
   * @param type
   * @param sequence
   * @param warmstart
   *        true for a warmstart state save, false for an on demand dump
   * @return NIResultWrapper
   */
  public static NIResultWrapper getStateSave(final String connectionLocation, final String type,
      final String sequence, final boolean warmstart) throws NIExceptionWrapper {
    final String METHOD = "getStateSave";
    final ESSNIConnection connection = getESSNIConnection(connectionLocation);
    if (null == connection) {
      Logger.error("ESSNIClient", METHOD, "ESSNIConnection Not Found: " + connectionLocation + ", "
          + essniClientMap.keySet().toString());
      return null;
    }

    try {
      // true requests the warmstart state save, false the on-demand dump. Both use the same
      // exception mapping.
      if (warmstart) {
        return new NIResultWrapper(connection.getWarmstart(type, sequence));
      }
      return new NIResultWrapper(connection.getOnDemandDump(type, sequence));
    } catch (final NIUnavailableServerException e) {
      throw new NIUnavailableServerExceptionWrapper(e);
    } catch (final NIUnsupportedException e) {
      throw new NIUnsupportedExceptionWrapper(e);
    } catch (final NIUnauthorizedServerException e) {
      throw new NIUnauthorizedServerExceptionWrapper(e);
    } catch (final NIServerException e) {
      throw new NIServerExceptionWrapper(e);
    }
  }

  /**
   * This function exports the configuration data files, a pokeable file and
   * an ics file, and writes a timestamp file next to each of them.
   * 
   * @param connectionLocation
   *        The ESSNI connection location
   * @param type
   *        The type of the ESS
   * @param sequence
   *        The sequence number of the ESS
   * @param targetDirectory
   *        The directory to place the exported files
   * @param forceOverwrite
   *        If set to true, existing exported files are overwritten
   * @return A map of all successfully exported files, including pokeable and
   *         ics files and their timestamps; null if the export returned no
   *         results
   * @throws UnsupportedOperationException
   *         If file export is not supported
   */
  public static Map<String, File> exportConfigurationDataFiles(final String connectionLocation,
      final String type,
      final String sequence,
      final File targetDirectory,
      final boolean forceOverwrite) throws UnsupportedOperationException {
    final String METHOD = "exportConfigurationDataFiles";
    final Map<String, File> filesMap = new HashMap<String, File>();
    // Base name for the timestamp files. For example, type "t" and sequence "s" give "t.s".
    final String basename = type + "." + sequence;
    final ESSNIConnection connection = getESSNIConnection(connectionLocation);
    if (null == connection) {
      // An unknown location gives an empty map. An export that returns no results gives null
      // instead, so callers must handle both.
      return filesMap;
    }
    final NIExportFileResult[] results;
    try {
      results = connection.exportConfigurationDataFiles(type, sequence, targetDirectory, forceOverwrite);
    } catch (final NIUnsupportedException e) {
      // The NIUnsupportedException is not attached as the cause.
      throw new UnsupportedOperationException();
    }
    if (results == null) {
      Logger.error(ESSNIClient.class, METHOD, "Export results are null");
      return null;
    }
    for (final NIExportFileResult result : results) {
      if (result.isSuccessful()) {
        final String resultKey;
        final String timestampKey;
        final String timestampFileName;
        // The result type is compared exactly as spelled here. Types other than these two are
        // logged and skipped.
        if (result.getResultType().equals("pokable")) {
          resultKey = POKEABLE_FILE_KEY;
          timestampKey = POKEABLE_TIMESTAMP_KEY;
          timestampFileName = basename + POKEABLE_TIMESTAMP_EXTENSION;
        } else if (result.getResultType().equals("ics")) {
          timestampFileName = basename + ICS_TIMESTAMP_EXTENSION;
          resultKey = ICS_FILE_KEY;
          timestampKey = ICS_TIMESTAMP_KEY;
        } else {
          Logger.debug(ESSNIClient.class, METHOD, "Unexpected result type " + result.getResultType());
          continue;
        }
        String timestamp = result.getTimeStamp();

        if (timestamp == null) {
          // Uses the local clock at export time, not a server time.
          timestamp = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT).format(new Date());
        }
        // The data file is recorded whether or not its timestamp file can be written below. A
        // later result of the same type replaces an earlier map entry.
        final File resultFile = new File(targetDirectory, result.getRelativeFileName());
        filesMap.put(resultKey, resultFile);
        final File timestampFile = new File(targetDirectory, timestampFileName);
        try {
          // Files.write with no options creates or truncates the file, so an existing timestamp
          // file is replaced even when forceOverwrite is false. The bytes use the platform default
          // charset.
          Files.write(timestampFile.toPath(), timestamp.getBytes());
          // The timestamp key is added only after the write succeeds. On IOException the key is
          // absent and the error is only logged.
          filesMap.put(timestampKey, timestampFile);
        } catch (final IOException e) {
          Logger.exception(ESSNIClient.class, METHOD, e);
        }
      } else {
        // Failed results add no entries, so the returned map may hold only some keys or be empty.
        Logger.error(ESSNIClient.class, METHOD, "An exported file result was unsuccessful: " + result.toString());
      }
    }
    return filesMap;
  }

}
