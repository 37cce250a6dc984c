package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIRankConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.convert.physical.NIDDMConverter;
import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.resource.NIStorageDeviceFRU;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Protected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520ProtectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Unprotected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520UnprotectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeCKD;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeUnknown;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDBase;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDCrossCUAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeCKDSingleCuAlias;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockBase;
import com.ibm.storage.ess.ni.resource.NIArraySiteImpl;
import com.ibm.storage.ess.ni.resource.NIRankImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;
import com.ibm.storage.ess.ni.results.NIConfigCreatedResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.security.common.NICustomRolesSpecialCommandRules;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent implements NILogicalConfigurationService {

	// Logging utilities
	private static final SmartLogger logger                = new SmartLogger(NILogicalConfigurationServiceAgent.class,false);

	
	@Override
	public NIConfigQueryResult getVolumes(NIESSID essImage) throws NIServerException {
		NIConfigQueryResult result;
		NIConfigQueryResult lssResult = getLogicalSubsystems(essImage);

		// A failed LSS query is returned as is, so the caller sees the LSS error instead of a
		// volume query.
		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			result = executeQuery("IBM.EssLogicalVolume", null, new NIVolumeConverter());
			if (result.getCode() == 0) {
				for (Iterator<NIVolumeImpl> ir = result.getResourceList().iterator(); ir.hasNext();) {
					NIVolumeImpl volume = ir.next();
					NIVolumeID volumeID = (NIVolumeID) volume.getID();
					NILSSID volumeLSSID = volumeID.getLSS();
					for (Iterator<NILSS> il = lssResult.getResourceList().iterator(); il.hasNext();) {
						NILSSID currentLSSID = (NILSSID) il.next().getID();
						if (currentLSSID.equals(volumeLSSID)) {
							volumeLSSID = currentLSSID;
							break;
						}
					}
					volume.setID(new NIVolumeID(volumeLSSID, volumeID.getVolNumber(), volumeID.getBaseVolumeNum()));
				}
			}			
		}
		
		return result;		
	}

	@Override
	public NIConfigQueryResult getVolumes(NIESSID essImage, NIDeviceType capabilityClass) throws NIServerException {
		NIConfigQueryResult result;
		NIConfigQueryResult lssResult = getLogicalSubsystems(essImage, capabilityClass);

		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			result = executeQuery("IBM.EssLogicalVolume", new NIVolumeConverter().toSelectStringWithDeviceType(capabilityClass), new NIVolumeConverter());
			if (result.getCode() == 0) {
				for (Iterator<NIVolumeImpl> ir = result.getResourceList().iterator(); ir.hasNext();) {
					NIVolumeImpl volume = ir.next();
					NIVolumeID volumeID = (NIVolumeID) volume.getID();
					NILSSID volumeLSSID = volumeID.getLSS();
					for (Iterator<NILSS> il = lssResult.getResourceList().iterator(); il.hasNext();) {
						NILSSID currentLSSID = (NILSSID) il.next().getID();
						if (currentLSSID.equals(volumeLSSID)) {
							volumeLSSID = currentLSSID;
							break;
						}
					}
					volume.setID(new NIVolumeID(volumeLSSID, volumeID.getVolNumber(), volumeID.getBaseVolumeNum()));
				}
			}			
		}
				
		return result;
	}

	@Override
	public NIConfigQueryResult getVolumes(NILSSID lss) throws NIServerException {
		logger.warning("getVolumes(NILSSID lss)");
		return getVolumes(lss, NIVolumeBackupType.REGULAR);
	}

	@Override
	public NIConfigQueryResult getVolumes(NILSSID lss, NIVolumeBackupType deviceSpec) throws NIServerException {
		NIConfigQueryResult result;
		NIConfigQueryResult lssResult = getLogicalSubsystems(new NILSSID[] {lss});
		
		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			result = executeQuery("IBM.EssLogicalVolume", new NIVolumeConverter().toSelectString(lss, deviceSpec), new NIVolumeConverter());
			// This counts the LSSs found. When none are found, the volume result is returned
			// without ID rewriting or sorting.
			int volSize =lssResult.getResourceList().size();
			if (volSize == 0) {
				logger.warning("The elements in the volume array is empty.");
			} else {
				if (result.getCode() == 0) {
					// Every volume is stamped with the single queried LSS, and its backup type is
					// kept.
					NILSSID id = (NILSSID) ((NILSS) lssResult.getResourceList().get(0)).getID();
					for (Iterator<NIVolumeImpl> ir = result.getResourceList().iterator(); ir.hasNext();) {
						NIVolumeImpl volume = ir.next();
						NIVolumeID volumeID = (NIVolumeID) volume.getID();
						volume.setID(new NIVolumeID(id, volumeID.getVolNumber(), volumeID.getBaseVolumeNum(), volumeID.getVolumeBackupType()));
					}
			
					// sort the volume list
					Collections.sort(result.getResourceList());
				}
			}
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getVolumes(NILSSID lss, NIDeviceType capabilityClass) throws NIServerException {
		NIConfigQueryResult result = null;
		NIConfigQueryResult lssResult = getLogicalSubsystems(new NILSSID[] {lss});
		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			// An LSS that was not found yields the empty LSS query result.
			if (lssResult.getResourceList().size() == 0) {
				// no such LSS: hand back the (empty) LSS query result
				result = lssResult;
			} else {
				// get lss type -- make sure it is the same as capability class/device type
				NIDeviceType type = ((NILSS) lssResult.getResourceList().get(0)).getDeviceType();
				// A type mismatch gives an empty successful result with code 0, not an error.
				if (!compareTypes(type, capabilityClass)) {
					result = new NIConfigQueryResultImpl(new Vector<NIVolumeImpl>(0), true, 0L);
				} else {
					// This delegates with REGULAR backup type, so only regular volumes are
					// returned.
					result = getVolumes(lss);
				}
			}
		}

		return result;
	}
	
	/**
	 * Types match only when both belong to the same category: CKD, FB or unknown. A null on either
	 * side never matches.
	 */
	private boolean compareTypes(NIDeviceType type1, NIDeviceType type2) {
		boolean result = false;
		if ((type1 instanceof NIDeviceTypeCKD) && (type2 instanceof NIDeviceTypeCKD)) {
			result = true;
		} else if ((type1 instanceof NIDeviceTypeFB) && (type2 instanceof NIDeviceTypeFB)) {
			result = true;
		} else if ((type1 instanceof NIDeviceTypeUnknown) && (type2 instanceof NIDeviceTypeUnknown)) {
			result = true;
		}
		return result;
	}
	
	/*
	 * Sets the dual loop attribute of each array site from the OR of the dual loop
	 * values of the DDMs that are used in that array site.
	 */
	private void setDualLoop(NIConfigQueryResult result) {
		// Map of array -> dual loop
		Map dlMap = new HashMap();
		
		// If still null, was unable to retrieve DDMs
		NIConfigQueryResult ddmResult = null;
		
		if ((result != null) && (result.getResourceList() != null)) {
		
			// Get all DDMs
			try {
				// A failed DDM query is logged and swallowed. The array sites then keep their
				// existing dual loop values.
				ddmResult = executeQuery("IBM.EssDDM", null, new NIDDMConverter());
			} catch (Exception e) {
				logger.debug_general("getArraySites(NIESSID essImage): Unable to set dual loop attribute");
			}
				
			if (ddmResult != null) {			
				for (int i = 0; i < ddmResult.getResourceList().size(); i++) {
					NIStorageDeviceFRU ddm = (NIStorageDeviceFRU) ddmResult.getResourceList().get(i);
					// Only DDMs with disk usage 2 count toward their array site.
					if (ddm.getDiskUsage() == 2) {
						NIArraySiteID array = ddm.getArraySite();
						if (dlMap.containsKey(array)) {
							// OR the dual loop values of the site's DDMs. For example, values 0
							// and 1 give 1, so one dual-loop DDM marks the whole site.
							int dl = ((Integer) dlMap.get(array)).intValue() | ddm.getDualLoop();
							dlMap.put(array, new Integer(dl));
						} else {
							dlMap.put(array, new Integer(ddm.getDualLoop()));
						}
					}
				}
			}
		
			// Update arrays with dual loop attribute
			// No DDMs, assume worse case (single loop)
			NIArraySiteID array;
			for (int i = 0; i < result.getResourceList().size(); i++) {
				NIArraySiteImpl arraySite = (NIArraySiteImpl) result.getResourceList().get(i);
				array = (NIArraySiteID) arraySite.getID();
				// Array sites with no counted DDM are left unchanged.
				if (dlMap.containsKey(array)) {
					arraySite.setDualLoop(((Integer) dlMap.get(array)).intValue());
				}
			}
		}
	}
	
	private NILSSID[] parseVolumes(NIVolumeID[] volumeIDs) {
		
		NILSSID lssids[];
		
		// A null, empty or null-first array gives no LSS IDs. The HashSet drops duplicate LSS IDs
		// and does not keep input order.
		if((volumeIDs == null) || (volumeIDs.length==0) || (volumeIDs[0] == null) ){
			return new NILSSID[0];
		}
		
		java.util.HashSet<NILSSID> hs = new HashSet<NILSSID>();
		
		for(int i=0;i<volumeIDs.length;i++){
			hs.add(volumeIDs[i].getLSS());
		}

		lssids =hs.toArray(new NILSSID[0]);
		return lssids;		
	}
	
	@Override
	public NIConfigQueryResult getVolumes(NIVolumeID[] volumeIDs) throws NIServerException {
		NIConfigQueryResult result = null;
		NIConfigQueryResult lssResult;
		
		List<NIVolumeImpl> volumes0 = new ArrayList<NIVolumeImpl>();
		boolean isSuccessful = true;
		int ndResultCode = 0;
		
		// Only the first entry is null-checked, so every later entry must be non-null. A null or
		// empty array gives an empty successful result with code 0.
		if((volumeIDs == null) || (volumeIDs.length==0) || (volumeIDs[0] == null) ){
			result = new NIConfigQueryResultImpl(new ArrayList<NIVolumeImpl>(0), true, 0L);
			return result;
		}
		
		NILSSID[] lssids = parseVolumes(volumeIDs);
		
		List<NIVolumeID> cgVolumes = new ArrayList<NIVolumeID>();
		List<NIVolumeID> cpVolumes = new ArrayList<NIVolumeID>();
		List<List<NIVolumeID>> subLists = new ArrayList<List<NIVolumeID>>();
		
		for(int i=0;i<volumeIDs.length;i++){
			// Only REGULAR and BACKUP IDs are queried. IDs with any other backup type are not
			// queried at all.
			if (volumeIDs[i].getVolumeBackupType() == NIVolumeBackupType.REGULAR) 
				cgVolumes.add(volumeIDs[i]);
			else if (volumeIDs[i].getVolumeBackupType() == NIVolumeBackupType.BACKUP) 
				cpVolumes.add(volumeIDs[i]);
		}
	
		subLists.add(cgVolumes);
		subLists.add(cpVolumes);
		
		lssResult = getLogicalSubsystems(lssids);
		if (lssResult.getCode() != 0) {
			result = lssResult;
		} else {
			
			for(int iListOfVolIDs = 0 ; iListOfVolIDs < subLists.size(); iListOfVolIDs++) {
				//
				// Make a list of the backup ids or regular ids.
				List<NIVolumeID> volIDs = subLists.get(iListOfVolIDs);
								
				//
				// MAX NUM OF IDS TO BE SENT TO ESSNI SERVER
				// if the number of IDs are greater than, 500, we send them in multiple requests
				//
				int MAX_NUM_VOLUMEIDS_PER_REQUEST = 500;
				// Round up so a partial last page still gets a request. For example, 1201 IDs give
				// 3 requests of 500, 500 and 201. An empty group gives 0 pages, so subList.get(0)
				// is never reached on an empty list.
				int numPagesForID = (int) Math.ceil(volIDs.size() / (double) MAX_NUM_VOLUMEIDS_PER_REQUEST);
				
				for (int i = 0; i < numPagesForID; i++) {
					
					// so a sub list of the IDs are created.
					int maxFromIndex = MAX_NUM_VOLUMEIDS_PER_REQUEST * i;
					int maxToIndex   = Math.min((MAX_NUM_VOLUMEIDS_PER_REQUEST * i) + MAX_NUM_VOLUMEIDS_PER_REQUEST, volIDs.size());
					
					List<NIVolumeID> subList = volIDs.subList(maxFromIndex, maxToIndex);

					// Each request carries the backup type of its first ID. This holds for the
					// whole page because each group holds only one backup type.
					NIConfigQueryResult ndResult = executeQuery("IBM.EssLogicalVolume", createIdQueryString(subList.toArray(new NIVolumeID[0]), new NIVolumeConverter(), subList.get(0).getVolumeBackupType()), new NIVolumeConverter());
					
					//
					// Take the result of each request and put them together.
					ndResultCode = ndResult.getCode();
					// Code and success are overwritten by every request, so the final result
					// reports only the last request made.
					isSuccessful = ndResult.isSuccessful();
					
					if (ndResultCode != 0) {
						// on error, keep what was returned and stop this group
						volumes0.addAll(ndResult.getResourceList());
						// On a failed request, whatever it returned is kept and paging stops for
						// this group only. The other group is still queried, and its code replaces
						// this one.
						break;
					}
					
					for (Iterator<NIVolumeImpl> ir = ndResult.getResourceList().iterator(); ir.hasNext();) {
						NIVolumeImpl volume = ir.next();
						NIVolumeID volumeID = (NIVolumeID) volume.getID();
						NILSSID volumeLSSID = volumeID.getLSS();
						// Replace the volume's LSS ID with the equal instance from the LSS query,
						// so volumes of one LSS share that object. If none matches, the volume's
						// own ID is kept.
						for (Iterator<NILSS> il = lssResult.getResourceList().iterator(); il.hasNext();) {
							NILSSID currentLSSID = (NILSSID) il.next().getID();
							if (currentLSSID.equals(volumeLSSID)) {
								volumeLSSID = currentLSSID;
								break;
							}
						}
						volume.setID(new NIVolumeID(volumeLSSID, volumeID.getVolNumber(), volumeID.getBaseVolumeNum(), volumeID.getVolumeBackupType()));
					}
					
					volumes0.addAll(ndResult.getResourceList());
					
				} // per sub group end.

				// - Merge the Results..
				Collections.sort(volumes0);

			} // end of for list of ids (regular/backup) end
		}
		if (result == null) {
			result = new NIConfigQueryResultImpl(volumes0, isSuccessful, ndResultCode);
		}
		
		return result;
	}
    
	private ArrayList createVolumesSerially(NIVolume lpaVolumes[],  Map vraMap) throws NIServerException {

	    ArrayList nixVolumes = new ArrayList();

	    NIConfigCreatedResult updateRlt;
	    NIConfigCreatedResult createRlt;

	    NIVolumeConverter volConverter = new NIVolumeConverter();

	    for (int iVol = 0; iVol < lpaVolumes.length; iVol++) {
	    	
	    	NILSSID lssID = (NILSSID) ((NIVolumeID)lpaVolumes[iVol].getID()).getLSS();
	    	int lssnum = lssID.getLSSNumber();
	    	// Volumes in LSSs not locally owned get no result entry, so the returned list can be
	    	// shorter than the input.
	    	if ( !NIAgentCache.CACHE.isLocallyOwned(lssnum) )
	    		continue;
	    	
	    	// if the capacity is not valid, don't try to create
	    	if (!((NIVolumeImpl)lpaVolumes[iVol]).isCapacityValid()) {
	    		// A volume with invalid capacity is never sent for creation. It still gets a
	    		// failed result with this fixed code and goes through the VRA update, so it keeps
	    		// an entry in the list.
	    		createRlt = new NIConfigCreatedResultImpl(lpaVolumes[iVol].getID(), false, -1101829735);
	    		updateRlt = (NIConfigCreatedResult) updateVolumeResultWithVRAVRet (lpaVolumes[iVol], vraMap, createRlt);
	    		nixVolumes.add(updateRlt);
	    	} else {
                createRlt  = executeCreate("IBM.EssLogicalVolume",  lpaVolumes[iVol], volConverter);
                updateRlt = (NIConfigCreatedResult) updateVolumeResultWithVRAVRet (lpaVolumes[iVol], vraMap, createRlt);
                nixVolumes.add(updateRlt);	    		
	    	}
    		
	    }

	    return nixVolumes;
	}
	
	public NIConfigQueryResult getVolumes(NIExtentPoolID extentPool) throws NIServerException {
		// Unlike the LSS-based queries, these volume IDs are returned without LSS instance
		// rewriting.
		return executeQuery("IBM.EssLogicalVolume", "segmentPool==" + extentPool.getExtentPoolNumber(), new NIVolumeConverter());
	}

	public NIConfigQueryResult getRanks(NIExtentPoolID extentPool) throws NIServerException {
		NIConfigQueryResult result = executeQuery("IBM.EssRank", "segmentPool==" + extentPool.getExtentPoolNumber(), new NIRankConverter());
		// Marray IDs are filled in only when the query succeeded and returned a list.
		if (result.isSuccessful()) {
			if (result.getResourceList() != null) {
				for (int i = 0; i < result.getResourceList().size(); i++) {
					NIRankImpl rank = (NIRankImpl) result.getResourceList().get(i);
					rank.setMarrayIDs(getMArrayIDs(rank));
				}
			}
		}
		return result;
	}


	private static int id = 0;
    
    private void checkVolumeTypeIsAllowed(NIVolume[] volumes, String operation, NICustomRolesPermissions openSystemPermission, NICustomRolesPermissions zOSPermission, NICustomRolesPermissions iOSPermission ) throws NIUnauthorizedServerException {
    	// This cast requires running on a command-processor thread; any other thread throws
    	// ClassCastException.
    	NIAuthorizationInfo authInfo = ((NICommandProcessor)Thread.currentThread()).getAuthorizationInfo();
    	List<Class> paramTypes = new ArrayList<Class>();

    	// These operations take volume IDs, so the permission lookup must use the NIVolumeID[]
    	// parameter signature to find their rules.
    	if(operation.equals("deleteVolumes") || operation.equals("resetVolSoftFenceStatus") || operation.equals("resetVolSPIDFenceStatus") || operation.equals("cancelMigration") || operation.equals("pauseMigration") || operation.equals("resumeMigration")) {
    		paramTypes.add(NIVolumeID[].class);
    	} else {
    		paramTypes.add(NIVolume[].class);
    	}

    	
    	Map res = NICustomRolesSpecialCommandRules.checkUserPermissions(authInfo.getUserGroups(), operation, NILogicalConfigurationService.class, paramTypes );
    	
    	// Rules exist only when the map holds the key true. Its value carries the internal
    	// parameters.
    	boolean rulesExists = res.containsKey(true);
    	Map internalParms = rulesExists ? (Map) res.get(rulesExists) : null;
    	
    	// With no rules, or with every permission held, the volumes are not examined at all.
    	if(rulesExists && !NICustomRolesSpecialCommandRules.hasAllPermisionsRequired(internalParms)) {
    		boolean allVolsAllowed = true;
    		String errorMessage ="";
    		for(NIVolume vol: volumes) {
    			NIVolumeType type = vol.getVolumeType();
    			// With openSystemPermission, a volume passes only if it is one of the three CKD
    			// types.
    			if(((List)internalParms.get("user_perm")).contains(openSystemPermission) && 
    				!(type.equals(NIVolumeTypeCKDBase.Option) || type.equals(NIVolumeTypeCKDCrossCUAlias.Option) || type.equals(NIVolumeTypeCKDSingleCuAlias.Option)) ) {
    				allVolsAllowed = false;
    				errorMessage = "User is not allowed to "+operation+" can not operate Open System Volumes (FB)";
    				break;
    				
    			}
    			// With zOSPermission, a volume passes only if it is fixed-block base and its data
    			// type is none of the four 520 types.
    			if(((List)internalParms.get("user_perm")).contains(zOSPermission)) {
    				if(!vol.getVolumeType().equals(NIVolumeTypeFixedBlockBase.Option)) {
    					allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate IBM z Volumes (CKD)";
    					break;
    				
    				} else if(vol.getDataType().equals(NIDataTypeBlock520UnprotectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Protected.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520ProtectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Unprotected.Option)) {
    					allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate IBM i Volumes (FB -os400)";
    					break;
    				}
    			}
    			// With iOSPermission, a volume passes only if it is fixed-block base and its data
    			// type is one of the four 520 types.
    			if (((List)internalParms.get("user_perm")).contains(iOSPermission)) {
					if(!vol.getVolumeType().equals(NIVolumeTypeFixedBlockBase.Option)) {
						allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate IBM z Volumes (CKD)";
    					break;
    				} else if ( !(vol.getDataType().equals(NIDataTypeBlock520UnprotectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Protected.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520ProtectedVarSize.Option)
    								|| vol.getDataType().equals(NIDataTypeBlock520Unprotected.Option)) ) {
    					allVolsAllowed = false;
    					errorMessage = "User is not allowed to "+operation+" can not operate Open System Volumes (FB)";
    					break;
    				}
    			}
    		}
    		if(allVolsAllowed) {
    			return;
    		} else {
    			// The first failing volume ends the check, and its message is the one thrown.
    			throw new NIUnauthorizedServerException(2, 1, errorMessage);
    		}
	    } else {
	    	return;
	    }
	    
    }
    private void checkVolumeTypeIsAllowed(NIVolumeID[] vols, String operation, NICustomRolesPermissions openSystemPermission, NICustomRolesPermissions zSystemPermission, NICustomRolesPermissions iSystemPermission) throws NIServerException{
    	// The IDs are resolved through getVolumes(NIVolumeID[]), so only volumes that query
    	// returns are checked.
    	List<NIVolume> volumes = getVolumes(vols).getResourceList();
    	NIVolume[] volumes1 = new NIVolume[volumes.size()];

    	int count=0;
    	for(NIVolume vol: volumes) {
    		volumes1[count++] = vol;
    	}
    	
    	checkVolumeTypeIsAllowed(volumes1,operation,openSystemPermission,zSystemPermission,iSystemPermission);
    }
    
}
