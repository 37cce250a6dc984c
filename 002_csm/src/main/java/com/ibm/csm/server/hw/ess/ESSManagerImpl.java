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
	 * @return the WWNN of the ESS as a hex string, or null if it is not found
	 */
	public String findEssWNNNAsString(String essName)
	{
		String wwnnString = null;
		long wwnn = findEssWwnn(essName);
		if (wwnn != -1L)
		{
			wwnnString = Long.toHexString(wwnn);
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
}
