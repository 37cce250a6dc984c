/*
 * Manages the native z/OS connection. connect checks for the pipe library and waits up to a minute
 * for the system data mover's initialization return code. When that code is 0, it starts the
 * results processor, status monitor and event manager and registers this monitor with
 * ZOSConnectionManager, then tells the listener the outcome. shutdown stops those services and
 * unregisters the monitor. The handler list and the two Hashtable command maps are shared with
 * other threads; the list is guarded by locking on itself, and connect, shutdown and
 * getZOSDiscoveryHelper are synchronized on the monitor.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.CommandInformation;
import com.ibm.ess.api.client.ZOSCCWResult;
import com.ibm.ess.api.client.ZOSResultsProcessor;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.ZOSStatusMonitor;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSInitRoutine;
import com.ibm.ess.api.client.zos.events.ZOSEventManager;
import com.ibm.ess.api.tools.Logger;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The connection to the z/OS system this program runs on, through the native pipe to its system
 * data mover. It exists only where the pipe library loads (on z/OS); elsewhere connect reports
 * NATIVE_LIBRARY_LINK_ERROR to the listener.
 */
public class ZOSNativeConnectionMonitor implements IZOSConnectionMonitor {

  /** How long connect waits for the system data mover to initialize. */
  private static final long INITIALIZE_WAIT_TIME = 60 * 1000L;

  /**
   * Gets exactly one status per connect call: the link error, CONNECTED, or the reason derived
   * from the return code.
   */
  private final ConnectionStatusListener listener;
  /**
   * The sysplex name that means the system is in no sysplex; getSysplexName turns it into an empty
   * string.
   */
  private final String NON_SYSPLEX_NAME;
  private final IZOSHyperswapManager hyperswapManager;
  private final ZOSID zosid = new ZOSID();
  private final List<ZOSSocketCommunicationHandler> zosSocketCommunicationHandlers =
      new LinkedList<ZOSSocketCommunicationHandler>();
  /**
   * Hashtables, so each get and put is synchronized; both maps are handed out as they are, so
   * callers share them.
   */
  private final Map<Integer, CommandInformation> zosOutstandingCommandIds = new Hashtable<Integer, CommandInformation>();
  private final Map<Integer, ZOSCCWResult> commandResultsMap = new Hashtable<Integer, ZOSCCWResult>();

  /**
   * Stays null until connect finds the pipe library. The services below stay null unless
   * initialization returned 0, so getEventManager can return null.
   */
  private IZOSCCWPipeWrapper ccwPipeWrapper = null;
  private ZOSResultsProcessor zosResultsProcessor = null;
  private ZOSStatusMonitor zosStatusMonitor = null;
  private ZOSEventManager zosEventManager = null;
  private ZOSDiscoveryHelper zosDiscoveryHelper = null;
  private volatile boolean connected = false;
  /**
   * Starts true and changes only through setPathConnected; it is independent of connected.
   */
  private volatile boolean pathConnected = true;

  public ZOSNativeConnectionMonitor(ConnectionStatusListener listener, String NON_SYSPLEX_NAME,
      IZOSHyperswapManager hyperswapManager) {
    this.listener = listener;
    this.NON_SYSPLEX_NAME = NON_SYSPLEX_NAME;
    this.hyperswapManager = hyperswapManager;
  }

  /**
   * Opens the pipe, waits for the system data mover to initialize and registers the connection.
   */
  public synchronized void connect() {
    final String METHOD = "connect";
    // Without the library there is no pipe to wait on, so connect reports the link error at once
    // and creates nothing.
    if (!ZOSCCWPipeWrapper.isUseZOSGlobally()) {
      Logger.warn(this, METHOD, "The native z/OS pipe is not available on this system");
      connected = false;
      listener.connectionStatusChanged(ConnectionErrorReason.NATIVE_LIBRARY_LINK_ERROR);
      return;
    }
    ccwPipeWrapper = ZOSCCWPipeWrapper.getInstance();
    long end = System.currentTimeMillis() + INITIALIZE_WAIT_TIME;
    // A negative return code counts as not yet finished. The loop polls every SDM_SLEEP_TIME_MS
    // until the code is nonnegative or 60 000 ms pass, so a timeout leaves rc negative.
    while (ZOSInitRoutine.getReturnCode() < 0 && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(ZOSInitRoutine.SDM_SLEEP_TIME_MS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops waiting; the current return code is then used as
        // it is.
        Thread.currentThread().interrupt();
        break;
      }
    }
    int rc = ZOSInitRoutine.getReturnCode();
    connected = rc == 0;
    if (connected) {
      zosResultsProcessor = new ZOSResultsProcessor(zosid);
      zosStatusMonitor = new ZOSStatusMonitor(zosResultsProcessor, zosid);
      zosStatusMonitor.start();
      zosEventManager = new ZOSEventManager(ccwPipeWrapper, true);
      ZOSConnectionManager.addNativeConnection(this);
    }
    Logger.info(this, METHOD, "System data mover initialization return code: " + rc);
    // Any nonzero rc, including a negative one after a timeout, is turned into a reason by
    // ConnectionErrorReason.fromInt.
    listener.connectionStatusChanged(connected ? ConnectionErrorReason.CONNECTED : ConnectionErrorReason.fromInt(rc));
  }

  public synchronized void shutdown() {
    // zosResultsProcessor is set only together with the status monitor and event manager, so one
    // null check covers all three; removeNativeConnection runs even when connect failed.
    if (zosResultsProcessor != null) {
      zosResultsProcessor.stopThread();
      zosStatusMonitor.stopThread();
      zosEventManager.shutdown();
    }
    ZOSConnectionManager.removeNativeConnection();
    connected = false;
  }

  public IZOSHyperswapManager getHyperswapManager() {
    return hyperswapManager;
  }

  /**
   * Built on the first call with the current pipe wrapper, which is null if connect has not found
   * the library.
   */
  public synchronized ZOSDiscoveryHelper getZOSDiscoveryHelper() {
    if (zosDiscoveryHelper == null) {
      zosDiscoveryHelper = new ZOSDiscoveryHelper(ccwPipeWrapper, zosid);
    }
    return zosDiscoveryHelper;
  }

  public IZOSCCWPipeWrapper getCCWPipeWrapper() {
    return ccwPipeWrapper;
  }

  public void addCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler) {
    synchronized (zosSocketCommunicationHandlers) {
      zosSocketCommunicationHandlers.add(zosSocketCommunicationHandler);
    }
  }

  public void removeCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler) {
    synchronized (zosSocketCommunicationHandlers) {
      zosSocketCommunicationHandlers.remove(zosSocketCommunicationHandler);
    }
  }

  public boolean isClusterListEmpty() {
    synchronized (zosSocketCommunicationHandlers) {
      return zosSocketCommunicationHandlers.isEmpty();
    }
  }

  /**
   * Returns the live list itself, not a copy; the other methods here guard it by synchronizing on
   * the list.
   */
  public Collection<ZOSSocketCommunicationHandler> getClusters() {
    return zosSocketCommunicationHandlers;
  }

  public void purgeIsCkdMaps() {
    synchronized (zosSocketCommunicationHandlers) {
      for (ZOSSocketCommunicationHandler handler : zosSocketCommunicationHandlers) {
        handler.clearIsCkdMap();
      }
    }
  }

  public Map<Integer, ZOSCCWResult> getCommandResultsMap() {
    return commandResultsMap;
  }

  public Map<Integer, CommandInformation> getZOSOutstandingCommandIds() {
    return zosOutstandingCommandIds;
  }

  public boolean isConnected() {
    return connected;
  }

  public ZOSID getID() {
    return zosid;
  }

  public ZOSEventManager getEventManager() {
    return zosEventManager;
  }

  public String getSystemName() {
    return SysplexUtility.getSystemName();
  }

  public String getSysplexName() {
    String sysplexName = SysplexUtility.getSysplex();
    return NON_SYSPLEX_NAME.equals(sysplexName) ? "" : sysplexName;
  }

  public boolean isSysplex() {
    return SysplexUtility.isSysplex();
  }

  /**
   * @return null: the connection has no network address
   */
  public InetSocketAddress getAddress() {
    return null;
  }

  public boolean isPathConnected() {
    return pathConnected;
  }

  public void setPathConnected(boolean newPathConnectedState) {
    this.pathConnected = newPathConnectedState;
  }

  public String toString() {
    return zosid + ":" + isConnected();
  }
}
