package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.ESSFeatureCodeService;
import com.ibm.csm.server.hw.lic.ess.ESSHardwareEnabledFeatureCode;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AddCopySetTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This abstract class is the glue that holds all of our wizard logic together.
 * It concrete instantiations implement the logic that displays the dropdowns
 * in the GUI.
 * 
 */
public abstract class Filter
{

	/** This filter's logger */
	protected Logger log = LoggerFactory.getLogger("ServletLogger", getClass());

	/**
	 * This enumeration describes the algorithm that will be used to filter the
	 * LSS configuration returned by the HWLayer.
	 * 
	 * ALL -> Return all available LSS configurations EVEN -> Return
	 * configurations with even LSS pairs ODD -> Return configurations with odd
	 * LSS pairs
	 */
	public enum LSS_TO_RETURN
	{
		ALL, EVEN, ODD
	}

	/** Static strings used to lookup values from the information HashTable */
	public static final String HOST1 = "H1";
	public static final String HOST2 = "H2";
	public static final String HOST3 = "H3";
	public static final String HOST4 = "H4";
	public static final String TARGET1 = "T1";
	public static final String TARGET2 = "T2";
	public static final String TARGET3 = "T3";
	public static final String JOURNAL1 = "J1";
	public static final String JOURNAL2 = "J2";
	public static final String JOURNAL3 = "J3";
	public static final String INTERMEDIATE1 = "I1";
	public static final String INTERMEDIATE2 = "I2";
	public static final String INTERMEDIATE3 = "I3";
	public static final String CHANGE1 = "C1";
	public static final String CHANGE2 = "C2";
	public static final String RECOVER1 = "R1";
	/**
	 * The keys from here on name request values rather than roles. Role values are stored under
	 * the role names above.
	 */
	public static final String ROLE_KEY = "role";
	public static final String DEVICE_TYPE_KEY = "devicetype";
	public static final String SESSION_KEY = "session";
	public static final String DEVICE_ID_KEY = "deviceid";
	public static final String SUBSYSTEM_ID_KEY = "subsystemid";
	public static final String CAPACITY_KEY = "capacity";
	public static final String CAPACITY_TYPE_KEY = "capacity_type";
	public static final String VOLUME_TYPE = "volume_type";
	public static final String SEQUENCE_KEY = "sequence_info";
	public static final String LOCATION_KEY = "location";
	public static final String USER_KEY = "user";

	/**
	 * This hashtable is used to pass informaion about previously selected
	 * dropdowns to the filter.
	 */
	protected Hashtable<String, Object> information = new Hashtable<String, Object>();

	/**
	 * AJAX call definition setParameters Called by the ClientProcessor to set
	 * the information that this filter will use.
	 * 
	 * @param parameters
	 *            Hashtable with the information about which drop downs were
	 *            used to select the volumes.
	 */
	public void setParameters(Hashtable<String, Object> parameters)
	{
		// The table is kept by reference, not copied. Later puts in getVolumes show up in the
		// caller's table.
		this.information = parameters;
	}

	/**
	 * This method should return all storage devices, just as the originage
	 * method below does. However this method will take into account drop down
	 * boxes for Synch Copies, where we should only display devices for the
	 * current role to be valid.
	 * 
	 * @return Result representing the storage devices available to the current
	 *         role as XML
	 */
	public final GUIXMLResult getStorageDevicesAsXML()
	{
		log.debug("getStorageDevicesAsXML", paramsToString(information));
		Session session = (Session) information.get("session");
		GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });

		// First, get all storage devices
		StorageSystem[] devices = getStorageDevices();

		// Filter by location
		String role = (String) information.get("role");
		// The role's location from the session limits which devices are offered. Manufacturer
		// filtering then runs on what is left.
		String locationFilter = session.getLocationOfRole(role);
		devices = filterDevicesByLocation(devices, locationFilter);
		// Filter by manufacturer
		devices = filterDevicesByManufacturer(devices);
		
		result.setXMLData(getDevicesAsXML(devices));
		return result;

	}

	/**
	 * AJAX call definition getStorageDevices Should be overriden in any child
	 * classes.
	 * 
	 * @return Array of storage devices available
	 */
	public StorageSystem[] getStorageDevices()
	{
		return getStorageDevices(new ArrayList<ESSHardwareEnabledFeatureCode>());
	}

	/**
	 * AJAX call definition getStorageDevices Should be overriden in any child
	 * classes.
	 * 
	 * @return Array of storage devices available
	 */
	public StorageSystem[] getStorageDevices(Collection<ESSHardwareEnabledFeatureCode>  hwfeatureCodes)
	{
		String METHOD = "getStorageDevices";
		log.entry("getStorageDevices");
		Session session = (Session) information.get("session");
		StorageSystem[] validStorageSystems = null;

		String deviceType = (String) information.get("devicetype");
		if (deviceType == null)
		{
			// "Unknown" stands for an absent device type. Only then can the compatible-type loop
			// add SVC or XIV systems.
			deviceType = "Unknown";
		}
		log.debug(METHOD, "deviceType = " + deviceType);
		// An SVC or XIV device type returns every system of that family directly. The
		// compatible-type list and the feature-code check are skipped.
		if (SVCUtils.isSVCDeviceType(deviceType))
		{
			validStorageSystems = CSMSystem.getHWManager().getAllSVCStorageSystems();
		}
		else if (XIVUtils.isXIVStorageSystemType(deviceType))
		{
			validStorageSystems = CSMSystem.getHWManager().getAllXIVStorageSystems();
		}
		else
		{

			// The DS6000, DS8000 and ESS names are matched case-insensitively against the system
			// that getSystemByRole resolves for each compatible type.
			String[] compatibleHWTypes = session.getCompatibleHardwareTypes();
			log.debug(METHOD, "Compatible hwTypes = " + Arrays.toString(compatibleHWTypes));
			ArrayList<StorageSystem> candidateDevices = new ArrayList<StorageSystem>();

			for (int i = 0; i < compatibleHWTypes.length; i++)
			{
				StorageSystem[] temp = null;
				String compatibleHW = getSystemByRole(compatibleHWTypes[i]);
				if (compatibleHW.equalsIgnoreCase("DS6000"))
				{
					temp = CSMSystem.getHWManager().getAllDS6kStorageSystems();
				}
				else if (compatibleHW.equalsIgnoreCase("DS8000"))
				{
					temp = CSMSystem.getHWManager().getAllDS8kStorageSystems();
				}
				else if (compatibleHW.equalsIgnoreCase("ESS"))
				{
					temp = CSMSystem.getHWManager().getAllESS800StorageSystems();
				}
				else
				{
					if (deviceType.equals("Unknown"))
					{
						if (SVCUtils.isSVCDeviceType(compatibleHW))
						{
							temp = CSMSystem.getHWManager().getAllSVCStorageSystems();
						}
						else if (XIVUtils.isXIVStorageSystemType(compatibleHW))
						{
							temp = CSMSystem.getHWManager().getAllXIVStorageSystems();
						}
					}
				}
				if (temp != null)
				{
					// Keep only the devices that have all required feature codes
					for (int j = 0; j < temp.length; j++)
					{
						// Devices missing any of the requested feature codes are dropped. With the
						// no-argument overload the list is empty, so none are dropped.
						if (doesDeviceHaveAllFeatureCodes(hwfeatureCodes, temp[j]))
						{
							candidateDevices.add(temp[j]);
						}
					}
				}

			}
			validStorageSystems = candidateDevices.toArray(new StorageSystem[candidateDevices.size()]);
		}

		log.exit("getStorageDevices(Hashtable)");
		return validStorageSystems;
	}

	/**
	 * Worker method to determine if the device passed in has all specified
	 * Feature codes enabled Uses ESSFeatureCodeService class's
	 * isHardwareEnabledFeatureCodeInstalled method to determine if feature
	 * sequence code is enabled
	 * 
	 * @param featureCodes
	 * @param system
	 * @return true if all codes installed, false otherwise
	 */
	private boolean doesDeviceHaveAllFeatureCodes(Collection<ESSHardwareEnabledFeatureCode> featureCodes, StorageSystem system)
	{
		String METHOD = "doesDeviceHaveAllFeatureCodes";
		// An empty code collection or a null system counts as having every code. A code whose
		// lookup throws is logged and treated as installed. Only an explicit false rejects the
		// device.
		boolean allFeatureCodesEnabled = true;
		if (system != null)
		{
			for (ESSHardwareEnabledFeatureCode featureCode : featureCodes)
			{
				try
				{
					// The service is looked up again for each code, keyed by the device name.
					ESSFeatureCodeService service = (ESSFeatureCodeService) (Object) FeatureCodeServiceLocator.getInstance()
							.getFeatureCodeService(system.getDeviceName());
					if (!service.isHardwareEnabledFeatureCodeInstalled(featureCode, true, true))
					{
						return false;
					}
				}
				catch (Exception e)
				{
					log.error(METHOD, e.toString());
				}
			}
		}
		return allFeatureCodesEnabled;
	}

	/**
	 * Worker method to return what system is compatible with the hwTypes in the
	 * session's role We map hwTypes back to what the old storage systems used to
	 * be for backwards compatibility with the original rules xml
	 * 
	 * @param compatibleRoleList
	 *            String
	 * @return systemName String
	 */
	public String getSystemByRole(String compatibleRoleList)
	{
		String currentRole = (String) information.get("role");
		// The list has the form "SYSTEM&role&role...", for example "DS8000&H1&H2". With the
		// current role "h2" the match is case-insensitive, so this returns "DS8000". A list with
		// no '&' is returned whole, and the current role is not checked.
		int ampIndex = compatibleRoleList.indexOf("&");
		int nextAmpIndex = 0;
		if (ampIndex == -1) 
		{
			return compatibleRoleList;
	    } 
		else 
		{
			// The loop runs only while an '&' sits after position 0. A list that starts with '&'
			// therefore skips the loop and yields "None".
			while(ampIndex > 0) 
			{
			nextAmpIndex = compatibleRoleList.indexOf("&", ampIndex + 1);
			// This is the text after the current '&'. It is cut at the next '&' when there is one,
			// so the last role runs to the end of the string.
			String compatibleRole = compatibleRoleList.substring(ampIndex + 1);
			if(nextAmpIndex > 0)
			{
				compatibleRole = compatibleRoleList.substring(ampIndex + 1, nextAmpIndex);
			}
			if (compatibleRole.equalsIgnoreCase(currentRole)) 
			{
				return compatibleRoleList.substring(0, compatibleRoleList.indexOf("&"));
			} 
			ampIndex = nextAmpIndex;
			}
		}
		// "None" means the current role is not listed. The caller then matches none of its named
		// systems.
		return "None";
	}

	/**
	 * AJAX call definition getSubsystems Should be overriden in any child
	 * classes. Uses the information hashtable of this filter.
	 * 
	 * @return Result A string of sorted numbers separated by semicolons enclosed
	 *         in XML
	 */
	public GUIXMLResult getSubsystems()
	{
		return getSubsystems(information);
	}

	/**
	 * AJAX call definition getSubsystems Queries the HW layer to return a list
	 * of LSSs that can be used for this particular role
	 * 
	 * @param params
	 *            Hashtable with the session, the role and the previous
	 *            selections
	 * @return Result A string of sorted numbers separated by semicolons enclosed
	 *         in XML
	 */
	@SuppressWarnings("unchecked")
	public GUIXMLResult getSubsystems(Hashtable<String, Object> params)
	{
		log.entry("getSubsystems(Hashtable)");
		log.debug("getSubsystems(Hashtable)", paramsToString(params));

		// Retrieve the device Id, if it exists, from params
		Session session = (Session) params.get(SESSION_KEY);
		String role = (String) params.get(ROLE_KEY);
		// The value stored under the role name is the device chosen for this role. Without it no
		// query is possible.
		String storageSystemName = (String) params.get(role);
		GUIXMLResult result = null;

		if (storageSystemName != null)
		{
			result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });

			// Retrieve the lss filter to be applied, if it exists, from params
			// If there are no constraints on which LSS pairs are to displayed,
			// use LSS_TO_RETURN.ALL
			LSS_TO_RETURN lssQuery = LSS_TO_RETURN.ALL;
			 ArrayList<Sequence>seqs = session.getCopyRules().getSequenceWithRoleAsTarget(role);
			 boolean isBackupSupported = false;
			 Sequence backupSequence = null;
			 String sourceVol = null;
			 
			 // Only the first sequence that targets this role and has a backup relationship
			 // decides the parity. Later ones are ignored.
			 for(Sequence seq : seqs)
			 {
				String hxbxSequence = seq.getRelatedSequence("BACKUP_RELATIONSHIP");
			 		if (hxbxSequence != null)
				 	{
					 isBackupSupported = true;
					 backupSequence = seq; 
					 break; 
				 	}
			 }
			
			
				// H1 is the first choice and has no earlier selection to exclude, so it gets every
				// LSS of the device unfiltered.
				if (role.equalsIgnoreCase("H1"))
				{
					result = basicQuery(storageSystemName, session, lssQuery);
				}
				else
				{
					String host1DeviceId = (String) params.get(HOST1);
					// When H1 holds a subsystem id, LSSs were picked directly. Otherwise H1 holds
					// a volume id, so the device id is taken from the selection and queried as a
					// whole.
					if (ElementIdUtils.isSubsystemId(host1DeviceId))
					{
						if (isBackupSupported && backupSequence != null)
						{
					   		String sourceRole = backupSequence.getSourceRole();
				    		String sourceLSS = (String) params.get(sourceRole);
				    		if (ElementIdUtils.isSubsystemId(sourceLSS))
				    		{
				    			// The parity is narrowed only when the backup source's selection
				    			// is a subsystem id. Otherwise ALL stays in effect.
				    			lssQuery = StorageSystem.isLSSEvenOrOddLSS(sourceLSS);
				    			
				    		}	
						}	
							result = filterBasedOnSubSystem(storageSystemName, session, params, lssQuery);
						
					}
					else
					{
						if (isBackupSupported && backupSequence != null)
						{
					  		String sourceRole = backupSequence.getSourceRole();
				    		sourceVol = (String) params.get(sourceRole);
				    		// Here parity comes from the source role's selected volume id, so that
				    		// selection must be at least four characters long.
				    		lssQuery = isVolEvenOrOddLSS(sourceVol);
			
						}
						String storageDeviceId = ElementIdUtils.getDeviceId(storageSystemName);
						result = basicQuery(storageDeviceId, session, lssQuery);
					}
				}
		}
		else
		{
			// Something very bad happened. Host 1 should always be selected.
			log.error("getSubsystems(Hashtable)", "PANIC: Device id was not specified in params.");
			// IWNG9998E replaces the success result so the GUI shows an error instead of an empty
			// list.
			result = new GUIXMLResult("IWNG9998E", null);
		}

		log.exit("getSubsystems(Hashtable)");
		return result;
	}

	public LSS_TO_RETURN isVolEvenOrOddLSS(String volume)
	{
		try
		{
			// The two characters at length-4 and length-3 are read as a hex LSS number. For
			// example, an id ending in "1A05" gives "1A" = 26, which is EVEN, and one ending in
			// "1B05" gives 27, which is ODD.
			String lssNumStr = volume.substring(volume.length() - 4, volume.length() - 2);
			int lssNum = Integer.valueOf(lssNumStr, 16).intValue();
			if (lssNum % 2 == 0)
			{
				return LSS_TO_RETURN.EVEN;
			}
			else
			{
				return LSS_TO_RETURN.ODD;
			}
		}
		catch (NumberFormatException cce)
		{
			log.error("isEvenOrOddLSS", "not a volume number");
		}
		// ALL is returned only when those two characters are not hex.
		return LSS_TO_RETURN.ALL;
	}

	/**
	 * Performs a basic query for LSSs
	 * 
	 * @param idToQuery
	 *            String storageSystemId may be null. If it is, the device with
	 *            the given ID will be located and used for the query
	 * @param session
	 *            Session object
	 * @param lssQuery
	 *            LSS_TO_RETURN
	 * @return GUIXMLResult
	 */
	protected GUIXMLResult basicQuery(String idToQuery, Session session, LSS_TO_RETURN lssQuery)
	{
		GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });

		StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(idToQuery);
		log.debug("getSubsystems(Hashtable)", "For " + idToQuery + ", we found " + storageSystem);
		if (storageSystem != null)
		{
			result.setXMLData(storageSystem.getSubsystemsAsXML(lssQuery));
		}
		else
		{
			log.error("getSubsystems(Hashtable)", "Unable to locate device " + idToQuery);
			result = new GUIXMLResult("IWNG9998E", null);
		}
		return result;
	}

	/**
	 * Worker method to take in storage device name, applicable sessions and
	 * previously selected lss params from drop down boxes, as well as
	 * LSS_TO_RETURN to determine what subsystems to return
	 * 
	 * @param storageSystemName
	 *            String name of storage system.
	 * @param session
	 *            Session
	 * @param params
	 *            Hashtable of selected drop downs
	 * @param lssQuery
	 *            LSS_TO_RETURN object
	 * @return GUIXMLResult object
	 */
	protected GUIXMLResult filterBasedOnSubSystem(String storageSystemName, Session session, Hashtable<String, Object> params,
			LSS_TO_RETURN lssQuery)
	{
		// We only want to display the LSS paris that are not already used by
		// HOST1. Therefore, we need to query the HW to get the LSS pairs for
		// the device, then filter the LSSs used by the other dropdowns
		String storageDeviceId = ElementIdUtils.getDeviceId(storageSystemName);
		StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(storageDeviceId);
		String[] elementIds = StorageDeviceHandler.getSubsystems(storageSystem).getElementIDs();
		GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
		if (elementIds != null)
		{
			ArrayList<String> notUsedSubsystems = new ArrayList<String>();
			String[] rolesInSession = session.getRoles();
			int subsystemCount = elementIds.length;
			// The count is reduced by one, so an SVC list of n ids offers only the first n-1. An
			// empty list gives -1, and the loop does not run.
			if (SVCUtils.isSVCDeviceType(storageSystem.getType()))
			{
				// If its an SVC system, then the last element ID returned, 
				// is a system level performance collection object which 
				// should be ignored as it is artificial.
				subsystemCount = subsystemCount-1;
			}
			for (int i = 0; i < subsystemCount; i++)
			{
				boolean alreadySelected = false;
				for (int j = 0; j < rolesInSession.length; j++)
				{
					// Any id already chosen for any role in the session is hidden. Ids are
					// compared case-insensitively.
					String previousRoleSelection = (String) params.get(rolesInSession[j]);
					if (previousRoleSelection != null && elementIds[i].equalsIgnoreCase(previousRoleSelection))
					{
						alreadySelected = true;
					}

				}

				if (!alreadySelected)
				{
					// A null query is treated the same as ALL. EVEN and ODD compare each id's
					// parity as computed by StorageSystem.
					if (lssQuery == null || lssQuery == LSS_TO_RETURN.ALL
							|| (lssQuery == LSS_TO_RETURN.EVEN && StorageSystem.isLSSEvenOrOddLSS(elementIds[i]) == LSS_TO_RETURN.EVEN)
							|| (lssQuery == LSS_TO_RETURN.ODD && StorageSystem.isLSSEvenOrOddLSS(elementIds[i]) == LSS_TO_RETURN.ODD))
					{
						notUsedSubsystems.add(elementIds[i]);
					}

				}
			}
			String[] subsystemsToUse = notUsedSubsystems.toArray(new String[notUsedSubsystems.size()]);
			result.setXMLData(storageSystem.subsystemsToXML(subsystemsToUse));

		}
		else
		{
			// When the device reports no subsystem ids, the result is a success with no XML data
			// rather than an error.
			result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
		}
		return result;
	}

	/**
	 * Returns an Element object from the identifier given.
	 * 
	 * @param elementID
	 *            String
	 * @return Element object
	 */
	private Element getElement(String elementID)
	{
		if(elementID == null || "".equals(elementID))
		{
			return null;
		}
		return StorageDeviceHandler.getSpecificElementFromEC(elementID);
	}

	/**
	 * Tells if a volume is ESE (Extended space efficient)
	 * 
	 * @param elementID
	 *            String
	 * @return boolean
	 */
	private boolean isVolumeESE(String elementID)
	{
		Element e = getElement(elementID);
		if (e == null)
		{
			return false;
		}
		Element.SpaceEfficientType type = e.getSpaceEfficientType();
		return (type == Element.SpaceEfficientType.ESE);
	}

	/**
	 * Tells if a key is a journal volume
	 * 
	 * @param roleKey
	 *            String
	 * @return boolean
	 */
	private boolean isJournalVolume(String roleKey)
	{
		// roleKey must be non-null. The comparison is case-insensitive.
		boolean bJ = (roleKey.equalsIgnoreCase(JOURNAL1) || roleKey.equalsIgnoreCase(JOURNAL2) || roleKey
				.equalsIgnoreCase(JOURNAL3));
		// In the case of flash copy session, the T1 volume is already seen as a
		// journal volume.
		// Consequently allow SE volumes for T1 volume on the flashcopy sessions
		bJ |= (roleKey.equalsIgnoreCase(TARGET1));
		return bJ;
	}

	/**
	 * Worker method to retrieve volumes not existing in copy sets. Then the
	 * devices that were obtained from Host 1 and volumes embedded in other
	 * sessions are filtered out. If variable "key" is not null and there is a
	 * cached copy set table, the volume obtained is checked against the table.
	 * If the volume exists in the table, then its xml representation is
	 * returned with "disabled" flag to "true" to allow it to be displayed grayed
	 * out on the screen.
	 * 
	 * @param params
	 *            Hashtable
	 * @param key
	 *            String. Volumes obtained are grayed out if they are in the copy
	 *            set table represented by the key
	 * @param client
	 *            ClientProcessor
	 * @return GUIXMLResult
	 */
	@SuppressWarnings("unchecked")
	private GUIXMLResult getVolumesNotInCopysets(Hashtable<String, Object> params, String key, ClientProcessor client)
	{
		String METHOD = "getVolumesNotInCopysets";
		log.entry(METHOD, paramsToString(params));

		Session session = (Session) params.get(SESSION_KEY);
		String h1Vol = (String) params.get(HOST1);
		String deviceType = (String) params.get(DEVICE_TYPE_KEY);
		String deviceId = (String) params.get(DEVICE_ID_KEY);
		String subsystemId = (String) params.get(SUBSYSTEM_ID_KEY);
		String capacity = (String) params.get(CAPACITY_KEY);
		String capacityType = (String) params.get(CAPACITY_TYPE_KEY);
		String volumeType = (String) params.get(VOLUME_TYPE);
		String roleKey = (String) params.get(ROLE_KEY);
		GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] { session.getSessionName() });
		log.debug(METHOD, paramsToString(params));

		boolean byPassCapacityAndTypeCheck = false;
		// The Migration check reads the session from this filter's own table, not from params. A
		// Migration session drops the capacity, capacity-type and volume-type constraints, so
		// volumes of any size or type are offered.
		if (information != null)
		{
			Object obj = information.get(SESSION_KEY);
			if (obj != null && obj instanceof Session)
			{
				Session sess = (Session) obj;
				if ("Migration".equalsIgnoreCase(sess.getCopyRules().getName()))
				{
					byPassCapacityAndTypeCheck = true;
				}
			}
		}

		Hashtable<String, String> constraints = new Hashtable<String, String>();
		constraints.put("baseType", ECConstants.volumeConstant());
		if (deviceType != null)
		{
			constraints.put("specificType", deviceType);
		}
		constraints.put("parentID", subsystemId);
		if (!byPassCapacityAndTypeCheck)
		{
			// "-1" and the literal "null" are placeholders the GUI may send for "no value".
			// Passing them on would match no volume.
			if (capacity != null && !capacity.equalsIgnoreCase("") && !capacity.equalsIgnoreCase("-1"))
			{
				constraints.put("capacity", capacity);
			}
			if (capacityType != null && !capacityType.equalsIgnoreCase("") && !capacityType.equalsIgnoreCase("null"))
			{
				constraints.put("capacityType", capacityType);
			}
			if (volumeType != null && !volumeType.equalsIgnoreCase("") && !volumeType.equalsIgnoreCase("null"))
			{
				constraints.put("ELEMENTTYPE", volumeType);
			}
		}
		log.debug(METHOD, "query Constraints are: " + paramsToString(constraints));

		HWRawQueryResult rawResult = StorageDeviceHandler.rawQueryElementCatalog(constraints);
		String host1DeviceId = ElementIdUtils.getDeviceId(h1Vol);
		log.debug(METHOD, "host1DeviceId = " + host1DeviceId);
		CopysetInfo csInfo = StorageDeviceHandler.getCopySets(session.getSessionName(), deviceId, subsystemId);

		// Any non-zero result type is an error from the copy set query. Its result is returned as
		// is, and no volumes are listed.
		if (csInfo.getResultType() != CmdResult.INFO)
		{
			// There was an error getting the copysets.
			result = new GUIXMLResult(csInfo);
			return result;
		}
		StringBuffer xml = new StringBuffer();

		// Before we create the XML results, filter out volumes that exist in
		// copy sets
		log.debug(METHOD, MessageProvider.getMessageAsXML(rawResult, client.getLocale()));
		log.debug(METHOD,
				"Found " + (rawResult.getElements() != null ? rawResult.getElements().length : -1) + " candidate volumes and "
						+ (csInfo.getCopysets() != null ? csInfo.getCopysets().length : -1) + " copy sets");

		String[] rolesInSession = session.getRoles();

		isVolumeESE(h1Vol);
		ArrayList<Element> elementsToUse = new ArrayList<Element>();
		for (int j = 0; j < rawResult.getElements().length; j++)
		{
			boolean alreadyExists = false;

			Element proposedElement = rawResult.getElements()[j];

			if (proposedElement.isProtected())
			{
				log.debug(METHOD, proposedElement.getElementID() + " is not a viable candidate due to protection");
				alreadyExists = true;
			}

			// There are many infringements in the combinations of which a role
			// can have ESE volume. To make it somewhat simple, only allow for
			// Flashcopy and Journal roles; also allow it for T1 when it is a
			// Flashcopy session.

			Element.SpaceEfficientType seType = proposedElement.getSpaceEfficientType();
			// A TSE volume is allowed only in a FlashCopy session or for a journal role (J1-J3, or
			// T1).
			if (seType == Element.SpaceEfficientType.TSE)
			{
				log.debug(METHOD, proposedElement.getElementID() + " is a space efficient volume --> sesstype = "
						+ session.getSessionType() + "  --> roleKey = " + roleKey);
				if (!(isFlashCopySession(session) || isJournalVolume(roleKey)))
					alreadyExists = true;
			}

			String[] unsupportedVolumeTypes = session.getUnsupportedVolumeTypes();
			if (unsupportedVolumeTypes != null)
			{
				for (int i = 0; i < unsupportedVolumeTypes.length; i++)
				{
					if (proposedElement.getElementType().equals(unsupportedVolumeTypes[i]))
					{
						log.debug(METHOD, proposedElement.getElementID() + " is not a viable candidate due to volume type");
						alreadyExists = true;
					}
				}
			}

			// This loop stops at the first copy set element with the same id. Volumes already in
			// this session's copy sets for this device and subsystem are never offered.
			for (int i = 0; (i < csInfo.getCopysets().length) && !alreadyExists; i++)
			{
				Iterator<Element> it = csInfo.getCopysets()[i].getElements().iterator();
				while (it.hasNext() && !alreadyExists)
				{
					Element element = it.next();
					if (element.getElementID().equalsIgnoreCase(proposedElement.getElementID()))
					{
						log.debug(METHOD, proposedElement.getElementID() + " is not a viable candidate");
						alreadyExists = true;
					}
				}
			}

			if (!alreadyExists)
			{
				// A volume already chosen for another role in this session is hidden, so one
				// volume cannot fill two roles.
				for (int i = 0; i < rolesInSession.length; i++)
				{
					String temp = (String) params.get(rolesInSession[i]);
					if (temp != null && temp.equalsIgnoreCase(proposedElement.getElementID()))
					{
						alreadyExists = true;
					}
				}
			}
			if (!alreadyExists)
			{
				elementsToUse.add(proposedElement);
			}
		}
		// At this point, elementsToUse should contain a filtered copy of the
		// volumes returned from the previous query

		Element[] elements = elementsToUse.toArray(new Element[elementsToUse.size()]);
		Volume[] volumes = Volume.getVolumesFromElements(elements);

		// Convert each volume to XML
		String newLine = System.getProperty("line.separator");


		AddCopySetTable copySetsTable = null;
		CachedTableManager ctm = CachedTableManager.getInstance();
		// Locales for the XML come from the ClientProcessor stored under USER_KEY. The client
		// argument is used only for the debug message.
		ClientProcessor user = (ClientProcessor) params.get(USER_KEY);
		if (key != null && !"".equals(key))
		{
			copySetsTable = (AddCopySetTable) ctm.getCachedTable(key);
		}
		for (int i = 0; i < volumes.length; i++)
		{
			if (copySetsTable == null)
			{
				xml.append(volumes[i].getAsXML(user.getLocale())).append(newLine);
			}
			else
			{
				// Volumes already in the cached add-copy-set table are still listed but greyed
				// out. No key, or an empty key, means no table, and every volume is listed
				// normally.
				if (copySetsTable.isVolumeInTable(volumes[i].getIdentifier()))
				{
					log.debug(METHOD, "Volume " + volumes[i].getIdentifier() + " is in the AddCopySetTable");
					xml.append(volumes[i].getAsXMLGrayedOut(user.getLocale())).append(newLine);
				}
				else
				{
					xml.append(volumes[i].getAsXML(user.getLocale())).append(newLine);
				}
			}
		}

		result.setXMLData(xml.toString());

		log.exit(METHOD);
		return result;
	}

	/**
	 * Tells if the session is a FlashCopy session
	 * 
	 * @param session
	 *            Session
	 * @return boolean
	 */
	private boolean isFlashCopySession(Session session)
	{
		return session.getSessionType().equalsIgnoreCase("FC");
	}

	/**
	 * AJAX call definition getVolumes Filters the volumes that do not exist in
	 * copy sets.
	 * 
	 * @param key
	 *            String. Volumes obtained are grayed out if they are in the copy
	 *            set table represented by the key
	 * @param client
	 *            ClientProcessor.
	 * @return GUIXMLResult
	 */
	@SuppressWarnings("unchecked")
	public GUIXMLResult getVolumes(String key, ClientProcessor client)
	{
		return getVolumes(information, key, client);
	}

	/**
	 * AJAX call definition getVolumes Filters the volumes that do not exist in
	 * copy sets.
	 * 
	 * @param parms
	 *            Hashtable
	 * @param key
	 *            String. Volumes obtained are grayed out if they are in the copy
	 *            set table represented by the key
	 * @param client
	 *            ClientProcessor.
	 * @return GUIXMLResult
	 */
	@SuppressWarnings({ "unchecked" })
	public GUIXMLResult getVolumes(Hashtable<String, Object> parms, String key, ClientProcessor client)
	{
		log.entry("getVolumes(Hashtable)");
		log.debug("getVolumes(Hashtable)", paramsToString(parms));

		String role = (String) parms.get(ROLE_KEY);
		String host1 = (String) parms.get(HOST1);
		// For H1 the selection is a subsystem id, so it serves both as the subsystem and, through
		// its device id, as the device.
		if (role.equalsIgnoreCase("H1"))
		{
			parms.put(DEVICE_ID_KEY, ElementIdUtils.getDeviceId(host1));
			parms.put(SUBSYSTEM_ID_KEY, host1);
		}
		else
		{
			Hashtable<String, Object> constraints = new Hashtable<String, Object>();
			constraints.put("elementID", host1);
			HWRawQueryResult specificVolumeInformation = StorageDeviceHandler.rawQueryElementCatalog(constraints);
			// The query for the H1 volume must return at least one element. Its capacity, capacity
			// type and element type then become constraints, so every later role is offered only
			// volumes matching H1.
			Element volume = specificVolumeInformation.getElements()[0];

			String target = (String) parms.get(role);
			log.debug("getvolumes", "target = " + target + ", targetDevice = " + ElementIdUtils.getDeviceId(target)
					+ ", targetSubsystem = " + target);
			// These puts change the caller's table. Through getVolumes(String, ClientProcessor)
			// that is this filter's own information, so the values persist for later calls.
			parms.put("subsystemid", target);
			parms.put("deviceid", ElementIdUtils.getDeviceId(target));
			parms.put("capacity", Long.toString(volume.getCapacity()));
			parms.put("capacity_type", volume.getCapacityType());
			parms.put("volume_type", volume.getElementType());
		}

		return getVolumesNotInCopysets(parms, key, client);
	}

	/**
	 * Formats the given information into a String format
	 * 
	 * @param params
	 *            Hashtable with information about the device id and lss pair
	 * @return String
	 */
	protected String paramsToString(Hashtable<String, ?> params)
	{
		StringBuffer text = new StringBuffer("Params { ");

		// Entries print as key=value in the hashtable's iteration order, not insertion order. For
		// example: "Params { role=H2, deviceid=X}".
		Object[] entries = params.entrySet().toArray(new Object[params.size()]);
		for (int i = 0; i < entries.length; i++)
		{
			if (i != 0)
			{
				text.append(", ");
			}
			text.append(entries[i].toString());
		}

		// Finish up the text buffer
		text.append("}");
		return text.toString();
	}

	/**
	 * Method to retrieve the previous role in the session
	 * 
	 * @param role
	 *            String
	 * @return String
	 */
	protected String getPreviousRole(String role)
	{
		Session session = (Session) information.get(SESSION_KEY);
		String[] roles = session.getRoles();
		String previousRole = null;
		// The loop starts at 1 because the first role has no predecessor. The last match wins. The
		// result is null when the role is first or not found.
		for (int i = 1; i < roles.length; i++)
		{
			log.debug("getPreviousRole()", "Role[" + i + "] = " + roles[i - 1] + ", role = " + role);

			if (roles[i].equalsIgnoreCase(role))
				previousRole = roles[i - 1];
		}
		return previousRole;
	}

	/**
	 * Method to retrieve the previous role in the session
	 * 
	 * @return String representation of the previous role
	 */
	protected String getPreviousRole()
	{
		String role = (String) information.get(ROLE_KEY);
		return getPreviousRole(role);
	}


	/**
	 * Worker method to determine if a storage device is in the same location as
	 * param
	 * 
	 * @param locationFilter
	 *            String representing location
	 * @param storageDevice
	 *            StorageSystem to check
	 * @return boolean
	 */
	protected boolean isCompatableLocation(String locationFilter, StorageSystem storageDevice)
	{
		// Device is in compatable location is either
		// 1. Its location matches the filter display
		// 2. The location filter is a site name of the form "Site <number>"
		// 3. The device location or location filter isn't set
		// 4. The location filter is null, null, or ""

		if (locationFilter != null && !locationFilter.equals("null") && !locationFilter.equals("")
				&& storageDevice.getLocation() != null && !storageDevice.getLocation().equals("null")
				&& !storageDevice.getLocation().equals("") && !locationFilter.matches("^Site \\d+$") && !locationFilter
				.equals(storageDevice.getLocation()))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Worker method to filter candidate storage systems to systems in the same
	 * location
	 * 
	 * @param devices
	 *            Array of StorageSystem objects
	 * @param locationFilter
	 *            String representing location
	 * @return Array of compatible devices
	 */
	protected StorageSystem[] filterDevicesByLocation(StorageSystem[] devices, String locationFilter)
	{
		ArrayList<StorageSystem> filteredDevices = new ArrayList<StorageSystem>();
		if (devices != null)
		{
			for (int i = 0; i < devices.length; i++)
			{
				if (isCompatableLocation(locationFilter, devices[i]))
				{
					filteredDevices.add(devices[i]);
				}
			}
		}
		return filteredDevices.toArray(new StorageSystem[filteredDevices.size()]);
	}

	/**
	 * Method to filter compatible storage systems to IBM systems
	 * 
	 * @param devices
	 *            Array of storage devices
	 * @return Array of IBM devices
	 */
	public StorageSystem[] filterDevicesByManufacturer(StorageSystem[] devices)
	{
		return filterDevicesByManufacturer(devices, new String[] { "IBM" });
	}

	/**
	 * Method to filter compatible storage systems to the given manufacturers
	 * 
	 * @param devices
	 *            Array of storage devices
	 * @param legalManufacturers
	 *            String array of manufactuers
	 * @return Array of devices from the given manufacturers
	 */
	protected StorageSystem[] filterDevicesByManufacturer(StorageSystem[] devices, String[] legalManufacturers)
	{
		ArrayList<StorageSystem> filteredDevices = new ArrayList<StorageSystem>();
		if (devices != null)
		{
			for (StorageSystem device : devices)
			{
				for (String manufacturer : legalManufacturers)
				{
					// The vendor must equal a listed name exactly, including case. The break keeps
					// a device from being added twice when a name is listed twice.
					if (device.getVendor().equals(manufacturer))
					{
						filteredDevices.add(device);
						break;
					}
				}
			}
		}
		return filteredDevices.toArray(new StorageSystem[filteredDevices.size()]);
	}

	/**
	 * Method to return compatible devices as XML
	 * 
	 * @param devices
	 *            Array of storage devices
	 * @return String of devices as XML
	 */
	private String getDevicesAsXML(StorageSystem[] devices)
	{
		StringBuffer devicesXML = new StringBuffer();
		if (devices != null)
		{
			for (int i = 0; i < devices.length; i++)
			{
				// Device summaries are concatenated with no separator. A null array gives an empty
				// string.
				devicesXML.append(devices[i].getSummaryAsXML());
			}
		}
		return devicesXML.toString();
	}

}
