package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.CommandInformation;
import com.ibm.ess.api.client.ZOSCCWResult;
import com.ibm.ess.api.client.ZOSSocketCommunicationHandler;
import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.events.ZOSEventManager;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

/**
 * A connection to a z/OS system (native or through an IP agent): the boxes' communication
 * handlers that use it, the commands outstanding on it, and its discovery and event services.
 */
public interface IZOSConnectionMonitor {

  void shutdown();

  ZOSDiscoveryHelper getZOSDiscoveryHelper();

  IZOSCCWPipeWrapper getCCWPipeWrapper();

  void addCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler);

  void removeCluster(ZOSSocketCommunicationHandler zosSocketCommunicationHandler);

  boolean isClusterListEmpty();

  Collection<ZOSSocketCommunicationHandler> getClusters();

  void purgeIsCkdMaps();

  Map<Integer, ZOSCCWResult> getCommandResultsMap();

  Map<Integer, CommandInformation> getZOSOutstandingCommandIds();

  boolean isConnected();

  ZOSID getID();

  ZOSEventManager getEventManager();

  String getSystemName();

  String getSysplexName();

  boolean isSysplex();

  InetSocketAddress getAddress();

  boolean isPathConnected();

  void setPathConnected(boolean newPathConnectedState);
}
