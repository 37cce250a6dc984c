package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.ManagePathsPermission;
import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.IHardwareMapping;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.ess.api.client.util.VersionHolder;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import java.util.Collection;
import java.util.ListIterator;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCatalogPopulator;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.ccw.ESSStateMonitor;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.csm.common.hw.results.PPRCQueryVolumeResult;
import java.util.Arrays;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.Iterator;
import com.ibm.ess.api.client.ClientCreationException;
import com.ibm.ess.api.client.ClusterMismatchException;
import com.ibm.ess.api.client.ESSAPIClient;
import java.net.InetAddress;
import java.net.UnknownHostException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.ess.ccw.ZOSHardwareClient;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.hw.lic.ess.PSTCopierFeatureCode;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.common.hw.base.ess.ESSInformation;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.csm.server.hw.ess.ccw.ESSHardwareClient;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.communication.ElementCatalogPopulationListener;
import com.ibm.csm.common.communication.ElementStatusListener;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCOutOfSyncStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.ess.api.query.ReadCSBitmapQueryOptions;
import java.util.HashSet;
import java.util.Set;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSLSSElement;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import java.io.UnsupportedEncodingException;
import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.replication.hw.DS6000;
import com.ibm.replication.hw.DS8000;
import com.ibm.replication.hw.ESS800;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.util.ElementIDUtils;
import java.util.HashMap;
import java.util.Map;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileMapResult;
import com.ibm.csm.server.session.driver.paths.PortPairingReader;
import java.io.File;
import java.io.IOException;

/**
 * Hardware manager for ESS devices. It starts the ESS hardware layer, checks for
 * disconnected hardware, and provides the PPRC and freeze/thaw command entry
 * points with their argument validation.
 */
public class ESSManagerImpl           extends HardwareManager
                                      implements ESSMgrInterface, CSMComponent, IHardwareManager
{

	public static final int                  STARTING_NOTIFICATION_PORT      = 6100;
	public static final int                  MAX_NUMBER_OF_QUERY_TRYS        = 3;
	public static final int                  MAX_NUMBER_OF_COMMAND_TRYS      = 2;

	/** Configuration keys for the ESSNI queries. */
	public static final String               ENABLE_ESSNI_QUERY              = "EnableESSNIQuery";
	public static final String               ENABLE_ESSNI_QUERY_FC           = "EnableESSNIQueryFC";
	public static final String               ENABLE_ESSNI_QUERY_PPRC         = "EnableESSNIQueryPPRC";
	public static final String               ENABLE_ESSNI_QUERY_PATHS        = "EnableESSNIQueryPaths";

	/** Default values for the ESSNI query configuration keys. */
	public static final boolean              DEFAULT_ENABLE_ESSNI_QUERY      = true;
	public static final boolean              DEFAULT_ENABLE_ESSNI_QUERY_FC   = true;
	public static final boolean              DEFAULT_ENABLE_ESSNI_QUERY_PPRC = true;
	public static final boolean              DEFAULT_ENABLE_ESSNI_QUERY_PATH = false;

	/**
	 * The hardware layer through which the CSM server talks with the ESS servers.
	 */
	private ESSHardwareLayer                 essHwLayer;

	public static final String               RESERVED               = "RESERVED";

	/** Used for tracing. */
	public static final String               CLASS                  = ESSManagerImpl.class.getName();

	private static final boolean             enableESSNIQuery       = CSMConfiguration.get(ENABLE_ESSNI_QUERY, DEFAULT_ENABLE_ESSNI_QUERY);
	private static final boolean             enableESSNIFCQuery     = CSMConfiguration.get(ENABLE_ESSNI_QUERY_FC, DEFAULT_ENABLE_ESSNI_QUERY_FC);
	private static final boolean             enableESSNIPPRCQuery   = CSMConfiguration.get(ENABLE_ESSNI_QUERY_PPRC, DEFAULT_ENABLE_ESSNI_QUERY_PPRC);
	private static final boolean             enableESSNIPathQuery   = CSMConfiguration.get(ENABLE_ESSNI_QUERY_PATHS, DEFAULT_ENABLE_ESSNI_QUERY_PATH);

	/**
	 * Sets the client API version from the server component version and
	 * initializes the hardware layer.
	 */
	public ESSManagerImpl()
	{
		VersionHolder.setVersion(CSMVersionFinder.getComponentVersion("csmserver").getVersion());
		initHWLayer();
	}

	/**
	 * Creates the hardware layer of the ESS and starts it in its own thread.
	 */
	protected void initHWLayer()
	{
		setESSHardwareLayer(new ESSHardwareLayer());
		Thread thread= new Thread(essHwLayer,"ESSHWL.STARTUP");
		thread.start();
	}
	
	/**
	 * Replaces the hardware layer used by this manager.
	 */
	protected void setESSHardwareLayer(ESSHardwareLayer layer)
	{
		this.essHwLayer = layer;
	}

	/**
	 * Shuts down this manager and its hardware layer.
	 */
	@Override
	public final void shutdown()
	{
		super.shutdown();
		essHwLayer.shutDown();
	}

	/**
	 * @return the hardware layer
	 */
	public final IHardwareMapping getHwMappingInterface()
	{
		return essHwLayer;
	}

	public final long findEssWwnn(String essName)
	{
		return essHwLayer.findEssWwnn(essName);
	}

	/**
	 * @return the WWNN of the ESS as a decimal string, or null if it is not found
	 */
	public String findEssWNNNAsString(String essName)
	{
		String wwnnString = null;
		long wwnn = findEssWwnn(essName);
		if (wwnn != -1L)
		{
			wwnnString = Long.toString(wwnn);
		}
		return wwnnString;
	}
	
	/**
	 * Returns the server mappings that are stored for the given ESS name.
	 *  
	 * @return the server mappings of this ESS
	 */
	protected List<ESSServerMapping> getLocationFromESSName(
			String boxName)
	{
		return ServerMappingHelper.getLocationFromESSName(boxName);
	}//getLocationFromESSName(String)

	
	/**
	 * Looks up the server mappings for a requested ESS name, sorts them and
	 * returns the locations of the servers that can monitor that ESS.
	 * 
	 * @param essName is the ESS name
	 * @return the server locations that can monitor the device
	 */
	private final String[] findESSLocation(String essName)
	{
		HWLog.log.entry(this,"findESSLocation",essName);
		
		List<ESSServerMapping> essMappings = getLocationFromESSName(essName);

		try
		{
			Collections.sort(essMappings, new SortHelper());
		}
		catch(Throwable t)
		{
			HWLog.log.exception(this,"findESSLocation(String):Collections.sort()",t);
		}

		int arrLen = essMappings.size();
		String[] locations = new String[arrLen];
		for(int i=0;i<arrLen;i++)
		{
			ESSServerMapping loc = essMappings.get(i);
			String locationName = null;
			if(loc!=null)
			{
				locationName = loc.getServerLocation();
			}
			
			locations[i] = locationName;
		}
		
		HWLog.log.exit(this,"findESSLocation");
		return locations;
	}

	
	/**
	 * Internal class used to sort our output.
	 *
	 */
	private static class SortHelper implements Comparator<ESSServerMapping>, Serializable
	{
		private static final long serialVersionUID = 6942706039154270679L;

		/**
		 * Compares the two server mappings.
		 *
		 * @param   ess1   the first mapping to be compared.
		 * @param   ess2   the second mapping to be compared.
		 * @return  a negative integer, zero, or a positive integer as the
		 *          first argument is less than, equal to, or greater than the second.
		 */
		public int compare(ESSServerMapping ess1,
				ESSServerMapping ess2)
		{
			return ess1.compareTo(ess2);
			
		}//compare(ESSServerMapping,ESSServerMapping)
	}

	//Startup interface
	
	/* (non-Javadoc)
	 * @see com.ibm.csm.server.hw.HardwareManager#startup()
	 */
	public void startup()
	{
		essHwLayer.startHwServices();
	}//startup()

	/**
	 * Checks the hardware mapping for devices whose servers are not connected.
	 * A device is reported only if no connected server can reach it.
	 *
	 * @param throwEvent whether to post a bulk event for the disconnected devices
	 * @return the events for the disconnected devices
	 */
	public ArrayList<DeviceBoxEvent> checkForDisconnectedHw(boolean throwEvent)
	{
		String METHOD = "checkForDisconnectedHw";
		Log.entry(this, "checkForDisconnectedHw");
		ESSServerConfigResults essconfigresults = queryHardwareMapping();
		ServerConfig[] configs = essconfigresults.getServerConfig();
		ArrayList<String> disconnectedDevices = new ArrayList<>();
		ArrayList<DeviceBoxEvent> deviceEvents = new ArrayList<>();
		ArrayList<String> nonDisconnectedDevices = new ArrayList<>();
		try
		{
			for (ServerConfig config : configs)
			{
				Log.trace(this, "checkForDisconnectedHw",
						"ServerConfig serverconfigname: " + config.getServerConfigName() + " state: "
						+ config.getServerState() + " deviceName: " + config.getDeviceName());
				if (config instanceof HmcServerConfig)
				{
					HmcServerConfig hmcconfig = (HmcServerConfig) config;
					HmcEssServerConfig[] hmcessconfigs = hmcconfig.getHmcEssServerConfigs();
					boolean isHmcConnected = false;
					if (config.getServerState() == 0 || config.getServerState() == 19)
					{
						isHmcConnected = true;
					}
					for (HmcEssServerConfig hmcessconfig : hmcessconfigs)
					{
						String deviceID = hmcessconfig.getDeviceElementID();
						if (!isHmcConnected)
						{
							Log.trace(this, "checkForDisconnectedHw", "server " + deviceID + " is not connected");
							disconnectedDevices.add(deviceID);
						}
						else
						{
							nonDisconnectedDevices.add(deviceID);
						}
					}
				}
				else if (config instanceof ZOSServerConfig)
				{
					ZOSServerConfig zosconfig = (ZOSServerConfig) config;
					ZOSEssServerConfig[] zosessconfigs = zosconfig.getEssConfigs();
					for (ZOSEssServerConfig zosessconfig : zosessconfigs)
					{
						String deviceID = zosessconfig.getDeviceElementID();
						if (config.getServerState() != 0)
						{
							Log.trace(this, "checkForDisconnectedHw", "server " + deviceID + " is not connected");
							disconnectedDevices.add(deviceID);
						}
						else
						{
							nonDisconnectedDevices.add(deviceID);
						}
					}
				}
				else if (config instanceof ESSServerConfig)
				{
					ESSServerConfig essconfig = (ESSServerConfig) config;
					String deviceID = essconfig.getDeviceElementID();
					if (config.getServerState() != 0)
					{
						Log.trace(this, "checkForDisconnectedHw", "server " + deviceID + " is not connected");
						disconnectedDevices.add(deviceID);
					}
					else
					{
						nonDisconnectedDevices.add(deviceID);
					}
				}
			}
			if (!disconnectedDevices.isEmpty())
			{
				for (String deviceID : disconnectedDevices)
				{
					if (!nonDisconnectedDevices.contains(deviceID))
					{
						String boxName = HWLayerUtils.boxNameToESSName(deviceID);
						deviceEvents.add(new DeviceBoxEvent(1, ESSECConstants.deviceTypeConstant(), deviceID, boxName,
								boxName, DeviceBoxEvent.Caller.TAKEOVER));
					}
				}
				if (!deviceEvents.isEmpty() && throwEvent)
				{
					Log.trace(this, "checkForDisconnectedHw", "throwing bulk event for all disconnected devices");
					EventService.postEvent(new DeviceBoxBulkEvent(deviceEvents.toArray(new DeviceBoxEvent[deviceEvents.size()])));
				}
			}
		}
		catch (Exception e)
		{
			Log.exception(this, "checkForDisconnectedHw", e);
		}
		Log.exit(this, "checkForDisconnectedHw");
		return deviceEvents;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#pprcCommand(PPRCFlags, String, int, int, int[], String, int, int, int[])
	 */
	public final CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName,int sourceLogicalSubsystem,int sourceSSID,int[] sourceVolumeID,String targetBoxName,int targetLogicalSubsystem,int targetSSID,int[] targetVolumeID)
	{
		CSMAccessController.checkPermission(new ManagePathsPermission());
		
		if (flags == null)
			return new CommandResult("IWNH1210E", new String[] { "flags" });
		if (sourceBoxName == null)
			return new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
		if (targetBoxName == null)
			return new CommandResult("IWNH1210E", new String[] { "targetBoxName" });
		if (sourceVolumeID == null)
			return new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
		if (sourceVolumeID.length == 0)
			return new CommandResult("IWNH1212E", new String[] { "sourceVolumeID" });
		if (targetVolumeID == null)
			return new CommandResult("IWNH1210E", new String[] { "targetVolumeID" });
		if (sourceVolumeID.length != targetVolumeID.length)
			return new CommandResult("IWNH1211E", new String[] { "sourceVolumeID", "targetVolumeID" });
		if (sourceLogicalSubsystem<0)
			return new CommandResult("IWNH1210E", new String[] { "sourceLogicalSubsystem" });
		if (sourceSSID<0)
			return new CommandResult("IWNH1210E", new String[] { "sourceSSID" });
		if (targetLogicalSubsystem<0)
			return new CommandResult("IWNH1210E", new String[] { "targetLogicalSubsystem" });
		if (targetSSID<0)
			return new CommandResult("IWNH1210E", new String[] { "targetSSID" });
		
		// with option 1 the command is sent to the target box
		String destBoxName=flags.hasOption(1)?targetBoxName:sourceBoxName;
		String[] serverLocation= findESSLocation(destBoxName);
		
		if (serverLocation == null)
			return new CommandResult("IWNH1200E", new String[] { destBoxName });
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, destBoxName);
		
		CommandResult result=null;
		
		try
		{
			result =essHwLayer.pprcCommand(serverMapping, flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this,"pprcCommand(PPRCFlags, String, int, int, int[], String, int, int, int[])",ex);
			result=new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;		
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#pprcCommand(PPRCFlags, String, int[], int[], int[][], String, int[], int[], int[][])
	 */
	public final CommandResult pprcCommand(PPRCFlags flags, String sourceBoxName,int[] sourceLogicalSubsystem,int[] sourceSSID,int[][] sourceVolumeID,String targetBoxName,int[] targetLogicalSubsystem,int[] targetSSID,int[][] targetVolumeID)
	{
		CSMAccessController.checkPermission(new ManagePathsPermission());
		
		if (flags == null)
			return new CommandResult("IWNH1210E", new String[] { "flags" });
		if (sourceBoxName == null)
			return new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
		if (sourceLogicalSubsystem == null)
			return new CommandResult("IWNH1210E", new String[] { "sourceLogicalSubsystem" });
		if (sourceLogicalSubsystem.length == 0)
			return new CommandResult("IWNH1212E", new String[] { "sourceLogicalSubsystem" });
		if (sourceSSID== null)
			return new CommandResult("IWNH1210E", new String[] { "sourceSSID" });
		if (targetBoxName == null)
			return new CommandResult("IWNH1210E", new String[] { "targetBoxName" });
		if (targetLogicalSubsystem == null)
			return new CommandResult("IWNH1210E", new String[] { "targetLogicalSubsystem" });
		if (targetSSID== null)
			return new CommandResult("IWNH1210E", new String[] { "targetSSID" });
		if(sourceLogicalSubsystem.length != sourceSSID.length)
			return new CommandResult("IWNH1211E", new String[] { "sourceLogicalSubsystem", "sourceSSID" });
		if(sourceLogicalSubsystem.length != targetLogicalSubsystem.length)
			return new CommandResult("IWNH1211E", new String[] { "sourceLogicalSubsystem", "targetLogicalSubsystem" });
		if(sourceLogicalSubsystem.length != targetSSID.length)
			return new CommandResult("IWNH1211E", new String[] { "sourceLogicalSubsystem", "targetSSID" });

		if (sourceVolumeID == null)
			return new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
		if (targetVolumeID == null)
			return new CommandResult("IWNH1210E", new String[] { "targetVolumeID" });
		if (sourceVolumeID.length != targetVolumeID.length)
			return new CommandResult("IWNH1211E", new String[] { "sourceVolumeID", "targetVolumeID" });
		if (sourceVolumeID.length != sourceLogicalSubsystem.length)
			return new CommandResult("IWNH1211E", new String[] { "sourceVolumeID", "sourceLogicalSubsystem" });
		
		// with option 1 the command is sent to the target box
		String destBoxName=flags.hasOption(1)?targetBoxName:sourceBoxName;
		String[] serverLocation= findESSLocation(destBoxName);
		
		if (serverLocation == null)
			return new CommandResult("IWNH1200E", new String[] { destBoxName });
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, destBoxName);
		
		CommandResult result=null;
		
		try
		{
			result =essHwLayer.pprcCommand(serverMapping, flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this,"pprcCommand(PPRCFlags,String,int[],int[],int[][],String,int[],int[],int[][])",ex);
			result=new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;		
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#freezeThawCommand(FreezeThawFlags, String, int, int, String, int, int)
	 */
	public final CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBoxName,int sourceLogicalSubsystem,int sourceSSID,String targetBoxName,int targetLogicalSubsystem,int targetSSID)
	{
		if (flags == null)
			return new CommandResult("IWNH1210E", new String[] { "flags" });
		if (sourceBoxName == null)
			return new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
		if (targetBoxName == null)
			return new CommandResult("IWNH1210E", new String[] { "targetBoxName" });
		if (sourceLogicalSubsystem<0)
			return new CommandResult("IWNH1210E", new String[] { "sourceLogicalSubsystem" });
		if (sourceSSID<0)
			return new CommandResult("IWNH1210E", new String[] { "sourceSSID" });
		if (targetLogicalSubsystem<0)
			return new CommandResult("IWNH1210E", new String[] { "targetLogicalSubsystem" });
		if (targetSSID<0)
			return new CommandResult("IWNH1210E", new String[] { "targetSSID" });
			
		String destBoxName=sourceBoxName;
		String[] serverLocation= findESSLocation(destBoxName);
		
		if (serverLocation == null)
			return new CommandResult("IWNH1200E", new String[] { destBoxName });
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, destBoxName);
		
		CommandResult result=null;
		
		try
		{
			result =essHwLayer.freezeThawCommand(serverMapping, flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this,"freezeThawCommand(FreezeThawFlags,String,int,int,String,int,int)",ex);
			result=new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;		
		
	}
    //--- API methods --------------------------------------------------------------------------//

    public final CommandResult freezeThawCommand(final FreezeThawFlags flags,
                                                 final String sourceBoxName,
                                                 final int[] sourceLogicalSubsystem,
                                                 final int[] sourceSSID,
                                                 final String[] targetBoxName,
                                                 final int[] targetLogicalSubsystem,
                                                 final int[] targetSSID) {

        //--- Validate Parameters -------------------------------//
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});
        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (sourceLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        // Only this array is rejected when empty. The length checks below force the other arrays
        // to the same length, so they are non-empty too.
        if (sourceLogicalSubsystem.length == 0)
            return new CommandResult("IWNH1212E", new String[] {"sourceLogicalSubsystem"});
        if (sourceSSID == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceSSID"});
        if (targetBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"targetBoxName"});
        if (targetLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        if (targetSSID == null)
            return new CommandResult("IWNH1210E", new String[] {"targetSSID"});

        // All six arrays are parallel. Index i of each describes one source and target pair.
        if (sourceLogicalSubsystem.length != sourceSSID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "sourceSSID"});
        if (sourceLogicalSubsystem.length != targetBoxName.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetBoxName"});
        if (sourceLogicalSubsystem.length != targetLogicalSubsystem.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetLogicalSubsystem"});
        if (sourceLogicalSubsystem.length != targetSSID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetSSID"});


        // The lookup uses only the source box. Target box names go to the hardware layer as given.
        final String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {sourceBoxName});

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.freezeThawCommand(serverMapping,
                                                  flags,
                                                  sourceBoxName,
                                                  sourceLogicalSubsystem,
                                                  sourceSSID,
                                                  targetBoxName,
                                                  targetLogicalSubsystem,
                                                  targetSSID);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "freezeThawCommand(FreezeThawFlags,String,int[],int[],String[],int[],int[])", ex);
            // The caller gets no details. The exception is only in the log.
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }



    /** {@inheritDoc} */
    @Override
    public final CommandResult startFreezeHeartbeat(final FreezeThawFlags flags,
                                              final String heartbeatName,
                                              final String sourceBoxName,
                                              final int sourceLogicalSubsystem,
                                              final int sourceSSID,
                                              final String targetBoxName,
                                              final int targetLogicalSubsystem,
                                              final int targetSSID) {

        //--- Validate Parameters -------------------------------//
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});
        if (heartbeatName == null)
            return new CommandResult("IWNH1210E", new String[] {"heartbeatName"});
        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (targetBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"targetBoxName"});

        // A negative value is reported with the same IWNH1210E code as a null. Zero is accepted.
        if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        if (sourceSSID < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceSSID"});
        if (targetLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        if (targetSSID < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetSSID"});
        //-------------------------------------------------------//

        final String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {sourceBoxName});

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.startFreezeHeartbeat(serverMapping,
                                                     flags,
                                                     heartbeatName,
                                                     sourceBoxName,
                                                     sourceLogicalSubsystem,
                                                     sourceSSID,
                                                     targetBoxName,
                                                     targetLogicalSubsystem,
                                                     targetSSID);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "startFreezeHeartbeat(FreezeThawFlags,String,String,int,int,String,int,int)", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /** {@inheritDoc} */
    @Override
    public final CommandResult stopFreezeHeartbeat(final String heartbeatName,
                                                   final String sourceBoxName,
                                                   final int sourceLogicalSubsystem,
                                                   final String targetBoxName,
                                                   final int targetLogicalSubsystem) {

        //--- Validate Parameters -------------------------------//
        if (heartbeatName == null)
            return new CommandResult("IWNH1210E", new String[] {"heartbeatName"});
        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (targetBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"targetBoxName"});

        // There are no SSID arguments here, so only the two LSS values are range-checked.
        if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        if (targetLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        //-------------------------------------------------------//

        final String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {sourceBoxName});

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.stopFreezeHeartbeat(serverMapping,
                                                    heartbeatName,
                                                    sourceBoxName,
                                                    sourceLogicalSubsystem,
                                                    targetBoxName,
                                                    targetLogicalSubsystem);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "stopFreezeHeartbeat(String,String,int,String,int)", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /**
     * Runs the path command on multiple paths, merging paths with the same LSSes first.
     * @param flags the path command to run.
     * @param thePaths the {@code Collection} of paths to run the command on.
     * @return a combined result holding the result for each merged path.
     */
    public CommandResult pathCommandBulk(final PathFlags flags, final Collection<ESSPathIdentification> thePaths) {

        // The permission is checked before any argument is looked at. pathCommand checks it again
        // for every merged path.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        if (flags == null) {
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        }
        if (thePaths == null) {
            return new CommandResult("IWNH1210E", new String[]{"thePaths"});
        }

        // Validate the paths before running the command on them.
        for(ESSPathIdentification path: thePaths){
            final ValidatePathsResult res = validatePath(path);
            if (!res.isValid()) {
                return res.getCommandResult();
            }
        }

        // Merging must come after the validation loop above. areSameLSSes calls equals on the box
        // names and WWNNs, and only validation guarantees those are non-null.
        final Collection<ESSPathIdentification> mergedPaths = mergePaths(thePaths);

        // Run the command on each merged path and collect the results
        final CommandResult[] results = new CommandResult[mergedPaths.size()];
        boolean allSuccessful = true;

        int index = 0;
        // results follows the order of the merged paths, not the caller's order. Its length is the
        // merged count, so three input paths where two share a key give two entries.
        for (ESSPathIdentification path: mergedPaths){
            final CommandResult commandResult = pathCommand(flags, path);
            if (!commandResult.isSuccessful()) {
                allSuccessful = false;
            }
            results[index++] = commandResult;
        }

        final CommandResult result;
        // An empty collection runs nothing and leaves allSuccessful true, so command 0 or 1
        // reports success with an empty results array. A command code other than 0 or 1 always
        // gets IWNH1629E, even when every path succeeded.
        if (allSuccessful && (flags.getCommand() == 0)) {
            result = new CommandResult("IWNH1626I", new String[] {});
        } else if (allSuccessful && (flags.getCommand() == 1)) {
            result = new CommandResult("IWNH1627I", new String[] {});
        } else if (flags.getCommand() == 0) {
            result = new CommandResult("IWNH1628E", new String[]{});
        } else {
            result = new CommandResult("IWNH1629E", new String[]{});
        }

        // Attach the per-path results
        result.setTheResults(results);

        return result;
    }

    /**
     * Result of validatePath. A valid instance carries a null CommandResult, so getCommandResult
     * is only meaningful when isValid is false.
     */
    private static class ValidatePathsResult {
        private boolean valid;
        private final CommandResult result;

        private ValidatePathsResult(boolean valid) {
            this.valid = valid;
            this.result = null;
        }

        private ValidatePathsResult(boolean valid, CommandResult result) {
            this.valid = valid;
            this.result = result;
        }

        private boolean isValid() {
            return valid;
        }

        private CommandResult getCommandResult() {
            return result;
        }
    }

    /**
     * Every check runs even after one has failed, and each failure overwrites res. So the reported
     * field is the last failing check in this order. For example, a null source box together with
     * a negative target SSID reports only "thePath.getTargetSSID()". thePath itself must not be
     * null.
     */
    private ValidatePathsResult validatePath(final ESSPathIdentification thePath) {

        CommandResult res = null;
        
        if (thePath.getSourceBoxName() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceBoxName()"});
        }
        if (thePath.getTargetBoxName() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetBoxName()"});
        }
        if (thePath.getSourceWWNN() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceWWNN()"});
        }
        if (thePath.getTargetWWNN() == null) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetWWNN()"});
        }
        if (thePath.getSourceLSS() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceLSS()"});
        }
        if (thePath.getTargetLSS() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetLSS()"});
        }
        if (thePath.getSourceSSID() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getSourceSSID()"});
        }
        if (thePath.getTargetSSID() < 0) {
            res = new CommandResult("IWNH1210E", new String[]{"thePath.getTargetSSID()"});
        }
        if (res != null) {
            return new ValidatePathsResult(false, res);
        }

        return new ValidatePathsResult(true);
    }


    /**
     * The output keeps the order in which each key first appears. A path whose boxes, LSSes, SSIDs
     * and WWNNs match an earlier entry replaces that entry in place. The input collection is not
     * changed.
     */
    private Collection<ESSPathIdentification> mergePaths(final Collection<ESSPathIdentification> thePaths) {
        // Combine duplicate PathIdentification paths ("path" elements with the same source/target LSSes) into a single
        // path element
        ArrayList<ESSPathIdentification> mergedPaths = new ArrayList<>();
        for(ESSPathIdentification path: thePaths){
            boolean pathFound = false;
            ListIterator<ESSPathIdentification> itr = mergedPaths.listIterator();
            while(itr.hasNext()) {
                //Merge with an existing path that has the same boxes, LSSes, SSIDs and WWNNs
                ESSPathIdentification potentialDuplicate = itr.next();
                if (areSameLSSes(path, potentialDuplicate)) {
                    ESSPathIdentification mergedPath = buildMergedPath(path, potentialDuplicate);
                    itr.set(mergedPath);
                    pathFound = true;
                    // A key can appear at most once in mergedPaths, so stopping at the first match
                    // loses nothing.
                    break;
                }
            }
            if (!pathFound){
                mergedPaths.add(path);
            }
        }
        return mergedPaths;
    }


    private ESSPathIdentification buildMergedPath(ESSPathIdentification path,
                                                         ESSPathIdentification duplicate) {
        int arrayLength = path.getPathSourcePorts().length + duplicate.getPathSourcePorts().length;
        int[] sourcePorts = new int[arrayLength];
        int[] targetPorts = new int[arrayLength];
        int[] portStates = new int[arrayLength];
        boolean[] autoGenPorts = new boolean[arrayLength];
        //Copy all <source><target><portState><autoGen> from first path into the merged path
        int index = 0;
        for(int i=0; i<path.getPathSourcePorts().length; i++){
            sourcePorts[index] = path.getPathSourcePorts()[i];
            targetPorts[index] = path.getPathTargetPorts()[i];
            portStates[index] = path.getPathPortStates()[i];
            autoGenPorts[index] = path.getAutoGenerated()[i];
            index++;
        }
        //Copy all <source><target><portState><autoGen> from second path into the merged path
        for(int i=0; i<duplicate.getPathSourcePorts().length; i++){
            sourcePorts[index] = duplicate.getPathSourcePorts()[i];
            targetPorts[index] = duplicate.getPathTargetPorts()[i];
            portStates[index] = duplicate.getPathPortStates()[i];
            autoGenPorts[index] = duplicate.getAutoGenerated()[i];
            index++;
        }

        // The identity fields come from path alone. areSameLSSes has already shown they equal the
        // duplicate's.
        ESSPathIdentification mergedPath = new ESSPathIdentification(path.getSourceBoxName(),
                                                                     path.getSourceSSID(),
                                                                     path.getSourceLSS(),
                                                                     path.getTargetBoxName(),
                                                                     path.getTargetSSID(),
                                                                     path.getTargetLSS());
        mergedPath.setPathPorts(sourcePorts, targetPorts, portStates, autoGenPorts);
        return mergedPath;
    }

    /**
     * Despite the name, a match needs all eight fields to be equal: both box names, LSSes, SSIDs
     * and WWNNs. Paths on the same LSSes but different WWNNs stay separate.
     */
    private boolean areSameLSSes(ESSPathIdentification path, ESSPathIdentification potentialDuplicate) {
        if (path.getSourceBoxName().equals(potentialDuplicate.getSourceBoxName()) &&
            path.getTargetBoxName().equals(potentialDuplicate.getTargetBoxName()) &&
            path.getSourceLSS() == potentialDuplicate.getSourceLSS() &&
            path.getTargetLSS() == potentialDuplicate.getTargetLSS() &&
            path.getSourceSSID() == potentialDuplicate.getSourceSSID() &&
            path.getTargetSSID() == potentialDuplicate.getTargetSSID() &&
            path.getSourceWWNN().equals(potentialDuplicate.getSourceWWNN()) &&
            path.getTargetWWNN().equals(potentialDuplicate.getTargetWWNN())){
            return true;
        }
        return false;
    }

    @Override
    public CommandResult pathCommand(final PathFlags flags, final ESSPathIdentification thePath) {
        
        // The permission is checked before any argument validation.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});

        // This must come before the trace call, which reads thePath.
        if (thePath == null) {
            return new CommandResult("IWNH1210E", new String[] {"thePath"});
        }
        HWLog.log.trace(this, "pathCommand(final PathFlags flags, final ESSPathIdentification thePath)", 
                        thePath.getPathString());
        
        // These checks repeat validatePath in the same order. Here the first failure returns at
        // once, so the reported field can differ from the one the bulk call reports.
        if (thePath.getSourceBoxName() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceBoxName()"});
        
        if (thePath.getTargetBoxName() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetBoxName()"});
        
        if (thePath.getSourceWWNN() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceWWNN()"});
        
        if (thePath.getTargetWWNN() == null)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetWWNN()"});
        
        if (thePath.getSourceLSS() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceLSS()"});
        
        if (thePath.getTargetLSS() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetLSS()"});
        
        if (thePath.getSourceSSID() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getSourceSSID()"});
        
        if (thePath.getTargetSSID() < 0)
            return new CommandResult("IWNH1210E", new String[] {"thePath.getTargetSSID()"});

        // Command 1 needs at least one path
        if (flags.getCommand() == 1 &&
            thePath.getNumberOfPaths() < 1)
            return new CommandResult("IWNH1218E", 
                                     new String[] {thePath.toHexString(), 
                                                   Integer.toString(thePath.getNumberOfPaths())});

        // The server is found from the source box only. The target box is passed through to the
        // hardware layer unresolved.
        final String[] serverLocation = findESSLocation(thePath.getSourceBoxName());

        if (serverLocation == null) {
            CommandResult result = new CommandResult("IWNH1200E", new String[] {thePath.getSourceBoxName()});
            HWLog.log.message(this, "pathCommand(PathFlags,ESSPathIdentification)", result);
            return result;
        }

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, thePath.getSourceBoxName());

        CommandResult result = null;

        try {
            result = essHwLayer.pathCommand(serverMapping, flags, thePath);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "pathCommand(PathFlags,ESSPathIdentification)", ex);
            // Unlike the other commands, this stores the error and falls through to the shared
            // return.
            result = new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /**
     * The server comes from the sourceBoxName argument, not from each path's own source box. The
     * array elements are not validated here.
     */
    @Deprecated
    public CommandResult pathCommand(final PathFlags flags,
                                     final String sourceBoxName,
                                     final ESSPathIdentification[] thePaths) {
        CSMAccessController.checkPermission(new ManagePathsPermission());
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});

        if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});

        if (thePaths == null)
            return new CommandResult("IWNH1210E", new String[] {"thePaths"});

        if (thePaths.length == 0)
            return new CommandResult("IWNH1212E", new String[] {"thePaths"});


        final String[] serverLocation = findESSLocation(sourceBoxName);

        if (serverLocation == null) {
            CommandResult result = new CommandResult("IWNH1200E", new String[] {sourceBoxName});
            HWLog.log.message(this, "pathCommand(PathFlags,String,ESSPathIdentification[])", result);
            return result;
        }

        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

        CommandResult result = null;

        try {
            result = essHwLayer.pathCommand(serverMapping, flags, sourceBoxName, thePaths);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "pathCommand(PathFlags,String,ESSPathIdentification[])", ex);
            result = new CommandResult("IWNH1215E", new String[0]);
        }

        // The result is logged on every path through this point, including IWNH1215E after an
        // exception.
        HWLog.log.message(this, "pathCommand(PathFlags,String,ESSPathIdentification[])", result);

        return result;
    }



    /** {@inheritDoc} */
    @Override
    public final CommandResult fcCommand(final FCFlags flags,
                                         final String boxName,
                                         final int sourceLogicalSubsystem,
                                         final int[] sourceVolumeID,
                                         final int targetLogicalSubsystem,
                                         final int[] targetVolumeID) {

        //--- Validate Parameters -------------------------------//
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[] {"flags"});
        // A null boxName is reported under the name "sourceBoxName".
        if (boxName == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceBoxName"});
        if (sourceVolumeID == null)
            return new CommandResult("IWNH1210E", new String[] {"sourceVolumeID"});
        if (sourceVolumeID.length == 0)
            return new CommandResult("IWNH1212E", new String[] {"sourceVolumeID"});
        if (targetVolumeID == null)
            return new CommandResult("IWNH1210E", new String[] {"targetVolumeID"});
        // The volume lists are parallel, so the lengths must match before the LSS checks run.
        if (sourceVolumeID.length != targetVolumeID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceVolumeID", "targetVolumeID"});

        if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        if (targetLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
        //-------------------------------------------------------//

        final String[] serverLocation = findESSLocation(boxName);

        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[] {boxName});

        // Source and target volumes are addressed on this one box and server.
        final DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        CommandResult result = null;

        try {
            result = essHwLayer.fcCommand(serverMapping,
                                          flags,
                                          boxName,
                                          sourceLogicalSubsystem,
                                          sourceVolumeID,
                                          targetLogicalSubsystem,
                                          targetVolumeID);

        } catch (Throwable ex) {
            HWLog.log.exception(this, "fcCommand(FCFlags, String, int, int[], int, int[])", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    
    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    public final CommandResult fcCommand(
            FCFlags flags, String boxName, int[] sourceLogicalSubsystem, 
            int[][] sourceVolumeID, int[] targetLogicalSubsystem, int[][] targetVolumeID)
    {
        // Checks run in order and the first failure is returned. IWNH1210E names a null argument,
        // IWNH1211E names two arguments whose lengths differ, and IWNH1212E names an empty one.
        // Worked example: two source LSSs need two target LSSs and two rows in each volume ID
        // array. The lengths of the rows themselves are never compared.
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceLogicalSubsystem.length == 0)
            return new CommandResult("IWNH1212E", new String[]{"sourceLogicalSubsystem"});
        else if (targetLogicalSubsystem == null)
            return new CommandResult("IWNH1210E", new String[]{"targetLogicalSubsystem"});
        else if (sourceLogicalSubsystem.length != targetLogicalSubsystem.length)
            return new CommandResult(
                    "IWNH1211E", new String[]{"sourceLogicalSubsystem", "targetLogicalSubsystem"});
        else if (sourceVolumeID == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});
        else if (targetVolumeID == null)
            return new CommandResult("IWNH1210E", new String[]{"targetVolumeID"});
        else if (sourceVolumeID.length != targetVolumeID.length)
            return new CommandResult("IWNH1211E", new String[]{"sourceVolumeID", "targetVolumeID"});
        else if (sourceVolumeID.length != sourceLogicalSubsystem.length)
            return new CommandResult(
                    "IWNH1211E", new String[]{"sourceVolumeID", "sourceLogicalSubsystem"});

        // A null location means the box name is unknown, so IWNH1200E carries that name back.
        final String[] serverLocation = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});

        DeviceServerMapping serverMapping = 
            new DeviceServerMapping(serverLocation, boxName);

        CommandResult result = null;
        
        // The command is run only once.
        try {
            result = essHwLayer.fcCommand(serverMapping,
                                          flags, boxName,
                                          sourceLogicalSubsystem, sourceVolumeID,
                                          targetLogicalSubsystem, targetVolumeID);
        }

        catch (Throwable ex) {
            // Any Throwable from the hardware layer is logged and becomes IWNH1215E with no
            // message arguments.
            HWLog.log.exception(this, "fcCommand(FCFlags, String, int[], int[][], int[], int[][])", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }
        
        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public final CommandResult prepFCCommand(int backupID, 
                                             FCFlags flags, 
                                             String boxName, 
                                             int sourceLogicalSubsystem, 
                                             int[] sourceVolumeIDs,
                                             int targetLogicalSubsystem, 
                                             int[] targetVolumeIDs)
    {
        final String METHOD = "prepFCCommand";
        // A negative source LSS is reported under IWNH1210E like a null. The target LSS and target
        // volume IDs are passed on unchecked.
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceVolumeIDs == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});

        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
        CommandResult result = null;

        try {
            result = essHwLayer.prepFCCommand(serverMapping, flags, backupID, boxName, sourceLogicalSubsystem, sourceVolumeIDs, targetLogicalSubsystem, targetVolumeIDs) ;
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public final CommandResult prepCheckinCommand(int backupID, 
                                                  SGCFlags flags, 
                                                  String boxName, 
                                                  int sourceLogicalSubsystem,
                                                  int[] sourceVolumeIDs)
    {
        final String METHOD = "prepCheckinCommand";
        
        // Only this prep method rejects a backupID of 0.
        if (backupID == 0)
            return new CommandResult("IWNH1210E", new String[]{"backupID"});
        else if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceVolumeIDs == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
        CommandResult result = null;

        // The command is run only once.
        try {
            result = essHwLayer.prepCheckinCommand(serverMapping, flags, backupID, boxName, sourceLogicalSubsystem, sourceVolumeIDs) ;
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult prepFreezeThawCommand(int backupID, 
                                               FreezeThawFlags flags, 
                                               String sourceBoxName, 
                                               int sourceLogicalSubsystem, 
                                               int sourceSSID,
                                               String targetBoxName, 
                                               int targetLogicalSubsystem, 
                                               int targetSSID)
    {
        // The target box, LSS and SSID are ignored. Only the source side is prepared.
        return prepFreezeThawCommand(backupID, flags, sourceBoxName, sourceLogicalSubsystem, sourceSSID);
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult prepFreezeThawCommand(int backupID, FreezeThawFlags flags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID)
    {
        final String METHOD = "prepFreezeThawCommand";
        
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (sourceBoxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});

        final String serverLocation[] = findESSLocation(sourceBoxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{sourceBoxName});
        
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
        
        CommandResult result = null;
        
        try {
            result = essHwLayer.prepFreezeThawCommand(serverMapping, flags, backupID, sourceLogicalSubsystem, sourceSSID);
        }

        catch (Throwable ex) {
            HWLog.log.exception(this, "prepFreezeThawCommand", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult invokeFCCommand(int backupID, CCWBuffer ccws, FCFlags flags, String boxName, int sourceLogicalSubsystem, int[] sourceVolumeIDs) 
    {
        final String METHOD = "invokeFCCommand";
        
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (boxName == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceBoxName"});
        else if (sourceLogicalSubsystem < 0)
            return new CommandResult("IWNH1210E", new String[]{"sourceLogicalSubsystem"});
        else if (sourceVolumeIDs == null)
            return new CommandResult("IWNH1210E", new String[]{"sourceVolumeID"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);

        CommandResult result = null;
        
        try {
            result = essHwLayer.invokeFCCommand(serverMapping, ccws, flags, backupID, sourceLogicalSubsystem, sourceVolumeIDs);
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult invokeCheckinCommand(int backupID, CCWBuffer ccws, 
                                              SGCFlags flags, 
                                              String boxName, 
                                              int sourceLogicalSubsystem,
                                              int[] sourceVolumeIDs) 
    {
        final String METHOD = "invokeCheckinCommand";
        
        // Only flags and ccws are checked here; box, LSS and volume IDs go straight to the
        // hardware layer.
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (ccws == null)
            return new CommandResult("IWNH1210E", new String[]{"ccws"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);

        CommandResult result = null;
        
        try {
            result = essHwLayer.invokeCheckinCommand(serverMapping, ccws, flags, backupID, sourceLogicalSubsystem, sourceVolumeIDs);
        }

        catch (Throwable ex) {
            Log.exception(this, METHOD, ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


    /** 
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public CommandResult invokeFreezeThawCommand(int backupID, CCWBuffer ccws, 
                                               FreezeThawFlags flags, 
                                               String boxName, 
                                               int sourceLogicalSubsystem, 
                                               int sourceSSID) 
    {
        final String METHOD = "invokeFreezeThawCommand";
        
        if (flags == null)
            return new CommandResult("IWNH1210E", new String[]{"flags"});
        else if (ccws == null)
            return new CommandResult("IWNH1210E", new String[]{"ccws"});

        final String serverLocation[] = findESSLocation(boxName);
        if (serverLocation == null)
            return new CommandResult("IWNH1200E", new String[]{boxName});
            
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
        CommandResult result = null;
        
        try {
            result = essHwLayer.invokeFreezeThawCommand(serverMapping, 
                                                        ccws, flags, backupID, 
                                                        sourceLogicalSubsystem, 
                                                        sourceSSID);
        }

        catch (Throwable ex) {
            HWLog.log.exception(this, "invokeFreezeThawCommand", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }

    
    /**
     * Sleep a predetermined time before running the command again.  Will
     * rerun the cluster LSS configuration first if the retry manager asks for it.
     * 
     * @throws InterruptedException
     */
    private void sleepForCommandRetry(
            ESSCommandRetryManager retryManager, DeviceServerMapping serverMapping) throws InterruptedException
    {
        // The LSS configuration is rerun before the pause when the retry manager asks for it, so
        // the next attempt works from fresh configuration.
        if (retryManager.isQueryLSSConfig())
        {
            essHwLayer.runClusterLSSConfig(serverMapping);
        }
        HWLog.log.warning(this, "commandRetryNeeded",
                       "Query had connection problems and we have more than one connection, will redrive the command.  Attempt: " + 
                       retryManager.getAttempt());
        sleep(retryManager.getSleepTimeMS());
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Query Relationship functions
    ///////////////////////////////////////////////////////////////////////////////////
    /**
     * {@inheritDoc} <br>
     * 
     * 
     */
    public RelationshipResult queryFCRelationships(
                                String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID,
                                int targetLogicalSubsystem, int[] targetVolumeID)
    {
        return queryFCRelationships(boxName, 
                                    sourceLogicalSubsystem, sourceVolumeID, 
                                    targetLogicalSubsystem, targetVolumeID, false, false) ;
    }

    /**
     * {@inheritDoc} <br>
     * 
     * 
     */
    @Override
    public RelationshipResult queryFCRelationships(
                                String boxName, int sourceLogicalSubsystem, int[] sourceVolumeID,
                                int targetLogicalSubsystem, int[] targetVolumeID, boolean isFRR, boolean isSGC)
    {
        // An empty source list is rejected. An empty target list is then caught by the length
        // comparison.
        if (boxName == null)
            return new RelationshipResult("IWNH1210E", new String[]{"boxName"});
        else if (sourceVolumeID == null)
            return new RelationshipResult("IWNH1210E", new String[]{"sourceVolumeID"});
        else if (targetVolumeID == null)
            return new RelationshipResult("IWNH1210E", new String[]{"targetVolumeID"});
        else if (sourceVolumeID.length == 0)
            return new RelationshipResult("IWNH1212E", new String[]{"sourceVolumeID"});
        else if (sourceVolumeID.length != targetVolumeID.length)
            return new RelationshipResult("IWNH1211E", new String[]{"sourceVolumeID", "targetVolumeID"});
        // These working copies shrink between attempts to only the volumes that still need a
        // retry. The original arrays are kept for building the final result.
        int[] srcVolumeID = sourceVolumeID;
        int[] tgtVolumeID = targetVolumeID;
        
        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();
        // The locations are looked up again on every pass, so a retry can pick up a different
        // server.
        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
        
        while ( retryManager.hasNextAttempt() )
        {
            final String essniServerLocation = findESSNILocation(boxName);
            // Get serverLocation since needed to create DeviceServerMapping 
            // even if not using ESSNI
            final String serverLocation[] = findESSLocation(boxName);
            if (serverLocation == null)
                return new RelationshipResult("IWNH1200E", new String[]{boxName});
            // This mapping is built even when the ESSNI path is taken, because
            // sleepForCommandRetry needs it to rerun the LSS configuration.
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, boxName);
        
            try {
                DeviceServerMapping essniServerMapping = 
                        new DeviceServerMapping( new String[]{essniServerLocation}, boxName );
                // ESSNI is used only when all three conditions hold. An FRR query skips the
                // device-type check.
                if ( shouldUseESSNIAPI(essniServerMapping, serverLocation)
                     && isFCESSNIQueryEnabled()
                     && (isFRR || allowESSNIqueryForHWType(boxName, sourceLogicalSubsystem)) )
                {
                    // The source and target volumes are both placed on the same box.
                    ESSVolumeIdentification[] sourceVolumes = 
                            getESSVolumeIdentifications( boxName, sourceLogicalSubsystem, srcVolumeID );
                    ESSVolumeIdentification[] targetVolumes = 
                        getESSVolumeIdentifications( boxName, targetLogicalSubsystem, tgtVolumeID );
                    result = 
                        essHwLayer.queryFCRelationshipsESSNI(essniServerMapping, boxName, sourceVolumes, targetVolumes, isSGC);
                }
                else
                {
                    result = essHwLayer.queryFCRelationships(
                            serverMapping, boxName, 
                            sourceLogicalSubsystem, srcVolumeID,
                            targetLogicalSubsystem, tgtVolumeID);
                }
                
                // The retry manager looks at this attempt's result to decide whether another
                // attempt is needed.
                retryManager.processResult(result);
                
                if ( retryManager.isRetryNeeded() ) 
                {
                    sleepForCommandRetry(retryManager, serverMapping);
                    // This is checked after the pause, so a retry pause happens even before the
                    // final attempt's results are merged. On the final attempt every entry is
                    // kept, failures included, so the failing ids show up in the answer.
                    if ( retryManager.isLastAttempt() )
                    {
                        // in the event of a failure on the final attempt, merge ALL the results we got during 
                        // the multiple attempts.
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    }
                    else 
                    {
                        // Entries that succeeded are kept now, and only the failed source and
                        // target pairs are sent on the next attempt.
                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        srcVolumeID = ESSCommandRetryManager.getSourceVolumesToRetry(result);
                        tgtVolumeID = ESSCommandRetryManager.getTargetVolumesToRetry(result);
                    }
                    retryManager.nextAttempt();
                }
                else 
                {
                    // No retry is needed, so every entry from this attempt is kept and the loop
                    // ends.
                    allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    retryManager.finish();
                }
            }
            catch (Throwable ex) {
                // A Throwable on any attempt, including an interrupted pause, throws away the
                // entries gathered so far.
                HWLog.log.exception(this, "queryFCRelationships(String,int,int[],int,int[])", ex);
                return new RelationshipResult("IWNH1215E", new String[0]);
            }
        }
        
        RelationshipResult res = new RelationshipResult();
        // The final answer is built from the full requested lists, not the narrowed retry lists,
        // so every requested pair is covered. Worked example: four pairs are asked for and the
        // first attempt fails one. The second attempt sends only that pair, and the result still
        // lists all four.
        ArrayList<ESSVolumeIdentification> srcids = new ArrayList<ESSVolumeIdentification>(sourceVolumeID.length);
        ArrayList<ESSVolumeIdentification> tgtids = new ArrayList<ESSVolumeIdentification>(targetVolumeID.length);
        for (int i = 0; i < sourceVolumeID.length; ++i)
        {
            srcids.add(new ESSVolumeIdentification(boxName, sourceLogicalSubsystem, sourceVolumeID[i]));
        }
        for (int i = 0; i < targetVolumeID.length; ++i)
        {
            tgtids.add(new ESSVolumeIdentification(boxName, targetLogicalSubsystem, targetVolumeID[i]));
        }
        
        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, srcids, tgtids));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, srcids, tgtids));

        // if all ids were successful, just return success.  If any id failed, the
        // per-id results are kept so the errors can be shown against those ids.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I";  // SUCCESS!
        for (RelationshipResult eachResult : res.getTheResults())
        {
            // A missing per-id result counts as a failure.
            if (eachResult == null || !eachResult.isSuccessful())
            {
                msgKey = "IWNH1001E"; // QueryFCRel has errors.
                allSuccessful = false;
                break;
            }
        }
        if (allSuccessful) // theResults is only kept when there was a failure.
        {
            res.setTheResults(null);
        }
        res.setMsgKey(msgKey);
        
        return res;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#checkForSinglePathCondition(java.lang.String)
     */
    @Override
    public void checkForSinglePathCondition(String essName)
    {
        // The monitor is cast to ESSStateMonitor without a check. If there is no populator, or it
        // is not an ESS one, nothing is done.
        final String boxName = ESSElementCreator.getEssElementID(essName);
        BoxManager boxMgr = essHwLayer.getBoxManager(boxName);
        ESSStateMonitor monitor = ((ESSStateMonitor)boxMgr.getStateMonitor());
        final ElementCatalogPopulator ecp = monitor.getECPopulator();
        if ((ecp != null) && (ecp instanceof ESSElementCatalogPopulator))
        {
            final ESSElementCatalogPopulator essECP = (ESSElementCatalogPopulator) ecp;
            essECP.checkForSinglePathCondition();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#refreshPathConfiguration(java.lang.String)
     */
    @Override
    public void refreshPathConfiguration(String essName)
    {
        final String boxName = ESSElementCreator.getEssElementID(essName);
        BoxManager boxMgr = essHwLayer.getBoxManager(boxName);
        ESSStateMonitor monitor = ((ESSStateMonitor)boxMgr.getStateMonitor());
        final ElementCatalogPopulator ecp = monitor.getECPopulator();
        // Only an ESS populator can be refreshed; otherwise the call does nothing.
        if (ecp instanceof ESSElementCatalogPopulator)
        {
            final ESSElementCatalogPopulator essECP = (ESSElementCatalogPopulator) ecp;
            essECP.refresh();
        }
    }

    /**
     * This function determines if the ESSNI API may be used for the given LSS.
     * Unless the csm.server.fc_ckd_use_ccw_query setting is on, it always may;
     * with the setting on, only LSSs of CCW device type 2 may.
     */
    private boolean allowESSNIqueryForHWType(String essName, int sourceLogicalSubsystem)
    {
        // The METHOD label and the debug flag are used only for tracing.
        final String METHOD = "isFB";
        final boolean debug = CSMConfiguration.get("csm.server.fc_query_debug", false);
        
        // When set, only LSSs of device type 2 may use the ESSNI query; the others use the CCW query.
        if (CSMConfiguration.get("csm.server.fc_ckd_use_ccw_query", false))
        {
            final String boxName = ESSElementCreator.getEssElementID(essName);
            BoxManager boxMgr = essHwLayer.getBoxManager(boxName);
            ESSStateMonitor monitor = ((ESSStateMonitor)boxMgr.getStateMonitor());
            
            // If there is no combined memory map, config stays null and is still passed on to
            // getDeviceType.
            ESSConfig config = null;
            if (monitor.getCombinedMemoryMap() != null)
            {
                config = monitor.getCombinedMemoryMap().getEssBitmap();
            }
            return (LSSConfig.getCcwLssDeviceType(
                                  ESSStateMonitor.getDeviceType(config, essName, sourceLogicalSubsystem)) == 2);
        }
        else
        {
            // Without the setting every LSS may use the ESSNI query
            if (debug)      Log.trace(this, METHOD, "did not force ckd volumes to use ccw query");
            return true;
        }
    }


    /**
     * Returns true for an empty array. The callers reject empty input before reaching this.
     */
    private boolean doAllAllowESSNIqueryForHWType(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes) {
        for (ESSVolumeIdentification volID : sourceVolumes) {
            if (!allowESSNIqueryForHWType(sourceBoxName, volID.getLss()))
                return false;
        }
        return true;
    }

    /**
     * Query the Relationships in an ESS for the specified volume identifications. This function will query each of the
     * volume identifications given to see if there is a Flash Copy relationship between the source and target and if
     * so, it will return information about that relationship.
     * 
     * @param sourceBoxName The storage server to poll for configuration information
     * @param sourceVolumes The source volume identifications to search for in the relationships
     * @param targetVolumes The target volume identifications to search for in the relationships
     * 
     * @return A result including any found FlashCopy relationships or a result representing a failure
     */
    public RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
            ESSVolumeIdentification[] targetVolumes) {
        // Defaults isSGC to false.
        return queryFCRelationships(sourceBoxName, sourceVolumes, targetVolumes, false);
    }

    public RelationshipResult queryFCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
            ESSVolumeIdentification[] targetVolumes, boolean isSGC) {
        // Null checks run before the empty and length checks, so the first bad argument picks the
        // message key. A non-empty source with an empty target gets IWNH1211E, not IWNH1212E.
        if (sourceBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "boxName" });
        if (sourceVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumes" });
        if (targetVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "targetVolumes" });
        if (sourceVolumes.length == 0) return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumes" });
        if (sourceVolumes.length != targetVolumes.length) return new RelationshipResult("IWNH1211E", new String[] {
            "sourceVolumes", "targetVolumes" });
        ESSVolumeIdentification[] srcVolumes = sourceVolumes;
        ESSVolumeIdentification[] tgtVolumes = targetVolumes;

        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();

        // The loop ends either through finish() or when the manager reports no attempt left.
        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
        while (retryManager.hasNextAttempt()) {
            // Locations are looked up again on every attempt, so a retry picks up a changed
            // mapping for the box. Only the standard location is checked for null here, not the
            // ESSNI one.
            String serverLocation[] = findESSLocation(sourceBoxName);
            String essniServerLocation = findESSNILocation(sourceBoxName);
            if (serverLocation == null) return new RelationshipResult("IWNH1200E", new String[] { sourceBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);

            try {
                DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, sourceBoxName);
                // The ESSNI path needs all three conditions. The hardware-type check always covers
                // every originally requested source LSS, not just the pairs left for retry.
                if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isFCESSNIQueryEnabled()
                        && doAllAllowESSNIqueryForHWType(sourceBoxName, sourceVolumes))
                    result = essHwLayer.queryFCRelationshipsESSNI(essniServerMapping, sourceBoxName, srcVolumes, tgtVolumes, isSGC);
                else
                    result = essHwLayer.queryFCRelationships(serverMapping, sourceBoxName, srcVolumes, tgtVolumes);
                retryManager.processResult(result);

                if (retryManager.isRetryNeeded()) {
                    // The wait before the next attempt is given the standard mapping even when the
                    // ESSNI path ran.
                    sleepForCommandRetry(retryManager, serverMapping);
                    if (retryManager.isLastAttempt()) {
                        // On the last attempt every entry is kept, failed ones included. Each
                        // requested pair still gets a result even though no further retry will
                        // run.
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    } else {
                        // On an earlier attempt only the succeeded entries are kept. The next
                        // attempt is narrowed to the pairs that failed, so pairs already answered
                        // are not queried again.
                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
                        tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
                    }
                    retryManager.nextAttempt();
                } else {
                    allResults
                            .addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryFCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])",
                        ex);
                // Any Throwable, errors included, abandons the whole query. Entries kept from
                // earlier attempts are discarded with it.
                return new RelationshipResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }

        // Process all of the entries
        RelationshipResult res = new RelationshipResult();

        // These lists come from the original arrays, not the narrowed retry arrays. The entries
        // gathered across all attempts are laid out against every requested pair, in request
        // order.
        List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
        List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);

        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));

        // Set the message id.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I"; //IWNH1000I: All of the operations were successful

        for (RelationshipResult eachResult : res.getTheResults()) {
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E"; //IWNH1001E: One or more of the operations were unsuccessful.
                allSuccessful = false;
                break;
            }
        }
        // On full success the per-pair results are dropped, and callers see only the relationships
        // and IWNH1000I. Per-pair detail is kept only when at least one pair failed. An empty
        // result list also counts as success.
        if (allSuccessful) res.setTheResults(null);
        res.setMsgKey(msgKey);

        return res;
    }

    /**
     * Query the PPRC relationships between the given source and target volumes, issuing the query to the source
     * storage server.
     * 
     * @return A result including any found PPRC relationships or a result representing a failure
     */
    public RelationshipResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem,
            int targetSSID, int[] targetVolumeID, boolean doRetry) {
        // Defaults to issuing the query to the source box.
        return queryPPRCRelationships(true, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID, targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID, doRetry);
    }

    public final RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBoxName,
            int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName,
            int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID, boolean doRetry) {
        if (sourceBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceBoxName" });
        if (targetBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "targetBoxName" });
        if (sourceVolumeID == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumeID" });
        if (targetVolumeID == null) return new RelationshipResult("IWNH1210E", new String[] { "targetVolumeID" });
        if (sourceVolumeID.length == 0) return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumeID" });
        if (sourceVolumeID.length != targetVolumeID.length) return new RelationshipResult("IWNH1211E", new String[] {
            "sourceVolumeID", "targetVolumeID" });
        int[] srcVolumeID = sourceVolumeID;
        int[] tgtVolumeID = targetVolumeID;

        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();

        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
        while (retryManager.hasNextAttempt()) {
        	// The flag picks which box receives the command and whose server locations are used.
        	// Volume identities still carry their own box names.
        	String issueToBoxName = issueToSource ? sourceBoxName : targetBoxName;
            String serverLocation[] = findESSLocation(issueToBoxName);
            String essniServerLocation = findESSNILocation(issueToBoxName);
            if (serverLocation == null) return new RelationshipResult("IWNH1200E", new String[] { issueToBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, issueToBoxName);
            DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, issueToBoxName);

            try {
                if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isPPRCESSNIQueryEnabled()) {
                    // Conversion happens inside the loop from the current retry arrays. Each ESSNI
                    // request then covers only the pairs still pending.
                    ESSVolumeIdentification[] srcVolumes = getESSVolumeIdentifications(sourceBoxName,
                            sourceLogicalSubsystem, srcVolumeID);
                    ESSVolumeIdentification[] tgtVolumes = getESSVolumeIdentifications(targetBoxName,
                            targetLogicalSubsystem, tgtVolumeID);
                    result = essHwLayer.queryPPRCRelationshipsESSNI(issueToSource, essniServerMapping, issueToBoxName, srcVolumes, tgtVolumes, doRetry);
                } else
                    result = essHwLayer.queryPPRCRelationships(serverMapping, issueToSource, sourceBoxName,
                            sourceLogicalSubsystem, sourceSSID, srcVolumeID, targetBoxName, targetLogicalSubsystem,
                            targetSSID, tgtVolumeID);

                retryManager.processResult(result);

                if (retryManager.isRetryNeeded()) {
                    sleepForCommandRetry(retryManager, serverMapping);

                    if (retryManager.isLastAttempt()) {
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(),
                                result.getTheRelationships()));
                    } else {

                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        // The retry lists come back as plain volume numbers, so both paths reuse
                        // them on the next attempt with the same single LSS per side.
                        srcVolumeID = ESSCommandRetryManager.getSourceVolumesToRetry(result);
                        tgtVolumeID = ESSCommandRetryManager.getTargetVolumesToRetry(result);
                    }

                    retryManager.nextAttempt();
                } else {
                    allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(),
                            result.getTheRelationships()));
                    retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])",
                        ex);
                return new RelationshipResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }

        // Process all of the entries
        RelationshipResult res = new RelationshipResult();

        // Final identities use the one LSS given per side and the original volume arrays. Each
        // list is sized to the request.
        ArrayList<ESSVolumeIdentification> srcids = new ArrayList<ESSVolumeIdentification>(sourceVolumeID.length);
        ArrayList<ESSVolumeIdentification> tgtids = new ArrayList<ESSVolumeIdentification>(targetVolumeID.length);

        for (int i = 0; i < sourceVolumeID.length; i++)
            srcids.add(new ESSVolumeIdentification(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID[i]));

        for (int i = 0; i < targetVolumeID.length; i++)
            tgtids.add(new ESSVolumeIdentification(targetBoxName, targetLogicalSubsystem, targetVolumeID[i]));

        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, srcids, tgtids));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, srcids, tgtids));

        // Set the message id.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I"; //IWNH1000I: All of the operations were successful

        for (RelationshipResult eachResult : res.getTheResults()) {
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E"; //IWNH1001E: One or more of the operations were unsuccessful.
                allSuccessful = false;
                break;
            }
        }
        if (allSuccessful) res.setTheResults(null);
        res.setMsgKey(msgKey);

        return res;
    }

    public final RelationshipResult queryPPRCRelationships(String sourceBoxName,
            ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes, boolean doRetry) {
        if (sourceBoxName == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceBoxName" });
        if (sourceVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "sourceVolumes" });
        if (targetVolumes == null) return new RelationshipResult("IWNH1210E", new String[] { "targetVolumes" });
        if (sourceVolumes.length == 0) return new RelationshipResult("IWNH1212E", new String[] { "sourceVolumes" });
        if (sourceVolumes.length != targetVolumes.length) return new RelationshipResult("IWNH1211E", new String[] {
            "sourceVolumes", "targetVolumes" });
        ESSVolumeIdentification[] srcVolumes = sourceVolumes;
        ESSVolumeIdentification[] tgtVolumes = targetVolumes;

        RelationshipResult result = null;
        Collection<RelationshipEntry> allResults = new ArrayList<RelationshipEntry>();

        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
        while (retryManager.hasNextAttempt()) {
            String serverLocation[] = findESSLocation(sourceBoxName);
            String essniServerLocation = findESSNILocation(sourceBoxName);
            if (serverLocation == null) return new RelationshipResult("IWNH1200E", new String[] { sourceBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
            DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, sourceBoxName);

            try {
                if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isPPRCESSNIQueryEnabled()){
                    // This overload always issues the query to the source box.
                    result = essHwLayer.queryPPRCRelationshipsESSNI(true, essniServerMapping, sourceBoxName, srcVolumes, tgtVolumes, doRetry);
                } else {
                    result = essHwLayer.queryPPRCRelationships(serverMapping, sourceBoxName, srcVolumes, tgtVolumes);
                }

                retryManager.processResult(result);

                if (retryManager.isRetryNeeded()) {
                    sleepForCommandRetry(retryManager, serverMapping);

                    if (retryManager.isLastAttempt()) {
                        allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    } else {
                        Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
                        allResults.addAll(results);
                        srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
                        tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
                    }

                    retryManager.nextAttempt();
                } else {
                    allResults
                            .addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
                    retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])",
                        ex);
                return new RelationshipResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }
        // Process all of the entries
        RelationshipResult res = new RelationshipResult();

        List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
        List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);

        res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
        res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));

        // Set the message id.
        boolean allSuccessful = true;
        String msgKey = "IWNH1000I"; //IWNH1000I: All of the operations were successful

        for (RelationshipResult eachResult : res.getTheResults()) {
            // A null per-pair result ends the query with IWNH1215E. Any relationships already
            // gathered are not returned.
            if (eachResult == null) {
                // There was an internal issue calling to the hardware, return without processing the
                // relationships.
                HWLog.log.trace(this, "queryPPRCRelationships(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", "had a null result");
                return new RelationshipResult("IWNH1215E", new String[0]); //An internal error occurred while running the operation.
            }
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E"; //IWNH1001E: One or more of the operations were unsuccessful.
                allSuccessful = false;
                break;
            }
        }
        if (allSuccessful) res.setTheResults(null);
        res.setMsgKey(msgKey);

        return res;
    }

    /**
     * Query the Relationships in an ESS for the specified volume identifications in the LSS on the source.
     * 
     * @param sourceBoxName The storage server to poll for configuration information
     * @param sourceLogicalSubsystem The LSS number that contains the volume
     * @param sourceSSID The SSID of the source LSS
     * @param sourceVolumeID The source volume IDs to query
     * 
     * @return A result including any found PPRC relationships or a result representing a failure
     */
    public PPRCQueryVolumeResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
            int[] sourceVolumeID) {
        // This query names only the source side, so there is no target argument to check or match
        // in length.
        if (sourceBoxName == null) return new PPRCQueryVolumeResult("IWNH1210E", new String[] { "sourceBoxName" });
        if (sourceVolumeID == null) return new PPRCQueryVolumeResult("IWNH1210E", new String[] { "sourceVolumeID" });
        if (sourceVolumeID.length == 0) return new PPRCQueryVolumeResult("IWNH1212E", new String[] { "sourceVolumeID" });

        PPRCQueryVolumeResult result = null;

        ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
        while (retryManager.hasNextAttempt()) {
            String issueToBoxName = sourceBoxName;
            String serverLocation[] = findESSLocation(issueToBoxName);
            if (serverLocation == null) return new PPRCQueryVolumeResult("IWNH1200E", new String[] { issueToBoxName });
            DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, issueToBoxName);

            try {
                // Every attempt sends the full volume list. This overload does not narrow to
                // failed volumes.
                result = essHwLayer.queryPPRCRelationships(serverMapping, sourceBoxName, sourceLogicalSubsystem,
                        sourceSSID, sourceVolumeID);

                // Redrive the query when either the source or target result carries retry return codes,
                // refreshing the LSS configuration first when requested.
                if (result.getResultOfQueryAsSource() != null && result.getResultOfQueryAsTarget() != null) {
                    ESSCommandRetry retrySource = ESSCommandRetryManager.resultContainsRetryReturnCodes(result
                            .getResultOfQueryAsSource());
                    ESSCommandRetry retryTarget = ESSCommandRetryManager.resultContainsRetryReturnCodes(result
                            .getResultOfQueryAsTarget());

                    if (retrySource.isRetry() || retryTarget.isRetry()) {
                        // The LSS configuration is refreshed once even when both sides ask for it,
                        // and before the wait.
                        if (retrySource.isQueryLSSConfig() || retryTarget.isQueryLSSConfig())
                            essHwLayer.runClusterLSSConfig(serverMapping);
                        HWLog.log.warning(this,
                                "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])",
                                "Query had connection problems and we have more than one connection, will redrive the command.  Attempt: "
                                        + retryManager.getAttempt());
                        // Waits the longer of the two sleep times so both sides' back-off is
                        // honoured.
                        sleep(Math.max(retrySource.getSleepTime(), retryTarget.getSleepTime()));
                        retryManager.nextAttempt();
                    } else
                        retryManager.finish();
                }
            } catch (Throwable ex) {
                HWLog.log.exception(
                        this,
                        "queryPPRCRelationships(boolean,String,int,int,int[],String,int,int,int[])",
                        ex);
                return new PPRCQueryVolumeResult("IWNH1215E", new String[0]);  //An internal error occurred while running the operation.
            }
        }
        // Returns the last query result as it is, even when the final attempt still carried retry
        // return codes.
        return result;
    }


  @Override
  public ESSPathStateResult queryPathState(ESSPathIdentification thePath)
  {
    if (thePath == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath"});

    if (thePath.getSourceBoxName() == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath.getSourceBoxName()"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(thePath.getSourceBoxName());
      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {thePath.getSourceBoxName()});
      /*
       * Find the locations for ESSI and ESSNI.
       */
      String essniServerLocation = findESSNILocation(thePath.getSourceBoxName());
      DeviceServerMapping essniServerMapping = new DeviceServerMapping(new String[] {essniServerLocation}, thePath.getSourceBoxName());
      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, thePath.getSourceBoxName());
      /*
       * Request the information.
       */
      try
      {
        // Both branches query with serverMapping. The ESSNI location mapping only decides which
        // API is used.
        if (shouldUseESSNIAPI(essniServerMapping, serverLocation) && isPathESSNIQueryEnabled())
          pathStates = essHwLayer.queryPathStateESSNI(serverMapping, thePath);
        else
          pathStates = essHwLayer.queryPathState(serverMapping, thePath);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        // Only results that processResult flags cause a retry. A thrown exception ends the call at
        // once with IWNH1215E.
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        // This call is what stops the loop after a result that needs no retry; without it the
        // query would be sent again.
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryPathState(ESSPathIdentification)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    // When the attempts run out, the last result from the hardware layer is returned unchanged.
    return pathStates;
  }

  public ESSPathStateResult queryPathStateESSNI(ESSPathIdentification thePath)
  {
    if (thePath == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath"});

    if (thePath.getSourceBoxName() == null)
      return new ESSPathStateResult("IWNH1210E", new String[] {"thePath.getSourceBoxName()"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
    // This uses the same retry pattern as queryPathState, but always sends the ESSNI query with no
    // API choice.
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(thePath.getSourceBoxName());

      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {thePath.getSourceBoxName()});
      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, thePath.getSourceBoxName());
      /*
       * Request the information.
       */
      try
      {
        pathStates = essHwLayer.queryPathStateESSNI(serverMapping, thePath);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryPathState(ESSPathIdentification)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    return pathStates;
  }

  public ESSPathStateResult queryAllPaths(String sourceBoxName)
  {
    // Whitespace-only names are rejected, but the name is passed on untrimmed.
    if ((sourceBoxName == null) || (sourceBoxName.trim().length() == 0))
      return new ESSPathStateResult("IWNH1210E", new String[] {"sourceBoxName"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(sourceBoxName);

      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {sourceBoxName});

      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
      /*
       * Request the information.
       */
      try
      {
        pathStates = essHwLayer.queryAllPaths(serverMapping, sourceBoxName);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryAllPaths(String)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    return pathStates;
  }

  public ESSPathStateResult queryAllPaths(String sourceBoxName, int sourceLSS)
  {
    if ((sourceBoxName == null) || (sourceBoxName.trim().length() == 0))
      return new ESSPathStateResult("IWNH1210E", new String[] {"sourceBoxName"});

    // Zero is accepted; only negative LSS values are rejected.
    if (sourceLSS < 0)
      return new ESSPathStateResult("IWNH1210E", new String[] {"sourceLSS"});

    String[] serverLocation = null;
    ESSPathStateResult pathStates = null;

    ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
    while (retryManager.hasNextAttempt())
    {
      /*
       * Find the target subsystem.
       */
      serverLocation = findESSLocation(sourceBoxName);

      /*
       * Make sure we found it.
       */
      if (serverLocation == null)
        return new ESSPathStateResult("IWNH1200E", new String[] {sourceBoxName});

      DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
      /*
       * Request the information.
       */
      try
      {
        pathStates = essHwLayer.queryAllPaths(serverMapping, sourceBoxName, sourceLSS);
        /*
         * Process the results.
         */
        retryManager.processResult(pathStates);
        if (retryManager.isRetryNeeded())
        {
           sleepForCommandRetry(retryManager, serverMapping);
           retryManager.nextAttempt();
           continue;
        }
        retryManager.finish();
      }
      catch (Throwable ex)
      {
        HWLog.log.exception(this, "queryAllPaths(String,int)", ex);
        return new ESSPathStateResult("IWNH1215E", new String[0]);
      }
    }

    return pathStates;
  }

  public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, String targetBoxName)
  {
    QueryCandidatePathsResult result = null;

    if (pathType < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"pathType"});

    if (sourceBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"sourceBoxName"});

    if (targetBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetBoxName"});

    /*
     * Find the target subsystem.
     */
    String[] serverLocation = findESSLocation(sourceBoxName);
    /*
     * Make sure we found it.
     */
    if ((serverLocation == null) || (serverLocation.length == 0))
      return new QueryCandidatePathsResult("IWNH1200E", new String[] {sourceBoxName});

    DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
    /*
     * Request the information.
     */
    try
    {
      // The target is passed by its WWNN string rather than by name. There is a single attempt and
      // no retry.
      result = essHwLayer.queryCandidatePaths(serverMapping, pathType, sourceBoxName, findEssWNNNAsString(targetBoxName));
    }
    catch (Throwable ex)
    {
      HWLog.log.exception(this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", ex);
      return new QueryCandidatePathsResult("IWNH1215E", new String[0]);
    }

    return result;
  }

  /**
   * sourceSSID and both WWNN strings are passed on without checks. Like the other overload, this
   * query is not retried.
   */
  public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID, String sourceWWNN,
                                                       String targetBoxName, int targetLSS, int targetSSID, String targetWWNN)
  {
    if (pathType < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"pathType"});

    if (sourceBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"sourceBoxName"});

    if (sourceLSS < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"sourceLSS"});

    if (targetBoxName == null)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetBoxName"});

    if (targetLSS < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetLSS"});

    if (targetSSID < 0)
      return new QueryCandidatePathsResult("IWNH1210E", new String[] {"targetSSID"});

    /*
     * Find the target subsystem.
     */
    String[] serverLocation = findESSLocation(sourceBoxName);
    /*
     * Make sure we found it.
     */
    if (serverLocation == null)
      return new QueryCandidatePathsResult("IWNH1200E", new String[] {sourceBoxName});

    DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, sourceBoxName);
    /*
     * Request the information.
     */
    QueryCandidatePathsResult result = null;
    try
    {
      result = essHwLayer.queryCandidatePaths(serverMapping, pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN);
    }
    catch (Throwable ex)
    {
      HWLog.log.exception(this, "queryCandidatePaths(int,String,int,int,String,String,int,int,String)", ex);
      return new QueryCandidatePathsResult("IWNH1215E", new String[0]);
    }

    return result;
  }

  public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation)
  {
    return refreshHardwareConfig(serverLocation, true);
  }

  public ServerMappingResult refreshHardwareConfig(String serverLocation)
  {
    return refreshHardwareConfig(serverLocation, false);
  }

  private ServerMappingResult refreshHardwareConfig(String serverLocation, boolean isSynchronous)
  {
    HWLog.log.entry(this, "refreshHardwareConfig(String)", "Entering with serverLocation=" + serverLocation+"  isSynchronous: "+isSynchronous);

    if (serverLocation == null)
      return new ServerMappingResult("IWNH1210E", new String[] {"serverLocation"});

    // Trimming happens before the split, so spaces around the whole value do not end up in the
    // location lookup or the device name.
    serverLocation = serverLocation.trim();
    String specificESSName = null;
    String specificESSDeviceId = null;

    /*
     * A location of the form "<location>:::<essName>" refreshes only that device behind the HMC.
     */
    int id = serverLocation.indexOf(":::");
    // Only the first ":::" splits the string. For example, "loc:::DS1" gives serverLocation "loc"
    // and specificESSName "DS1". Only the type 5 branch uses the name; other types ignore it.
    if (id != -1)
    {
       specificESSName = serverLocation.substring(id + ":::".length());
       serverLocation = serverLocation.substring(0, id);
       HWLog.log.trace(this, "refreshHardwareConfig(String)", "Specific DS behind HMC: " + serverLocation + " -> " + specificESSName);
    }

    /*
     * Find the server location mapping details.
     */
    ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(serverLocation);
    if (serverLoc == null)
    {
      ServerMappingResult theResult = new ServerMappingResult("IWNH1204E", new String[] {serverLocation});
      HWLog.log.exit(this, "refreshHardwareConfig(String)", theResult.toString());
      return theResult;
    }

    ServerMappingResult theResult = null;
    try
    {
      /*
       * Handle DS8000
       */
      if (serverLoc.getServerType() == 8)
      {
         /*
          * Perform the query.
          */
        DeviceServerMapping serverMapping = new DeviceServerMapping(new String[] {serverLocation}, serverLoc.getUsername());
        // For this type, the username serves as the device name in the mapping.
        theResult = essHwLayer.refreshHardwareConfig(serverMapping, isSynchronous);
      }
      /*
       * Handle ESSI
       */
      else if (serverLoc.getServerType() == 4)
      {
        List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(serverLoc.getServerLocation());

        String zosClientName = "ZOS";
        /*
         * if the location is ZOS, we refresh all of the cached devices and then perform a "purge"
         */
        if (serverLoc.getServerLocation().equalsIgnoreCase(zosClientName))
        {
          for (ESSServerMapping mapping : essMappings)
          {
            DeviceServerMapping serverMapping = new DeviceServerMapping(new String[] {mapping.getServerLocation()}, mapping.getEssName());
            // Each refresh overwrites theResult, so only the last device's result is returned.
            // With no mappings, theResult stays null and null is returned. An exception skips the
            // remaining devices and the purge.
            theResult = essHwLayer.refreshHardwareConfig(serverMapping, isSynchronous);
          }

          /*
           * Purge only once, after all of the devices have been refreshed.
           */
          IZOSConnectionMonitor zConn =
            ZOSConnectionManager.findConnectionByID(ZOSID.getZOSIDFromString(serverLoc.getUsernameCluster0()));

          /*
           * if we are connected to z/OS, purge the cache
           */
          if (ZOSUtility.isConnectedTozOS(zConn))
          {
            // The purge runs after the loop, so it sees every refreshed device. It is skipped when
            // no z/OS connection exists.
            zConn.purgeIsCkdMaps();
          }
        }
        else
        {
          /*
           * Serverlocation is from a different z/OS System
           */
          HWLog.log.info(this, "refreshHardwareConfig",
                         "Server Location is from a different z/OS System: " + serverLoc.getServerLocation());
          // The informational id is returned here without any refresh being done.
          theResult = new ServerMappingResult("IWNH1611I", new String[] {serverLoc.getServerLocation()});
        }
      }
      /*
       * Handle ESS API devices
       */
      else if (serverLoc.getServerType() == 5)
      {
        String connectionLocation = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1());
        List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(ESSNIClient.buildServerLocation(connectionLocation, ""));
        // If this query throws, the outer catch returns IWNH1215E before any mapping is removed or
        // added.
        ESSConfig[] hmcEssList = ESSNIClient.queryEssList(connectionLocation);

        int arrLen = essMappings.size();
        List<ServerMappingResult> essResults = new ArrayList<ServerMappingResult>(arrLen);
        boolean wasSuccessful = true;
        for (int i = 0; i < arrLen; i++)
        {
           ESSServerMapping ess = essMappings.get(i);
           boolean isEssConfiguredInHmc = false;

           if (hmcEssList.length > 0)
           {
              /*
               * note that 'hmcEssList' could have nulls in it!
               * Check each ESSConfig for a matching ess name. If we find one, set the entry in
               * 'hmcEssList' to null and leave the loop since we can only have one match.
               */
              for (int hmcEss = 0; hmcEss < hmcEssList.length; hmcEss++)
              {
                 if (hmcEssList[hmcEss] != null &&
                     ess.getEssName() != null && ess.getEssName().equalsIgnoreCase(hmcEssList[hmcEss].getEssName()))
                 {
                    isEssConfiguredInHmc = true;
                    // Clearing the matched entry does two jobs. The add loop below then sees only
                    // HMC devices with no mapping. Each HMC entry can also match at most one
                    // mapping, so a second mapping with the same name finds nothing and is
                    // removed.
                    hmcEssList[hmcEss] = null; // remove the matching entry
                    break;
                 }
              }
           }
           /*
            * if hmcEssList.length is zero, every mapping is treated as configured in the HMC.
            */
           else isEssConfiguredInHmc = true;

           // The name filter runs after matching, so skipped mappings still use up their HMC
           // entries and are not re-added. The add loop below ignores the filter, so unmatched HMC
           // devices are added even when only one device is refreshed.
           if (specificESSName != null)
           {
              if (ess.getEssName().equalsIgnoreCase(specificESSName)) {
                 // replaceFirst takes a regex, but "ESSNI" has no special characters, so only its
                 // first literal occurrence is swapped. This id is reported instead of
                 // serverLocation.
                 specificESSDeviceId = ess.getServerLocation().replaceFirst("ESSNI", "HMC");
              } else {
                 /*
                  * Not the one we want to refresh so skip it
                  */
                 continue;
              }
           }
           ServerMappingResult essResult = null;
           if (isEssConfiguredInHmc)
           {
             HWLog.log.trace(this,  "refreshHardwareConfig(String):ESSNI",  "serverloc: " + ess.getServerLocation() + "  EssName: " + ess.getEssName());
             /*
              * refresh the hardware config of this ESSNI device
              */
             DeviceServerMapping serverMapping = new DeviceServerMapping(new String[] {ess.getServerLocation()}, ess.getEssName());
             try
             {
               // Each device has its own catch, so one failed refresh or removal is recorded and
               // the loop goes on to the rest.
               essResult = essHwLayer.refreshHardwareConfig(serverMapping, isSynchronous);
             }
             catch (Throwable ex)
             {
               HWLog.log.exception(this, "refreshHardwareConfig(String):ESSNI", ex);
               essResult = new ServerMappingResult("IWNH1215E", new String[0]);
             }
           }
           else
           {
              /*
               * CSM knows about it but HMC doesn't so we remove it
               */
              try
              {
                essResult = essHwLayer.removeHardwareMapping(ess.getServerLocation());
              }
              catch (Throwable ex)
              {
                HWLog.log.exception(this, "refreshHardwareConfig(String):ESSNI", ex);
                essResult = new ServerMappingResult("IWNH1215E", new String[0]);
              }
           }

           // essResult is never null here, because both branches and their catches assign it. Any
           // nonzero type makes the overall result IWNH1618E, but processing continues.
           if (essResult.getResultType() != CmdResult.INFO)
               wasSuccessful = false;
           HWLog.log.info(this, "refreshHardwareConfig(String):ESSNI", new StringBuffer("Server location ").append(serverLocation).append(" device ").append(ess.getEssName()).append(" result: ").append(essResult.toString()).toString());
           essResults.add(essResult);
        }

        /*
         * Add any ESSConfig ESS's that HMC knows about and we don't
         */
        for (int i = 0; i < hmcEssList.length; i++)
        {
           if (hmcEssList[i] != null)
           {
              // Entries not set here (2, 3, 5, 15, 16) stay null. Both cluster groups (6-9 and
              // 10-13) use the same connection location and device name and differ only in the
              // cluster constant.
              String[] clientDeviceParms = new String[17];
              clientDeviceParms[1] = "API";
              clientDeviceParms[0] = ESSNIClient.buildServerLocation(connectionLocation, hmcEssList[i]);
              clientDeviceParms[6] = connectionLocation;
              clientDeviceParms[7] = Integer.toString(-559038737);
              clientDeviceParms[8] = hmcEssList[i].getEssName();
              clientDeviceParms[9] = ESSNIClient.CLUSTER_0_STRING;
              clientDeviceParms[10] = connectionLocation;
              clientDeviceParms[11] = Integer.toString(-559038737);
              clientDeviceParms[12] = hmcEssList[i].getEssName();
              clientDeviceParms[13] = ESSNIClient.CLUSTER_1_STRING;
              clientDeviceParms[14] = Integer.toString(serverLoc.getSiteLocationID());
              clientDeviceParms[4] = serverLoc.getUniqueName();

              ServerMappingResult addResult = null;
              try
              {
                 addResult = essHwLayer.addHardwareMapping(new ESSDeviceParameters(clientDeviceParms, true));
              }
              catch (Throwable ex)
              {
                 HWLog.log.exception(this, "refreshHardwareConfig(String):ESSNI:add", ex);
                 addResult = new ServerMappingResult("IWNH1215E", new String[0]);
              }
              if (addResult.getResultType() != CmdResult.INFO)
                 wasSuccessful = false;
              essResults.add(addResult);
           }
        }
        if (wasSuccessful)
        {
           theResult = new ServerMappingResult("IWNH1611I", new String[] { specificESSDeviceId == null ? serverLocation : specificESSDeviceId });
        }
        else
        {
           // On failure, the per-device and add results are attached so the caller can see which
           // device failed. The reported id is the HMC form of the specific device when one was
           // named.
           theResult = new ServerMappingResult("IWNH1618E", new String[] { specificESSDeviceId == null ? serverLocation : specificESSDeviceId },
                                               essResults.toArray(new ServerMappingResult[essResults.size()]));
        }
      }
      else
      {
        HWLog.log.error(this, "refreshHardwareConfig(String)",
                        "Server location is not a valid supported type: loc=" + serverLocation
                        + ", type=" + serverLoc.getServerType());
        theResult = new ServerMappingResult("IWNH1215E", new String[0]);
      }
    }
    catch (Throwable ex)
    {
      HWLog.log.exception(this, "refreshHardwareConfig(String)", ex);
      theResult = new ServerMappingResult("IWNH1215E", new String[0]);
    }

    HWLog.log.exit(this, "refreshHardwareConfig(String)",
                   ((theResult == null)?"null":theResult.toString()));

    return theResult;
  }

  /**
   * This returns the lowest port from 6100 upward that no stored server uses. For example, if 6100
   * and 6101 are taken, it returns 6102. With no servers or a null collection it returns 6100.
   */
  private final synchronized int getFreeIndicationPort()
  {
    /*
     * Default port value.
     */
    int notificationPort = STARTING_NOTIFICATION_PORT;
    /*
     * Get all the current servers.
     */
    Collection<ServerLocationMapping> locations = ServerMappingHelper.getAllServerLocations();
    // If we have any servers.
    if ((locations != null) && (locations.size() != 0))
    {
      boolean foundFreePort = false;
      // Every increment rescans all locations, so the cost grows with servers times ports taken.
      // The loop ends because a finite collection cannot hold every port.
      while (!foundFreePort)
      {
        // preset we found a free port.
        foundFreePort = true;

        // look for the port in our servers.
        Iterator<ServerLocationMapping> theIterator = locations.iterator();
        while (theIterator.hasNext())
        {
          ServerLocationMapping serverLoc = theIterator.next();
          if (notificationPort == serverLoc.getNotificationPort())
          {
            foundFreePort = false;
            break;
          }
        }

        if (!foundFreePort)
          notificationPort++;
      }
    }

    return notificationPort;
  }


    /*
     * Checks whether the device name provided by the user is already used
     * as the username of a server location mapping.
     */
    private final boolean doesDeviceNameExist(String deviceName)
    {
        // Obtain read lock to prevent mapping being removed while we are in the middle
        // of looking for it.
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();

        try
        {
            // The read lock is held across this lookup so a mapping cannot be removed while it is
            // being searched. Type 8 is the same type that checkHwLocationInDb uses for cluster
            // pairs.
            Collection<ServerLocationMapping> serverLocs = ServerMappingHelper.getServerLocWithUsername(deviceName, (short) 8);

            if (serverLocs!=null && serverLocs.size()>0)
            {
                return true;
            }
        }
        catch (Throwable t)
        {
            HWLog.log.exception(this, "doesDeviceNameExist(String deviceName):Throwable", t);
        }
        finally
        {
            // Always release locks.
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
        }
        // If there is an exception assume the device name does not exist.
        return false;
    }

    /*
     * Tests the connection settings of both clusters.
     */
    private HardwareManager.ConnectionTestWrapper testConnectionSettings(String serverLocation, String c0_name, int c0_port,
        String c0_username, String c0_password, String c1_name, int c1_port, String c1_username, String c1_password)
    {
        // Usernames and passwords are left out of the trace.
        HWLog.log.entry(this, "testConnectionSettings()", new StringBuffer("Entering for serverLocation=").append(serverLocation).append(", c0_name=").append(c0_name).append(", c0_port=").append(c0_port).append(", c1_name=").append(c1_name).append(", c1_port=").append(c1_port).toString());

        ESSAPIClient.TestConnectionResult testResult;
        try
        {
            testResult = ESSAPIClient.testConnectionSettings(c0_name, c0_port, c0_username, c0_password, c1_name, c1_port, c1_username, c1_password);
        }
        catch (ClusterMismatchException ex)
        {
            HWLog.log.exception(this, "testConnectionSettings()", ex);
            ServerMappingResult result = new ServerMappingResult("IWNH1574E", new String[]{c0_name, ex.getCluster0EssName(), c1_name, ex.getCluster1EssName()});
            // A cluster mismatch marks both clusters with state 8, so neither is reported as
            // usable.
            result.setConnectionStates(new int[]{8, 8});
            HWLog.log.exit(this, "testConnectionSettings()", result.toString());
            return new HardwareManager.ConnectionTestWrapper(result);
        }
        catch (ClientCreationException ex)
        {
            HWLog.log.exception(this, "testConnectionSettings()", ex);

            ServerMappingResult result;
            // This matches the library's exact message text, so any change in that wording sends
            // the failure to the generic IWNH1214E branch below.
            if ("ZOS CCW Pipe is disabled due to an unsatisfied link error.  The path to libANTKCCWP.so is incorrect.".equals(ex.getMessage()))
            {
                result = new ServerMappingResult("IWNH1221E", new String[]{c0_name + ":" + c1_name});
            }
            else
            {
                result = new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[]"});
            }
            HWLog.log.exit(this, "testConnectionSettings()", result.toString());
            return new HardwareManager.ConnectionTestWrapper(result);
        }

        int[] connectionCodes = new int[2];

        connectionCodes[0] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(0));
        connectionCodes[1] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(1));

        // If either cluster fails, the whole test fails. Both codes are returned so the caller can
        // tell which cluster failed.
        if (!validConnectionCodeForTestConnection(connectionCodes[0]) || !validConnectionCodeForTestConnection(connectionCodes[1]))
        {
            ServerMappingResult result = new ServerMappingResult("IWNH1560E", new String[]{c0_name, Integer.toString(connectionCodes[0]), c1_name, Integer.toString(connectionCodes[1])});
            result.setConnectionStates(connectionCodes);
            HWLog.log.exit(this, "testConnectionSettings()", result.toString());
            return new HardwareManager.ConnectionTestWrapper(result);
        }

        ServerMappingResult result = new ServerMappingResult(connectionCodes);
        // The configuration from the test is passed on only when both clusters pass.
        HardwareManager.ConnectionTestWrapper wrapper = new HardwareManager.ConnectionTestWrapper(result, testResult.getConfig());
        HWLog.log.exit(this, "testConnectionSettings()", result.toString());
        return wrapper;
    }

    /*
     * Connection codes for testConnection have a more limited set of acceptable
     * values.
     */
    private static boolean validConnectionCodeForTestConnection(int code)
    {
        // Only code 0 is accepted. Any other converted code, including ones that other operations
        // may tolerate, fails the test.
        switch (code)
        {
            case 0:
                return true;
        }
        return false;
    }

    public static final ServerMappingResult testHmcConnectionSettings(String serverLocation, String hmcAddressMain, String username, String password, String hmcAddressSecondary)
    {
        HWLog.log.entry(CLASS, "testHmcConnectionSettings()", new StringBuffer("Entering for serverLocation=").append(serverLocation).append(", hmcAddressMain=").append(hmcAddressMain).append(", hmcAddressSecondary=").append(hmcAddressSecondary).append(", username=").append(username).toString());

        int apiConnectionState;
        try
        {
            apiConnectionState = ESSNIClient.testEssniConnection(hmcAddressMain, hmcAddressSecondary, username, password);
        }
        catch (NoClassDefFoundError ex)
        {
            HWLog.log.exception(CLASS, "testHmcConnectionSettings()", ex);
            ServerMappingResult result = new ServerMappingResult("IWNH0003E", new String[]{ex.getMessage()});
            HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
            return result;
        }
        catch (Throwable ex)
        {
            HWLog.log.exception(CLASS, "testHmcConnectionSettings()", ex);
            ServerMappingResult result = new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[]"});
            HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
            return result;
        }

        int[] connectionCodes = new int[1];

        connectionCodes[0] = ESSHardwareLayer.convertAPIConnectionCode(apiConnectionState);
        // Unlike the cluster test, only a non-zero code is checked here. The message names the
        // location in the same form used for stored HMC mappings.
        if (connectionCodes[0] != 0)
        {
            ServerMappingResult result = new ServerMappingResult("IWNH1650E", new String[]{buildHmcServerLocationString(hmcAddressMain, hmcAddressSecondary), Integer.toString(connectionCodes[0])});
            result.setConnectionStates(connectionCodes);
            HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
            return result;
        }

        ServerMappingResult result = new ServerMappingResult(connectionCodes);
        HWLog.log.exit(CLASS, "testHmcConnectionSettings()", result.toString());
        return result;
    }

    /*
     * Builds a server location string of the form cluster0:cluster1.
     */
    private static final String buildHwLocation(String cluster0, String cluster1)
    {
        // For cluster0 "a" and cluster1 "b" this gives "a:b". A null cluster1 is appended as
        // "null", while a null cluster0 throws NullPointerException.
        return new StringBuffer(cluster0).append(":").append(cluster1).toString();
    }

    public static final String buildHmcServerLocationString(String hmcAddressMain, String hmcAddressSecondary)
    {
        // This gives "HMC", separator, main, and then separator and secondary. A null or empty
        // secondary is omitted, so a pair with no secondary yields "HMC", separator, main.
        StringBuffer strBuf = new StringBuffer("HMC").append(ESSECConstants.stringSeparator()).append(hmcAddressMain);
        if (hmcAddressSecondary != null && hmcAddressSecondary.length() > 0)
        {
            strBuf.append(ESSECConstants.stringSeparator()).append(hmcAddressSecondary);
        }
        return strBuf.toString();
    }

    private static final boolean checkHwLocationInDb(String cluster0, String cluster1)
    {
        return ServerMappingHelper.getServerLocation(buildHwLocation(cluster0, cluster1), (short) 8)!=null;
    }

    private static final boolean checkHmcHwLocationInDb(String hmcAddressMain, String hmcAddressSecondary)
    {
        // HMC locations are stored with type 5, while cluster-pair locations use type 8.
        return ServerMappingHelper.getServerLocation(buildHmcServerLocationString(hmcAddressMain, hmcAddressSecondary), (short) 5)!=null;
    }

    private static final boolean checkCluster0LocationInDb(String hostNameCluster0, short serverType)
    {
        return ServerMappingHelper.getServerLocationHostName0(hostNameCluster0, serverType) != null;
    }

    private static final boolean checkCluster1LocationInDb(String hostNameCluster1, short serverType)
    {
        return ServerMappingHelper.getServerLocationHostName0(hostNameCluster1, serverType) != null;
    }

    private static final String parseShortHostName(String hostname)
    {
        // For "c0.lab.net" this gives "c0". A name with no dot, or one that starts with a dot, is
        // kept whole.
        int idx = hostname.indexOf('.');
        return hostname.substring(0, idx>0 ? idx : hostname.length());
    }

    private final boolean doesHwMappingExist(String cluster0, String cluster1) throws UnknownHostException
    {
        // Check the location exactly as given before doing any name resolution.
        if (checkHwLocationInDb(cluster0, cluster1))
        {
            return true;
        }

        // Resolution failures propagate as UnknownHostException. This happens only after the exact
        // match has failed, so a mapping stored exactly as typed is still found even if its names
        // no longer resolve.
        InetAddress cluster0Addr = InetAddress.getByName(cluster0);
        InetAddress cluster1Addr = InetAddress.getByName(cluster1);

        String cluster0_shortName = parseShortHostName(cluster0Addr.getHostName());
        String cluster1_shortName = parseShortHostName(cluster1Addr.getHostName());

        // Combinations of address, short name and canonical name with cluster 0 first.
        if (checkHwLocationInDb(cluster0Addr.getHostAddress(), cluster1Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getHostAddress(), cluster1_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getHostAddress(), cluster1Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0_shortName, cluster1Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0_shortName, cluster1_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0_shortName, cluster1Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getCanonicalHostName(), cluster1Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getCanonicalHostName(), cluster1_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster0Addr.getCanonicalHostName(), cluster1Addr.getCanonicalHostName()))
        {
            return true;
        }

        // The same combinations with cluster 1 first.
        if (checkHwLocationInDb(cluster1Addr.getHostAddress(), cluster0Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getHostAddress(), cluster0_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getHostAddress(), cluster0Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1_shortName, cluster0Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1_shortName, cluster0_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1_shortName, cluster0Addr.getCanonicalHostName()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getCanonicalHostName(), cluster0Addr.getHostAddress()))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getCanonicalHostName(), cluster0_shortName))
        {
            return true;
        }
        if (checkHwLocationInDb(cluster1Addr.getCanonicalHostName(), cluster0Addr.getCanonicalHostName()))
        {
            return true;
        }
        return false;
    }

    private final boolean doesHmcHwMappingExist(String hmcAddressMain, String hmcAddressSecondary) throws UnknownHostException
    {
        // Check the location exactly as given before doing any name resolution.
        if (checkHmcHwLocationInDb(hmcAddressMain, hmcAddressSecondary))
        {
            return true;
        }

        InetAddress mainAddr = InetAddress.getByName(hmcAddressMain);
        // With no secondary, the secondary forms stay null. buildHmcServerLocationString then
        // drops them, so each main-first group below collapses to repeated checks of the main
        // address alone.
        InetAddress secondaryAddr = null;
        if (hmcAddressSecondary != null)
        {
            secondaryAddr = InetAddress.getByName(hmcAddressSecondary);
        }

        String main_shortName = parseShortHostName(mainAddr.getHostName());
        String secondary_shortName = null;
        String secondary_hostAddress = null;
        String secondary_canonicalHostAddress = null;
        if (hmcAddressSecondary!=null && secondaryAddr!=null)
        {
            secondary_shortName = parseShortHostName(secondaryAddr.getHostName());
            secondary_hostAddress = secondaryAddr.getHostAddress();
            secondary_canonicalHostAddress = secondaryAddr.getCanonicalHostName();
        }

        // Combinations of address, short name and canonical name with the main HMC first.
        if (checkHmcHwLocationInDb(mainAddr.getHostAddress(), secondary_hostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getHostAddress(), secondary_shortName))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getHostAddress(), secondary_canonicalHostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(main_shortName, secondary_hostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(main_shortName, secondary_shortName))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(main_shortName, secondary_canonicalHostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getCanonicalHostName(), secondary_hostAddress))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getCanonicalHostName(), secondary_shortName))
        {
            return true;
        }
        if (checkHmcHwLocationInDb(mainAddr.getCanonicalHostName(), secondary_canonicalHostAddress))
        {
            return true;
        }

        // The same combinations with the secondary HMC first, if there is one.
        if (hmcAddressSecondary != null)
        {
            if (checkHmcHwLocationInDb(secondary_hostAddress, mainAddr.getHostAddress()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_hostAddress, main_shortName))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_hostAddress, mainAddr.getCanonicalHostName()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_shortName, mainAddr.getHostAddress()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_shortName, main_shortName))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_shortName, mainAddr.getCanonicalHostName()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_canonicalHostAddress, mainAddr.getHostAddress()))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_canonicalHostAddress, main_shortName))
            {
                return true;
            }
            if (checkHmcHwLocationInDb(secondary_canonicalHostAddress, mainAddr.getCanonicalHostName()))
            {
                return true;
            }
        }

        // Now look up each form of the HMC addresses by host name.
        if (checkCluster0LocationInDb(hmcAddressMain, (short) 5))
        {
            return true;
        }
        if (checkCluster0LocationInDb(mainAddr.getHostAddress(), (short) 5))
        {
            return true;
        }
        if (checkCluster0LocationInDb(main_shortName, (short) 5))
        {
            return true;
        }
        if (checkCluster0LocationInDb(mainAddr.getCanonicalHostName(), (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(hmcAddressMain, (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(mainAddr.getHostAddress(), (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(main_shortName, (short) 5))
        {
            return true;
        }
        if (checkCluster1LocationInDb(mainAddr.getCanonicalHostName(), (short) 5))
        {
            return true;
        }
        // The secondary is also looked up by each of its forms on its own. This means an HMC
        // already used in any mapping is reported as existing.
        if (hmcAddressSecondary != null)
        {
            if (checkCluster0LocationInDb(hmcAddressSecondary, (short) 5))
            {
                return true;
            }
            if (checkCluster0LocationInDb(secondary_hostAddress, (short) 5))
            {
                return true;
            }
            if (checkCluster0LocationInDb(secondary_shortName, (short) 5))
            {
                return true;
            }
            if (checkCluster0LocationInDb(secondary_canonicalHostAddress, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(hmcAddressSecondary, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(secondary_hostAddress, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(secondary_shortName, (short) 5))
            {
                return true;
            }
            if (checkCluster1LocationInDb(secondary_canonicalHostAddress, (short) 5))
            {
                return true;
            }
        }

        return false;
    }

    protected ServerMappingResult addZOSMapping(String[] deviceParms, String[] clientDeviceParms)
    {
        final String METHOD_NAME = "addZOSMapping";

        // ZOS mappings are stored as type 4. The port value is passed unchanged as both port
        // arguments.
        short serverType = 4;
        int port = -1058161986;
        String siteLocationName = null;
        String essName = null;
        String fullId = null;

        // deviceParms needs at least 4 entries, because index 3 is read below. Only indexes 0 to 2
        // are checked for null.
        if (deviceParms[2] != null)
        {
            siteLocationName = deviceParms[2];
        }

        // A missing essname is reported before a missing hostname. deviceParms[0] is only checked
        // for null here, and its value goes on inside deviceParms.
        if (deviceParms[1] != null)
        {
            essName = deviceParms[1];
            if (deviceParms[0] != null)
            {
                // The full id of a ZOS device is built from the ESS name.
                fullId = new StringBuffer("ZOS").append(":").append(essName).toString();
                // Fill the client device parameters; fields not supplied are marked RESERVED.
                clientDeviceParms[1] = "ZOS";
                // clientDeviceParms needs at least 14 entries and is filled in place, so the
                // caller's array is changed. A deviceParms[3] of "X" gives "ZOS:X" here, and a
                // null gives "ZOS:null".
                clientDeviceParms[0] = "ZOS" + ":" + deviceParms[3];
                clientDeviceParms[2] = fullId;
                clientDeviceParms[3] = "RESERVED";
                clientDeviceParms[6] = essName;
                clientDeviceParms[8] = deviceParms[3];
                clientDeviceParms[9] = "RESERVED";
                clientDeviceParms[12] = "RESERVED";
                clientDeviceParms[13] = "RESERVED";

                return updateServerLocationMapping(clientDeviceParms, serverType, deviceParms, port, port, essName, siteLocationName, null);
            }
            else
            {
                HWLog.log.error(this, METHOD_NAME, "Required parameter hostname was null");
                return new ServerMappingResult("IWNH1210E", new String[]{"hostname"});
            }
        }
        else
        {
            HWLog.log.error(this, METHOD_NAME, "Required parameter essname was null");
            return new ServerMappingResult("IWNH1210E", new String[]{"essname"});
        }
    }



	/**
	 * Adds the specified storage system server to the database.
	 * 
	 * @param deviceParms
	 *            The parameters for the storage server. The elements in the array
	 *            have the following meaning:
	 * 
	 *            <pre>
	 *                          
	 *   deviceParms[0] = The IP or network identifier of the server.
	 *   deviceParms[1] = The User name used to access the server.
	 *   deviceParms[2] = The Password for the User name used to access the server.
	 *   (this form is not supported and is rejected)
	 *   
	 * or
	 * 
	 *   deviceParms[0] = The Service Console IP or network identifier of the HMC.
	 *   deviceParms[1] = The User name used to access the server.
	 *   deviceParms[2] = The Password for the User name used to access the server.
	 *   deviceParms[3] = The Service Console IP or network identifier of the secondary HMC.
	 *   deviceParms[4] = The site location name (may be null).
	 * 
	 * or
	 * 
	 *   deviceParms[0] = The Service Console IP or network identifier of the server controller 0.
	 *   deviceParms[1] = The Port for the controller 0.
	 *   deviceParms[2] = The User name to access the server.
	 *   deviceParms[3] = The Password to access the server.
	 *   deviceParms[4] = The Service Console IP or network identifier of the server controller 1.
	 *   deviceParms[5] = The Port for the controller 1.
	 *   deviceParms[6] = The User name to access the server.
	 *   deviceParms[7] = The Password to access the server.
	 * 
	 * OPTIONAL parameter(s)
	 * 
	 *   deviceParms[8] = The user provided device name for the server (9 parameters)
	 *   deviceParms[9] = The site location name (10 parameters)
	 * 
	 * For s390:
	 * 
	 *   deviceParms[0] = IP hostname of zOS WLM server
	 *   deviceParms[1] = User name used to access the server.
	 *   deviceParms[2] = Password for the user to access the server.
	 *   deviceParms[3] = Server Type
	 * 
	 *            </pre>
	 * 
	 * @return The results of the operation as a ServerMappingResult.
	 */
	public ServerMappingResult  addHardwareMapping(String[] deviceParms) 
	{
	    
	    // Check permission
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        
		// The permission check runs first, so an unauthorized caller fails before any input is
		// validated.
		if (deviceParms == null)
			return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms"});
		
		// Only filled in by the connection test of the ESS form
		ESSConfig essConfig = null;
	
		// Accepted lengths are 3, 4, 5, 8, 9 and 10. Every other length is rejected before any
		// element is read.
		if (deviceParms.length != 3 && deviceParms.length != 8 
				&& deviceParms.length != 9 && deviceParms.length != 10 
				&& deviceParms.length != 5 && deviceParms.length != 4) 
		{
			return new ServerMappingResult("IWNH1213E", new String[] {
					Integer.toString(deviceParms.length), "deviceParms",
					Integer.toString(3) + "," + Integer.toString(4) + ","
					+ Integer.toString(8) + "," + Integer.toString(10) + "," 
                    + Integer.toString(5) });
		}

		// Index 0 is checked before the trim because trim() on null would throw.
		if (deviceParms[0] == null)
			return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[0]"});
		// Trimming writes back into the caller's array, so the caller sees the trimmed host name
		// afterwards.
		deviceParms[0] = deviceParms[0].trim();
		
		// define parms for client call
		String[] clientDeviceParms = new String[17];

		// four parameters: z/OS WLM mapping
		if (deviceParms.length == 4) {
			// The 4-parameter z/OS form returns here and skips all ESS and HMC checks.
			return addZOSMapping(deviceParms, clientDeviceParms);
		}

		// three parameters: ICAT/CIMOM, which is not supported
		if (deviceParms.length == 3) {
			short serverType = 3;
			clientDeviceParms[1] = "ICAT";
			// Null user or password is reported before the form itself is rejected, so a complete
			// 3-parameter call always ends in IWNH1217E.
			if (deviceParms[1] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[1]"});
			if (deviceParms[2] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[2]"});
			clientDeviceParms[0] = deviceParms[0];
			clientDeviceParms[2] = deviceParms[1];
			clientDeviceParms[3] = deviceParms[2];
			return new ServerMappingResult("IWNH1217E", new String[] {"CIMOM"});
		}

		short serverType = 0;
		int cluster0_port;
		int cluster1_port;
		String siteLocationName;
		String defaultDeviceName;
        
        // HMC Connectivity
        if (deviceParms.length == 5)
        {
            serverType = 5;
            // Both ports get a value here so they are definitely assigned before the shared
            // updateServerLocationMapping call. The HMC form carries no port parameters.
            cluster0_port = 0xdeadbeef;
            cluster1_port = 0xdeadbeef;
            
            if (deviceParms[0] == null)
                return new ServerMappingResult("IWNH1210E", 
                        new String[] {"deviceParms[0]"});
            if (deviceParms[1] == null)
                return new ServerMappingResult("IWNH1210E", 
                        new String[] {"deviceParms[1]"});
            if (deviceParms[2] == null)
                return new ServerMappingResult("IWNH1210E", 
                        new String[] {"deviceParms[2]"});
            
            /*
             * Test the host names to insure that if there is a primary and
             * a secondary HMC defined they resolve as different host names/ip
             * addresses.
             */
            if (getSecondaryHMC(deviceParms) != null && 
                    doHostNamesResolveAsSame(
                            getPrimaryHMC(deviceParms),
                            getSecondaryHMC(deviceParms))) {
                // doHostNamesResolveAsSame rejects the pair when any address of the primary
                // matches any address of the secondary. A name that does not resolve counts as
                // different here and is reported by the single lookups below.
                return new ServerMappingResult("IWNH1602E", 
                        new String[] {
                            getPrimaryHMC(deviceParms),
                            getSecondaryHMC(deviceParms)});
            }
            
            if (deviceParms[4] != null)
                siteLocationName = deviceParms[4];
            else 
                siteLocationName = null;
            
            // server location string of the HMC pair
            defaultDeviceName = 
                buildHmcServerLocationString(
                        deviceParms[0],
                        deviceParms[3]);
            
            // The HMC form keys the mapping by the HMC pair string and stores primary host, user,
            // password and secondary host in slots 6 to 9.
            clientDeviceParms[1] = "ESSNI";
            clientDeviceParms[0] = defaultDeviceName;
            clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];

            // Verify that hosts don't resolve to the same IP
            InetAddress hmcMainAddr = null;
            InetAddress hmcSecondaryAddr = null;
            
            try {
                hmcMainAddr = InetAddress.getByName(
                        clientDeviceParms[6]);
            } catch (UnknownHostException ex) {
                HWLog.log.trace(this, 
                        "addHardwareMapping(String[])", 
                        "UnknownHostException occured for the HMC main host of " +
                        clientDeviceParms[6]);
                return new ServerMappingResult("IWNH1005E", 
                        new String[] {clientDeviceParms[6]});
            }
            
            // The secondary HMC is resolved only when it is present and non-empty. Otherwise
            // hmcSecondaryAddr stays null.
            if (deviceParms[3] != null && deviceParms[3].length() > 0) {
                try {
                    hmcSecondaryAddr = InetAddress.getByName(
                            clientDeviceParms[9]);
                } catch (UnknownHostException ex) {
        
                    HWLog.log.trace(this, 
                            "addHardwareMapping(String[])", 
                            "UnknownHostException occured for the " +
                            "HMC secondary host of " +
                            clientDeviceParms[9]);
                    return new ServerMappingResult("IWNH1005E", 
                            new String[] {clientDeviceParms[9]});
                }
            }
            
            String hmcMainHostAddr = hmcMainAddr.getHostAddress();
            // When no secondary HMC was given, hmcSecondaryAddr stays null and the same-address
            // check is skipped. The error path is taken only when a secondary exists but the main
            // host has no address text.
            if (hmcMainHostAddr == null || hmcSecondaryAddr == null) {
                if (hmcSecondaryAddr != null) {
                    HWLog.log.error(this, "addHardwareMapping(String[])",
                            "There was a null result returned for the " +
                            "hmcMainAddr.getHostAddress() for " + 
                            clientDeviceParms[0]);
                    return new ServerMappingResult("IWNH1005E", 
                            new String[] {clientDeviceParms[6]}); 
                }
            } else if (hmcMainHostAddr.equalsIgnoreCase(
                    hmcSecondaryAddr.getHostAddress())) {
                ServerMappingResult theResult = new ServerMappingResult("IWNH1602E", 
                        new String[] {
                        clientDeviceParms[6],
                        clientDeviceParms[9]});
                HWLog.log.exit(this, "addHardwareMapping(String[])", 
                        theResult.toString());
                return theResult;
            } else {
                HWLog.log.info(this, 
                    "addHardwareMapping(String[])",
                    new StringBuffer("hmcMainHostAddr=")
                            .append(hmcMainHostAddr)
                            .append(", hmcSecondaryAddr=")
                            .append(hmcSecondaryAddr.getHostAddress())
                            .toString());
            }
            
            // The reader lock covers only the duplicate lookup. It is released in the finally
            // block before the network connection test runs, so the test never runs while the lock
            // is held.
            IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();
            try {
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Checking mappings in database for ")
                                .append(clientDeviceParms[0]).toString());
                
                try {
                    if (doesHmcHwMappingExist(clientDeviceParms[6], 
                            clientDeviceParms[9])) {
                        ServerMappingResult result = new ServerMappingResult("IWNH1201E",
                                new String[] { clientDeviceParms[0] });
                        HWLog.log.exit(this, "addHardwareMapping(String[])",
                                result.toString());
                        return result;
                    }
                } catch (UnknownHostException ex) {
                    HWLog.log.error(this, "addHardwareMapping(String[])",
                            "UnknownHostException occured for the hardware mapping host of " +
                            clientDeviceParms[0]);
                    HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
                    return new ServerMappingResult("IWNH1005E", new String[] {clientDeviceParms[0]});
                }
                
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Mappings did not exist in database for ")
                                .append(clientDeviceParms[0]).toString());
            } catch (Throwable t) {
                HWLog.log.exception(this, "addHardwareMapping(String[]):Throwable", t);
            } finally {
                IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
            }
            
            // test connection settings
            ServerMappingResult result = testHmcConnectionSettings(
                    clientDeviceParms[0],
                    clientDeviceParms[6],
                    clientDeviceParms[7],
                    clientDeviceParms[8],
                    clientDeviceParms[9]);
            // Any result other than IWNH1000I from the connection test is returned unchanged, and
            // nothing is written.
            if (!result.getMsgKey().equals("IWNH1000I")) {
                HWLog.log.exit(this, "addHardwareMapping(String[])", result.toString());
                return result;
            }
        }
        else
        {
    		// definitely an ESS.
            serverType = 8;
            
			if (deviceParms[0] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[0]"});
			if (deviceParms[1] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[1]"});
			if (deviceParms[2] == null)
				return new ServerMappingResult("IWNH1210E", 
				        new String[] {"deviceParms[2]"});
			if (deviceParms[3] == null)
			    return new ServerMappingResult("IWNH1210E", 
			            new String[] {"deviceParms[3]"});
			if (deviceParms[4] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[4]"});
			if (deviceParms[5] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[5]"});
			if (deviceParms[6] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[6]"});
			if (deviceParms[7] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[7]"});

			// The site name comes only from the 10-parameter form. The 8- and 9-parameter forms
			// store none.
			if (deviceParms.length == 10 && deviceParms[9] != null)
				siteLocationName = deviceParms[9];
			else 
				siteLocationName = null;
			
			// Builds the controller pair key, e.g. "host0" and "host1" give "host0:host1". It goes
			// into clientDeviceParms[0] right away, so that slot keeps the pair key even after
			// defaultDeviceName is replaced by the display name below. The PST lookup after the
			// update depends on that key.
			defaultDeviceName = new StringBuffer(deviceParms[0]).append(":").append(deviceParms[4]).toString();
			
			// The controller form stores controller 0 in slots 6 to 9 and controller 1 in slots 10
			// to 13, as host, port, user, password.
			clientDeviceParms[1] = "API";
			clientDeviceParms[0] = defaultDeviceName;
            clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];
			clientDeviceParms[10] = deviceParms[4];
            clientDeviceParms[11] = deviceParms[5];
            clientDeviceParms[12] = deviceParms[6];
            clientDeviceParms[13] = deviceParms[7];

			InetAddress cluster0Addr = null;
			InetAddress cluster1Addr = null;
	
			try 
			{
				cluster0Addr = InetAddress.getByName(clientDeviceParms[6]);
			} 
			catch (UnknownHostException ex) 
			{
				HWLog.log.trace(this, "addHardwareMapping(String[])", "UnknownHostException occured for the cluster 0 host of " + clientDeviceParms[6]);
				return new ServerMappingResult("IWNH1005E", new String[] { clientDeviceParms[6] });
			}
		
			try 
			{
				cluster1Addr = InetAddress.getByName(clientDeviceParms[10]);
			} 
			catch (UnknownHostException ex) 
			{
				HWLog.log.trace(this, "addHardwareMapping(String[])", "UnknownHostException occured for the cluster 1 host of " + clientDeviceParms[10]);
				return new ServerMappingResult("IWNH1005E", new String[] { clientDeviceParms[10] });
			}
		
			String c0HostAddr = cluster0Addr.getHostAddress();
			if (c0HostAddr == null) 
			{
				HWLog.log.error(this, "addHardwareMapping(String[])", "There was a null result returned for the cluster0Addr.getHostAddress() for " + clientDeviceParms[0]);
				return new ServerMappingResult("IWNH1005E", new String[] { clientDeviceParms[6] } );
			}
			// Two controller names that resolve to the same address are rejected, because they
			// would be one endpoint.
			if (c0HostAddr.equals(cluster1Addr.getHostAddress())) 
			{
				ServerMappingResult theResult = new ServerMappingResult("IWNH1602E", new String[] { clientDeviceParms[6], clientDeviceParms[10]});
				HWLog.log.exit(this, "addHardwareMapping(String[])", theResult.toString());
				return theResult;
			}
		
			try 
			{
				cluster0_port = Integer.parseInt(clientDeviceParms[7]);
			} 
			catch (NumberFormatException ex) 
			{
				HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
				// clientDeviceParms[7] holds deviceParms[1], so the error names the caller's
				// index, not the internal slot.
				return new ServerMappingResult("IWNH1214E", new String[] { "deviceParms[1]" });
			}
			
			try 
			{
				cluster1_port = Integer.parseInt(clientDeviceParms[11]);
			} 
			catch (NumberFormatException ex) 
			{
				HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
				// clientDeviceParms[11] holds deviceParms[5], hence the reported index.
				return new ServerMappingResult("IWNH1214E", new String[] { "deviceParms[5]" });
			}

            IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();
            try {
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Checking mappings in database for ")
                                .append(clientDeviceParms[0]).toString());
                
                try {
                    if (doesHwMappingExist(clientDeviceParms[6],
                            clientDeviceParms[10])) {
                        ServerMappingResult result = new ServerMappingResult("IWNH1201E",
                                new String[] { clientDeviceParms[0] });
                        HWLog.log.exit(this, "addHardwareMapping(String[])",
                                result.toString());
                        return result;
                    }
                } catch (UnknownHostException ex) {
                    HWLog.log.error(this, "addHardwareMapping(String[])",
                            "UnknownHostException occured for the hardware mapping host of " +
                            clientDeviceParms[0]);
                    HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
                    return new ServerMappingResult("IWNH1005E", new String[] {clientDeviceParms[0]});
                }
                
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Mappings did not exist in database for ")
                                .append(clientDeviceParms[0]).toString());
            } catch (Throwable t) {
                HWLog.log.exception(this, "addHardwareMapping(String[]):Throwable", t);
            } finally {
                IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
            }
            
            // The ports are passed as the parsed ints and the other values come straight from
            // deviceParms. Besides the result, the wrapper supplies the box name and ESSConfig
            // used below.
            HardwareManager.ConnectionTestWrapper wrapper = testConnectionSettings(
                    clientDeviceParms[0],
                    deviceParms[0],
                    cluster0_port,
                    deviceParms[2],
                    deviceParms[3],
                    deviceParms[4],
                    cluster1_port,
                    deviceParms[6],
                    deviceParms[7]);
            ServerMappingResult result = wrapper.getServerMappingResult();
            if (!result.getMsgKey().equals("IWNH1000I")) {
                HWLog.log.exit(this, "addHardwareMapping(String[])", result.toString());
                return result;
            }
            
            // storage system name reported by the connection test
            String essName = null;
            
            essName = wrapper.getName();
            // essConfig is set only in this branch. The HMC form passes null to
            // updateServerLocationMapping.
            essConfig = wrapper.getESSConfig();
            
            // A null box name is logged but not rejected. The fallback chain below then decides
            // the display name.
            if (essName == null) 
            {
                Log.error(this, "addHardwareMapping(String[])", "getBoxName was null");
            }
            
            // essName may be null here
            clientDeviceParms[16] = essName;
                
    		// The user-supplied name in deviceParms[8] is used only in the 9-parameter form. The
    		// 10-parameter form ignores index 8. Otherwise the name reported by the connection
    		// test is used, and "UNKNOWN" is the last fallback.
    		if (deviceParms.length == 9 && deviceParms[8] != null)
    			defaultDeviceName = deviceParms[8];
    		else if (null != essName)
    			defaultDeviceName = essName;
    		else
    			defaultDeviceName = "UNKNOWN";
    			
            // "UNKNOWN" skips the uniqueness check, so several mappings can share that name.
            if (!defaultDeviceName.equals("UNKNOWN") && doesDeviceNameExist(defaultDeviceName)) 
            {
				ServerMappingResult inUseResult = new ServerMappingResult("IWNH1209E", new String[] { defaultDeviceName });
				HWLog.log.exit(this, "addHardwareMapping(String[])", result.toString());
				return inUseResult;
            }
		}
		   
		ServerMappingResult result = updateServerLocationMapping(
		        clientDeviceParms, 
		        serverType, 
		        deviceParms,
		        cluster0_port,
		        cluster1_port,
		        defaultDeviceName,
		        siteLocationName,
		        essConfig);
		
		
		// PST enabling runs only after a successful update (IWNH1612I). It uses the stored cluster
		// host names to query every storage system behind that connection. Errors are only logged
		// and never change the returned result.
		if (result.getMsgKey().equals("IWNH1612I")) {
            // enable the PST copier for storage systems not yet enabled
            try {
                ServerLocationMapping loc = ServerMappingHelper.getServerLocation(clientDeviceParms[0]);
                ArrayList<String> enableEss = new ArrayList<String>();
                if (loc != null) {
                    String currServerLoc = ESSNIClient.buildConnectionLocation(loc.getHostnameCluster0(), 
                            loc.getHostnameCluster1());
                    ESSConfig[] essList = ESSNIClient.queryEssList(currServerLoc);
                    for (ESSConfig ess : essList) {
                        // Only systems not already PST-enabled are collected, and
                        // addStorageSystems is called only when at least one was found.
                        if (!PSTCopierMgr.isEssPSTEnabled(ess.getEssName())) {
                            enableEss.add(ESSElementCreator.getEssElementID(ess.getEssName()));
                        }
                    }
                    if (enableEss.size() > 0) {
                        PSTCopierMgr pstCopierMgr = CSM.getPSTCopierManager();
                        pstCopierMgr.addStorageSystems(enableEss);
                    }
                }
            } catch (CSMException | ConfigBuildException e) {
                HWLog.log.exception(this, "addHardwareMapping(String[]):pstCopierMgr.addStorageSystem error", e);
            }
		}
		
		return result;
	}
    
   /**
    * Compares every resolved address of both names pairwise and returns true on the first match.
    * An UnknownHostException is logged and yields false, so this check never rejects names that do
    * not resolve.
    */
   private boolean doHostNamesResolveAsSame(
           final String primaryHMC,
           final String secondaryHMC) {
       final String METHOD = "doHostNamesResolveAsSame";
       
       try {
           InetAddress primaries[] = InetAddress.getAllByName(primaryHMC);
           InetAddress secondaries[] = InetAddress.getAllByName(secondaryHMC);
           
           for (InetAddress addr : primaries) {
               for (InetAddress secondaryAddr : secondaries) {
                   if (addr.equals(secondaryAddr)) {
                       return true;
                   }
               }
           }
           
           return false;
       } catch (UnknownHostException uhe) {
           Log.exception(this, METHOD, uhe);
           return false;
       }
   }

    /**
     * Gets the primary HMC string from the specified device parameters.
     *
     * @param deviceParms The device parameters.
     * @return The primary HMC string.
     */
    private String getPrimaryHMC(String[] deviceParms) {
        // Primary HMC is always index 0 of the 5-parameter form.
        return deviceParms[0];
    }
    
    /**
     * Gets the secondary HMC string from the specified device parameters.
     *
     * @param deviceParms The device parameters.
     * @return The secondary HMC string.
     */
    private String getSecondaryHMC(String[] deviceParms) {
        // Secondary HMC is index 3 and may be null.
        return deviceParms[3];
    }


    @Override
    protected boolean hasServerLocationInitialized(String serverLocation) {
        final String METHOD = "hasServerLocationInitialized";
        
        final int[] serverStates = essHwLayer.queryHardwareMappingStates(serverLocation);
        if (serverStates != null) {
            if (serverStates.length == 2) {
                HWLog.log.exit(this, METHOD, "connection state 0: " + serverStates[0] + " connection state 1: " + serverStates[1]);
            }
            return true;
        }

        return false;
    }

    private ServerMappingResult updateServerLocationMapping(String[] clientDeviceParms, short serverType, String[] deviceParms, int cluster0_port, int cluster1_port, String defaultDeviceName, String siteLocationName, ESSConfig essConfig) {
        final String METHOD_NAME = "updateServerLocationMapping";

        // obtain the writer lock while the server location is being updated
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainWriterLock();
        try {
            ServerLocationMapping serverLoc = new ServerLocationMapping(clientDeviceParms[0]);

            boolean serverLocationAlreadyExists = false;
            String uniqueName = HardwareLayer.createGUID();
            clientDeviceParms[4] = uniqueName;
            serverLoc.setUniqueName(uniqueName);
            serverLoc.setServerType(serverType);

            if (deviceParms.length == 4) {
                serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                serverLoc.setHostnameCluster1(clientDeviceParms[10]);
                serverLoc.setServerLocation(clientDeviceParms[0]);
                serverLoc.setPortNumberCluster0(cluster0_port);
                serverLoc.setPortNumberCluster1(cluster1_port);
                serverLoc.setUsernameCluster0(clientDeviceParms[8]);
                serverLoc.setUsernameCluster1(clientDeviceParms[12]);
                serverLoc.setPasswordCluster0(clientDeviceParms[9]);
                serverLoc.setPasswordCluster1(clientDeviceParms[13]);
                serverLoc.setUsername(clientDeviceParms[0]);
                if (ServerMappingHelper.getServerLocation(clientDeviceParms[0]) != null) {
                    serverLocationAlreadyExists = true;
                }
            } else if (deviceParms.length == 3) {
                serverLoc.setUsername(clientDeviceParms[2]);
                Schryption sch = null;
                try {
                    sch = new Schryption(RBPK.rbpkStr);
                    serverLoc.setPassword(sch.encrypt(clientDeviceParms[3]));
                } catch (SchryptionException ex) {
                    HWLog.log.exception(this, METHOD_NAME, ex);
                    return new ServerMappingResult("IWNH1301E", new String[0]);
                }

                int indicationPort = -1;
                for (int i = 0; i < 10; i++) {
                    indicationPort = getFreeIndicationPort();
                    serverLoc.setNotificationPort(indicationPort);
                    Collection<ServerLocationMapping> locs = ServerMappingHelper.getServerLocWithNotificationPort(indicationPort);
                    if (locs == null || locs.size() != 1) {
                        indicationPort = -1;
                    } else {
                        break;
                    }
                }

                if (indicationPort < STARTING_NOTIFICATION_PORT) {
                    return new ServerMappingResult("IWNH1206E", new String[] {clientDeviceParms[0]});
                }
                clientDeviceParms[5] = Integer.toString(indicationPort);
            } else if (deviceParms.length == 5) {
                serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                if (clientDeviceParms[9] != null) {
                    serverLoc.setHostnameCluster1(clientDeviceParms[9]);
                }
                serverLoc.setPortNumberCluster0(cluster0_port);
                serverLoc.setPortNumberCluster1(cluster1_port);
                serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                serverLoc.setUsername(defaultDeviceName);

                Schryption sch = null;
                try {
                    sch = new Schryption(RBPK.rbpkStr);
                    serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[8]));
                    serverLoc.setPasswordCluster1(serverLoc.getPasswordCluster0());
                } catch (SchryptionException ex) {
                    HWLog.log.exception(this, METHOD_NAME, ex);
                    return new ServerMappingResult("IWNH1301E", new String[0]);
                }
            } else {
                serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                serverLoc.setHostnameCluster1(clientDeviceParms[10]);
                serverLoc.setPortNumberCluster0(cluster0_port);
                serverLoc.setPortNumberCluster1(cluster1_port);
                serverLoc.setUsernameCluster0(clientDeviceParms[8]);
                serverLoc.setUsernameCluster1(clientDeviceParms[12]);
                serverLoc.setUsername(defaultDeviceName);

                Schryption sch = null;
                try {
                    sch = new Schryption(RBPK.rbpkStr);
                    serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[9]));
                    serverLoc.setPasswordCluster1(sch.encrypt(clientDeviceParms[13]));
                } catch (SchryptionException ex) {
                    HWLog.log.exception(this, METHOD_NAME, ex);
                    return new ServerMappingResult("IWNH1301E", new String[0]);
                }
            }

            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                try {
                    try {
                        db.setAutoCommit(false);
                    } catch (Exception ex) {
                        HWLog.log.exception(this, METHOD_NAME + ":setAutoCommit", ex);
                    }

                    try {
                        db.setTransactionIsolation(1);
                    } catch (Exception ex) {
                        HWLog.log.exception(this, METHOD_NAME + ":setTransactionIsolation", ex);
                    }

                    // If a site location was given, look up its ID and set it into the server
                    // location; roll back if the site location does not exist.
                    if (siteLocationName != null && siteLocationName.trim().length() > 0) {
                        int siteLocID = getSiteLocationID(db, siteLocationName);
                        if (siteLocID <= 0) {
                            try {
                                db.rollback();
                            } catch (Exception ex) {
                                HWLog.log.exception(this, METHOD_NAME + ":rollback_siteLocID", ex);
                            }
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1219E", new String[] {siteLocationName, clientDeviceParms[0]});
                            HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                            return theResult;
                        }
                        serverLoc.setSiteLocationID(siteLocID);
                        clientDeviceParms[14] = Integer.toString(siteLocID);
                    }

                    if (!serverLocationAlreadyExists) {
                        boolean status = ServerMappingHelper.createServerLocation(db, serverLoc);
                        if (!status) {
                            try {
                                db.rollback();
                            } catch (Exception ex) {
                                HWLog.log.exception(this, METHOD_NAME + ":rollback_create", ex);
                            }
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1202E", new String[] {clientDeviceParms[0]});
                            HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                            return theResult;
                        }
                    }

                    ServerMappingResult theResult = null;
                    try {
                        db.commit();
                    } catch (Exception ex) {
                        HWLog.log.exception(this, METHOD_NAME + ":commit", ex);
                        theResult = new ServerMappingResult("IWNH1007E", new String[] {ex.getMessage()});
                        try {
                            db.rollback();
                        } catch (Exception ex2) {
                            HWLog.log.exception(this, METHOD_NAME + ":rollback_after_commit", ex2);
                        }
                        return theResult;
                    }

                    try {
                        theResult = essHwLayer.addHardwareMapping(new ESSDeviceParameters(clientDeviceParms, essConfig, true));
                    } catch (Throwable ex) {
                        HWLog.log.exception(this, METHOD_NAME, ex);
                        theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                    }

                    if (!theResult.getMsgKey().equals("IWNH1612I")) {
                        db.setAutoCommit(true);

                        // The mapping failed: remove the new server location, unless it is a
                        // z/OS connection that other connections still use.
                        if (deviceParms.length == 4 && !ServerMappingHelper.getAllESSServerMappingsLike(buildZOSProxyName()).isEmpty()) {
                            HWLog.log.trace(this, METHOD_NAME, "z/OS Connection and there are other connections.");
                        }

                        else {
                            boolean removed = ServerMappingHelper.removeServerLocation(db, clientDeviceParms[0]);
                            if (!removed) {
                                HWLog.log.trace(this, METHOD_NAME, new StringBuffer("Failed to remove the server location from the db for the location ").append(clientDeviceParms[0]).toString());
                            }
                        }
                    } else if (deviceParms.length == 4) {
                        theResult.setMsgKey("IWNH1619I");
                        theResult.setInserts(new String[] { serverLoc.getHostnameCluster0(), ZOSHardwareClient.getHardwareLocationAliasFromServerLocation(serverLoc.getServerLocation()) });
                    }

                    HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                    return theResult;
                } catch (Throwable ex) {
                    try {
                        db.rollback();
                    } catch (Exception ex2) {
                        HWLog.log.exception(this, METHOD_NAME + ":internal_err", ex2);
                    }

                    HWLog.log.exception(this, METHOD_NAME + ":Throwable", ex);
                    ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                    HWLog.log.exit(this, METHOD_NAME, theResult.toString());
                    return theResult;
                }
            } finally {
                try {
                    db.close();
                } catch (Exception ex) {
                    HWLog.log.exception(this, METHOD_NAME + ":db.close", ex);
                }
            }
        } catch (Throwable t) {
            HWLog.log.exception(this, METHOD_NAME + ":Throwable", t);
            ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
            HWLog.log.exit(this, METHOD_NAME, theResult.toString());
            return theResult;
        }

        finally {
            // must release the lock obtained above
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseWriterLock();
        }
    }

    @Override
    protected String[] findDeviceLocation(String deviceName) {
        return findESSLocation(deviceName);
    }

    @Override
    public ESSServerConfigResults queryHardwareMapping() {
        return queryHardwareMapping(false);
    }

    /**
     * Provides the ESS server config info without checking the hardware.
     * @return the config query.
     */
    public ESSServerConfigResults queryHardwareMappingLowImpact() {
        final String METHOD = "queryHardwareMappingLowImpact";
        
        Collection<ServerLocationMapping> hardwareMappings = ServerMappingHelper.getAllServerLocations();
        List<ServerConfig> serverConfigList = new ArrayList<ServerConfig>(hardwareMappings.size());

        for (ServerLocationMapping serverLoc : hardwareMappings) {
            ServerConfig serverConfig = buildEssServerConfigNoHWCheck(serverLoc);
            if (serverConfig == null) {
                Log.error(this, METHOD, "Server Location was invalid: " + serverLoc.getServerLocation());
                continue;
            }

            serverConfigList.add(serverConfig);
        }
        return new ESSServerConfigResults(serverConfigList.toArray(new ServerConfig[serverConfigList.size()]), "IWNH1610I", new String[] { Integer.toString(serverConfigList.size()) });
    }

    @Override
    public ESSServerConfigResults queryHardwareMapping(boolean queryHAStatus) {
        String METHOD = "queryHardwareMapping";

        // obtain the reader lock while the locations are read
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();

        try {

            // 1. get the commonly needed db values
            Collection<ServerLocationMapping> hardwareMappings = ServerMappingHelper.getAllServerLocations();

            // 2. get any needed HA info
            List<ServerConfig> remoteServerConfigs = null;
            HAServerInfo haServerInfo = null;
            if (queryHAStatus) {
                haServerInfo = getHaServerInfo();
                remoteServerConfigs = getRemoteServerConfigs(haServerInfo);
            }

            // 3. build the server configurations
            List<ServerConfig> serverConfigList = new ArrayList<ServerConfig>(hardwareMappings.size());
            for (Iterator<ServerLocationMapping> iterator = hardwareMappings.iterator(); iterator.hasNext();) {
                ServerLocationMapping serverLoc = iterator.next();
                if (serverLoc == null) {
                    continue;
                }

                ServerConfig serverConfig = buildEssServerConfig(serverLoc, queryHAStatus, remoteServerConfigs, haServerInfo, false);
                if (serverConfig == null) {
                    Log.error(this, METHOD, "Server Location was invalid: " + serverLoc.getServerLocation());
                    continue;
                }
                serverConfigList.add(serverConfig);
                Log.trace(this, METHOD, "ESS Server Configuration Query: " + serverConfig.toString());
            }

            return new ESSServerConfigResults(serverConfigList.toArray(new ServerConfig[serverConfigList.size()]), "IWNH1610I", new String[] { Integer.toString(serverConfigList.size()) });
        } catch (Throwable t) {
            Log.exception(this, METHOD, t);
            return new ESSServerConfigResults("IWNH1215E", new String[0]);
        } finally {
            // must release the lock obtained above
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
        }
    }

    /**
     * Creates the server config for a server in the location database without checking the hw.
     * @param serverLoc the location
     * @return the config
     */
    private final ServerConfig buildEssServerConfigNoHWCheck(ServerLocationMapping serverLoc) {
        return buildEssServerConfig(serverLoc, false, null, null, true);
    }

    private final ServerConfig buildEssServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus, List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
        final ServerConfig serverConfig;
        if (serverLoc.getServerType() == 8) {
            serverConfig = buildEssFccwServerConfig(serverLoc, includeHAStatus, remoteServerConfigs, haServerInfo, noHWCheck);
        } else if (serverLoc.getServerType() == 5) {
            serverConfig = buildHmcServerConfig(serverLoc, includeHAStatus, remoteServerConfigs, haServerInfo, noHWCheck);
        } else if (serverLoc.getServerType() == 4) {
            serverConfig = buildZOSServerConfig(serverLoc, includeHAStatus, remoteServerConfigs, haServerInfo, noHWCheck);
        } else {
            Log.error(this, "buildEssServerConfig(ServerLocationMapping)", "Server Location invalid type: " + serverLoc.getServerLocation() + ", type=" + serverLoc.getServerType());
            return null;
        }

        return serverConfig;
    }

    private final ESSServerConfig buildEssFccwServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus, List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
        String METHOD = "buildEssFccwServerConfig";

        // 1. assemble info from the database
        String cluster0_IpAddress = serverLoc.getHostnameCluster0();
        int cluster0_portNumber = serverLoc.getPortNumberCluster0();
        String cluster0_username = serverLoc.getUsernameCluster0();
        int cluster0_state = -1;

        String cluster1_IpAddress = serverLoc.getHostnameCluster1();
        int cluster1_portNumber = serverLoc.getPortNumberCluster1();
        String cluster1_username = serverLoc.getUsernameCluster1();
        int cluster1_state = -1;

        String deviceName = serverLoc.getUsername();
        if (deviceName == null || deviceName.trim().length() == 0) {
            deviceName = "UNKNOWN";
            Collection<ESSServerMapping> essNames = ServerMappingHelper.getAllESSServerMappings(serverLoc.getServerLocation());
            if (essNames != null) {
                for (Iterator<ESSServerMapping> essIterator = essNames.iterator(); essIterator.hasNext();) {
                    ESSServerMapping loc = essIterator.next();
                    deviceName = loc.getEssName();
                    break;
                }
            }
        }

        String essElementID = ESSElementCreator.getEssElementID(deviceName);
        SiteLocation siteLoc = findSiteLocationByBoxId(essElementID);

        int[] serverStates = null;
        try {
            serverStates = essHwLayer.queryHardwareMappingStates(serverLoc.getServerLocation());
            if (serverStates == null || serverStates.length != 2) {
                // failed to check on the current status, skip it ...
            } else {
                cluster0_state = serverStates[0];
                cluster1_state = serverStates[1];
            }
        } catch (Exception ex) {
            HWLog.log.exception(this, METHOD, ex);
        }

        // 2. assemble a basic server configuration with the parameters above
        ESSServerConfig server = new ESSServerConfig(deviceName, essElementID, cluster0_IpAddress, cluster0_portNumber, cluster0_username, cluster0_state, cluster1_IpAddress, cluster1_portNumber, cluster1_username, cluster1_state, siteLoc);

        // 3. add additional features
        addFeatures(server, noHWCheck);

        // 4. add any HA info
        if (includeHAStatus) {
            addHaInformationForServer(server, remoteServerConfigs, haServerInfo);
        }

        return server;
    }

	
	/**
	 * checks the capabilities of a server and adds the appropriate feature
	 * information.
	 * 
	 * @param cfg server configuration
	 * @param noHWCheck currently not evaluated
	 */
	private void addFeatures(ServerConfig cfg, boolean noHWCheck) {
		// The noHWCheck flag does not affect this check. The "MultiTarget" feature is added only
		// when the feature code reports it as installed.
		final String METHOD = "addFeatures";
		String deviceName = cfg.getDeviceName();
		boolean isMultiTarget = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(deviceName).isFeatureCodeInstalled(new MultiTargetFeatureCode(), true);
		if (isMultiTarget) {
			HWLog.log.trace(this, METHOD, "isMultiTarget " + deviceName);
			cfg.addFeature("MultiTarget");
		}
	}
	
	/**
	 * builds a server configuration for the hmc server.
	 * 
	 * @param serverLoc server location
	 * @param includeHAStatus if true, status information will be given
	 * @param remoteServerConfigs all remote servers
	 * @param haServerInfo information about the ha server
	 * @param noHWCheck passed on to the feature checks
	 * @return a server config
	 */
	private final HmcServerConfig buildHmcServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus,
			List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
		
		String serverConfigName = serverLoc.getServerLocation();
		String hmcMainAddress = serverLoc.getHostnameCluster0();
		String hmcSecondaryAddress = serverLoc.getHostnameCluster1();
		// Only the cluster 0 username is taken; the cluster 1 username is not read.
		String username = serverLoc.getUsernameCluster0();
		
		// The returned array is read by position: index 0 is the main address and index 1 the
		// secondary address, in the order they were passed to buildConnectionLocation.
		int[] hmcStates = ESSNIClient.queryConnectionStates(ESSNIClient.buildConnectionLocation(hmcMainAddress, hmcSecondaryAddress));
		int hmcMainState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[0]);
		int hmcSecondaryState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[1]);
		
		HWLog.log.trace(this, "buildHmcServerConfig()", "hmc " + hmcMainAddress + " states - main:" + hmcMainState + " sec: " + hmcSecondaryState);
		
		// The lookup key is built from the same main/secondary address pair, so only boxes mapped
		// under this HMC pair are returned.
		List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(
				ESSNIClient.buildServerLocation(ESSNIClient.buildConnectionLocation(hmcMainAddress, hmcSecondaryAddress), ""));
		
		int arrLen = essMappings.size();
		HmcEssServerConfig[] hmcEssServers = new HmcEssServerConfig[arrLen];
		for (int i = 0; i < arrLen; i++) {
			ESSServerMapping ess = essMappings.get(i);
			
			// 15 is the state kept for both clusters when neither HMC state is 0, when the query
			// throws, or when it does not return exactly two values.
			int cluster0_state = 15;
			int cluster1_state = 15;
			// Each box's mapping states are only queried if at least one of the two converted HMC
			// states is 0. Otherwise every box keeps the default states.
			if (hmcMainState == 0 || hmcSecondaryState == 0) {
				try {
					int[] serverStates = essHwLayer.queryHardwareMappingStates(ess.getServerLocation());
					if (serverStates != null && serverStates.length == 2) {
						cluster0_state = serverStates[0];
						cluster1_state = serverStates[1];
					}
				} catch (Exception ex) {
					HWLog.log.exception(this, "buildHmcServerConfig()", ex);
				}
			}
			
			String essElementID = ESSElementCreator.getEssElementID(ess.getEssName());
			
			SiteLocation essSiteLocation = findSiteLocationByBoxId(essElementID);
			
			boolean pstIsSupported = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(ess.getEssName())
					.isFeatureCodeInstalled(new PSTCopierFeatureCode());
			
			hmcEssServers[i] = new HmcEssServerConfig(
					serverConfigName, ess.getEssName(), essElementID, cluster0_state, cluster1_state, essSiteLocation, 
					pstIsSupported, ess.isAddedToPST(), ess.isExportableConfigKnown(), ess.isExportableConfigSupported());
			
			addFeatures(hmcEssServers[i], noHWCheck);
			
			if (includeHAStatus)
				addHaInformationForServer(hmcEssServers[i], remoteServerConfigs, haServerInfo);
		}
		
		SiteLocation siteLocation = getSiteLocationName(serverLoc.getSiteLocationID());
		HmcServerConfig server = new HmcServerConfig(serverConfigName, hmcMainAddress, hmcSecondaryAddress, username,
				hmcMainState, hmcSecondaryState, siteLocation, hmcEssServers);
		
		// HA information is attached to each box inside the loop and again to the HMC config
		// itself.
		if (includeHAStatus)
			addHaInformationForServer(server, remoteServerConfigs, haServerInfo);
		
		return server;
	}

	/**
	 * builds the server configuration for a zos server.
	 * 
	 * @param serverLoc server location
	 * @param includeHAStatus true, if ha information should be included
	 * @param remoteServerConfigs the remote server configurations
	 * @param haServerInfo information about the ha server
	 * @param noHWCheck passed on to the feature checks
	 */
	private ZOSServerConfig buildZOSServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus,
			List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
		
		final String METHOD_NAME = "buildZOSServerConfig";
		
		String serverConfigName = serverLoc.getServerLocation();
		ZOSID id = ZOSID.getZOSIDFromString(serverLoc.getUsernameCluster0());

		String lookupName = serverConfigName;
		// Native IDs share one fixed lookup name. Other IDs use the config name plus ':', so
		// mappings of SYS10 do not share the prefix SYS1:.
		if (id.isNative()) {
			// native connections are stored under a fixed lookup name
			lookupName = "ZOS:native";
		} else {
			lookupName += ":";
		}

		List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(lookupName);

		// we need to know the connectivity state of this zos instance
		ConnectionDescriptor descriptor = findConnectionDescriptor(id);
		// The overall state stays -1 when no connection descriptor is found or the lookup fails.
		int overallState = -1;
		if (descriptor != null) {
			overallState = ZOSConnection.translateServerConnectionStatus(descriptor.getConnectionStatus());
		}
		
		int arrLen = essMappings.size();
		ZOSEssServerConfig[] zosEssServers = new ZOSEssServerConfig[arrLen];
		for (int i = 0; i < arrLen; i++) {
			ESSServerMapping ess = essMappings.get(i);

			int state = 0;
			// Unlike the HMC path, this query is not wrapped in a try block, so an exception here
			// aborts the whole z/OS config.
			int[] states = essHwLayer.queryHardwareMappingStates(ess.getServerLocation());
			
			HWLog.log.info(this, METHOD_NAME, "location = " + ess.getServerLocation() + ", ess name = " + ess.getEssName() + ", states = " + Arrays.toString(states) + ", overall state =" + overallState);
			
			// A null or empty result gives state 1. Otherwise only the first entry is used,
			// because a z/OS box carries a single state.
			if (states == null || states.length == 0) {
				state = 1;
			} else {
				state = states[0];
			}

			String essElementID = ESSElementCreator.getEssElementID(ess.getEssName());
			
			SiteLocation essSiteLocation = findSiteLocationByBoxId(essElementID);

			String manufacturer = queryForManufacturer(essElementID);
			
			// This is null when no descriptor was found, matching the -1 overall state.
			String connectionName = descriptor != null ? descriptor.getNameAsStorageConnection() : null;

			zosEssServers[i] = new ZOSEssServerConfig(
					buildZOSProxyName() + ":" + id.getRepresentation(), 
					essElementID, ess.getEssName(), manufacturer, state, essSiteLocation, connectionName);

			
			if (includeHAStatus) {
				addHaInformationForServer(zosEssServers[i], remoteServerConfigs, haServerInfo);
			}

			addFeatures(zosEssServers[i], noHWCheck);
		}

		SiteLocation siteLocation = getSiteLocationName(serverLoc.getSiteLocationID());
		ZOSServerConfig server = new ZOSServerConfig(
				serverConfigName, 
				serverConfigName, overallState, siteLocation, zosEssServers, descriptor);
		
		if (includeHAStatus) {
			addHaInformationForServer(server, remoteServerConfigs, haServerInfo);
		}

		return server;
	}

	
	/**
	 * Builds a native descriptor or a generic one keyed by numeric ID, then asks the connection
	 * service for the stored connection. Returns null if the service throws a CSMException.
	 */
	private ConnectionDescriptor findConnectionDescriptor(ZOSID id) {
		final String METHOD = "findConnectionDescriptor";
		int connectionID = -1;
		ConnectionDescriptor cd = null;
		if (id.isNative()) {
			cd = new ZOSNativeConnectionDescriptor();
		} else {
			try {
				// A non-numeric unique name leaves the ID at -1, and the lookup still runs with
				// that ID.
				connectionID = Integer.parseInt(id.getUniqueName());
			} catch (NumberFormatException e) {
			};
			cd = new GenericConnectionDescriptor();
			cd.setID(connectionID);
		}
		ConnectionResult connRes = null;
		try {
			connRes = CSM.getConnectionService().get(cd);
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
			return null;
		}
		return connRes.getConnection();
	}

	/**
	 * queries for the manufacturer of a device
	 * 
	 * @param essElementID element id
	 * @return manufactures name
	 */
	private String queryForManufacturer(String essElementID) {
		String METHOD_NAME = "queryForManufacturer";

		// Falls back to "IBM" when no box element matches the element ID.
		Element element = findBoxElementByBoxId(essElementID);
		
		if (element != null) {
			return element.getManufacturer();
		}

		HWLog.log.warning(this, METHOD_NAME, "no elements found");
		return "IBM";
	}

	/**
	 * Exception raised if failed to updates hardware mappings
	 */
	static class UpdateHWMappingException extends Exception {
		private static final long serialVersionUID = 941105867238269497L;
		final ServerMappingResult result;
		
		/**
		 * Creates the exception without a cause; the mapping result is still kept.
		 */
		public UpdateHWMappingException(ServerMappingResult result) {
			this(result, null);
		}
		public UpdateHWMappingException(ServerMappingResult result, Throwable t) {
			super(t);
			this.result = result;
		}
		/**
		 * @return the server mapping result
		 */
		public ServerMappingResult getServerMappingResult() {
			return result;
		}
	}


	@Override
	public ServerMappingResult updateHardwareMapping(String[] deviceParms) {
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        // The ESSNI rollbacks recorded below are replayed only by the two catch blocks near the
        // end, and only for an ESSNI connection.
        List<ESSNIClientRollback> rollbacks = new ArrayList<ESSNIClientRollback>(1);
        if (deviceParms == null) {
            return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms" } );
        }
        // Only the lengths 3, 6, 8, 9 and 10 get past this check. Length 3 is rejected just below
        // with IWNH1217E.
        if (deviceParms.length != 3 && deviceParms.length != 8 && deviceParms.length != 9 && 
        		deviceParms.length != 10 && deviceParms.length != 6) {
        	return new ServerMappingResult("IWNH1213E",
        			new String[] { Integer.toString(deviceParms.length), "deviceParms",
        			Integer.toString(3) + "," + Integer.toString(8)+ "," + Integer.toString(9) +
        			"," +Integer.toString(10) + "," + Integer.toString(6)});
        }
        if (deviceParms[0] == null) {
            return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[0]" } );
        }
        // This writes the trimmed host back into the caller's array.
        deviceParms[0] = deviceParms[0].trim();
        // This is the working parameter array passed on to the hardware layer. [0] holds the
        // server location and [1] the connection kind ("ESSNI" or "API"). [6] to [13] hold the
        // per-cluster settings. [2], [11] and [12] also mark a relocation, and [14] holds the site
        // location id.
        String[] clientDeviceParms = new String[17];
        // -1 means no port was passed in. The not-connected API path fills any negative port from
        // the stored mapping.
        int cluster0_port = -1;
        int cluster1_port = -1;
        if (deviceParms.length == 3)
        {
        	return new ServerMappingResult("IWNH1217E", new String[] {"CIMOM"});
        }
        String defaultDeviceName;
        // Six parameters describe an HMC (ESSNI) connection; the other lengths a direct API connection.
        if (deviceParms.length == 6)
        {
        	// Both ports get this fixed value for an HMC connection. It is what gets stored as the
        	// port numbers when the HMC settings are saved.
        	cluster0_port = 0xDEADBEEF;
        	cluster1_port = 0xDEADBEEF;
			if (deviceParms[0] == null) {
				return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[0]" } );
			}
            if (deviceParms[5] == null) {
                return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[5]" } );
            }
            // The primary and secondary HMC must not resolve to the same host. If they do, the
            // request fails with IWNH1602E.
            if (getSecondaryHMC(deviceParms) != null && doHostNamesResolveAsSame(getPrimaryHMC(deviceParms), getSecondaryHMC(deviceParms))) {
            	return new ServerMappingResult("IWNH1602E",    new String[] { getPrimaryHMC(deviceParms), getSecondaryHMC(deviceParms) } );
			}
        	// For an HMC, the lookup location and device name are built from the primary ([0]) and
        	// secondary ([3]) host names.
        	defaultDeviceName = buildHmcServerLocationString(deviceParms[0], deviceParms[3]);
        	clientDeviceParms[1] = "ESSNI";
        	clientDeviceParms[0] = defaultDeviceName;
        	clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];
        }
        else {
        	if (deviceParms[0] == null) {
        		return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[0]" } );
        	}
            if (deviceParms[4] == null) {
                return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[4]" } );
            }

            if (deviceParms.length == 9) {
                // Only a nine-element request names a device. That name is used below to search
                // for the mapping when the location is not found.
                defaultDeviceName = deviceParms[8];
                if (defaultDeviceName == null) {
                    return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[8]" } );
                }
            }
            else {
                defaultDeviceName = "UNKNOWN";
            }
            clientDeviceParms[1] = "API";
            // The API location key joins both cluster hosts, e.g. "hostA" and "hostB" give
            // "hostA:hostB".
            clientDeviceParms[0] = deviceParms[0] + ":" + deviceParms[4];
            clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];
            clientDeviceParms[10] = deviceParms[4];
            clientDeviceParms[11] = deviceParms[5];
            clientDeviceParms[12] = deviceParms[6];
            clientDeviceParms[13] = deviceParms[7];
            // A null port stays at -1 and is filled from the stored mapping later. A non-numeric
            // port is rejected with IWNH1214E.
            if (clientDeviceParms[7] != null) {
            	try { 
            		cluster0_port = Integer.parseInt(clientDeviceParms[7]);
            	}
            	catch (NumberFormatException ex) { 
            		return new ServerMappingResult("IWNH1214E", new String[] {"deviceParms[1]"} );
            	}
            }
            if (clientDeviceParms[11] != null) {
            	try { 
            		cluster1_port = Integer.parseInt(clientDeviceParms[11]);
            	}
            	catch (NumberFormatException ex) { 
            		return new ServerMappingResult("IWNH1214E", new String[] {"deviceParms[5]"} );
            	}
            }
        }

        HWLog.log.entry(this, "updateHardwareMapping(String[])", "Entering for HW mapping: serverLoc=" +
                clientDeviceParms[0]);
        
        // All mapping changes are serialized under this writer lock. The finally block at the end
        // releases it on every return path below, including the early returns inside the try.
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainWriterLock();
        try {
            ServerMappingResult result = null;
            ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(clientDeviceParms[0]);
            // This is kept apart from serverLoc, which is edited below. oldServerLoc supplies the
            // pre-update location, hosts, username and password for relocation and for the ESSNI
            // rollbacks.
            ServerLocationMapping oldServerLoc = ServerMappingHelper.getServerLocation(clientDeviceParms[0]);
            if (serverLoc == null) {
                HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location was not found; " +
                        "will look for device name: serverLoc=" + clientDeviceParms[0] + ", deviceName=" +
                        defaultDeviceName);
                /*
                 * Didn't find the server with the given location; try to find it another way.
                 */
                boolean searchByName;
                // HMC requests and API requests without a device name are never searched by user
                // name.
                if (defaultDeviceName.equals("UNKNOWN") || deviceParms.length == 6) {
                    searchByName = false;
                    if (deviceParms.length == 6) {
                    	// For an HMC, first try the location passed in [5]. Then try a type 5
                    	// mapping whose cluster 0 host is the primary HMC; type 5 is the type
                    	// handled by the ESSNI branch further down.
                    	serverLoc = ServerMappingHelper.getServerLocation(deviceParms[5]);
                    	if (serverLoc == null) {
                    		serverLoc = ServerMappingHelper.getServerLocationHostName0(clientDeviceParms[6], (short) 5);
                    	}
                    	if (serverLoc != null) {
                    		oldServerLoc = serverLoc.clone();
                        	// A match here means the HMC mapping is being moved. [12] holds the
                        	// new location that was built from the hosts, and [12] being non-null
                        	// triggers the relocation steps below.
                        	clientDeviceParms[11] = serverLoc.getServerLocation();
                        	clientDeviceParms[12] = clientDeviceParms[0];
                        	
                    	}
                    }
                }
                else {
                    searchByName = true;
                }
                if (searchByName) {
                    // More than one mapping with this device name is ambiguous (IWNH1209E). With
                    // exactly one match, the request becomes a relocation: [2] keeps the requested
                    // location and [0] switches to the stored one.
                    Collection<ServerLocationMapping> serverLocs = ServerMappingHelper.getServerLocWithUsername(defaultDeviceName,
                            (short) 8);
                    if (serverLocs != null) {
                        int serverLocsSize = serverLocs.size();
                        if (serverLocsSize > 1) {
                            return new ServerMappingResult("IWNH1209E",    new String[] { defaultDeviceName } );
                        }
                        else if (serverLocsSize == 1) {
                            serverLoc = serverLocs.toArray(new ServerLocationMapping[1])[0];
                            oldServerLoc = serverLoc.clone();
                            clientDeviceParms[2] = clientDeviceParms[0];
                            clientDeviceParms[0] = serverLoc.getServerLocation();
                        }
                    }
                }
                // No mapping was found by location, HMC host or device name, so the request fails
                // with IWNH1204E.
                if (serverLoc == null) {
                    return new ServerMappingResult("IWNH1204E",    new String[] { clientDeviceParms[0] } );
                }
            }
            else {
                HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location was found: serverLoc=" +
                        clientDeviceParms[0]);
            }
            
            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                try {
                    // With auto-commit off, the create, remove and update steps below are
                    // committed together or rolled back together. If either setting fails, it is
                    // only logged and the update continues.
                    db.setAutoCommit(false);
                }
                catch (Exception ex) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):setAutoCommit", ex);
                }
                try {
                    db.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
                }
                catch (Exception ex) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):setTransactionIsolation", ex);
                }
                
                Schryption sch;
                try {
                    // This single instance decrypts the stored passwords and encrypts the new
                    // ones. If it cannot be created, the request fails with IWNH1301E.
                    sch = new Schryption(RBPK.rbpkStr);
                }
                catch (SchryptionException ex) {
                    throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",    new String[0] ), ex);
                }
                
                if (deviceParms.length == 6)
                {
                	// The mapping counts as connected only when the main HMC state is 0 and the
                	// secondary state is 0 or 13.
                	int[] hmcStates = ESSNIClient.queryConnectionStates(
                			ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1()));
                    int hmcMainState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[0]);
                    int hmcSecondaryState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[1]);
                    boolean isConnected = false;
                    if (hmcMainState == 0 && (hmcSecondaryState == 0 || 
                    		hmcSecondaryState == 13 )) {
                        isConnected = true;
                        // A connected HMC with no new username, password or location has nothing
                        // to update, so the request fails with IWNH1207E.
                        if (clientDeviceParms[7] == null && clientDeviceParms[8] == null && clientDeviceParms[12] == null) {
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1207E",
                                    new String[] { clientDeviceParms[0] } );
                            throw new UpdateHWMappingException(theResult);
                        }
                    }
                    if (!isConnected)
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is NOT " +
                                "currently connected: serverLoc=" + clientDeviceParms[0]);
                        // Not connected; test the passed in (or current, if undefined) username and password.
                        if (clientDeviceParms[7] == null) {
                            // Missing credentials come from the stored mapping, so the connection
                            // test always has a full set. If the stored password cannot be
                            // decrypted, the request fails with IWNH1302E.
                            clientDeviceParms[7] = serverLoc.getUsernameCluster0();
                        }
                        if (clientDeviceParms[8] == null) {
                            try {
                                clientDeviceParms[8] = sch.decrypt(serverLoc.getPasswordCluster0());
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1302E",    new String[0] ),
                                        ex);
                            }
                        }
                    	ServerMappingResult result2 = testHmcConnectionSettings(
                                clientDeviceParms[0], clientDeviceParms[6],                    
                                clientDeviceParms[7], clientDeviceParms[8],                    
                                clientDeviceParms[9]);
                        // IWNH1000I is the only result from the connection test that lets the
                        // update go on. Any other result aborts with that result.
                        if (!result2.getMsgKey().equals("IWNH1000I")) {
                            throw new UpdateHWMappingException(result2);
                        }
                        if (clientDeviceParms[12] != null) {
                            /*
                             * We're updating the server mapping entry.
                             */
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updating server location" +
                                    " for server: oldServerLoc=" + oldServerLoc.getServerLocation() + ", newLocation=" +
                                    clientDeviceParms[12]);
                            // For a relocation, the new row is created before the old one is
                            // removed. If the create fails, the old row is left in place and the
                            // request fails with IWNH1202E.
                            serverLoc = oldServerLoc.clone();
                            serverLoc.setServerLocation(clientDeviceParms[12]);
                            serverLoc.setHostnameCluster0(        clientDeviceParms[6]);
                            serverLoc.setHostnameCluster1(        clientDeviceParms[9]);
                            if (!ServerMappingHelper.createServerLocation(db, serverLoc)) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_createHWM",
                                            ex);
                                }
                                ServerMappingResult theResult = new ServerMappingResult("IWNH1202E",
                                        new String[] { clientDeviceParms[12] } );
                                throw new UpdateHWMappingException(theResult);
                            }
                            else if (!ServerMappingHelper.removeServerLocation(db, oldServerLoc.getServerLocation())) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_removeHWM",
                                            ex);
                                }
                                HWLog.log.trace(this, "updateHardwareMapping(String[])", "Failed to remove the " +
                                        "server mapping for the location " + oldServerLoc.getServerLocation());
                            }
                        }
                        String encPassword_0;
                        String encPassword_1;
                        try {
                            // encrypt new password
                            encPassword_0 = sch.encrypt(clientDeviceParms[8]);
                            encPassword_1 = sch.encrypt(clientDeviceParms[8]);
                        }
                        catch (SchryptionException ex) {
                            throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                    new String[0] ), ex);
                        }
                        serverLoc.setPortNumberCluster0(cluster0_port);
                        serverLoc.setPortNumberCluster1(cluster1_port);
                        serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                        serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                        serverLoc.setPasswordCluster0(encPassword_0);
                        serverLoc.setPasswordCluster1(encPassword_1);
                    }
                    else
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is currently " +
                                "connected: serverLoc=" + clientDeviceParms[0]);
                        // Already connected
                        try {
                        	clientDeviceParms[1] = "ESSNI";
                            clientDeviceParms[7] = serverLoc.getUsernameCluster0();
                            clientDeviceParms[8] = sch.decrypt(serverLoc.getPasswordCluster0());
                        }
                        catch (SchryptionException ex) {
                            throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E", new String[0] ),
                                    ex);
                        }
                        serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                        serverLoc.setHostnameCluster1(clientDeviceParms[9]);
                        // Usernames are compared without regard to case, passwords exactly. New
                        // credentials are saved only when one of them differs from the stored
                        // value.
                        if ((deviceParms[1] != null && !deviceParms[1].equalsIgnoreCase(clientDeviceParms[7])) ||
                                (deviceParms[2] != null && !deviceParms[2].equals(clientDeviceParms[8])))
                        {
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updated passwords are " +
                                    "different; will test new passwords: serverLoc=" + clientDeviceParms[0]);
                            // Username or password has been changed; update serverLoc info
                            // with the passed-in values where given.
                            if (deviceParms[1] != null) {
                                clientDeviceParms[7] = deviceParms[1];
                            }
                            if (deviceParms[2] != null) {
                                clientDeviceParms[8] = deviceParms[2];
                            }
                            serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                            serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                            try {
                                serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[8]));
                                serverLoc.setPasswordCluster1(sch.encrypt(clientDeviceParms[8]));
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                        }
                        if (clientDeviceParms[12] != null) {
                            /*
                             * We're updating the server mapping entry.
                             */
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updating server location" +
                                    " for server: oldServerLoc=" + oldServerLoc.getServerLocation() + ", newLocation=" +
                                    clientDeviceParms[12]);
                            serverLoc = oldServerLoc.clone();
                            serverLoc.setServerLocation(clientDeviceParms[12]);
                            serverLoc.setHostnameCluster0(        clientDeviceParms[6]);
                            serverLoc.setHostnameCluster1(        clientDeviceParms[9]);
                            if (!ServerMappingHelper.createServerLocation(db, serverLoc)) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_createHWM", ex);
                                }
                                ServerMappingResult theResult = new ServerMappingResult("IWNH1202E",
                                        new String[] { clientDeviceParms[12] } );
                                throw new UpdateHWMappingException(theResult);
                            }
                            else if (!ServerMappingHelper.removeServerLocation(db, oldServerLoc.getServerLocation())) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_removeHWM", ex);
                                }
                                HWLog.log.trace(this, "updateHardwareMapping(String[])", "Failed to remove the " +
                                        "server mapping for the location " + oldServerLoc.getServerLocation());
                            }
                            String encPassword;
                            try {
                                // encrypt new password
                                encPassword = sch.encrypt(clientDeviceParms[8]);
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                            serverLoc.setPortNumberCluster0(cluster0_port);
                            serverLoc.setPortNumberCluster1(cluster1_port);
                            serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                            serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                            serverLoc.setPasswordCluster0(encPassword);
                            serverLoc.setPasswordCluster1(encPassword);
                        }
                        // The connection is retested with the final credentials even when it was
                        // already connected.
                        ServerMappingResult result2 = testHmcConnectionSettings(
                                clientDeviceParms[0], clientDeviceParms[6],                    
                                clientDeviceParms[7], clientDeviceParms[8],                    
                                clientDeviceParms[9]);
                        if (!result2.getMsgKey().equals("IWNH1000I")) {
                            throw new UpdateHWMappingException(result2);
                        }
                        // After a successful test, the device is taken off the PST copier's
                        // authentication failure list.
                        CSM.getPSTCopierManager().removeFromAuthFailureList(defaultDeviceName);                    
                   }
                }
                else {
                    // Next, we're going to check if the storage image is connected...
                	int[] serverStates;
                	try {
                        // If the state query throws anything, the request fails with IWNH1215E. A
                        // null result is treated as not connected.
                        serverStates = essHwLayer.queryHardwareMappingStates(clientDeviceParms[0]);
                    }
                    catch (Throwable ex) {
                        throw new UpdateHWMappingException(new ServerMappingResult("IWNH1215E",    new String[] {} ),
                                                           ex);
                    }
                    boolean isConnected = false;
                    if (serverStates != null && serverStates[0] == 0 &&
                            serverStates[1] == 0) {
                        isConnected = true;
                        // A connected API server with neither password supplied has nothing to
                        // update, so the request fails with IWNH1207E.
                        if (clientDeviceParms[9] == null && clientDeviceParms[13] == null) {
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1207E",
                                                                            new String[] { clientDeviceParms[0] } );
                            throw new UpdateHWMappingException(theResult);
                        }
                    }
                    if (!isConnected)
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is NOT " +
                                "currently connected: serverLoc=" + clientDeviceParms[0]);
                        /*
                         *  Not connected; test the passed in (or current, if undefined) 
                         *  ports, usernames and passwords.
                         */
                        if (cluster0_port < 0) {
                            // The port string slots are also refreshed from the stored mapping, so
                            // the parameters passed on later match the ports that were tested.
                            cluster0_port = serverLoc.getPortNumberCluster0();
                            clientDeviceParms[7] = Integer.toString(serverLoc.getPortNumberCluster0());
                        }
                        if (cluster1_port < 0) {
                            cluster1_port = serverLoc.getPortNumberCluster1();
                            clientDeviceParms[11] = Integer.toString(serverLoc.getPortNumberCluster1());
                        }
                        if (clientDeviceParms[8] == null) {
                            clientDeviceParms[8] = serverLoc.getUsernameCluster0();
                        }
                        if (clientDeviceParms[12] == null) {
                            clientDeviceParms[12] = serverLoc.getUsernameCluster1();
                        }
                        if (clientDeviceParms[9] == null) {
                            try {
                                clientDeviceParms[9] = sch.decrypt(serverLoc.getPasswordCluster0());
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1302E",
                                        new String[0] ), ex);
                            }
                        }
                        if (clientDeviceParms[13] == null) {
                            try {
                                clientDeviceParms[13] = sch.decrypt(serverLoc.getPasswordCluster1());
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1302E",
                                        new String[0] ), ex);
                            }
                        }
                        HardwareManager.ConnectionTestWrapper wrapper = testConnectionSettings(
                                clientDeviceParms[0], clientDeviceParms[6],                       
                                cluster0_port,        clientDeviceParms[8],                       
                                clientDeviceParms[9], clientDeviceParms[10],                      
                                cluster1_port,        clientDeviceParms[12],                      
                                clientDeviceParms[13]);
                        ServerMappingResult result2 = wrapper.getServerMappingResult();
                        if (!result2.getMsgKey().equals("IWNH1000I")) {
                            throw new UpdateHWMappingException(result2);
                        }
                        else {
                            // [2] is set only by the device-name search above. In that case the
                            // mapping row is moved to the requested location before the new
                            // settings are stored.
                            if (clientDeviceParms[2] != null) {
                                /*
                                 * We're updating the server mapping entry.
                                 */
                                HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updating server location" +
                                        " for server: oldServerLoc=" + oldServerLoc.getServerLocation() +
                                        ", newLocation=" + clientDeviceParms[2]);
                                serverLoc = oldServerLoc.clone();
                                serverLoc.setServerLocation(clientDeviceParms[2]);
                                serverLoc.setHostnameCluster0(        clientDeviceParms[6]);
                                serverLoc.setHostnameCluster1(        clientDeviceParms[10]);
                                if (!ServerMappingHelper.createServerLocation(db, serverLoc)) {
                                    try {
                                        db.rollback();
                                    }
                                    catch (Exception ex) {
                                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_createHWM",
                                                ex);
                                    }
                                    ServerMappingResult theResult = new ServerMappingResult("IWNH1202E",
                                            new String[] { clientDeviceParms[2] } );
                                    throw new UpdateHWMappingException(theResult);
                                }
                                else if (!ServerMappingHelper.removeServerLocation(db, oldServerLoc.getServerLocation())) {
                                    try {
                                        db.rollback();
                                    }
                                    catch (Exception ex) {
                                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_removeHWM",
                                                ex);
                                    }
                                    HWLog.log.trace(this, "updateHardwareMapping(String[])", "Failed to remove the " +
                                            "server mapping for the location " + oldServerLoc.getServerLocation());
                                }
                            }
                            String encPassword_0;
                            String encPassword_1;
                            try {
                                // encrypt new password
                                encPassword_0 = sch.encrypt(clientDeviceParms[9]);
                                // Each cluster keeps its own password in the API case, unlike the
                                // HMC case.
                                encPassword_1 = sch.encrypt(clientDeviceParms[13]);
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                            serverLoc.setPortNumberCluster0(cluster0_port);
                            serverLoc.setPortNumberCluster1(cluster1_port);
                            serverLoc.setUsernameCluster0(clientDeviceParms[8]);
                            serverLoc.setUsernameCluster1(clientDeviceParms[12]);
                            serverLoc.setPasswordCluster0(encPassword_0);
                            serverLoc.setPasswordCluster1(encPassword_1);
                        }
                    }
                    else
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is currently " +
                                "connected: serverLoc=" + clientDeviceParms[0]);
                        try {
                        	// All slots are reloaded from the stored mapping first. Passed-in
                        	// values replace them only where they are non-null, and the connection
                        	// is tested only when something differs.
                        	clientDeviceParms[1] = "API";
                        	clientDeviceParms[0] = serverLoc.getServerLocation();
                            clientDeviceParms[6] = serverLoc.getHostnameCluster0();
                            clientDeviceParms[7] = Integer.toString(serverLoc.getPortNumberCluster0());
                            clientDeviceParms[8] = serverLoc.getUsernameCluster0();
                            clientDeviceParms[9] = sch.decrypt(serverLoc.getPasswordCluster0());
                            clientDeviceParms[10] = serverLoc.getHostnameCluster1();
                            clientDeviceParms[11] = Integer.toString(serverLoc.getPortNumberCluster1());
                            clientDeviceParms[12] = serverLoc.getUsernameCluster1();
                            clientDeviceParms[13] = sch.decrypt(serverLoc.getPasswordCluster1());
                        }
                        catch (SchryptionException ex) {
                            throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",    new String[0] ),
                                    ex);
                        }
                        String password0 = deviceParms[3];
                        String clientPassword0 = clientDeviceParms[9];
                        String password1 = deviceParms[7];
                        String clientPassword1 = clientDeviceParms[13];
                        String username0 = deviceParms[2];
                        String clientUsername0 = clientDeviceParms[8];
                        String username1 = deviceParms[6];
                        String clientUsername1 = clientDeviceParms[12];                    
                        if (areStringsDifferent(password0, clientPassword0)                    
                            || areStringsDifferent(password1, clientPassword1)                 
                            || areStringsDifferent(username0, clientUsername0)                 
                            || areStringsDifferent(username1, clientUsername1))                 
                        {
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updated usernames or " +
                                    "passwords are different; will test new passwords: serverLoc=" + clientDeviceParms[0]);
                            // Username or password has been changed; test connection and update serverLoc info
                            // with the passed-in values where given.
                            if (password0 != null) {
                                clientDeviceParms[9] = password0;    // This is the decrypted password
                            }                                   
                            if (password1 != null) {                
                                clientDeviceParms[13] = password1;   // This is the decrypted password
                            }                                   
                            if (username0 != null) {                
                                clientDeviceParms[8] = username0;
                            }                                   
                            if (username1 != null) {                
                                clientDeviceParms[12] = username1;
                            }
                            HardwareManager.ConnectionTestWrapper wrapper = testConnectionSettings(
                                    clientDeviceParms[0], clientDeviceParms[6],                       
                                    cluster0_port,        clientDeviceParms[8],                       
                                    clientDeviceParms[9], clientDeviceParms[10],                      
                                    cluster1_port,        clientDeviceParms[12],                      
                                    clientDeviceParms[13]);
                            ServerMappingResult result2 = wrapper.getServerMappingResult();
                            if (!result2.getMsgKey().equals("IWNH1000I")) {
                                throw new UpdateHWMappingException(result2);
                            }
                            try {
                                // In this connected path, only the two passwords are written back
                                // to serverLoc.
                                serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[9]));
                                serverLoc.setPasswordCluster1(sch.encrypt(clientDeviceParms[13]));
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                        }
                    }
                }
                
                // The site location id is passed on to the hardware layer in slot [14].
                clientDeviceParms[14] = Integer.toString(serverLoc.getSiteLocationID());
                // The mapping row is saved before the hardware layer is updated. If the save
                // fails, the transaction is rolled back and the request fails with IWNH1205E.
                if (!ServerMappingHelper.updateServerLocation(db, serverLoc)) {
                    try {
                        db.rollback();
                    }
                    catch (Exception ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_update", ex);
                    }
                    ServerMappingResult theResult = new ServerMappingResult("IWNH1205E",
                                                                    new String[] { clientDeviceParms[0] } );
                    throw new UpdateHWMappingException(theResult);
                }
  
                ServerMappingResult theResult = null;
                // Type 8 mappings are updated with a single hardware-layer call. Type 5 mappings
                // go through the ESSNI configuration and every ESS found under the old HMC
                // connection.
                if (serverLoc.getServerType() == 8) {
                    try {
                        theResult = essHwLayer.updateHardwareMapping(clientDeviceParms[0], clientDeviceParms);
                    }
                    catch (Throwable ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[])", ex);
                        theResult = new ServerMappingResult("IWNH1215E", new String[0] );
                    }
                }
                else if (serverLoc.getServerType() == 5){
                    // This collects every ESS mapping whose location starts with the old HMC
                    // connection location; the ESS name is left empty so that all of them match.
                    List<ESSServerMapping> essMappings = ServerMappingHelper
                            .getAllESSServerMappingsLike(ESSNIClient.buildServerLocation(
                                    ESSNIClient.buildConnectionLocation(
                                            oldServerLoc.getHostnameCluster0(),
                                            oldServerLoc.getHostnameCluster1()), "")
                    );
                    // A non-null [12] means the HMC connection is moving. A new ESSNI config is
                    // registered, dual when a secondary host [9] is given. Before that, a rollback
                    // is recorded that restores the old config: single when the old mapping had no
                    // cluster 1 host, dual otherwise.
                    if (clientDeviceParms[12] != null) {
                        if (clientDeviceParms[9] != null) {
                            try {
                                if (oldServerLoc.getHostnameCluster1() == null) {
                                    rollbacks.add(new ESSNIClientSingleHMCRollback(oldServerLoc.getHostnameCluster0(),
                                                                                   oldServerLoc.getHostnameCluster1(),
                                                                                   oldServerLoc.getUsernameCluster0(),
                                                                                   sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                else {
                                    rollbacks.add(new ESSNIClientDualHMCRollback(oldServerLoc.getHostnameCluster0(),
                                            oldServerLoc.getHostnameCluster1(),
                                            oldServerLoc.getUsernameCluster0(),
                                            sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                clientDeviceParms[12] = ESSNIClient.addEssniDualConfig(clientDeviceParms[6], 
                                                                                       clientDeviceParms[9],
                                                                                       clientDeviceParms[7],
                                                                                       clientDeviceParms[8],
                                                                                       1);
                            }
                            catch (IllegalArgumentException ex) {
                                // An invalid argument rolls back the database and ends the request
                                // with IWNH1210E, carrying the exception message. The recorded
                                // ESSNI rollback then runs in the catch block.
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex2) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_update:addEssniDualConfig",
                                                        ex2);
                                }
                                theResult = new ServerMappingResult("IWNH1210E", new String[] { ex.getMessage() });
                                throw new UpdateHWMappingException(theResult);
                            }
                            catch (UnknownHostException ex) {
                                String hosts = ESSNIClient.buildConnectionLocation(
                                        clientDeviceParms[6], clientDeviceParms[9]);
                                theResult = new ServerMappingResult("IWNH1650E", new String[] { hosts, "4" });
                            }
                        }
                        else {
                            try {
                                if (oldServerLoc.getHostnameCluster1() == null) {
                                    rollbacks.add(new ESSNIClientSingleHMCRollback(oldServerLoc.getHostnameCluster0(),
                                                                                   oldServerLoc.getHostnameCluster1(),
                                                                                   oldServerLoc.getUsernameCluster0(),
                                                                                   sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                else {
                                    rollbacks.add(new ESSNIClientDualHMCRollback(oldServerLoc.getHostnameCluster0(),
                                            oldServerLoc.getHostnameCluster1(),
                                            oldServerLoc.getUsernameCluster0(),
                                            sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                clientDeviceParms[12] = ESSNIClient.addEssniSingleConfig(clientDeviceParms[6], 
                                                                                         clientDeviceParms[7],
                                                                                         clientDeviceParms[8],
                                                                                         1);
                            }
                            catch (IllegalArgumentException ex) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex2) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_update:addEssniSingleConfig",
                                                        ex2);
                                }
                                theResult = new ServerMappingResult("IWNH1210E", new String[] { ex.getMessage() });
                                throw new UpdateHWMappingException(theResult);
                            }
                            catch (UnknownHostException ex) {
                                String hosts = ESSNIClient.buildConnectionLocation(
                                        clientDeviceParms[6], null);
                                theResult = new ServerMappingResult("IWNH1650E", new String[] { hosts, "4" });
                            }
                        }
                    }
                    else {
                        // When the HMC location is not moving, only the credentials of the
                        // existing ESSNI config are updated. If that fails, the request fails with
                        // IWNH1651E.
                        String connectionLocation = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(),
                                                                                        serverLoc.getHostnameCluster1());
                        if (!ESSNIClient.updateEssniConfig(connectionLocation,
                                                    clientDeviceParms[7],
                                                    clientDeviceParms[8])) {
                            HWLog.log.warning(this, "updateHardwareMapping(String[])",
                                              "Unable to update the ESSNI config authentication for " + connectionLocation +
                                              "; loc=" + clientDeviceParms[0]);
                            theResult = new ServerMappingResult("IWNH1651E", new String[] { clientDeviceParms[0] });
                            throw new UpdateHWMappingException(theResult);
                        }
                    }
                    // The new connection location is saved here because [12] is rewritten per ESS
                    // inside the loop and restored afterwards.
                    String newHWLocEssniConnLoc = clientDeviceParms[12];
                    int arrLen = essMappings.size();
                    ServerMappingResult[] essResults = new ServerMappingResult[arrLen];
                    boolean wasSuccessful = true;
                    for (int i=0; i<arrLen; ++i) {
                        ESSServerMapping ess = essMappings.get(i);
                        if (clientDeviceParms[12] != null) {
                            // Each ESS gets its own location under the new connection, built from
                            // the connection location and the ESS name.
                            clientDeviceParms[12] = ESSNIClient.buildServerLocation(newHWLocEssniConnLoc, ess.getEssName());
                        }
                        try {
                            essResults[i] = essHwLayer.updateHardwareMapping(ess.getServerLocation(), clientDeviceParms);
                        }
                        catch (Throwable ex) {
                            HWLog.log.exception(this, "updateHardwareMapping(String[]):ESSNI", ex);
                            essResults[i] = new ServerMappingResult("IWNH1215E", new String[0] );
                        }
                        // Every ESS must return IWNH1613I for the update to count as fully
                        // successful. Otherwise the result is IWNH1617W with the per-ESS results
                        // attached.
                        if (!essResults[i].getMsgKey().equals("IWNH1613I")) { 
                            wasSuccessful = false;
                        }
                        HWLog.log.info(this, "updateHardwareMapping(String[])", "Server location " +
                                ess.getServerLocation() + " device " + ess.getEssName() + " result: " + essResults[i].toString());
                    }
                    if (wasSuccessful) {
                        theResult = new ServerMappingResult("IWNH1613I", new String[] { clientDeviceParms[0] });
    
                        // If the ESSNI is using PST, update the PST List, too.
                        ArrayList<String> pstEnabledEss = new ArrayList<String>();
                        String currServerLoc = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(),
                                                                                   serverLoc.getHostnameCluster1());
                        ESSConfig[] essList = ESSNIClient.queryEssList(currServerLoc);
                        for (ESSConfig ess : essList)
                        {
                            if (PSTCopierMgr.isEssPSTEnabled(ess.getEssName()))
                            {
                                pstEnabledEss.add(ESSElementCreator.getEssElementID(ess.getEssName()));
                            }
                        }
    
                        if (pstEnabledEss.size() > 0) 
                        {
                            PSTCopierMgr pstCopierMgr = CSM.getPSTCopierManager();
                            // The PST-enabled storage systems are removed and then added again, so
                            // that the PST copier uses the updated connection for them.
                            pstCopierMgr.removeStorageSystems((Collection) pstEnabledEss);
                            pstCopierMgr.addStorageSystems(pstEnabledEss);
                        }
                    }
                    else {
                        theResult = new ServerMappingResult("IWNH1617W", new String[] { clientDeviceParms[0] },
                                                      essResults);
                    }
                    clientDeviceParms[12] = newHWLocEssniConnLoc;
                    // After a relocation, the old ESSNI config is removed. A failed removal is
                    // only logged. A successful one marks serverLoc for a planned disconnect.
                    if (clientDeviceParms[12] != null) {
                        String connectionLocation = ESSNIClient.buildConnectionLocation(oldServerLoc.getHostnameCluster0(),
                                                                                        oldServerLoc.getHostnameCluster1());
                        if (!ESSNIClient.removeEssniConfig(connectionLocation)) {
                            HWLog
                                    .log
                                    .error(
                                           this,
                                           "updateHardwareMapping(String[])",
                                           "Unable to remove the ESSNI config for "
                                                    + connectionLocation
                                                    + " with the new server location of "
                                                    + clientDeviceParms[12] + "; loc=" + clientDeviceParms[0]);
                        }
                        else {
                            setPlannedDisconnect(serverLoc);
                        }
                    }
                }
                else {
                    HWLog.log.error(this, "updateHardwareMapping(String[])", "Server location is not a valid supported type: loc=" +
                            clientDeviceParms[0] + ", type=" + serverLoc.getServerType());
                    theResult = new ServerMappingResult("IWNH1215E", new String[] { } );
                }
                
                // Both full success (IWNH1613I) and partial success (IWNH1617W) commit the mapping
                // changes. Every other result rolls them back.
                if (theResult.getMsgKey().equals("IWNH1613I") || theResult.getMsgKey().equals("IWNH1617W")) {
                    boolean wasSuccessful = false;
                    try {
                        db.commit();
                        wasSuccessful = true;
                    }
                    catch (Exception ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[]):commit", ex);
                        // If the commit fails, the result is replaced with IWNH1007E and the
                        // transaction is rolled back.
                        theResult = new ServerMappingResult("IWNH1007E",
                                new String[] { ex.getMessage() } );
                        try {
                            db.rollback();
                        }
                        catch (Exception ex2) {
                            HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_after_commit", ex2);
                        }
                    }
                    if (wasSuccessful) {
                        // Only a committed update returns the refreshed server configuration.
                        theResult.setServerConfig(buildEssServerConfig(serverLoc, false, new ArrayList<>(),
                                null, false));
                        if(serverLoc.getServerType()==5)
                        {
                            HmcServerConfig hmcServerConfig=(HmcServerConfig)theResult.getServerConfig();
                            int deviceEvent=0;
                            // For an HMC, the device event code follows the two states. Secondary
                            // 13 gives 10 when main is 0, otherwise 9. Both 0 give 11, both
                            // non-zero give 12, and any other mix gives 13.
                            if(hmcServerConfig.getHmcSecondaryState()==13)
                            {
                                if(hmcServerConfig.getHmcMainState()==0)
                                {
                                    deviceEvent=10;
                                }
                                else
                                {
                                    deviceEvent=9;
                                }
                            }
                            else if(hmcServerConfig.getHmcMainState()==0 && hmcServerConfig.getHmcSecondaryState()==0)
                            {
                                deviceEvent=11;
                            }
                            else if(hmcServerConfig.getHmcMainState()!=0 && hmcServerConfig.getHmcSecondaryState()!=0)
                            {
                                deviceEvent=12;
                            }
                            else 
                            {
                                deviceEvent=13;
                            }
                            EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[]{new DeviceBoxEvent(deviceEvent, "HMC", hmcServerConfig.getDeviceName(), hmcServerConfig.getDeviceName(), clientDeviceParms[0])}));
                        }
                    }
                }
                else {
                    try {
                        db.rollback();
                    }
                    catch (Exception ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_error", ex);
                    }
                }
                HWLog.log.exit(this, "updateHardwareMapping(String[])", theResult.toString());
                result = theResult;
            }
            catch (UpdateHWMappingException ume) {
                try {
                    // An aborted update rolls back the database and undoes any ESSNI config
                    // changes recorded so far. The result carried by the exception is then
                    // returned.
                    db.rollback();
                }
                catch (CSMDBException ex) {
                    HWLog.log.exception(this, "updateHardwareMapping", ex);
                }
                ServerMappingResult smr = ume.getServerMappingResult();
                if (ume.getCause() != null) {
                    HWLog.log.exception(this, "updateHardwareMapping", ume.getCause());
                }
                if (isEssniConnnection(serverLoc))
                {
                    if (!rollbacks.isEmpty()) {
                        for (ESSNIClientRollback rollback : rollbacks) {
                            if (!rollback.rollback()) {
                                HWLog.log.error(this, "updateHardwareMapping(String[])",
                                                "Rollback failed:" + rollback.getClass().getName());
                            }
                        }
                    }
                }
                HWLog.log.exit(this, "updateHardwareMapping", smr.toString());
                result = smr;
            }
            catch (Throwable ex) {
                // Any other failure is handled the same way as an aborted update, but the result
                // returned is IWNH1215E.
                try {
                    db.rollback();
                }
                catch (Exception ex2) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):internal_err", ex2);
                }
                HWLog.log.exception(this, "updateHardwareMapping(String[]):Throwable", ex);
                if (isEssniConnnection(serverLoc))
                {
                    if (!rollbacks.isEmpty()) {
                        for (ESSNIClientRollback rollback : rollbacks) {
                            if (!rollback.rollback()) {
                                HWLog.log.error(this, "updateHardwareMapping(String[])",
                                                "Rollback failed:" + rollback.getClass().getName());
                            }
                        }
                    }
                }
                ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0] );
                HWLog.log.exit(this, "updateHardwareMapping(String[])", theResult.toString());
                result = theResult;
            }
            finally {
                try {
                    // The database handler is closed on every path through the update. A failed
                    // close is only logged.
                    db.close();
                }
                catch (Exception ex) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):db.close", ex);
                }
            }
            
            return result;
        }
        catch (Throwable t) {
            // This catches failures during the lookups before the database work, such as a failed
            // clone. They are reported as IWNH1215E.
            HWLog.log.exception(this, "updateHardwareMapping(String[]):Throwable", t);
            ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0] );
            HWLog.log.exit(this, "updateHardwareMapping(String[])", theResult.toString());
            return theResult;
        }
        finally {
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseWriterLock();
        }
    }

    
    /**
     * Type 5 is the same ESSNI type that removeHardwareMapping checks.
     */
    private boolean isEssniConnnection(ServerLocationMapping serverLoc) {
    	return (serverLoc.getServerType() == 5); // 5 = ESSNI connection
    }
    
    /**
     * Marks a planned disconnect on every ESSNI-type ESS client behind each storage system whose
     * mapping matches this connection location. Clients of other types are left alone.
     */
    private void setPlannedDisconnect(ServerLocationMapping serverLoc) {
      	String newLocation = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1());
    	List<ESSServerMapping> l = ServerMappingHelper.getAllESSServerMappingsLike("ESSNI:" + newLocation);
    	for (ESSServerMapping esm:l) {
    		String name = esm.getEssName();
    		List<HardwareClient> hwClients = essHwLayer.getHardwareClients(new DeviceServerMapping(new String[] {esm.getServerLocation()},name));
    		for(HardwareClient hwc:hwClients) {
    			if(hwc instanceof ESSHardwareClient) {
    				ESSHardwareClient ehc = (ESSHardwareClient)hwc;
    					if (ehc.isESSNIType()) {
    						ehc.setPlannedDisconnect();
    					}
    			}
    		}
    	}
    }
    /**
     * A null first string always counts as not different, even when the second string is not null.
     */
    private boolean areStringsDifferent(String string1, String string2)
	{
		if(string1 == null) return false;
		else return !string1.equals(string2);
	}

    public ServerMappingResult removeHardwareMapping(String serverLocation) { 
    	HWLog.log.entry(this, "removeHardwareMapping(String)", "Entering with serverLocation=" + serverLocation);
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        if(serverLocation == null) return new ServerMappingResult("IWNH1210E", new String[]{"serverLocation"}); //parameter was not supplied
        
        // The lookup uses the trimmed value, so surrounding whitespace does not matter; null is
        // rejected first because trim would throw.
        serverLocation = serverLocation.trim();
        
        // The lock is taken before the try so the finally below releases it only once it is held.
        // Every return path after this point passes through that finally.
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainWriterLock();    //lock the server location globally for this operation
        try
        {
            ECDBCmdHandler db = new ECDBCmdHandler();
            try
            {
                // Failures to set up the transaction are only logged; the removal goes on either
                // way.
                try { db.setAutoCommit(false); } 
                catch(Exception ex) 
                {
                    HWLog.log.exception(this, "removeHardwareMapping(String):setAutoCommit", ex);
                }
                try { db.setTransactionIsolation(1); } 
                catch(Exception ex) 
                {
                    HWLog.log.exception(this, "removeHardwareMapping(String):setTransactionIsolation", ex);
                }

				ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(serverLocation);
                // A missing location is a warning and not an error, since nothing has changed. The
                // db is still closed and the lock released on the way out.
                if(serverLoc == null)  //nothing to remove, the search argument does not exist
                {
                	ServerMappingResult theResult = new ServerMappingResult("IWNH1199W", new String[]{serverLocation});
                	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
                    return theResult;
                }
                
                ServerMappingResult theResult = null;
                if (serverLoc.getServerType() == 8) { // 8 = FCCW connection
                    try { theResult = essHwLayer.removeHardwareMapping(serverLocation); } 
                    catch (Throwable ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):FCCW", ex);
                        theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                    }                
                } else if (serverLoc.getServerType() == 5) { // 5 = ESSNI connection
                    // need to remove multiple ESS storage systems and then delete location                
                    List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(ESSNIClient.buildServerLocation(
                    		ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1()), ""));
                    PSTCopierMgr pstCopierMgr = CSM.getPSTCopierManager();
                    // This runs before the per-device removals, and the rollbacks below act only
                    // on db, not on this step.
                    pstCopierMgr.removeStorageSystems(essMappings);  // First remove from PST
                    
                    int arrLen = essMappings.size();
                    ServerMappingResult[] essResults = new ServerMappingResult[arrLen];
                    boolean wasSuccessful = true;
                    for (int i=0; i < arrLen; i++) {
                    	ESSServerMapping ess = essMappings.get(i);
                        try { essResults[i] = essHwLayer.removeHardwareMapping(ess.getServerLocation()); } 
                        catch (Throwable ex) 
                        {
                        	HWLog.log.exception(this, "removeHardwareMapping(String):ESSNI", ex);
                        	essResults[i] = new ServerMappingResult("IWNH1215E", new String[0]);
                        }
                        // Only IWNH1614I counts as success; any other key fails the whole
                        // location, and the per-device results are returned with IWNH1616E so each
                        // failure can be seen.
                        if (!essResults[i].getMsgKey().equals("IWNH1614I")) wasSuccessful = false;
                        HWLog.log.info(this, "removeHardwareMapping(String)", "Server location " + serverLocation + 
    	    					" device " + ess.getEssName() + " result: " + essResults[i].toString());                        
				    }                    
                    if (wasSuccessful) theResult = new ServerMappingResult("IWNH1614I", new String[]{serverLocation});
                    else theResult = new ServerMappingResult("IWNH1616E", new String[]{serverLocation}, essResults);           
                } else {
                	HWLog.log.error(this, "removeHardwareMapping(String)", "Server location is not a valid supported type: loc=" + serverLocation + ", type=" + serverLoc.getServerType());
                    theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                }
                
                // Any result other than IWNH1614I rolls back whatever was written through db
                // during this call.
                if(!theResult.getMsgKey().equals("IWNH1614I"))
                {
                    //something went wrong removing the map, so undo the changes
                    try { db.rollback(); } 
                    catch (Exception ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):rollback_error", ex);
                    }  
                }
                else if(ServerMappingHelper.removeServerLocation(db, serverLoc.getServerLocation()))
                {
                    try { db.commit(); } 
                    catch (Exception ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):commit", ex);
                        // A failed commit replaces the success result, so the ESSNI cleanup below
                        // is skipped.
                        theResult = new ServerMappingResult("IWNH1007E", new String[]{ex.getMessage()});
                        try { db.rollback(); } 
                        catch (Exception ex2) 
                        {
                        	HWLog.log.exception(this, "removeHardwareMapping(String):rollback_after_commit", ex2);
                        }  
                    }
                }
                else 
                {
                    try { db.rollback(); } 
                    catch (Exception ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):rollback_update", ex);
                    }  
                    theResult = new ServerMappingResult("IWNH1203E", new String[]{serverLocation}); //server location does not exist
                }
                // The ESSNI connection configuration is removed only after the commit succeeded,
                // since a failed commit has already changed the result key; a failure here is only
                // logged and the result stays a success.
                if ((serverLoc.getServerType() == 5) && theResult.getMsgKey().equals("IWNH1614I")) {
                	if (!ESSNIClient.removeEssniConfig(
                			ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1())))
                		HWLog.log.warning(this, "removeHardwareMapping(String):commit", "Failed to stop the HMC ESSNI connection for " +
                				ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1()));
                }
            	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
                return theResult;
            }
            catch(Throwable ex)
            {
                try { db.rollback(); } 
                catch (Exception ex2) 
                {
                	HWLog.log.exception(this, "removeHardwareMapping(String):internal_err", ex2);
                }  
                HWLog.log.exception(this, "removeHardwareMapping(String):Throwable", ex);
                ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
            	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
                return theResult;
            }
            finally
            {
                try { db.close(); } 
                catch (Exception ex) 
                {
                	HWLog.log.exception(this, "removeHardwareMapping(String):db.close", ex);
                }  
            }
        }
        catch(Throwable t)
        {
        	HWLog.log.exception(this, "removeHardwareMapping(String):Throwable", t);
        	ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
        	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
        	return theResult;
        }
        finally
        {
        	IESSHardwareLayer.LOCK_ESS_LOCATION.releaseWriterLock(); 
        }
    }
    
    @Override
    protected final SiteLocationHelper getSiteLocationHelper()
    {
        return new ServerMappingHelper();
    }

    /**
     * Test an ESS with integer port numbers
     * @return a result holding one connection code per ESS cluster
     */
    public final ServerMappingResult testHardwareMapping(String[] deviceParms)
    {
        if(deviceParms == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms"}); //parameter was not supplied
        // Exactly eight entries, none of them null. Entries 1 and 5 must parse as ints and are
        // passed on as the cluster 0 and cluster 1 ports; the others are passed on as strings.
        if(deviceParms.length != 8) return new ServerMappingResult("IWNH1213E", new String[]{Integer.toString(deviceParms.length), "deviceParms", Integer.toString(8)}); //invalid number of array elements
        if(deviceParms[0] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[0]"}); //parameter was not supplied
        if(deviceParms[1] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[1]"}); //parameter was not supplied
        if(deviceParms[2] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[2]"}); //parameter was not supplied
        if(deviceParms[3] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[3]"}); //parameter was not supplied
        if(deviceParms[4] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[4]"}); //parameter was not supplied
        if(deviceParms[5] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[5]"}); //parameter was not supplied
        if(deviceParms[6] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[6]"}); //parameter was not supplied
        if(deviceParms[7] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[7]"}); //parameter was not supplied
        
        int portCluster0;
        try
        {
            // Only the format is checked here; the value is passed on as parsed.
            portCluster0 = Integer.parseInt(deviceParms[1]);
        }
        catch(NumberFormatException ex)
        {
            return new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[1]"});
        }
        
        int portCluster1;
        try
        {
            portCluster1 = Integer.parseInt(deviceParms[5]);
        }
        catch(NumberFormatException ex)
        {
            return new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[5]"});
        }
        
        ESSAPIClient.TestConnectionResult testResult;
        try
        {
            testResult = ESSAPIClient.testConnectionSettings(deviceParms[0], portCluster0, deviceParms[2], deviceParms[3], deviceParms[4], portCluster1, deviceParms[6], deviceParms[7]);
        }
        catch(ClientCreationException ex)
        {
            // Only this exact message gives IWNH1221E, so a change to its wording turns it into
            // the generic IWNH1214E below.
            if("ZOS CCW Pipe is disabled due to an unsatisfied link error.  The path to libANTKCCWP.so is incorrect.".equals(ex.getMessage()))
            {
                return new ServerMappingResult("IWNH1221E", new String[]{deviceParms[0]+":"+deviceParms[4]});
            }
            else
            {
                return new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[]"});
            }
        }
        
        // Entry 0 holds the converted state of cluster 0 and entry 1 that of cluster 1.
        int[] connectionCodes = new int[2];
        connectionCodes[0] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(0));
        connectionCodes[1] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(1));
        
        return new ServerMappingResult(connectionCodes);
    }
    
    public ESSDetailsResult queryEssDetails(String essName) 
    {
        // A name made only of spaces counts as missing.
        if( (essName == null) || (essName.trim().length() == 0)) return new ESSDetailsResult("IWNH1210E", new String[]{"essName"}); //parameter was not supplied
        
        Collection<ESSServerMapping> serverLocations = getLocationFromESSName(essName); 
        
        ESSInformation essInfo = new ESSInformation(essName);
        ESSDetailsResult theResult = new ESSDetailsResult(essInfo);
        theResult.setMsgKey("IWNH1615I");
        theResult.setInserts(new String[]{essName});
        
        boolean containedEss = false;
        // The first location with a usable five-element detail array wins. Null entries and arrays
        // of the wrong size are skipped, so IWNH1204E is returned when no location has usable
        // details, even if locations exist.
        Iterator<ESSServerMapping> iterator = serverLocations.iterator();
		while (iterator.hasNext())
		{
			ESSServerMapping loc = iterator.next(); 
			if(loc == null) continue; //ignore 
			
			String[] essDetails = loc.getEssInformation();
			if(essDetails == null) continue; //ignore
			if(essDetails.length != 5) // ensure our code is up to date
			{
			    HWLog.log.trace(this, "queryEssDetails(String)", 
			            "ESS " + essName + " contained an incorrect array format in the DB; size was " + essDetails.length + ", expected size is " + 5);
			    continue;
			}
			
			containedEss = true;          
			//order: MODEL, CODE, IP_ADDR, DNS_ENTRY, ESS_WWN
			essInfo.setEssModel(essDetails[0]);
			essInfo.setCodeLevel(essDetails[1]);
			essInfo.setIpAddress(essDetails[2]);
			essInfo.setDnsName(essDetails[3]);
			essInfo.setEssWWN(essDetails[4]);
			
			break; 
		}
        
        if(!containedEss)
        {
            HWLog.log.trace(this, "queryEssDetails(String)", "ESS " + essName + " was not found in the ESS hardware layer DB");
            return new ESSDetailsResult("IWNH1204E", new String[]{essName});  //ESS is not found
        }

        return theResult;
    }

    
    /**
     * Compares two dot separated code levels component by component.
     * @return +1 if firstCodeLevel > secondCodeLevel, 0 if they are equal, -1 if firstCodeLevel < secondCodeLevel
     */
    public int codeLevelCompare(String firstCodeLevel, String secondCodeLevel)
    {
    	HWLog.log.entry(this, "codeLevelCompare", "Compare " + firstCodeLevel + " to " + secondCodeLevel);
    	// Neither argument may be null: a null first level throws here, and a null second level
    	// throws at its split.
    	if(firstCodeLevel.equals(secondCodeLevel)) return 0;

    	//They are not the same, check greater/lesser
    	String[] firstCodeLevelComponents = firstCodeLevel.split("[.]");
    	String[] secondCodeLevelComponents = secondCodeLevel.split("[.]");
    	
    	int length = firstCodeLevelComponents.length;
    	if(firstCodeLevelComponents.length < secondCodeLevelComponents.length) length = secondCodeLevelComponents.length;
    	
    	// The shorter level is padded with zeros, and a part that is not a number or overflows an
    	// int counts as 0. For example "5.1" vs "5.1.0" gives 0, "5.10" vs "5.9" gives 1 because
    	// parts compare as numbers, and "5.99999999999" vs "5.0" gives 0.
    	for(int i=0; i<length; i++)
    	{
    		int first = 0;
    		try { first = Integer.valueOf(firstCodeLevelComponents[i]); } 
    		catch(Exception ex) { first = 0; } //invalid or missing number
    		
    		int second = 0;
    		try { second = Integer.valueOf(secondCodeLevelComponents[i]); } 
    		catch(Exception ex) { second = 0; } //invalid or missing number
    		
    		if(first > second) return 1;
    		if(first < second) return -1;
    	}
    	return 0;
    }

	@Override
	public GenericPathStateResult queryAllGenericPaths()
	{
    	// Any failure is logged and reported as IWNH1215E.
    	try { return essHwLayer.queryAllGenericPaths(); } 
    	catch (Throwable ex) { HWLog.log.exception(this, "queryAllGenericPaths()", ex); }
    	return new GenericPathStateResult("IWNH1215E", new String[0]);
	}
	
	@Override
    public final CommandResult manageSession(ManageSessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid)
    {
        if(flags == null) return new CommandResult("IWNH1210E", new String[]{"flags"}); 
        if(essName == null) return new CommandResult("IWNH1210E", new String[]{"essName"}); //essName was not specified in the arguments

        // A name with no known location is reported as IWNH1200E before any hardware call is made.
        String[] serverLocation = findESSLocation(essName);
        if(serverLocation == null) return new CommandResult("IWNH1200E", new String[]{essName}); //essName does not exists
        
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName); 
        
        CommandResult result = null;
        
        // The session, LSS and SSID numbers are not checked here and are passed on as given.
        try { result = essHwLayer.manageSession(serverMapping, flags, sessionNumber, essName, lssNumber, ssid); } 
        catch (Throwable ex) 
        {
            HWLog.log.exception(this, "manageSession()", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }
    
    @Override
    public final CommandResult manageSessionMember(ManageSessionMemberFlags flags, int sessionNumber, String essName, int lssNumber, int ssid, int[] volumeNumbers, String tgtESSName, int tgtLSSNumber, int[] tgtVolumeNumbers)
    {
        if(flags == null) return new CommandResult("IWNH1210E", new String[]{"flags"});
        if(essName == null) return new CommandResult("IWNH1210E", new String[]{"essName"}); //essName was not specified in the arguments
        if(volumeNumbers == null) return new CommandResult("IWNH1210E", new String[]{"volumeNumbers"});
        // An empty array gets its own key, IWNH1212E, distinct from the null case.
        if(volumeNumbers.length == 0) return new CommandResult("IWNH1212E", new String[]{"volumeNumbers"});

        String[] serverLocation = findESSLocation(essName);
        if(serverLocation == null) return new CommandResult("IWNH1200E", new String[]{essName}); //essName does not exists

        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName); 
        
        CommandResult result = null;
        try
        {
            // The target name and arrays are not checked here and are passed on as given, null
            // included.
            result = essHwLayer.manageSessionMember(serverMapping, flags, sessionNumber, essName, lssNumber, ssid, volumeNumbers, tgtESSName, tgtLSSNumber, tgtVolumeNumbers);
        }
        catch(Throwable ex)
        {
            HWLog.log.exception(this, "manageSessionMember()", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }


	public final CommandResult manageAsyncPPRC(ManageAsyncPPRCFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID, AsyncPPRCControlPaths controlPath,
			int consistencyGroupInterval, int maxXDCCoordinationTime, int maxConsistencyGroupDrain) {

		// Arguments are checked in a fixed order (flags, masterESS, controlPath), and only the
		// first null one is reported in IWNH1210E.
		if (flags == null) {
			return new CommandResult("IWNH1210E", new String[] { "flags" });
		} else if (masterESS == null) {
			return new CommandResult("IWNH1210E", new String[] { "masterESS" });
		} else if (controlPath == null) {
			return new CommandResult("IWNH1210E", new String[] { "controlPath" });
		}

		// range checks only apply to command 1
		if (flags.getCommand() == 1) {
			if (consistencyGroupInterval < 0 || consistencyGroupInterval > 65535) {
				return new CommandResult("IWNH1440E", new String[] { Integer.toString(consistencyGroupInterval), Integer.toString(0),
						Integer.toString(65535) });
			}
			if (maxXDCCoordinationTime < 0 || maxXDCCoordinationTime > 65535) {
				return new CommandResult("IWNH1441E", new String[] { Integer.toString(maxXDCCoordinationTime), Integer.toString(0),
						Integer.toString(65535) });
			}
			if (maxConsistencyGroupDrain < 0 || maxConsistencyGroupDrain > 65535) {
				return new CommandResult("IWNH1442E", new String[] { Integer.toString(maxConsistencyGroupDrain), Integer.toString(0),
						Integer.toString(65535) });
			}
		}

		// A null location means no server mapping is known for this storage system. The command is
		// not sent and IWNH1200E names the system.
		String[] serverLocation = findESSLocation(masterESS);

		if (serverLocation == null) {
			return new CommandResult("IWNH1200E", new String[] { masterESS });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, masterESS);

		CommandResult result = null;

		try {
			result = essHwLayer.manageAsyncPPRC(serverMapping, flags, sessionNumber, masterESS, masterLSS, masterSSID, controlPath, consistencyGroupInterval, maxXDCCoordinationTime, maxConsistencyGroupDrain);
			return result;
		} catch (Throwable ex) {
			// Any Throwable from the hardware layer is logged here and turned into the generic
			// IWNH1215E result, so callers get a result object instead of an exception.
			HWLog.log.exception(this, "manageAsyncPPRC()", ex);
		}
		return new CommandResult("IWNH1215E", new String[] {});
	}

	@Override
	public final QueryCSBitmapsResult queryCSBitmaps(int[] options, String essName, int lssNumber, int ssid, int volIDs[], int bitmapType) {

		if (essName == null) {
			return new QueryCSBitmapsResult("IWNH1210E", new String[] { "essName" });
		}
		QueryCSBitmapsResult result = null;

		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null) {
			return new QueryCSBitmapsResult("IWNH1200E", new String[] { essName });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		try {
			result = essHwLayer.queryCSBitmaps(serverMapping, options, essName, lssNumber, ssid, volIDs, getCSBitmapQueryOptions(bitmapType));
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryCSBitmaps()", ex);
		}
		return new QueryCSBitmapsResult("IWNH1215E", new String[] {});
	}

	/**
	 * Form for one volume plus a companion volume. The companion ESS name is passed through
	 * without a null check; only essName is checked.
	 */
	public final QueryCSBitmapsResult queryCSBitmaps(int[] options, String essName, int lssNumber, int ssid, int volID, int bitmapType, int companionVolID, int companionLSS,
			String companionESSName) {

		if (essName == null) {
			return new QueryCSBitmapsResult("IWNH1210E", new String[] { "essName" });
		}

		QueryCSBitmapsResult result = null;

		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null) {
			return new QueryCSBitmapsResult("IWNH1200E", new String[] { essName });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		try {
			result = essHwLayer.queryCSBitmaps(serverMapping, options, essName, lssNumber, ssid, volID, getCSBitmapQueryOptions(bitmapType), companionVolID, companionLSS,
					companionESSName);
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryCSBitmaps()", ex);
		}
		return new QueryCSBitmapsResult("IWNH1215E", new String[] {});
	}

	// maps the numeric bitmap type to the query option; unknown types fall back to PPRC out-of-sync
	private ReadCSBitmapQueryOptions getCSBitmapQueryOptions(int bitmapType) {
		switch (bitmapType) {
			case 5:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_CHANGE_RECORDING_N;
			case 6:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_CHANGE_RECORDING_N_1;
			case 7:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_FLASHCOPY_TARGET;
			case 8:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_MULTI_TARGET_OOS;
			case 2:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_PPRC_OOS;
			case 9:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_SPACE_RELEASE;
			case 10:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_WRITE_MONITOR;
			case 1:
				return ReadCSBitmapQueryOptions.BITMAP_TYPE_XRC;
		}
		// Types 2 and any unmapped value both end here. Removing case 2 would not change
		// behaviour, but adding a case for a new type would.
		return ReadCSBitmapQueryOptions.BITMAP_TYPE_PPRC_OOS;
	}

	@Override
	public final QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "essName" });
		}

		QueryXDCSessionsAndDevicesResult result = null;
		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCSessionsAndDevicesResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCSessionsAndDevices(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
				// The retry manager decides from this result whether another attempt is needed.
				// After the sleep the attempt counter moves on. finish() is what ends the loop
				// after a result that needs no retry.
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				// An exception on any attempt ends the call with IWNH1215E; only results the retry
				// manager flags are retried, never exceptions.
				HWLog.log.exception(this, "queryXDCSessionsAndDevices()", ex);
				return new QueryXDCSessionsAndDevicesResult("IWNH1215E", new String[] {});
			}
		}

		// Returns the last result taken from the hardware layer, which may be the one that still
		// asked for a retry.
		return result;
	}

	/**
	 * Multi-LSS form. lssNumber[i] is paired with ssid[i], so both arrays must be non-null,
	 * lssNumber must be non-empty (IWNH1212E), and the lengths must match (IWNH1211E).
	 */
	public final QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, String essName, int[] lssNumber, int ssid[]) {

		if (flags == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "essName" });
		} else if (lssNumber == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "lssNumber" });
		} else if (ssid == null) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1210E", new String[] { "ssid" });
		}

		else if (lssNumber.length == 0) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1212E", new String[] { "lssNumber" });
		} else if (lssNumber.length != ssid.length) {
			return new QueryXDCSessionsAndDevicesResult("IWNH1211E", new String[] { "lssNumber", "ssid" });
		}

		QueryXDCSessionsAndDevicesResult result = null;
		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCSessionsAndDevicesResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCSessionsAndDevices(serverMapping, flags, essName, lssNumber, ssid);
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				// The "[]" suffix in the log name tells this array form apart from the single-LSS
				// form in the log.
				HWLog.log.exception(this, "queryXDCSessionsAndDevices()[]", ex);
				return new QueryXDCSessionsAndDevicesResult("IWNH1215E", new String[] {});
			}
		}
		return result;
	}

	/**
	 * Same 3-attempt retry pattern as queryXDCSessionsAndDevices. Exceptions are not retried.
	 */
	public final QueryXDCOutOfSyncStatusResult queryXDCOutOfSyncStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryXDCOutOfSyncStatusResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCOutOfSyncStatusResult("IWNH1210E", new String[] { "essName" });
		}
		QueryXDCOutOfSyncStatusResult result = null;

		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCOutOfSyncStatusResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCOutOfSyncStatus(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				HWLog.log.exception(this, "queryXDCOutOfSyncStatus()", ex);
				return new QueryXDCOutOfSyncStatusResult("IWNH1215E", new String[] {});
			}
		}

		return result;

	}

	/**
	 * Unlike the XDC queries, this one makes a single attempt with no retry manager.
	 */
	public final QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryAsyncPPRCStatusResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryAsyncPPRCStatusResult("IWNH1210E", new String[] { "essName" });
		}

		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null) {
			return new QueryAsyncPPRCStatusResult("IWNH1200E", new String[] { essName });
		}

		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		QueryAsyncPPRCStatusResult result = null;

		try {
			result = essHwLayer.queryAsyncPPRCStatus(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryAsyncPPRCStatus()", ex);
		}
		return new QueryAsyncPPRCStatusResult("IWNH1215E", new String[] {});
	}

	public final QueryXDCIncrementStatusResult queryXDCIncrementStatus(SessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid) {

		if (flags == null) {
			return new QueryXDCIncrementStatusResult("IWNH1210E", new String[] { "flags" });
		} else if (essName == null) {
			return new QueryXDCIncrementStatusResult("IWNH1210E", new String[] { "essName" });
		}

		QueryXDCIncrementStatusResult result = null;
		// the code below is a way to ensure that retries are only performed a certain number of times
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
		while (retryManager.hasNextAttempt()) {

			String[] serverLocation = findESSLocation(essName);

			if (serverLocation == null) {
				return new QueryXDCIncrementStatusResult("IWNH1200E", new String[] { essName });
			}

			DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

			try {
				result = essHwLayer.queryXDCIncrementStatus(serverMapping, flags, sessionNumber, essName, lssNumber, ssid);
				retryManager.processResult(result);
				if (retryManager.isRetryNeeded()) {
					sleepForCommandRetry(retryManager, serverMapping);
					retryManager.nextAttempt();
				} else {
					retryManager.finish();
				}
			} catch (Throwable ex) {
				HWLog.log.exception(this, "queryXDCIncrementStatus()", ex);
				return new QueryXDCIncrementStatusResult("IWNH1215E", new String[] {});
			}
		}

		return result;
	}

	/**
	 * Negative sessionNumber, masterLSS and masterSSID are rejected with the same IWNH1210E code
	 * used for null arguments. No server location is looked up here; the hardware layer gets the
	 * master identifiers directly. Every result, including error results, carries the request's
	 * identifiers.
	 */
	public QueryAsyncMasterStatusResultDetailed queryAsyncMasterStatus(SessionFlags flags, int sessionNumber, String masterESS, int masterLSS, int masterSSID) {
		if (flags == null) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "flags" });
		} else if (sessionNumber < 0) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "sessionNumber" });
		} else if (masterESS == null) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "masterESS" });
		} else if (masterLSS < 0) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "masterLSS" });
		} else if (masterSSID < 0) {
			return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1210E", new String[] { "masterSSID" });
		}

		QueryAsyncMasterStatusResultDetailed result = null;

		try {
			result = essHwLayer.queryAsyncMasterStatus(flags, sessionNumber, masterESS, masterLSS, masterSSID);
			return result;
		} catch (Throwable ex) {
			HWLog.log.exception(this, "queryAsyncMasterStatus()", ex);
		}

		return new QueryAsyncMasterStatusResultDetailed(sessionNumber, masterESS, masterLSS, masterSSID, "IWNH1215E", new String[] {});
	}

	@Override
	public final void addDeviceStatusListener(DeviceStatusListener listener) {
		throw new RuntimeException("addDeviceStatusListener(): This method is not supported on the server side");
	}

	@Override
	public final void removeDeviceStatusListener(DeviceStatusListener listener) {
		throw new RuntimeException("removeDeviceStatusListener(): This method is not supported on the server side");
	}

	public final void addElementStatusListener(ElementStatusListener listener) {
		throw new RuntimeException("addElementStatusListener(): This method is not supported on the server side");
	}

	public final void removeElementStatusListener(ElementStatusListener listener) {
		throw new RuntimeException("removeElementStatusListener(): This method is not supported on the server side");
	}

	public final void addElementCatalogPopulationListener(ElementCatalogPopulationListener listener) {
		throw new RuntimeException("addElementCatalogPopulationListener(): This method is not supported on the server side");
	}

	public final void removeElementCatalogPopulationListener(ElementCatalogPopulationListener listener) {
		throw new RuntimeException("removeElementCatalogPopulationListener(): This method is not supported on the server side");
	}

	/**
	 * The permission check runs before the z/OS connection test, so a caller without permission is
	 * never told whether a z/OS connection exists.
	 */
	public ServerMappingResult getCandidateZOSStorageSystems() {
		final String METHOD_NAME = "getCandidateZOSStorageSystems";

		// TRACE THE BEGINNING OF THIS METHOD
		HWLog.log.entry(this, METHOD_NAME);

		// CHECK PERMISSION TO RUN THE COMMAND
		CSMAccessController.checkPermission(new HardwareMappingPermission());

		// FIRST OF ALL, IF THERE IS NO Z/OS CONNECTION, THEN RETURN NOW
		if (!ZOSUtility.isAnyConnectedTozOS()) {
			HWLog.log.error(this, METHOD_NAME, "UnsupportedOperatingSystem --- This command may only be run on z/OS");
			// IWNH1701E is returned when no z/OS connection is available at all.
			return new ServerMappingResult("IWNH1701E", new String[] {});
		}

		// DO THE UNDERLYING WORK...
		ServerMappingResult result = getZOSCandidates(false);

		// TRACE THE END OF THIS METHOD
		HWLog.log.exit(this, METHOD_NAME, result.getMsgKey());

		// AND RETURN
		return result;
	}

	/**
	 * resultList and uniqueBoxes are created once and handed to every monitor's call, so
	 * candidates from all connected monitors build up in the same collections.
	 */
	protected ServerMappingResult getZOSCandidates(boolean includeAlreadyPresent) {
		final String METHOD_NAME = "getZOSCandidates";

		// DEFINE A LIST OF RESULTS
		List<ServerMappingResult> resultList = new ArrayList<ServerMappingResult>();

		// DEFINE A SET OF CANDIDATE BOX IDS
		Set<String> uniqueBoxes = new HashSet<String>();

		// ITERATE OVER EACH Z/OS CONNECTION MONITOR...
		for (IZOSConnectionMonitor monitor : ZOSConnectionManager.getAll()) {
			// IF THIS MONITOR IS NOT CONNECTED THEN SKIP IT
			if (!monitor.isConnected()) {
				// Disconnected monitors are skipped without error. If none are connected, the
				// method still succeeds with an empty candidate array.
				Log.debug(this, METHOD_NAME, "monitor" + monitor.getID() + "is not connected");
				continue;
			}

			// GET THE CANDIDATES FOR THIS MONITOR
			ServerMappingResult result = getCandidatesForZOSID(includeAlreadyPresent, monitor, resultList, uniqueBoxes);

			// IF THIS DID NOT COMPLETE SUCCESSFULLY, THEN RETURN IMMEDIATELY
			if (!result.isSuccessful()) {
				// The first monitor that fails ends the scan. Its result is returned and the
				// candidates gathered from earlier monitors are dropped.
				return result;
			}
		}

		// AND RETURN SUCCESS
		ServerMappingResult result = new ServerMappingResult("IWNH1700I", new String[0], resultList.toArray(new ServerMappingResult[resultList.size()]));
		return result;
	}


	//Find ESS boxes visible to the given z/OS proxy and add them to the candidate list, if valid
	private ServerMappingResult getCandidatesForZOSID(boolean includeAlreadyPresent, IZOSConnectionMonitor monitor,
			List<ServerMappingResult> resultList, Set<String> uniqueBoxes) {

		final String METHOD_NAME = "getCandidatesForZOSID";

		//now, do the discovery and parse the results
		if (!monitor.isConnected()) {
			Log.debug(this, METHOD_NAME, "monitor" + monitor.getID() + "is not connected");
			// Returns before touching resultList or uniqueBoxes, so the caller's collections stay
			// unchanged.
			return new ServerMappingResult("IWNH1031E", new String[] { monitor.getID().toString() });
		}
		ZOSDiscoveryHelper helper = monitor.getZOSDiscoveryHelper();
		ZOSDiscoveryResult discoveryResult = helper.discover(true);
		List<ServerMappingResult> localResultList = new ArrayList<>();
		if(!discoveryResult.isSuccessful()) {
			HWLog.log.error(this, METHOD_NAME, "Discovery Failed: " + discoveryResult.toString());
			// A discovery that failed with an exception reports IWNH1703E with no inserts.
			// Otherwise IWNH1702E carries the return and reason codes.
			if(discoveryResult.getException() != null) {
				return new ServerMappingResult("IWNH1703E", new String[]{  });
			}
			return new ServerMappingResult("IWNH1702E", new String[]{Integer.toString(discoveryResult.getReturnCode()), Integer.toString(discoveryResult.getReasonCode())});
		} else if(discoveryResult.getHeaders().length == 0) {
			// A successful discovery with no headers is treated as an error, not as an empty
			// candidate list.
			HWLog.log.error(this, METHOD_NAME, "Discovery Returned No Results: " + discoveryResult.toString());
			return new ServerMappingResult("IWNH1704E", new String[]{  });
		}
		// Fetched once, before the loops, for every z/OS location. Each element is matched against
		// the per-connection location built further down.
		List<ESSServerMapping> existingMappings = ServerMappingHelper.getAllESSServerMappingsLike(buildZOSProxyName());
		for(ZOSFDSDHeader header : discoveryResult.getHeaders()) {
			ZOSStorageSystemElement[] elements = header.getStorageSystemElements();
			for(ZOSStorageSystemElement element : elements) {
				try {
					String essName = element.getESSName();
					// Only boxes with a real sequence number are added; an empty one is recorded as a warning
					if(element.getFiveDigitSequenceNumber().equals("")) {
						// The LSS sequence number is used only in the warning text.
						ZOSLSSElement[] lssElement = header.getLSSElementsForStorageSystem(element);
						String lssSequence = "";
						if(lssElement.length > 0 && lssElement[0] != null) {
							lssSequence = lssElement[0].getSequenceNumber();
						}
						HWLog.log.warning(this, METHOD_NAME, "Element with empty sequence.  Sequence number from lss = " + lssSequence);
					} else {
						String boxId = ESSElementCreator.getEssElementID(essName);
						String manufacturer = element.getManufacturer();
						SiteLocation siteLocation = findSiteLocationByBoxId(boxId);

						HWLog.log.debug(this, METHOD_NAME, "ID:" + monitor.getID() +"essName:" + essName + ", manufacturer: " + manufacturer);

						// isValidZOSCandidate passes true, so an already mapped box still counts
						// as a candidate there. addStorageSystemToZOS does its own already-mapped
						// check per connection.
						if(!includeAlreadyPresent) {
							String currentServerLoc = "ZOS" + ":" + monitor.getID().getRepresentation();
							boolean alreadyExists = zosStorageSystemAlreadyExists(existingMappings, essName, currentServerLoc);
							if(alreadyExists) {
								continue;
							}
							
						}
						ZOSEssServerConfig config = new ZOSEssServerConfig(buildZOSServerLocation(boxId), boxId, essName, manufacturer, -1, siteLocation, null);
						// uniqueBoxes may be shared across calls, so a box reported by several
						// headers or proxies is added to resultList once. localResultList holds
						// only boxes new to this call, so a box first seen by an earlier proxy is
						// missing from this call's result.
						if(!uniqueBoxes.contains(config.getDeviceElementID())) {
							uniqueBoxes.add(config.getDeviceElementID());
							ServerMappingResult res = new ServerMappingResult();
							res.setServerConfig(config);
							resultList.add(res);
							localResultList.add(res);
						}
					}
				} catch(UnsupportedEncodingException uee) {
					// A failure on one element is logged and the loop goes on with the next
					// element.
					HWLog.log.exception(this, METHOD_NAME, uee);
				}
			}
		}
		// IWNH1700I can carry an empty array when every element was skipped, duplicated or had an
		// empty sequence number.
		ServerMappingResult result = new ServerMappingResult("IWNH1700I", new String[]{  }, localResultList.toArray(new ServerMappingResult[localResultList.size()]));
		return result;  //everything looks good
	}

    // ZOS ESS hardware mapping related operations

    protected boolean zosStorageSystemAlreadyExists(List<ESSServerMapping> existingMappings,
											String essName, String serverLoc) {
    	final String METHOD = "zosStorageSystemAlreadyExists";
    	// A null name never matches an existing mapping.
    	if(essName == null) {
    		return false;
    	}
    	boolean alreadyExists = false;
		for(ESSServerMapping mapping : existingMappings) {
			Log.debug(this, METHOD, "Current server loc: " + serverLoc +
					"    Discovered box server loc: " + (mapping == null ? null : mapping.getServerLocation()));
			// A match needs an equal ESS name and a server location beginning with serverLoc. Null
			// mappings and null fields are passed over.
			if(mapping != null && mapping.getEssName() != null && mapping.getEssName().equals(essName) && mapping.getServerLocation() != null && mapping.getServerLocation().startsWith(serverLoc)) {
				alreadyExists = true;
				break;
			}
		}
		return alreadyExists;
    }
    /**
     * Builds a Z/OS server location string based on the given box name.
     * For example: ZOS:000000060069
     *
     */
    public static String buildZOSServerLocation(final String boxName) {
        // With c as the device box constant, "M:c:000000060069" gives "ZOS:000000060069". A name
        // without the separator is used whole.
        String essName = boxName;
        // WWID input is in the format Manufacturer:BOX:ID, but we want to parse and retrieve just
        // the ID piece
        String boxString = ":" + ECConstants.deviceBoxConstant() + ":";
        if (essName.contains(boxString)) {
            // String.split treats boxString as a regular expression. Only parts[1] is kept, so
            // text after a second separator is dropped.
            String[] parts = essName.split(boxString);
            if (parts.length > 1) {
                essName = parts[1];
            }
        }
        return "ZOS" + ":" + essName;
    }

    /**
     * Builds a Z/OS proxy name.
     *
     */
    public static String buildZOSProxyName() {
        // Also used as the prefix of the location patterns passed to ServerMappingHelper.
        return "ZOS";
    }

    /**
     * Adds an ESS storage system to every connected z/OS proxy that reports it
     * as a candidate and does not map it yet.
     *
     * @param boxName
     * @return ServerMappingResult
     */
    public ServerMappingResult addStorageSystemToZOS(String boxName) {
        final String METHOD_NAME = "addStorageSystemToZOS";
        HWLog.log.entry(this, METHOD_NAME, "boxName = " + boxName);
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        // avoid this request if there are no valid z/OS connections
        if (!ZOSUtility.isAnyConnectedTozOS()) {
        	HWLog.log.exit(this, METHOD_NAME, "IWNH1705E");
            return new ServerMappingResult("IWNH1705E", new String[] {});
        }

        if(boxName == null) {
        	HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }

        String essName = null;
        try {
        	essName = HWLayerUtils.boxNameToESSName(boxName);
        } catch(IllegalArgumentException iae) {
        	HWLog.log.exception(this, METHOD_NAME, iae);
        	return new ServerMappingResult("IWNH1039E", new String[] { boxName, buildZOSProxyName() });
        }
        boolean atLeastOneAdded = false;
    	List<ServerMappingResult> subResults = new ArrayList<>();
    	for(IZOSConnectionMonitor conn : ZOSConnectionManager.getAll()) {
    		// isValidZOSCandidate runs a full discovery per connected proxy, so the cost grows
    		// with the number of connections.
    		if(!conn.isConnected() || !isValidZOSCandidate(conn, boxName)) {
    			continue;
    		}
			// Narrowed to this connection's location, "ZOS:<connection id>".
			List<ESSServerMapping> existingMappings = ServerMappingHelper.getAllESSServerMappingsLike(buildZOSProxyName() + ":" + conn.getID().getRepresentation());
			String currServerLoc = "ZOS" + ":" + conn.getID().getRepresentation();
			if(zosStorageSystemAlreadyExists(existingMappings, essName, currServerLoc)) {
				continue;
			}
	        String siteLocation = null;
	        // Positional parameters: proxy name, ESS name, site location (always null here),
	        // connection id.
	        String[] deviceParms = new String[] { buildZOSProxyName(), essName, siteLocation, conn.getID().getRepresentation() };
	        ServerMappingResult result = addHardwareMapping(deviceParms);
	        subResults.add(result);
			if(result.isSuccessful()) {
				atLeastOneAdded = true;
			}
    	}
    	ServerMappingResult[] arr = new ServerMappingResult[subResults.size()];
    	boolean anyError = false;
    	for(int i = 0; i < arr.length; i++) {
    		arr[i] = subResults.get(i);
    		if(arr[i].isError()) {
    			anyError = true;
    		}
    	}
    	ServerMappingResult res;
    	// An error wins over success. With no error and nothing added (no candidate connection, or
    	// every one already maps the box), IWNH1707E is returned without sub-results.
    	if(anyError) {
    		res = new ServerMappingResult("IWNH1710E", new String[]{boxName, buildZOSProxyName()}, arr);
    	} else if(!atLeastOneAdded) {
    		res = new ServerMappingResult("IWNH1707E", new String[]{boxName});
    	} else {
    		res = new ServerMappingResult("IWNH1619I", new String[]{boxName, buildZOSProxyName()}, arr);
    	}
    	HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
    	return res;
    }

    protected boolean isValidZOSCandidate(IZOSConnectionMonitor conn, String boxName) {
    	final String METHOD_NAME = "isValidCandidate";
        if (boxName == null) {
            HWLog.log.error(this,METHOD_NAME, "boxName is null");
       		return false;
        }
		List<ServerMappingResult> resultList = new ArrayList<ServerMappingResult>();
		Set<String> uniqueBoxes = new HashSet<String>();
		ServerMappingResult res = getCandidatesForZOSID(true, conn, resultList,uniqueBoxes);
		if(res.getResultType() != CmdResult.INFO) {
			HWLog.log.error(this,METHOD_NAME, "Get candidates command failed with message key: " + res.getMsgKey());
       		return false;
   		}
		ServerMappingResult[] results = res.getTheResults();
		if(results == null || results.length == 0) {
			HWLog.log.error(this,METHOD_NAME, "No Candidates available");
      		return false;
  		}
		for(ServerMappingResult result : results) {
			// The cast holds because getCandidatesForZOSID only builds ZOSEssServerConfig results.
			// boxName is compared with the device element ID, not the ESS name.
			if(boxName.equals(((ZOSEssServerConfig)result.getServerConfig()).getDeviceElementID())) {
				return true;
			}
		}
		return false;
    }
    /**
     * Removes an ESS storage system from all z/OS systems if it exists in any
     *
     *
     * <p>
     *
     * Note: PostEvents will occur.
     *
     * @param boxName
     * @return ServerMappingResult
     */
    public ServerMappingResult removeStorageSystemFromZOS(String boxName) {
    	final String METHOD = "removeStorageSystemFromZOS";
    	Log.entry(this, METHOD, "boxName = " + boxName);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(boxName == null) {
        	Log.exit(this, METHOD, "IWNH1210E");
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }
        String essName;
        try {
        	essName = ESSElementHelper.getESSName(boxName);
        } catch(IllegalArgumentException iae) {
        	Log.exception(this, METHOD, iae);
        	Log.exit(this, METHOD, "IWNH1631E");
            return new ServerMappingResult("IWNH1631E", new String[] { "boxName" });
        }
        List<ServerMappingResult> results = new ArrayList<>();
        List<ServerLocationMapping> serverMappings = ServerMappingHelper.getAllServerLocations();
        boolean anyError = false;
        for(ServerLocationMapping mapping : serverMappings) {
        	ServerMappingResult res = null;
        	String proxyName = mapping.getServerLocation();
        	if(proxyName.startsWith("ZOS")) {
        		// ESS mappings are stored under "<proxy location>:<ESS name>".
        		String essServerMappingServerLocation = proxyName + ":" + essName;
        		Log.debug(this, METHOD, "Looking up ESS server mappings with server location " + essServerMappingServerLocation);
   				// Only proxies that hold the box are called, so an unmapped proxy adds no
   				// IWNH1039E to the results.
   				if(ServerMappingHelper.getAllESSServerMappings(essServerMappingServerLocation).size() > 0) {
   					res = removeStorageSystemFromProxy(proxyName, boxName);
	        		results.add(res);
	        		if(res.isError()) {
	        			anyError = true;
	        		}
        		}
        	}
        }
        ServerMappingResult serverMappingResult;
        // No z/OS proxy held the box.
        if(results.isEmpty()) {
        	serverMappingResult = new ServerMappingResult("IWNH1200E", new String[] { boxName });
        } else if(anyError) {
        	serverMappingResult = new ServerMappingResult( "IWNH1616E", new String[] { boxName }, results.toArray(new ServerMappingResult[results.size()]));
        } else {
        	serverMappingResult = new ServerMappingResult("IWNH1614I", new String[] { boxName }, results.toArray(new ServerMappingResult[results.size()]) );
        }
    	Log.exit(this, METHOD, serverMappingResult.getMsgKey());
        return serverMappingResult;
    }


    /**
     * Adding an ESS storage system to a given proxy is not supported here; after the
     * argument checks an error result is always returned.
     *
     * @param proxyName
     * @param boxName
     * @param siteLocation
     * @return ServerMappingResult
     */
    public ServerMappingResult addStorageSystemToProxy(String proxyName, String boxName, String siteLocation) {
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(proxyName == null) {
            return new ServerMappingResult("IWNH1210E", new String[] { "proxyName" });
        }
        if(boxName == null) {
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }
        return new ServerMappingResult("IWNH1006E", new String[] { boxName, proxyName });
    }

    /**
     * Removes an ESS storage system from a z/OS system proxy
     *
     *
     *
     * @param proxyName
     * @param boxName
     * @return ServerMappingResult
     */
    public ServerMappingResult removeStorageSystemFromProxy(String proxyName, String boxName) {
    	final String METHOD = "removeStorageSystemFromProxy";
    	Log.entry(this, METHOD, "proxyName = " + proxyName + ", boxName = " + boxName);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(proxyName == null) {
        	ServerMappingResult res = new ServerMappingResult("IWNH1210E", new String[] { "proxyName" });
        	Log.exit(this, METHOD, res);
            return res;
        }
        if(boxName == null) {
        	ServerMappingResult res = new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        	Log.exit(this, METHOD, res);
            return res;
        }
        String essName = null;
        try {
        	essName = HWLayerUtils.boxNameToESSName(boxName);
        } catch(IllegalArgumentException iae) {
        	Log.exception(this, METHOD, iae);
        	return new ServerMappingResult("IWNH1039E", new String[] { boxName, proxyName });
        }
		List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(proxyName);
		ServerMappingResult res = null;
		// Only the first mapping with a matching ESS name is removed. The hardware mapping goes
		// before the database entry, and any Throwable from either becomes IWNH1215E.
		for(ESSServerMapping mapping : essMappings) {
			if(essName.equals(mapping.getEssName())) {
				try {
					res = essHwLayer.removeHardwareMapping(mapping.getServerLocation());
					essHwLayer.removeESSSystemFromDB(mapping.getServerLocation(), mapping.getEssName());
				}catch(Throwable ex) {
					Log.exception(this, METHOD, ex);
					res = new ServerMappingResult("IWNH1215E", new String[] { });
				}
				break;
			}
		}

        // Queried again after the removal. The proxy's location mapping is deleted once no ESS
        // mapping remains under it, even when nothing was removed.
        essMappings = ServerMappingHelper.getAllESSServerMappingsLike(proxyName);
        if(essMappings.size() == 0) {
        	removeZOSServerLocationMapping(proxyName);
        }

        // A null res means no mapping had this ESS name, and no event is posted. An IWNH1215E
        // result still posts the event.
        if(res == null) {
        	res = new ServerMappingResult("IWNH1039E",new String[] { boxName, proxyName });
        } else {
        	// event 1 by default, event 7 when the device is still available
        	int event = 1;
        	if(essHwLayer.isDeviceAvailable(essName)) {
        		event = 7;
        	}
        	EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[] {
                    new DeviceBoxEvent(event, "ZOS", boxName, boxName, proxyName) }));
        }
        if(res.isError()) {
        	Log.message(this, METHOD, res);
        }
        Log.exit(this, METHOD, res);
        return res;
    }

    /**
     * Removes a z/OS connection from a CSM server
     *
     *
     *
     * @param connectionName
     * @return ServerMappingResult
     */
    public ServerMappingResult removeZOSConnection(String connectionName) {
        final String METHOD_NAME = "removeZOSConnection";
        Log.entry(this, METHOD_NAME);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(connectionName == null) {
	    	HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
	        return new ServerMappingResult("IWNH1210E", new String[] { "connectionName" });
        }
		ServerLocationMapping parentMapping = ServerMappingHelper.getServerLocation(connectionName, (short) 4);
        if(parentMapping == null) {
        	HWLog.log.exit(this, METHOD_NAME, "IWNH1204E");
	        return new ServerMappingResult("IWNH1204E", new String[] { connectionName });
        }
        ServerMappingResult res = new ServerMappingResult("IWNH1614I", new String[] { connectionName });
		List<ESSServerMapping> mappings = ServerMappingHelper.getAllESSServerMappingsLike(connectionName);
		for(ESSServerMapping mapping : mappings) {
			// removeStorageSystemFromProxy deletes the location mapping itself after the last ESS
			// mapping goes, so the explicit removal below is needed only when the connection had
			// none.
			ServerMappingResult childResult = removeStorageSystemFromProxy(connectionName, ESSElementCreator.getEssElementID(mapping.getEssName()));
			// A failing child sets IWNH1616E, but the loop still tries the remaining mappings.
			if(childResult.getResultType() != CmdResult.INFO) {
				HWLog.log.info(this, METHOD_NAME, childResult.toString());
				res = new ServerMappingResult("IWNH1616E", new String[] { connectionName });
			}
		}
        if(mappings.size() == 0) {
	        boolean successful = removeZOSServerLocationMapping(connectionName);
	        if(!successful) {
	        	res = new ServerMappingResult("IWNH1616E", new String[] { connectionName });
	        }
        }
    	HWLog.log.exit(this, METHOD_NAME, res);
        return res;
    }

	/**
	 * Remove the server location mapping entry from the database
	 * @param serverLocationName
	 * @return true if the entry was removed, false otherwise
	 */
	protected boolean removeZOSServerLocationMapping(String serverLocationName) {
		final String METHOD_NAME = "removeZOSServerLocationMapping";
		ECDBCmdHandler ecdb = null;
		try {
			// A handler is opened per call and closed in finally. Any exception, including one
			// from opening, yields false.
			ecdb = new ECDBCmdHandler();
			return ServerMappingHelper.removeServerLocation(ecdb, serverLocationName);
		} catch (Exception e) {
			HWLog.log.exception(this, METHOD_NAME, e);
			return false;
		} finally {
			if(ecdb != null) {
				try {
					ecdb.close();
				} catch(CSMDBException ce) {
					// A close failure is only logged and does not change the returned value.
					HWLog.log.exception(this, METHOD_NAME, ce);
				}
			}
		}
	}

    /**
     * Refresh the internal hardware configuration kept for zStorage system.
     * This command will be sent and processed synchronously
     *
     */
    @Override
    public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) {
    	// The one-argument public refreshStorageSystemConfig passes false instead.
    	return refreshStorageSystemConfig(boxName, true);
    }
    /**
     * Refresh the internal hardware configuration kept for zStorage system.
     *
     */
    private ServerMappingResult refreshStorageSystemConfig(String boxName, boolean isSynchronous) {
        final String METHOD_NAME = "refreshStorageSystemConfig(String, boolean)";
    	Log.entry(this, METHOD_NAME, "boxName: " + boxName + "  isSynchronous: " + isSynchronous);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(boxName == null) {
            HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
        	return new ServerMappingResult("IWNH1210E", new String[] {"boxName"});
        }
        ServerMappingResult res = essHwLayer.refreshHardwareConfig(boxName, isSynchronous);
        HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
        return res;
    }
    /**
     * Refresh the internal hardware configuration kept for zStorage system.
     *
     */
    public ServerMappingResult refreshStorageSystemConfig(String boxName) {
        final String METHOD_NAME = "refreshStorageSystemConfig";
        HWLog.log.entry(this, METHOD_NAME, boxName);

        return refreshStorageSystemConfig(boxName, false);
    }


	/**
	 * Combines all the mapping results into one message and one result
	 */
	private ServerMappingResult combineRemoveResults(List<ServerMappingResult> results, String boxName) {
		// An empty result list means no mapping held this box, which is a warning, not an error.
		if (null == results || 0 == results.size())
			return new ServerMappingResult("IWNH1199W", new String[] {boxName});
		
		boolean successful = true;
		// check each of the results.
		// if one is not successful, the entire request wasn't
		for (ServerMappingResult result : results)
			if (result.getResultType() != CmdResult.INFO)
				successful = false;
		
		// One failed removal makes the whole request fail. Every individual result is attached
		// either way.
		if (successful)
			return new ServerMappingResult("IWNH1624I", new String[] {boxName}, results.toArray(new ServerMappingResult[0]));
		else
			return new ServerMappingResult("IWNH1616E", new String[] {boxName}, results.toArray(new ServerMappingResult[0]));
	}

	/**
	 * This method removes the storage system, and all connections to it, from CSM for monitoring.
	 * @param boxName - BoxName of the storage system to remove from CSM replication monitoring.
	 */
	// ESS configurations and HMC configurations holding the device are removed by their mapping;
	// z/OS configurations holding the device are handled once through removeStorageSystemFromZOS
	public ServerMappingResult removeStorageSystem(String boxName) {
		String METHOD_NAME = "removeStorageSystem";
		
		HWLog.log.entry(this, METHOD_NAME, boxName);
		
		// The permission check comes first, so a caller without it gets the access error even for
		// a null box name.
		CSMAccessController.checkPermission(new HardwareMappingPermission());
		
		if (null == boxName) {
			HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
			return new ServerMappingResult("IWNH1210E", new String[] {"boxName"});
		}
		
		ESSServerConfigResults queryRes = queryHardwareMapping();
		if (CmdResult.INFO != queryRes.getResultType()) {
			HWLog.log.exit(this, METHOD_NAME, queryRes.getMsgKey());
			// A failed mapping query is passed back with its own message key and inserts.
			return new ServerMappingResult(queryRes.getMsgKey(), queryRes.getInserts());
		}
		
		ServerConfig[] configs = queryRes.getServerConfig();
		List<ServerMappingResult> results = new ArrayList<ServerMappingResult>();
		
		boolean systemHasBeenRemovedFromZOS = false;
		
		for (ServerConfig config : configs) {
		  
			// if the config is an ESSServerConfig and the serials match, remove it
			if (config instanceof ESSServerConfig) {
				ESSServerConfig essConfig = (ESSServerConfig) config;
				
				if (essConfig.getDeviceElementID().equals(boxName)) {
                                // The whole mapping named by this config is removed. The config is
                                // attached only on success, so callers can tell which mappings are
                                // gone.
                                ServerMappingResult removeRes = removeHardwareMapping(config.getServerConfigName());
                                // if successful, add the config on 
                                if (removeRes.getResultType() == CmdResult.INFO)
                                    removeRes.setServerConfig(essConfig);
					results.add(removeRes);
				}
			}
			else if (config instanceof HmcServerConfig) {
				HmcServerConfig hmcConfig = (HmcServerConfig) config;

				HmcEssServerConfig[] essConfigs = hmcConfig.getHmcEssServerConfigs();
				for (HmcEssServerConfig essConfig : essConfigs) {
					if (essConfig.getDeviceElementID().equals(boxName)) {
                                            ServerMappingResult removeRes = removeHardwareMapping(config.getServerConfigName());
                                            // if successful, add the config on 
                                            if (removeRes.getResultType() == CmdResult.INFO)
                                                removeRes.setServerConfig(hmcConfig);
						results.add(removeRes);
						// Removal goes by the HMC config name and takes the whole HMC mapping, so
						// one removal per HMC config is enough even if several of its ESS entries
						// match.
						break;
					}
				}

			}
			else if (config instanceof ZOSServerConfig) {
				// removeStorageSystemFromZOS takes no config, so calling it again for a later z/OS
				// config would repeat the same system-wide removal. Once the flag is set, every
				// remaining z/OS config is skipped.
				if (systemHasBeenRemovedFromZOS)
					continue;

				ZOSServerConfig zosConfig = (ZOSServerConfig) config;

				ZOSEssServerConfig[] essConfigs = zosConfig.getEssConfigs();
				boolean allSuccessful = true;
				int removeCount =0;
				ServerMappingResult removeRes = null;
				// Every matching entry calls removeStorageSystemFromZOS with the box name only,
				// not this config, so one call acts on the system as a whole. removeCount counts
				// successful calls. With 2 entries that both match and both succeed, removeCount
				// is 2 and equals the length, so the config is attached. If only 1 of 2 entries
				// matches, it stays 1 and nothing is attached.
				for (ZOSEssServerConfig essConfig : essConfigs) {
					if (essConfig.getDeviceElementID().equals(boxName)) {
						// at this point the entire system is going to be removed from ZOS, and we wont need to do this again
						systemHasBeenRemovedFromZOS = true;
						removeRes = removeStorageSystemFromZOS(boxName);
						if (removeRes.getResultType() != CmdResult.INFO)
							allSuccessful = false;
                                                else
                                                    removeCount++;
                                                results.add(removeRes);
					}
				}
				// if all the devices were removed and it was successful, copy this value
				if (allSuccessful && removeRes != null && essConfigs.length == removeCount)
                                    removeRes.setServerConfig(zosConfig);
			}
		}
		
		ServerMappingResult res = combineRemoveResults(results, boxName);
		
		HWLog.log.message(this, METHOD_NAME, res);
		HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
		return res;
	}

	/**
	 * Query a specific ServerConfig from a remote server
	 * 
	 * @return The verified ServerConfig, or null if not successful
	 */
	@Override
	protected ServerConfig queryHardwareMappingSpecific(ServerConfig config, CSMClient remoteServer) {
		String METHOD_NAME = "queryHardwareMappingSpecific";
		
		// A null config returns before any remote call is made.
		if (null == config)
			return null;
		try {
			ESSServerConfigResults results = remoteServer.getESSMgr().queryHardwareMapping();
			if (!results.isSuccessful())
				return null;
			
			boolean isHmcServerConfig = config instanceof HmcServerConfig;
                        boolean isHmcEssServerConfig = config instanceof HmcEssServerConfig;
			boolean isEssServerConfig = config instanceof ESSServerConfig;
                        boolean isZOSServerConfig = config instanceof ZOSServerConfig;
                        boolean isZOSEssServerConfig = config instanceof ZOSEssServerConfig;
 
			// The first match wins. HMC ESS and z/OS ESS configs are searched inside each remote
			// HMC or z/OS config, and the matching child is returned, not its parent.
			for (ServerConfig serverConfig : results.getServerConfig()) {

                                // Check for HMC and HMC ESS
                                if ((isHmcServerConfig || isHmcEssServerConfig) && serverConfig instanceof HmcServerConfig) {
					HmcServerConfig hmcServerConfig = (HmcServerConfig) serverConfig;

					// Are we comparing 2 HMC's
					if (isHmcServerConfig) {
                                            if (config.getDeviceName().equals(hmcServerConfig.getDeviceName()))
                                                return hmcServerConfig;
                                        }
					// Or HMC to HMC ESS
					if (isHmcEssServerConfig) {
						HmcEssServerConfig essConfig = (HmcEssServerConfig) config;

						for (HmcEssServerConfig essServerConfig : hmcServerConfig.getHmcEssServerConfigs()) {
								if (essServerConfig.getDeviceElementID()
										.equals(essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName())) {
									return essServerConfig;
								}
							}
						}
				}
				// Check ESS
				else if (isEssServerConfig && serverConfig instanceof ESSServerConfig) {
					ESSServerConfig essServerConfig = (ESSServerConfig) serverConfig;
					ESSServerConfig essConfig = (ESSServerConfig) config;

					if (essConfig.getDeviceElementID().equals(essServerConfig.getDeviceElementID())
							&& essConfig.getDeviceName().equals(essServerConfig.getDeviceName()))
						return essServerConfig;
				}
                                // Check zOS and zOS ESS
				else if (isZOSServerConfig || isZOSEssServerConfig) {
                                    if(serverConfig instanceof ZOSServerConfig ) {
					ZOSServerConfig zosServerConfig = (ZOSServerConfig) serverConfig;

					// Are we comparing 2 zos defs
					if (isZOSServerConfig) {
                                            if (config.getDeviceName().equals(zosServerConfig.getDeviceName()))
							return zosServerConfig;
					}
					// Or ZOS to ZOS ESS
					if (isZOSEssServerConfig) {
						ZOSEssServerConfig essConfig = (ZOSEssServerConfig) config;
                                                ZOSEssServerConfig[] ess = zosServerConfig.getEssConfigs();

						for (ZOSEssServerConfig essServerConfig : ess) {
								if (essServerConfig.getDeviceElementID()
										.equals(essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName())) {
									return essServerConfig;
								}
							}
						}
                                        }
				}
			}
			
		} catch (CSMException e) {
			// A failed remote call is only logged, and the method then returns null like a miss.
			HWLog.log.exception(this, METHOD_NAME, e);
		}
		
		return null;
	}

	@Override
	public void registerForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
		client.getESSMgr().addDeviceStatusListener(manager);
	}


	@Override
	public void unregisterForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
		client.getESSMgr().removeDeviceStatusListener(manager);
	}

	/**
	 * Refresh the configuration of the given storage system synchronously
	 * @param storageSystem the storage system to refresh
	 */
	public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException {
		String METHOD_NAME = "refreshStorageSystemConfigSynchronous(StorageSystem)";

		if (null == storageSystem) {
			HWLog.log.error(this, METHOD_NAME, "null storageSystem");
			return new ServerMappingResult("IWNH1210E", new String[] {"storageSystem"});
		}

		String serial = storageSystem.getSerial();
		if (null == serial) {
			HWLog.log.error(this, METHOD_NAME, "null serialNumber");
			return new ServerMappingResult("IWNH1214E", new String[] {"serialNumber"});
		}

		String cuType = null;
		try {
			cuType = getCUType(storageSystem);
		} catch (IllegalArgumentException iae) {
			HWLog.log.error(this, METHOD_NAME, "invalid storageSystem");
			return new ServerMappingResult("IWNH1214E", new String[] {"storageSystem"});
		}

		// The CU type and serial form the ESS name, which is then converted to the box name used
		// by the mapping-based refresh.
		String essName = ElementIDUtils.buildESSName(cuType, serial);
		String boxName = HWLayerUtils.essNameToBoxName(essName);
		return refreshStorageSystemConfigSynchronous(boxName);
	}


	private String getCUType(StorageSystem storageSystem) {
	
	String cuType = null;
		  
	// Only these three types map to a CU type, and the first matching instanceof wins. Any other
	// StorageSystem throws IllegalArgumentException, which the caller turns into IWNH1214E.
	if ((Object) storageSystem instanceof DS8000) {
		cuType = "2107";
	} else if ((Object) storageSystem instanceof DS6000) {
		cuType = "1750";
	} else if ((Object) storageSystem instanceof ESS800) {
		cuType = "2105";
	} else {
	throw new IllegalArgumentException("Invalid Parameter");
	  }
	  return cuType;
	}

	
	
	/**
	 * Query the feature codes of the storage system
	 * @param essName of the storage system
	 */
	public QueryFeatureCodeResult queryFeatureCodes(String essName) throws CSMException {
	
	// A null name is rejected before the location lookup.
	if(essName == null) {
		return new QueryFeatureCodeResult("IWNH1210E",new String[]{"essName"});
	}
	String[] serverLocation = findESSLocation(essName);
	if (serverLocation == null) {
		HWLog.log.error(this, "queryFeatureCodes", "No Server location Found");
		return new QueryFeatureCodeResult("IWNH1200E", new String[] { essName });
	}
	
	// This ESS connection will be the same as the ServerConnection
	DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
	QueryFeatureCodeResult result = null;
	try {
		result = essHwLayer.queryFeatureCodes(serverMapping, essName);
	} catch (Throwable ex) {
		HWLog.log.exception(this, "queryFeatureCodes", ex);
		return new QueryFeatureCodeResult("IWNH1215E", new String[] {});
	}
	return result;
	}
	
	@Override
	protected void sleep(long msToSleep) throws InterruptedException {
		Thread.sleep(msToSleep);
	}
	
	@Override
	protected List<ServerConfig> queryHardwareMappingSpecific(CSMClient csm) {
		try {
			ESSServerConfigResults res = csm.getESSMgr().queryHardwareMapping(false);
			// A failed query and a null config array both yield an empty list, never null.
			if (!res.isSuccessful() || res.getServerConfig() == null)
				return new ArrayList<ServerConfig>();
			
			// Arrays.asList gives a fixed-size list backed by the array, so callers must not add
			// to or remove from it. The failure paths return an ArrayList instead.
			return Arrays.asList(res.getServerConfig());
		} catch (CSMException csme) {
			HWLog.log.exception(this, "queryHardwareMappingSpecific", csme);
			return new ArrayList<ServerConfig>();
		}
	}
	
	/**
	 * Returns the first remote config matching by kind. HMC and z/OS configs match by device name.
	 * ESS entries match by element ID and device name. Returns null when nothing matches.
	 */
	@Override
	protected ServerConfig findMatchingRemoteConfig(ServerConfig config, List<ServerConfig> remoteConfigs) {
		boolean isHmcServerConfig = config instanceof HmcServerConfig;
                boolean isHmcEssServerConfig = config instanceof HmcEssServerConfig;
		boolean isEssServerConfig = config instanceof ESSServerConfig;
                boolean isZOSServerConfig = config instanceof ZOSServerConfig;
                boolean isZOSEssServerConfig = config instanceof ZOSEssServerConfig;
		for (ServerConfig sc : remoteConfigs) {
			
			if ((isHmcServerConfig || isHmcEssServerConfig) && sc instanceof HmcServerConfig) {
				HmcServerConfig hmcServerConfig = (HmcServerConfig) sc;

				// Are we comparing 2 HMC's
				if (isHmcServerConfig) {
                                    if (config.getDeviceName().equals(hmcServerConfig.getDeviceName())) {
                                            return hmcServerConfig;
                                            }
                                        }
				// Or HMC to HMC ESS
				if (isHmcEssServerConfig) {
					HmcEssServerConfig essConfig = (HmcEssServerConfig) config;
					
					for (HmcEssServerConfig essServerConfig : hmcServerConfig.getHmcEssServerConfigs()) {
							if (essServerConfig.getDeviceElementID().equals(
											essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName())) {
									return essServerConfig;
								}
					}
				}
			}
			else if (isEssServerConfig && sc instanceof ESSServerConfig) {
				ESSServerConfig essServerConfig = (ESSServerConfig) sc;
				ESSServerConfig essConfig = (ESSServerConfig) config;

				if (essConfig.getDeviceElementID().equals(essServerConfig.getDeviceElementID())
							&& essConfig.getDeviceName().equals(essServerConfig.getDeviceName()))
						return essServerConfig;
			}
                        else if (isZOSServerConfig || isZOSEssServerConfig) {
				if (sc instanceof ZOSServerConfig) {
					ZOSServerConfig zosServerConfig = (ZOSServerConfig) sc;

					// Are we comparing 2 zos defs
					if (isZOSServerConfig) {
                                            if (config.getDeviceName().equals(zosServerConfig.getDeviceName()))
							return zosServerConfig;
					}
					// Or zos to zos ESS
					if (isZOSEssServerConfig) {
						// Unlike queryHardwareMappingSpecific, a z/OS ESS entry here must also
						// match the server config name, not just the element ID and device name.
						ZOSEssServerConfig essConfig = (ZOSEssServerConfig) config;

                                                for (ZOSEssServerConfig essServerConfig : zosServerConfig.getEssConfigs()) {
							if (essServerConfig.getDeviceElementID().equals(
											essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName()) && essServerConfig.getServerConfigName().equals(
														    essConfig.getServerConfigName())) 
									return essServerConfig;
							}
						}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * State save the logical configuration of the storage system
	 * @param essName of the storage system
	 * @param disruptive whether the state save is disruptive
	 */
	public CmdResult createStateSave(String essName, boolean disruptive) throws CSMException {
		String METHOD_NAME = "createStateSave";

		// The administrator check runs before the name format and location are checked.
		CSMAccessController.checkPermission(new AdministratorPermission());

		if (!isEssNameCorrectFormat(essName)) {
			HWLog.log
					.error(this, METHOD_NAME, "Invalid essName format:" + essName);
			CmdResult result = new CmdResult("IWNH1566E", new String[] { essName });
			HWLog.log.message(this, METHOD_NAME, result);
			return result;
		}
		String[] serverLocation = findESSLocation(essName);
		if (serverLocation == null) {
			HWLog.log.error(this, METHOD_NAME, "No Server location Found");
			CmdResult result = new CmdResult("IWNH1200E", new String[] { essName });
			HWLog.log.message(this, METHOD_NAME, result);
			return result;
		}

		// This ESS connection will be the same as the
		// ServerConnection
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		// On success the layer's result is replaced by a key that says whether the save was
		// disruptive. On failure it is kept as an appended message under IWNH2002E.
		CmdResult result = essHwLayer.createStateSave(serverMapping, essName, disruptive);
		if (result.isSuccessful()) {
			String key;
			if (disruptive)
				key = "IWNH2000I";
			else
				key = "IWNH2001I";
			result = new CmdResult(key, new String[] { essName });
		} else {
			RMCmdResult r = new RMCmdResult("IWNH2002E", new String[] { essName });
			r.appendMsg(new CmdResult[] { result });
			result = r;
		}

		HWLog.log.message(this, METHOD_NAME, result);
		return result;
	}
	
	/**
	 * Check if the essName is in the CUType.SerialNumber format
	 */
	private boolean isEssNameCorrectFormat(String essName) {
		// The character class splits on a literal dot rather than the regex any-character.
		// "2107.12345" gives ["2107", "12345"] and passes. "2107.1234" fails on serial length.
		// "2107.12345.1" fails on part count. "2107." splits to one part because split drops
		// trailing empty strings, so it fails too.
		String[] splitValues = essName.split("[.]");

		if (splitValues.length != 2) {
			return false;
		} else {
			String type = splitValues[0];
			String serial = splitValues[1];

			if (type.length() != 4)
				return false;

			// check that the CUType is in the list of valid values
			if (!type.equalsIgnoreCase("1750") &&
					!type.equalsIgnoreCase("2107") &&
					!type.equalsIgnoreCase("2105"))
				return false;

			// Only the serial's length is checked, not its characters.
			if (serial.length() != 5)
				return false;
		}
		return true;
	}
	
	public ServerMappingResult addHardwareMapping(Connection deviceConnection) throws CSMException {
		return addHardwareMapping(deviceConnection.getConnectionParameters());
	}

	public ServerMappingResult updateHardwareMapping(Connection connection) throws CSMException {
		return updateHardwareMapping(connection.getConnectionParameters());
	}
	
	/**
	 * Update Volume information cached in the server repository. 
	 * @param volumeIds list of volume IDs, grouped by their box name before updating
	 */

	public CmdResult updateVolumeInformation(List<String> volumeIds) throws CSMException {
		final String METHOD = "updateVolumeInformation";

		Log.entry(this, METHOD, volumeIds);

		// A null list and an empty list give different message keys.
		if (null == volumeIds) {
			return new CmdResult("IWNH1210E", new String[] { "volumeIds" });
		} else if( volumeIds.isEmpty()) {
			return new CmdResult("IWNH1212E", new String[] { "volumeIds" });
		} else {
			Map<String, List<ESSVolumeIdentification>> ids = null;
			try {
				ids = validateVolumeIds(volumeIds);
			} catch(VolumeBuildException vbe) {
				Log.exception(this, METHOD, vbe);
				return new CmdResult("IWNE9305E", new String[] { vbe.getVolumeId() });
			}

			// All IDs are validated before any update, so one bad ID updates nothing. Boxes are
			// updated in HashMap order, and the loop stops at the first failing box. Boxes updated
			// before it stay updated.
			for(Map.Entry<String, List<ESSVolumeIdentification>> entry : ids.entrySet()) {
				String boxName = entry.getKey();
				List<ESSVolumeIdentification> volumes = entry.getValue();

				ServerMappingResult res = updateVolumes(boxName, volumes);
				if(!res.isSuccessful()) {
					Log.exit(this, METHOD, res);
					return res;
				}
			}

			CmdResult res = new CmdResult("IWNH1000I", new String[] {});

			Log.exit(this, METHOD, res);

			return res;
		}
	}

	/**
	 * Groups volume IDs by box name. Each list keeps the input order, and an ID given twice is
	 * kept twice.
	 */
	private Map<String, List<ESSVolumeIdentification>> validateVolumeIds(List<String> volumeIds) throws VolumeBuildException {
		final String METHOD = "validateVolumeIds";

		Map<String, List<ESSVolumeIdentification>> ids = new HashMap<String, List<ESSVolumeIdentification>>();

		for(String volumeId : volumeIds) {
			try {
				ESSVolumeIdentification id = new ESSVolumeIdentification(volumeId);

				String boxName = id.getBoxName();
				if(!ids.containsKey(boxName)) {
					ids.put(boxName, new ArrayList<ESSVolumeIdentification>());
				}
				ids.get(boxName).add(id);
			} 
			// a null volume id ends up here
			catch (NullPointerException npe) {
				Log.exception(this, METHOD, npe);
				throw new VolumeBuildException("Null Volume Id", volumeId);
			}
		}

		return ids;
	}

	
	public ServerMappingResult updateVolumes(String boxName, List<ESSVolumeIdentification> volumes)
	{
		final String METHOD = "updateVolumes";
		Log.entry(this, METHOD, volumes.toString());
		
		String[] serverLocation = findESSLocation(boxName);

		if (serverLocation == null)
		{
			HWLog.log.error(this, METHOD, "No Server Location Found");
			return new ServerMappingResult("IWNH1200E", new String[] {boxName});
		}
		DeviceServerMapping mapping = new DeviceServerMapping(serverLocation, boxName);
		
		ServerMappingResult res = essHwLayer.updateVolumes(mapping, volumes);
		
		HWLog.log.exit(this, METHOD, res);
		
		return res;
	}

	/**
	 * Checks run in a fixed order, and the first failure returns. A null box name wins over null
	 * arrays, and an empty source array is reported before a length mismatch. So empty source with
	 * non-empty target gives IWNH1212E, not IWNH1211E.
	 */
	public RelationshipResult queryFCRelationshipsESSNI(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
			ESSVolumeIdentification[] targetVolumes, boolean isSGC)
	{
		final String METHOD = "queryFCRelationshipsESSNI";
		
		if (sourceBoxName == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"boxName"});
		}
		if (sourceVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"sourceVolumes"});
		}
		if (targetVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"targetVolumes"});
		}
		
		if (sourceVolumes.length == 0)
		{
			return new RelationshipResult("IWNH1212E", new String[]{"sourceVolumes"});
		}
		
		if (sourceVolumes.length != targetVolumes.length)
		{
			return new RelationshipResult("IWNH1211E", new String[]{"sourceVolumes", "targetVolumes"});
		}
		
		ESSVolumeIdentification[] srcVolumes = sourceVolumes;
		ESSVolumeIdentification[] tgtVolumes = targetVolumes;
		
		RelationshipResult result = null;
		Collection<RelationshipEntry> allResults = new ArrayList<>();
		// Each pass queries only the pairs still outstanding. With 4 pairs where one fails, pass 1
		// keeps 3 entries and pass 2 sends the 1 failed pair. allResults ends with 4 entries,
		// however many passes it took.
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
		
		while (retryManager.hasNextAttempt())
		{
			// The location is looked up again on every pass. A null on any pass ends the call with
			// IWNH1200E, and entries gathered so far are dropped.
			String serverLocation = findESSNILocation(sourceBoxName);
			if (serverLocation == null) {
				return new RelationshipResult("IWNH1200E", new String[]{sourceBoxName});
			}
			
			DeviceServerMapping serverMapping = new DeviceServerMapping(new String[]{serverLocation}, sourceBoxName);
			try
			{
				result = essHwLayer.queryFCRelationshipsESSNI(serverMapping, sourceBoxName, srcVolumes, tgtVolumes, isSGC);
				retryManager.processResult(result);
				
				if (retryManager.isRetryNeeded())
				{
					sleepForCommandRetry(retryManager, serverMapping);
					if (retryManager.isLastAttempt())
					{
						// No more attempts: keep every entry, failed ones included
						allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
					}
					else
					{
						// Keep the successful entries and retry only the failed volumes
						Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
						allResults.addAll(results);
						// From here on srcVolumes and tgtVolumes hold only the failed pairs, so
						// they shrink with each retry.
						srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
						tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
					}
					retryManager.nextAttempt();
					continue;
				}
				
				allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
				retryManager.finish();
			}
			catch (Throwable ex)
			{
				HWLog.log.exception(this, METHOD+"(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", ex);
				// Any Throwable, even on a later pass, discards every entry already collected and
				// returns only the error key.
				return new RelationshipResult("IWNH1215E", new String[0]);
			}
		}
		
		RelationshipResult res = new RelationshipResult();
		// These lists are built from the caller's original arrays, not the reduced retry arrays.
		// The combined entries are therefore mapped back onto every requested pair, in request
		// order.
		List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
		List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);
		res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
		res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));
		
		boolean allSuccessful = true;
		String msgKey = "IWNH1000I";
		// One failed pair is enough to mark the whole result IWNH1001E. The loop stops at the
		// first failure.
		for (RelationshipResult eachResult : res.getTheResults())
		{
			if (!eachResult.isSuccessful())
			{
				msgKey = "IWNH1001E";
				allSuccessful = false;
				break;
			}
		}
		
		// When every pair succeeded, the per-pair results are removed. Callers then get only the
		// relationships and IWNH1000I, and must not expect getTheResults to be filled.
		if (allSuccessful)
		{
			res.setTheResults(null);
		}
		res.setMsgKey(msgKey);
		
		return res;
	}
	
	/**
	 * Same validation, retry and merge rules as the FC query above. The one difference is the box
	 * the query is sent to.
	 */
	public RelationshipResult queryPPRCRelationshipsESSNI(boolean issueToSource, String sourceBoxName,
			String targetBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes,
			boolean doRetry)
	{
		final String METHOD = "queryPPRCRelationshipsESSNI";
		
		if (sourceBoxName == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"boxName"});
		}
		if (sourceVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"sourceVolumes"});
		}
		if (targetVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"targetVolumes"});
		}
		
		if (sourceVolumes.length == 0)
		{
			return new RelationshipResult("IWNH1212E", new String[]{"sourceVolumes"});
		}
		
		if (sourceVolumes.length != targetVolumes.length)
		{
			return new RelationshipResult("IWNH1211E", new String[]{"sourceVolumes", "targetVolumes"});
		}
		
		ESSVolumeIdentification[] srcVolumes = sourceVolumes;
		ESSVolumeIdentification[] tgtVolumes = targetVolumes;
		
		// issueToSource picks which box receives the query and whose location is looked up.
		// targetBoxName is used only when it is false.
		String issueToBoxName;
		if (issueToSource)
		{
			issueToBoxName = sourceBoxName;
		}
		else
		{
			issueToBoxName = targetBoxName;
		}
		
		RelationshipResult result = null;
		Collection<RelationshipEntry> allResults = new ArrayList<>();
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
		
		while (retryManager.hasNextAttempt())
		{
			String serverLocation = findESSNILocation(issueToBoxName);
			if (serverLocation == null) {
				return new RelationshipResult("IWNH1200E", new String[]{issueToBoxName});
			}
			
			DeviceServerMapping serverMapping = new DeviceServerMapping(new String[]{serverLocation}, issueToBoxName);
			try
			{
				result = essHwLayer.queryPPRCRelationshipsESSNI(issueToSource, serverMapping, issueToBoxName, srcVolumes, tgtVolumes, doRetry);
				retryManager.processResult(result);
				
				if (retryManager.isRetryNeeded())
				{
					sleepForCommandRetry(retryManager, serverMapping);
					if (retryManager.isLastAttempt())
					{
						// No more attempts: keep every entry, failed ones included
						allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
					}
					else
					{
						// Keep the successful entries and retry only the failed volumes
						Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
						allResults.addAll(results);
						srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
						tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
					}
					retryManager.nextAttempt();
					continue;
				}
				
				allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
				retryManager.finish();
			}
			catch (Throwable ex)
			{
				HWLog.log.exception(this, METHOD+"(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", ex);
				return new RelationshipResult("IWNH1215E", new String[0]);
			}
		}
		
		// Results are still mapped against the caller's full source and target arrays, whichever
		// box was queried.
		RelationshipResult res = new RelationshipResult();
		List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
		List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);
		res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
		res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));
		
		boolean allSuccessful = true;
		String msgKey = "IWNH1000I";
		for (RelationshipResult eachResult : res.getTheResults())
		{
			if (!eachResult.isSuccessful())
			{
				msgKey = "IWNH1001E";
				allSuccessful = false;
				break;
			}
		}
		
		if (allSuccessful)
		{
			res.setTheResults(null);
		}
		res.setMsgKey(msgKey);
		
		return res;
	}
	
	/**
	 * Returns the location of the first mapping flagged as ESSNI. Null entries are skipped. If no
	 * mapping is flagged, the result is null even when non-ESSNI locations exist. The exit trace
	 * is written only on that not-found path.
	 */
	private String findESSNILocation(String essName) {
		final String METHOD = "findESSNILocation";
		HWLog.log.entry(this, METHOD, essName);
		List<ESSServerMapping> essMappings = getLocationFromESSName(essName);
		String locationName = null;
		int arrLen = essMappings.size();
		
		for (int i = 0; i < arrLen; i++) {
			ESSServerMapping loc = essMappings.get(i);
			locationName = null;
			if (loc != null) {
				locationName = loc.getServerLocation();
				if (loc.isESSNIlocation())
					return locationName;
			}
		}
		
		HWLog.log.exit(this, METHOD);
		return null;
		
	}
	
	private boolean isFCESSNIQueryEnabled() {
		return enableESSNIFCQuery;		
	}
	
	private boolean isPPRCESSNIQueryEnabled() {
		return enableESSNIPPRCQuery;		
	}
		
	private boolean isPathESSNIQueryEnabled() {
		return enableESSNIPathQuery;		
	}
	
	/**
	 * The global switch is checked before anything else, so with it off no client lookup happens.
	 * Only the first server location decides whether this counts as an ESSNI connection.
	 */
	private boolean isRelationshipsESSNI(DeviceServerMapping deviceServerMapping) {
		final String METHOD = "isRelationshipsESSNI";
		
		if (!enableESSNIQuery) {
			Log.debug(this, METHOD, "Enable ESSNI Query property set to false.");
			return false;
		}
		
		if (deviceServerMapping.getServerLocation()[0] == null) {
			Log.debug(this, METHOD, "Not an ESSNI connection.");
			return false;
		}
		
		List<HardwareClient> hardwareClients = essHwLayer.getHardwareClients(deviceServerMapping);
		
		if (hardwareClients.isEmpty()) {
			Log.error(this, METHOD, "No hardware clients found.");
			return false;
		}
		
		return true;
	}

	/**
	 * One connected client is enough to choose ESSNI. Failing that, ESSNI is refused if any given
	 * location differs, ignoring case, from any non-null mapped location. Otherwise the answer is
	 * true, even with no connected client.
	 */
	private boolean shouldUseESSNIAPI(DeviceServerMapping essniServerMapping, String[] serverLocations) {

		if (!isRelationshipsESSNI(essniServerMapping)) {
			return false;
		}
		
		if (essniServerMapping != null) {
			List<HardwareClient> hardwareClients = essHwLayer.getHardwareClients(essniServerMapping);

			for (HardwareClient hardwareclient : hardwareClients) {
				if (hardwareclient.isConnected())
					return true;
			}
		}
		
		//Check for multiple ESS Servers
		if (serverLocations != null) {
			for (String serverLocation : serverLocations) {
				if (serverLocation != null && essniServerMapping != null)
					for (String mapping : essniServerMapping.getServerLocation()) {
						if (mapping != null && !serverLocation.equalsIgnoreCase(mapping))
							return false;
					}
			}
		}
		
		return true;
	}

	/**
	 * Builds one id per volume number, all sharing the same box and logical subsystem, in input
	 * order. An empty volume array gives an empty result.
	 */
	private ESSVolumeIdentification[] getESSVolumeIdentifications(String boxName, int logicalSubsystem,
			int[] volumeID) {
		ESSVolumeIdentification[] essVolumeIdentifications = new ESSVolumeIdentification[volumeID.length];
		for (int i = 0; i < volumeID.length; i++) {
			ESSVolumeIdentification essVolumeId = new ESSVolumeIdentification(boxName, logicalSubsystem, volumeID[i]);
			essVolumeIdentifications[i] = essVolumeId;
		}
		return essVolumeIdentifications;
	}
	
	/**
	 * Only the name and a negative lss are rejected here. The volume number goes to the hardware
	 * layer unchecked.
	 */
	@Override
	public final CommandResult startWriteMonitor(String essName, int lss, int volume)
	{
		final String METHOD = "startWriteMonitor";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.startWriteMonitor(serverMapping, essName, lss, volume);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	@Override
	public final CommandResult stopWriteMonitor(String essName, int lss, int volume)
	{
		final String METHOD = "stopWriteMonitor";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.stopWriteMonitor(serverMapping, essName, lss, volume);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	@Override
	public final CommandResult resetWriteMonitor(String essName, int lss, int volume)
	{
		final String METHOD = "resetWriteMonitor";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.resetWriteMonitor(serverMapping, essName, lss, volume);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	/**
	 * Checks run in order: null name, null volumes, empty volumes, then negative lss. Only the
	 * first problem found is reported.
	 */
	@Override
	public final CommandResult setSoftFence(String essName, int lss, int[] volumes)
	{
		final String METHOD = "setSoftFence";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (volumes == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"volumes"});
		}
		if (volumes.length == 0)
		{
			return new CommandResult("IWNH1212E", new String[]{"volumes"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.setSoftFence(serverMapping, essName, lss, volumes);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	@Override
	public final CommandResult resetSoftFence(String essName, int lss, int[] volumes)
	{
		final String METHOD = "resetSoftFence";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (volumes == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"volumes"});
		}
		if (volumes.length == 0)
		{
			return new CommandResult("IWNH1212E", new String[]{"volumes"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.resetSoftFence(serverMapping, essName, lss, volumes);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}

	/**
	 * Forwards to the full overload with true as the final argument.
	 */
	public RelationshipResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID)
	{
		return queryPPRCRelationships(sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID,
									  targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID,
									  true);
	}
	
	public RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID)
	{
		return queryPPRCRelationships(issueToSource, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID,
									  targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID,
									  true);
	}

	/**
	 * Forwards to the four-argument overload with true as the final argument.
	 */
	public RelationshipResult queryPPRCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes)
	{
		return queryPPRCRelationships(sourceBoxName, sourceVolumes, targetVolumes, true);
	}

   //************************************************************************************************
   // Interface methods
   //************************************************************************************************
    
	public FileMapResult getConfigurationDataFiles(String essName)
        throws CSMException 
    {
        final String METHOD = "getConfigurationDataFiles";

        // The informational key stands unless an exception occurs. Missing files do not change it.
        FileMapResult result = new FileMapResult("IWNR1600I");
        String basename = essName;
        String pokeableFileName = basename + ".pokeable";
        String pokeableTimestampFileName = pokeableFileName + ".timestamp";
        String icsFileName = basename + ".ics";
        String icsTimestampFileName = icsFileName + ".timestamp";
        try {
            // get the ESS files
            File pokeableFile = new File(ESSHardwareClient.EXPORT_DIR, pokeableFileName);
            File pokeableTimestampFile = new File(ESSHardwareClient.EXPORT_DIR, pokeableTimestampFileName);
            File icsFile = new File(ESSHardwareClient.EXPORT_DIR, icsFileName);
            File icsTimestampFile = new File(ESSHardwareClient.EXPORT_DIR, icsTimestampFileName);
            // An empty child name yields the export directory itself, which is the reference point
            // for the containment checks below.
            File exportDir = new File(ESSHardwareClient.EXPORT_DIR, "");
            // The file names are built from the caller's essName, so a name containing ".." or a
            // separator could resolve outside the export directory. Such files, and files that do
            // not exist, are skipped silently, and the result keeps its informational key with
            // fewer entries.
            if (isInsideDir(exportDir, pokeableFile) && pokeableFile.isFile()) {
                result.addFile("pokeable", pokeableFile);
            }
            if (isInsideDir(exportDir, pokeableTimestampFile) && pokeableTimestampFile.isFile()) {
                result.addFile("pokeable-timestamp", pokeableTimestampFile);
            }
            if (isInsideDir(exportDir, icsFile) && icsFile.isFile()) {
                result.addFile("ics", icsFile);
            }
            if (isInsideDir(exportDir, icsTimestampFile) && icsTimestampFile.isFile()) {
                result.addFile("ics-timestamp", icsTimestampFile);
            }
            // Sizes are keyed by the same File objects stored in the result. Each length is in
            // bytes, and a file removed after the isFile check reports 0.
            HashMap<File, Capacity> capacities = new HashMap<File, Capacity>();
            for (File file : result.getFiles().values()) {
                capacities.put(file, new Capacity(CapacityType.BYTES, file.length()));
            }
            result.setCapacities(capacities);
        }
        catch (Exception e) {
            // Any failure, including a canonicalization IOException, switches to the error key.
            // Files already added before the failure stay in the result.
            result.setMsgKey("IWNR1601E");
            Log.exception(this, METHOD, e);
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
     * appended so that a sibling directory sharing the prefix does not match. For example, with
     * dir "/exp", the file "/exp2/a" would pass a bare startsWith("/exp") but fails against
     * "/exp/". An IOException from canonicalization propagates to the caller.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
    
    public FileDataCmdResult getPortPairingCSV()
        throws CSMException
    {
        // The permission check comes before the reader is obtained, so the file is not read for a
        // caller who fails it.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        PortPairingReader reader = PortPairingReader.getPortPairingReader();
        return reader.getFileData();
    }
    
    public CmdResult setPortPairingCSV(String data)
        throws CSMException
    {
        final String METHOD = "setPortPairingCSV";
        // Writes need the same permission as reads.
        CSMAccessController.checkPermission(new ManagePathsPermission());
        PortPairingReader reader = PortPairingReader.getPortPairingReader();
        CmdResult result = reader.setFileData(data);
        // The outcome of every write is logged, whether it succeeded or not.
        Log.message(this, METHOD, result);
        return result;
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#setCharacteristicCommand(com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags, java.lang.String, int, int[], java.lang.String, int, int[])
     */
    @Override
    public CommandResult setCharacteristicCommand(PPRCSetCharacteristicsFlags flags,
                    String sourceBoxName, int sourceLogicalSubsystem,
                    int[] sourceVolumeID, String targetBoxName,
                    int targetLogicalSubsystem, int[] targetVolumeID) 
                    throws CSMException {
        final String METHOD = "setCharacteristicCommand";       
        CommandResult result = null;
        
        // The checks run in a fixed order and the first failure wins, so reordering them changes
        // which message a caller sees. IWNH1210E covers null or negative values, IWNH1212E an
        // empty source list, and IWNH1211E unequal lengths.
        if (flags == null) {
            result = new CommandResult("IWNH1210E", new String[] {"flags"});
            return result;
        }
        if (sourceBoxName == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
            return result;
        }
        if (sourceVolumeID == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (sourceVolumeID.length == 0) {
            result = new CommandResult("IWNH1212E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (targetBoxName == null) {
            result = new CommandResult("IWNH1210E", new String[] { "targetBoxName" });
            return result;
        }
        if (targetVolumeID == null) {
            result = new CommandResult("IWNH1210E", new String[] { "targetVolumeID" });
            return result;
        }
        // An empty target array is rejected here as a mismatch, since the source array is already
        // known to be non-empty.
        if (sourceVolumeID.length != targetVolumeID.length) {
            result = new CommandResult("IWNH1211E", new String[] { "sourceVolumeID",
                                                                   "targetVolumeID" });
            return result;
        }
        
        if (sourceLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
            return result;
        }
        
        if (targetLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
            return result;
        }

        // find the ESS server
        String[] serverLocation = findESSLocation(sourceBoxName);
        if (serverLocation == null) {
            result = new CommandResult("IWNH1200E",
                                       new String[] { sourceBoxName });
            return result;
        }     
        // Create the the DeviceServerMapping object       
        DeviceServerMapping serverMapping = 
            new DeviceServerMapping(serverLocation, sourceBoxName);

            try {
            // Invoke the command
            result = this.essHwLayer.setCharacteristicCommand(serverMapping,
                                                              flags,
                                                              sourceBoxName,
                                                              sourceLogicalSubsystem,
                                                              sourceVolumeID,
                                                              targetBoxName,
                                                              targetLogicalSubsystem,
                                                              targetVolumeID);
        } catch (Throwable ex) {
            // Throwable is caught, so Errors are also turned into the generic IWNH1215E result.
            // The detail exists only in the log.
            HWLog.log.exception(this, METHOD, ex);
            result = new CommandResult("IWNH1215E", new String[] {});
            return result;
        }

        return result;       
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.common.iface.ESSMgrInterface#querySGCVolumes(java.lang.String, int, int[])
     */
    @Override
    public QuerySGCVolumesResult querySGCVolumes(String boxName,
                                     int sourceLogicalSubsystem,
                                     int[] sourceVolumeID) {
         final String METHOD =
        "querySGCVolumes(String,int,int[],int,int[])";
        if (boxName == null) {
            QuerySGCVolumesResult result = new QuerySGCVolumesResult("IWNH1210E", new String[] { "boxName" });
            return result;
        }
        if (sourceVolumeID == null) {
            QuerySGCVolumesResult result = new QuerySGCVolumesResult("IWNH1210E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (sourceVolumeID.length == 0) {
            QuerySGCVolumesResult result = new QuerySGCVolumesResult("IWNH1212E", new String[] { "sourceVolumeID" });
            return result;
        }
		// This is a separate reference so retries can narrow the volume set without touching the
		// caller's array.
		int[] srcVolumeID = sourceVolumeID;
		QuerySGCVolumesResult result = null;
		
		Collection<QuerySGCVolumesResult> allResults = new ArrayList<QuerySGCVolumesResult>();
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(MAX_NUMBER_OF_QUERY_TRYS);
		// Up to 3 attempts are made. On an attempt that needs retrying and is not the last, only
		// the per-volume successes are kept and srcVolumeID is narrowed to the failed volumes. On
		// the last attempt every per-volume result is kept, so each volume still has an entry.
		while (retryManager.hasNextAttempt()) {
			this.findESSNILocation(boxName);
			// find the ESS server
			String[] serverLocation = this.findESSLocation(boxName);
			if (serverLocation == null) {
				result = new QuerySGCVolumesResult("IWNH1200E",
						new String[] { boxName });
				return result;
			}

			// Create the DeviceServerMapping object
			DeviceServerMapping serverMapping = new DeviceServerMapping(
					serverLocation, boxName);

			try {
				result = this.essHwLayer.querySGCVolumes(serverMapping, boxName,
						sourceLogicalSubsystem, srcVolumeID);
				retryManager.processResult(result);

				// Determine if any of the results need to be repeated
				if (retryManager.isRetryNeeded()) {
					// The pause happens before the result is accumulated and before the attempt
					// counter advances.
					this.sleepForCommandRetry(retryManager, serverMapping);
					if (retryManager.isLastAttempt()) {
						// Last attempt - don't just accumulate the
						// successful results, add them all!
						allResults.addAll(Arrays.asList(result.getTheResults()));
					} else {
						// Just accumulate the successful results
						Collection<QuerySGCVolumesResult> results = ESSCommandRetryManager
								.getResultsWhichSucceeded(result);
						allResults.addAll(results);
						srcVolumeID = ESSCommandRetryManager
								.getVolumesToRetry(result);
					}
					retryManager.nextAttempt();
				} else {
					// No retries needed, just need to add all the
					// results and exit the loop (by calling finish).
					allResults.addAll(Arrays.asList(result.getTheResults()));
					retryManager.finish();
				}
			} catch (Throwable ex) {
				// A failure on any attempt discards the results gathered from earlier attempts and
				// returns one error with no inserts.
				HWLog.log.exception(this, METHOD, ex);
				result = new QuerySGCVolumesResult("IWNH1215E",
						new String[] {});
				return result;
			}
		}
		// The last attempt's result object carries the response, but its per-volume results are
		// replaced by everything accumulated across attempts.
		result.setTheResults(allResults
				.toArray(new QuerySGCVolumesResult[allResults.size()]));
        // The overall key is the error key if even one volume failed, even when the others
        // succeeded.
        String msgKey = "IWNH1000I";
        for (QuerySGCVolumesResult eachResult : result.getTheResults()) {
            if (!eachResult.isSuccessful()) {
                msgKey = "IWNH1001E";
                break;
            }
        }
        result.setMsgKey(msgKey);
        return result;
 	 }
    

     /* (non-Javadoc)
      * @see com.ibm.csm.common.iface.ESSMgrInterface#sgcRecoveryCommand(int, com.ibm.csm.common.hw.base.ess.SGCFlags, java.lang.String, int, int[], int, int[])
      */
     @Override
     public CommandResult sgcRecoveryCommand(int backupID, 
            			SGCFlags flags, 
                     String boxName,
                     int sourceLogicalSubsystem,
                     int[] sourceVolumeIDs,                     
                     int targetLogicalSubsystem,
                     int[] targetVolumeIDs)
                     throws CSMException {
        
        CommandResult result = null;
        
        // Zero is accepted as a backup ID; only negative values are rejected.
        if (backupID < 0) {
            result = new CommandResult("IWNH1210E", new String[] {"backupID"});
            return result;
        }
        
        if (flags == null) {
            result = new CommandResult("IWNH1210E", new String[] {"flags"});
            return result;
        }
        if (boxName == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
            return result;
        }
        if (sourceVolumeIDs == null) {
            result = new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (sourceVolumeIDs.length == 0) {
            result = new CommandResult("IWNH1212E", new String[] { "sourceVolumeID" });
            return result;
        }
        if (targetVolumeIDs == null) {
            result = new CommandResult("IWNH1210E", new String[] { "targetVolumeID" });
            return result;
        }
        if (sourceVolumeIDs.length != targetVolumeIDs.length) {
            result = new CommandResult("IWNH1211E", new String[] { "sourceVolumeID",
                                                                   "targetVolumeID" });
            return result;
        }
        if (sourceLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
            return result;
        }

        if (targetLogicalSubsystem < 0){
            result = new CommandResult("IWNH1210E", new String[] {"targetLogicalSubsystem"});
            return result;
        }

        // find the ESS server
        String[] serverLocation = this.findESSLocation(boxName);
        if (serverLocation == null) {
            result = new CommandResult("IWNH1200E",
                    new String[] { boxName });
            return result;
        }
        // Create the DeviceServerMapping object
        DeviceServerMapping serverMapping =
            new DeviceServerMapping(serverLocation, boxName);

            try {
                        // Invoke the command
                result = this.essHwLayer.sgcRecoveryCommand(serverMapping,
                     flags,
                     boxName,
                     sourceLogicalSubsystem,
                     sourceVolumeIDs,
                     targetLogicalSubsystem,
                     targetVolumeIDs, 
                     backupID);
            } catch (Throwable ex) {
                HWLog.log.exception(this, "fcCommand(FCFlags, String, int, int[], int, int[])", ex);
                result =
                    new CommandResult("IWNH1215E",
                    		new String[] {});
                return result;
            }
            
            return result;
    }

     /* (non-Javadoc)
      * @see com.ibm.csm.common.iface.ESSMgrInterface#invokeSyncPITCopyFreezeThawCommand(com.ibm.ess.api.client.CCWBuffer[], java.lang.String[], int[], int[][], int)
      */
    @Override
    public CommandResult[] invokeSyncPITCopyFreezeThawCommand(
                        CCWBuffer[] ccwGroups, String[] boxNames,
                                int[] logicalSubsystems, int[][] sourceVolumeIDs, int timeout) 
        			throws CSMException {
 
        final String METHOD = "invokeSyncPITCopyFreezeThawCmd";       
        CommandResult[] result = null;
          
        // Validation failures come back as a one-element array, not one entry per group.
        if (ccwGroups == null || ccwGroups.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "ccwGroups" }) };
            return result;
        }
        if (boxNames == null || boxNames.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "boxName" }) };
            return result;
        }
        if (logicalSubsystems == null || logicalSubsystems.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "logicalSubsystem" }) };
            return result;
        }
        if (sourceVolumeIDs == null || sourceVolumeIDs.length == 0) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1210E", new String[] { "sourceVolumeIDs" }) };
            return result;
        }

        int numGroups = ccwGroups.length;
        // All four arrays are index-aligned, one entry per CCW group. A length mismatch returns
        // IWNH1215E rather than an argument error.
        if (boxNames.length != numGroups || logicalSubsystems.length != numGroups || sourceVolumeIDs.length != numGroups)
        {
            result = new CommandResult[] { 
                new CommandResult("IWNH1215E", new String[] { }) };
            return result;
        }

        Log.entry(this, "invokeSyncPITCopyFreezeThawCmd", "number of CCW groups = " + String.valueOf(numGroups));

        // Find the ESS server
        String[] serverLocation = null;
        DeviceServerMapping serverMapping = null;
        // The first box name that resolves selects the one server used for all groups. The names
        // that follow it are never looked up.
        for (String name : boxNames )
        {
            serverLocation = this.findESSLocation(name);
            if (serverLocation != null)
            {
                // Create the DeviceServerMapping object
                serverMapping = new DeviceServerMapping(serverLocation, name);
                break;
            }
        }
        // This is null only when no name resolved, because the loop stops at the first hit. The
        // error then names the first box, whichever box was unresolved.
        if (serverLocation == null) {
            result = new CommandResult[] { 
                new CommandResult("IWNH1200E", new String[] { boxNames[0] }) };
            return result;
        }        

        try {
            // Invoke the command
            result = this.essHwLayer.invokeSyncPITCopyFreezeThawCmd(serverMapping, ccwGroups,
                                                                boxNames, logicalSubsystems, sourceVolumeIDs, timeout);
        } catch (Throwable ex) {
            HWLog.log.exception(this, "fcCommand(FCFlags, String, int, int[], int, int[])", ex);
            result = new CommandResult[] { 
                new CommandResult("IWNH1215E", new String[] { }) };
            return result;
        }
        
        Log.exit(this, "invokeSyncPITCopyFreezeThawCmd");        
        return result;
    }
    
    /**
     * Prepares a query of the SGC volumes on the given box.
     * @param sourceBoxName name of the source box
     * @param sourceLogicalSubsystem source logical subsystem
     * @param sourceVolumeID source volume IDs
     * @return the result of the command
     * @throws CSMException
     */
    @Override
    public CommandResult prepQuerySGCVolumesCommand(String sourceBoxName,
                                 int sourceLogicalSubsystem,
                                 int[] sourceVolumeID)
        throws CSMException
    {                                
         final String METHOD = "prepQuerySGCVolumesCommand";
        
        if (sourceBoxName == null) {
            return new CommandResult("IWNH1210E", new String[] { "sourceBoxName" });
        }
        
        if (sourceLogicalSubsystem < 0){
            return new CommandResult("IWNH1210E", new String[] {"sourceLogicalSubsystem"});
        }
        
        // Unlike querySGCVolumes, an empty volume array is not rejected here and is passed through
        // to the hardware layer.
        if (sourceVolumeID == null){
            return new CommandResult("IWNH1210E", new String[] { "sourceVolumeID" });
        }
        // find the ESS server
        String[] serverLocation = this.findESSLocation(sourceBoxName);
        if (serverLocation == null) {
            return new CommandResult("IWNH1200E",
                    new String[] { sourceBoxName });
        }
        
        // Create the DeviceServerMapping object
        DeviceServerMapping serverMapping= new DeviceServerMapping(serverLocation, sourceBoxName);    
            
        CommandResult result = null;
        try
        {   result = this.essHwLayer.prepQuerySGCVolumesCommand(
                        serverMapping, 
                     sourceBoxName,
                     sourceLogicalSubsystem,
                     sourceVolumeID);
        }
        catch (Throwable ex) 
        {
            // This failure is logged and returned in the same way as the other commands, with no
            // message inserts.
            Log.exception(this, METHOD, ex);
            result = new CommandResult("IWNH1215E", new String[] {});
        }
        
        return result;
    }

}
