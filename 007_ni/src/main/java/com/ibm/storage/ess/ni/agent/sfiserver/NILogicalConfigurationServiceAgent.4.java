package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIAddressGroupConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NILSSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIRankConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeGroupConverter;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIHostVolumeMap;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.resource.NISCSIHost;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupMap;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupVolumeList;
import com.ibm.storage.ess.ni.application.resource.NIVolumeMap;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIExtentUsageResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeTritonStatusResult;
import com.ibm.storage.ess.ni.application.results.NIVolumeGroupUsageResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupType;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSI520Map256;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSIMap256;
import com.ibm.storage.ess.ni.resource.NILSSImpl;
import com.ibm.storage.ess.ni.results.NIConfigCreatedResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentUsageResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryVolumeTritonStatusResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.util.NIByteArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Native Interface Logical Configuration Service MC Agent implementation.
 */
public class NILogicalConfigurationServiceAgent
    extends NIConfigServiceAgent
    implements NILogicalConfigurationService
{
    private final static SmartLogger logger = new SmartLogger(NILogicalConfigurationServiceAgent.class, false);

    private NIHostConfigurationServiceAgent hostAgent;

    private static int id = 0;

    /*----------------------------------------------------------*
     *                Logical Configuration Service methods
     *----------------------------------------------------------*/
    
    public NIConfigQueryResult getLogicalSubsystems(NIESSID ness, NIDeviceType deviceType) 
        throws NIServerException
    {
        //first get ESS image
        NIConfigQueryResult essResult = executeQuery("IBM.EssStorageFacilityImage", null, new NIESSConverter());
        if (essResult.getCode() != 0)
        {
            return essResult;
        }
        //then get LSS
        String lssQueryClause = new NILSSConverter().toSelectStringWithDeviceType(deviceType);
        NIConfigQueryResult lssResult = executeQuery("IBM.EssLogicalSubsystem", lssQueryClause, new NILSSConverter());
        if (lssResult.getCode() != 0)
        {
            return lssResult;
        }

        // Each returned LSS id is rebuilt with the ESS id of the first storage facility image,
        // keeping its LSS number and SSID. get(0) requires the image query to return at least one
        // image.
        List<NILSSImpl> lsss = (List<NILSSImpl>)lssResult.getResourceList(); 
        for (NILSSImpl oneLss : lsss)
        {
            //set id of lsss 
            NILSSID lssNewId = new NILSSID((NIESSID)((NIESS)essResult.getResourceList().get(0)).getID(),
                                           ((NILSSID)oneLss.getID()).getLSSNumber(),
                                           ((NILSSID)oneLss.getID()).getSSID());
            oneLss.setID(lssNewId);
        }
        return lssResult;
    }
    
    public NIConfigQueryResult getLogicalSubsystems(NILSSID[] lssIds) 
        throws NIServerException
    {
        // A null or empty array, or a null first element, gives an empty successful result without
        // any query.
        if ((lssIds == null) || (lssIds.length == 0) || (lssIds[0] == null))
        {
            return new NIConfigQueryResultImpl(new ArrayList<NIESS>(0), true, 0);
        }
        NIESSID ess = lssIds[0].getESS();
        // Every returned LSS gets this ESS id. It is taken from the first requested id, with its
        // WWNN replaced by the cached one.
        NIESSID newESS = new NIESSID(ess.getType(),
                                      ess.getManufacturePlant(), 
                                      ess.getSequence(), 
                                      ess.getModel(), 
                                      NIAgentCache.CACHE.getWWNN());
        //then get LSS
        String subhead = createIdQueryString(lssIds, new NILSSConverter());
        NIConfigQueryResult lssResult = executeQuery("IBM.EssLogicalSubsystem", subhead, new NILSSConverter());
        if (lssResult.getCode() != 0)
        {
            return lssResult;
        }

        List<NILSSImpl> lsss = (List<NILSSImpl>)lssResult.getResourceList(); 
        for (NILSSImpl oneLss : lsss)
        {
            //set id of lsss 
            NILSSID lssNewId = new NILSSID(newESS,
                                           ((NILSSID)oneLss.getID()).getLSSNumber(),
                                           ((NILSSID)oneLss.getID()).getSSID());
            oneLss.setID(lssNewId);
        }
        return lssResult;
    }
    
    public NIConfigCreatedResult createLogicalSubsystem(NILSS lss)
        throws NIServerException
    {
        return executeCreate("IBM.EssLogicalSubsystem", lss, new NILSSConverter());
    }
    
    public NIConfigResult[] deleteLogicalSubsystems(NILSSID[] lssIds)
        throws NIServerException
    {
        // One result per id, in input order. A failed delete does not stop the later ones, and a
        // null array throws NullPointerException.
        NIConfigResult[] results = new NIConfigResult[lssIds.length];
        for (int idx = 0; idx < lssIds.length; idx++)
        {
            results[idx] = executeDelete("IBM.EssLogicalSubsystem", lssIds[idx], new NILSSConverter());  
        }
        return results;
    }
    

    public NIConfigResult[] modifyLogicalSubsystems(NILSS[] lsss)
        throws NIServerException
    {
        // One result per LSS, in input order. A failed modify does not stop the later ones.
        NIConfigResult[] results = new NIConfigResult[lsss.length];
        for (int idx = 0; idx < lsss.length; idx++)
        {
            results[idx] = executeModify("IBM.EssLogicalSubsystem", lsss[idx], new NILSSConverter());  
        }
        return results;
    }

    public NIConfigQueryResult getAddressGroups(NIESSID ness)
        throws NIServerException
    {
        return executeQuery("IBM.EssAddressGroup", null, new NIAddressGroupConverter());
    }
    
    public NIConfigQueryResult getAddressGroups(NIAddressGroupID[] agids)
        throws NIServerException
    {
        return executeQuery("IBM.EssAddressGroup", 
                            createIdQueryString(agids, new NIAddressGroupConverter()).toString(), 
                            new NIAddressGroupConverter());
    }

    public NIConfigQueryResult getVolumeGroups(NIESSID ness)
        throws NIServerException
    {
        NIConfigQueryResult result =
            executeQuery("IBM.EssVolumeGroup", null, new NIVolumeGroupConverter());
        if (result.getCode() != 0)
        {
            return result;
        }
   
        for (NIVolumeGroup volGroup : (List<NIVolumeGroup>)result.getResourceList())
        {
            NIVolumeGroupVolumeList volgrplist = null;
            //the action used to get the volume list depends on the NIVolumeGroupType
            NIVolumeGroupType type = volGroup.getType();
            String action = null;
            // SCSI Map256 and SCSI520 Map256 groups use getVolumeMap, and every other type uses
            // getVolumeMask. The same split decides behaviour in createVolumeGroup,
            // precheckForVolumeGroup and processVolumeGroupModification.
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256))
            {
                action = "getVolumeMap";
            }
            else 
            {
                action = "getVolumeMask";
            }
            NIConfigQueryResult subResult =
                (NIConfigQueryResult)executeQueryAction("IBM.EssVolumeGroup", volGroup.getID(),
                                   new NIVolumeGroupConverter(), action,
                                   null, NIConfigQueryResultImpl.class);
            if (subResult.getCode() != 0)
            {
                //no exception is thrown here; the result is marked as only partly successful
                logger.warning("Volume Map/Mask did not get retrieved successfully.");
                // The loop keeps going after a failure. The result is rebuilt as unsuccessful with
                // this fetch's code, so the last failing group's code is reported, and the other
                // groups still get their lists.
                result =
                    new NIConfigQueryResultImpl(result.getResourceList(), false, subResult.getCode());
            }
            else
            {
                //replace with the volumelist we try to get by qualified GETACTION
                volGroup.setVolumeGroupList((NIVolumeGroupVolumeList)subResult.getResourceList().get(0));                
            }
        }
        return result;
    }
    
    public NIConfigQueryResult getVolumeGroups(NIVolumeGroupID[] vgids)
        throws NIServerException
    {
        // Same steps and failure rules as the ESS-wide getVolumeGroups, limited to the given ids.
        NIConfigQueryResult result =
            executeQuery("IBM.EssVolumeGroup",
                         createIdQueryString(vgids, new NIVolumeGroupConverter()),
                         new NIVolumeGroupConverter());
        if (result.getCode() != 0)
        {
            return result;
        }
   
        for (NIVolumeGroup volGroup : (List<NIVolumeGroup>)result.getResourceList())
        {
            NIVolumeGroupVolumeList volgrplist = null;
            //the action used to get the volume list depends on the NIVolumeGroupType
            NIVolumeGroupType type = volGroup.getType();
            String action = null;
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256))
            {
                action = "getVolumeMap";
            }
            else 
            {
                action = "getVolumeMask";
            }
            NIConfigQueryResult subResult =
                (NIConfigQueryResult)executeQueryAction("IBM.EssVolumeGroup", volGroup.getID(),
                                   new NIVolumeGroupConverter(), action,
                                   null, NIConfigQueryResultImpl.class);
            if (subResult.getCode() != 0)
            {
                //no exception is thrown here; the result is marked as only partly successful
                logger.warning("Volume Map/Mask did not get retrieved successfully.");
                result =
                    new NIConfigQueryResultImpl(result.getResourceList(), false, subResult.getCode());
            }
            else
            {
                //replace with the volumelist we try to get by qualified GETACTION
                volGroup.setVolumeGroupList((NIVolumeGroupVolumeList)subResult.getResourceList().get(0));                
            }
        }
        return result;
    }
    
    public NIQueryVolumeTritonStatusResult[] queryVolumesWithTritonStatus(NIVolumeGroupID[] vgids)
        throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        NIConfigQueryResult vgqresult = getVolumeGroups(vgids);
        
        // getVolumeGroups marks the whole result unsuccessful when any single map or mask fetch
        // fails. In that case every requested id gets a failed result with that code and null
        // volume data.
        if (!vgqresult.isSuccessful())
        {
            NIQueryVolumeTritonStatusResult[] tritonResults = new NIQueryVolumeTritonStatusResult[vgids.length];
            for (int idx = 0; idx < vgids.length; idx++)
            {
                tritonResults[idx] = new NIQueryVolumeTritonStatusResultImpl(vgids[idx], null, null, false,
                                                                             vgqresult.getCode());
            }
            return tritonResults;
        }
        
        Map<NILSSID, NIConfigQueryResult> lssTritonResultMap = new HashMap<NILSSID, NIConfigQueryResult>();
        // From here on the results follow the order of the groups returned by the query, not of
        // vgids. The array length is the number of groups found.
        NIQueryVolumeTritonStatusResult[] results = new NIQueryVolumeTritonStatusResult[vgqresult.getResourceList().size()];
        for (int idx = 0; idx < vgqresult.getResourceList().size(); idx++)
        {
            NIVolumeGroup vg = (NIVolumeGroup)vgqresult.getResourceList().get(idx);
            List<NIVolumeID> volIdList = vg.getVolumeGroupList().getVolumesInVolumeGroup();
            
            // A group without volumes gets an empty successful result and triggers no LSS query.
            if ((volIdList == null) || (volIdList.isEmpty()))
            {
                results[idx] = new NIQueryVolumeTritonStatusResultImpl((NIVolumeGroupID)vg.getID(),
                                                                       new ArrayList<NIVolumeID>(),
                                                                       new int[0],
                                                                       true, 0);
                continue;
            }
            
            {
                //batch LSS possible
                Set<NILSSID> lssIdSet = new TreeSet<NILSSID>();
                // The TreeSet drops duplicate LSS ids so each LSS is visited once per group. It
                // requires NILSSID to be Comparable, otherwise the add throws ClassCastException.
                for (int volIdx = 0; volIdx < volIdList.size(); volIdx++)
                {
                    lssIdSet.add((volIdList.get(volIdx)).getLSS());
                }
                
                for (NILSSID lssId: lssIdSet)
                {
                    // The map is shared by all volume groups in this call, so each LSS is queried
                    // at most once even when several groups have volumes on it. Failed results are
                    // cached too and are not retried for later groups.
                    if (!lssTritonResultMap.containsKey(lssId))
                    {
                        NIConfigQueryResult lssTritonResult =
                            (NIConfigQueryResult)executeQueryAction("IBM.EssLogicalSubsystem", lssId,
                                                          new NILSSConverter(), "queryCooperativeCachingEnabled",
                                                          null, NIConfigQueryResultImpl.class);
                        
                        if (!lssTritonResult.isSuccessful())
                        {
                            // A failure is only logged here. It is still cached and is turned into
                            // per-volume states by generateTritonStatusResult.
                            logger.debug_general("Query triton bitmap on LSS " + lssId + ", sense code " + Integer.toHexString(lssTritonResult.getCode()));
                        }
                            
                        lssTritonResultMap.put(lssId, lssTritonResult);
                    }
                }
                
                results[idx] = generateTritonStatusResult((NIVolumeGroupID)vg.getID(), volIdList, lssTritonResultMap);

                //release resource for the next VG loop
                lssIdSet.clear();
            }
        }
        
        //release resource for this method
        lssTritonResultMap.clear();

        return results;
    }
    
    /**
     * Builds one state per volume, in the order of volIds, from the cached per-LSS results. -1
     * means unknown, 1 and 4 come from specific failure codes, and 2 and 3 come from the bitmap.
     */
    private NIQueryVolumeTritonStatusResult generateTritonStatusResult(NIVolumeGroupID vgid, List<NIVolumeID> volIds,
                                                                      Map<NILSSID, NIConfigQueryResult> lssTritonResultMap)
    {
        long errCode = 0;
        int[] tritonStates = new int[volIds.size()];
        
        for (int volIdx = 0; volIdx < tritonStates.length; volIdx++)
        {
            NIVolumeID volId = volIds.get(volIdx);
            // -1: unknown state
            tritonStates[volIdx] = -1;
            //for whole VG
            NIConfigQueryResult result = lssTritonResultMap.get(volId.getLSS());
            // An LSS with no cached result leaves the volume at -1 without setting an error code.
            // The caller in this class caches every LSS of the list beforehand.
            if (result == null)
            {
                continue;
            }
            if (!result.isSuccessful())
            {
                // A failed LSS query is not always an error here. These specific codes become
                // fixed per-volume states (1 here, 4 below) and leave the overall result
                // successful. Any other code leaves the volume at -1 and makes the result fail.
                if (result.getCode() == -1101766652)
                {
                    tritonStates[volIdx] = 1;
                }
                else if ((result.getCode() == -1101766651) ||
                         (result.getCode() == -1101766648))
                {
                    tritonStates[volIdx] = 4;
                }
                else
                {
                    //else all throw into unknown
                    if (errCode == 0)
                    {
                        // Only the first unrecognised failure code is kept, and later ones on
                        // other volumes are dropped. The result reports success only while errCode
                        // stays 0.
                        errCode = result.getCode();
                    }
                }
            }
            else 
            {
                //read the bit of this volume from the returned bitmap
                if (!result.getResourceList().isEmpty())
                {
                    // A successful query with an empty resource list also leaves the volume at -1
                    // and records no error.
                    NIByteArray rDccArray = (NIByteArray)result.getResourceList().get(0);
                    // The LSS bitmap holds one bit per volume number. The byte index is
                    // volNumber/8 and the bit is volNumber%8, so volume number 19 reads byte 2,
                    // bit 3. A set bit gives state 2 and a clear bit gives state 3.
                    boolean bDCCState = ((rDccArray.bitIsSet(volId.getVolNumber()/8, volId.getVolNumber()%8))?true:false);
                    if (bDCCState)
                    {
                        tritonStates[volIdx] = 2;
                    }
                    else
                    {
                        tritonStates[volIdx] = 3;
                    }
                }
            }
            
        }
        
        NIQueryVolumeTritonStatusResult tritonResult =
            new NIQueryVolumeTritonStatusResultImpl(vgid, volIds, tritonStates, (errCode == 0), errCode);
        
        return tritonResult;
    }

    public NIVolumeGroupUsageResult queryVolumeGroupUsage(NIVolumeGroupID vgid, int maxVolumes, int maxHosts)
        throws NIServerException
    {
        // Always throws NIUnsupportedException.
        throw new NIUnsupportedException("The method is unsupported.");
    }
    
    public NIConfigCreatedResult createVolumeGroup(NIVolumeGroup vg)
    	throws NIServerException
    {
        // Map type volume groups cannot be created without a volume group list
        NIVolumeGroupType type = vg.getType();
        // Map-type groups need a volume group list, so they are rejected before anything is
        // created.
        if (vg.getVolumeGroupList() == null &&
            ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
             (type instanceof NIVolumeGroupTypeSCSI520Map256)))
        {
            throw new NIUnsupportedException("Unsupported downlevel application.");
        }
        return executeCreate("IBM.EssVolumeGroup", vg, new NIVolumeGroupConverter());
    }
    
    /*----------------------------------------------------------*
     *                The deleteVolumeGroup methods
     *----------------------------------------------------------*/
    /**
     * Deletes the selected volume group.
     * 
     * @param vgid representing the volume group to be deleted. 
     * @return the result of deleting the volume group.
     * @throws NIServerException if cannot access the resource.
     */
    public NIConfigResult deleteVolumeGroup(NIVolumeGroupID vgid) 
        throws NIServerException
    {
    	// Without a host agent none of these checks run and the group is deleted directly.
    	if (hostAgent != null)
    	{
    		// If this volgrp belongs to a SCSI cluster
        	NIConfigQueryResult result = hostAgent.getSCSIClustersBasicInfo(vgid);
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl(vgid, false, result.getCode());
        	}
        	// A group used by any SCSI cluster is refused with a fixed code.
        	if (result.getResourceList().size() > 0)
        	{
        		return new NIConfigResultImpl(vgid, false, -1099689431L);
        	}
        	
            // If this volgrp is associated with a host
        	result = hostAgent.getHosts(vgid);
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl(vgid, false, result.getCode());
        	}
        	if (result.getResourceList().size() > 0)
        	{
        		// If the host belongs to a cluster, check the volume map of the cluster 
        		NISCSIHost scsiHost = (NISCSIHost) result.getResourceList().get(0);
        		if (scsiHost.getCluster() != null)
        		{
        			result = hostAgent.queryClusterVolumeMap(scsiHost.getCluster());
                	if (!result.isSuccessful())
                	{
                		return new NIConfigResultImpl(vgid, false, result.getCode());
                	}
                	if (result.getResourceList().size() > 0)
                	{
                		// Deletion is refused while that cluster still maps any volume.
                		if (((NIHostVolumeMap) result.getResourceList().get(0)).getVolumes().size() > 0)
                		{
                    		return new NIConfigResultImpl(vgid, false, -1099689430L);
                		}
                	}
        		} 
        	}
    	}
    	
    	return processVolumeGroupDeletion(vgid);
    }

    /**
     * Unmaps the selected volume group from a nomadic host and deletes it.
     * 
     * @param vgid representing the volume group to be deleted. 
     * @return the result of deleting the volume group.
     * @throws NIServerException if cannot access the resource.
     */
    public NIConfigResult processVolumeGroupDeletion(NIVolumeGroupID vgid) 
        throws NIServerException
    {
    	if (hostAgent != null)
    	{
    		// The unmap result is not checked, and the delete runs regardless.
    		hostAgent.unmapVolgrpFromNomadicHost(vgid);
    	}
        return executeDelete("IBM.EssVolumeGroup", vgid, new NIVolumeGroupConverter());
    }
    
    /**
     * Runs the same cluster checks as deleteVolumeGroup, but instead of refusing outright it
     * requires the modified group to keep what the cluster maps. Without a host agent it always
     * succeeds.
     */
    private NIConfigResult precheckForVolumeGroup(NIVolumeGroup vg)
    	throws NIServerException
    {
    	if (hostAgent != null)
    	{
    		// If this volgrp belongs to a SCSI cluster
        	NIConfigQueryResult result = hostAgent.getSCSIClustersBasicInfo((NIVolumeGroupID)vg.getID());
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, result.getCode());
        	}
        	if (result.getResourceList().size() > 0)
        	{
        		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689431L);
        	}
        	
            // If this volgrp is associated with a host
        	result = hostAgent.getHosts((NIVolumeGroupID)vg.getID());
        	if (!result.isSuccessful())
        	{
        		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, result.getCode());
        	}
        	if (result.getResourceList().size() > 0)
        	{
        		// If the host belongs to a cluster, check the volume map of the cluster 
        		NISCSIHost scsiHost = (NISCSIHost) result.getResourceList().get(0);
        		if (scsiHost.getCluster() != null)
        		{
        			result = hostAgent.queryClusterVolumeMap(scsiHost.getCluster());
                	if (!result.isSuccessful())
                	{
                		return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, result.getCode());
                	}
                	
                	if (result.getResourceList().size() > 0)
                	{
                		NIHostVolumeMap tmp = (NIHostVolumeMap) result.getResourceList().get(0);
                		
                		NIHostVolumeMap newVolumeMap = null;
                		if (vg.getVolumeGroupList() != null)
                		{
                    		// newVolumeMap will be used in the loop to look up new specified lun numbers.
                			newVolumeMap = new NIHostVolumeMap(vg.getVolumeGroupList());
                		}
                		
                		// Every volume mapped to the host's cluster must stay in the modified
                		// group, otherwise a fixed code is returned.
                		for (NIVolumeID vol : (List<NIVolumeID>) tmp.getVolumes())
                		{
                			if (vg.getVolumeGroupList() == null)
                			{
                				// Use the old path of checking virtual volume ids
                				if (!vg.getVolumeMap().contains(vol))
                				{
                        			return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689440L);
                				}
                			}
                			else
                			{
                				if (!vg.getVolumeGroupList().contains(vol))
                				{
                        			return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689440L);
                				}
                				else 
                				{
                                    //for map type volume groups the LUN numbers must match as well
                                    if ((vg.getType() instanceof NIVolumeGroupTypeSCSIMap256) ||
                                        (vg.getType() instanceof NIVolumeGroupTypeSCSI520Map256) )
                                    {
                                        // For map-type groups each cluster volume must also keep
                                        // the same LUN in the new list.
                                        if (tmp.getLun(vol) != newVolumeMap.getLun(vol))
                                        {
                                            return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), false, -1099689439L);
                                        }
                                    }
                				}
                			}
                		}
                	}
        		}
        	}
    	}
    	
    	return new NIConfigResultImpl((NIVolumeGroupID)vg.getID(), true, 0);
    }

    
    /*----------------------------------------------------------*
     *                The modifyVolumeGroup methods
     *----------------------------------------------------------*/

    /**
     * Modify the volume group.
     * 
     * @param vg representing the new modified volume group.
     * @return the result of modifying the volume group.
     * @throws NIServerException if cannot access the resource.
     */
    public NIConfigResult modifyVolumeGroup(NIVolumeGroup vg)
        throws NIServerException
    {
        // The precheck runs before any change, so a failed check leaves the group untouched.
        // processVolumeGroupModification skips this check.
        NIConfigResult result = precheckForVolumeGroup(vg);
        if (!result.isSuccessful()) {
            return result;
        }

        return processVolumeGroupModification(vg);
    }

    NIConfigResult processVolumeGroupModification(NIVolumeGroup vg)
        throws NIServerException
    {
        NIConfigResult configResult = null;
        NIConfigResult actionResult = null;

        // Attributes are modified first, and if that fails no volume action is sent.
        configResult = executeModify("IBM.EssVolumeGroup", vg, new NIVolumeGroupConverter());
        if (configResult.getCode() != 0)
        {
            return configResult;
        }

        // The action targets the id taken from the modify result.
        NIVolumeGroupID vgid = (NIVolumeGroupID)configResult.getResourceID();

        //invoke action: changeVolumeMask or changeVolumeMap
        NIVolumeGroupType type = vg.getType();
        NIVolumeID[] newVolumeIds = new NIVolumeID[0];
        if (vg.getVolumeGroupList() == null)
        {
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256) )
            {
                throw new NIUnsupportedException("Unsupported downlevel application.");
            }
            else
            {
                NIVolumeMap volumeMap = vg.getVolumeMap();
                if (volumeMap != null) {
                    // A null volume map sends the mask action an empty id array.
                    newVolumeIds = volumeMap.toArray();
                }
            }
        }
        else
        {
            if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
                (type instanceof NIVolumeGroupTypeSCSI520Map256) )
            {
                // For map types the ids come from the map contents, so the list must be an
                // NIVolumeGroupMap.
                newVolumeIds = (NIVolumeID[])((NIVolumeGroupMap)vg.getVolumeGroupList()).getMapContents().toArray(new NIVolumeID[0]);
            }
            else
            {
                newVolumeIds = (NIVolumeID[])(vg.getVolumeGroupList().getVolumesInVolumeGroup().toArray(new NIVolumeID[0]));
            }
        }

        if ((type instanceof NIVolumeGroupTypeSCSIMap256) ||
            (type instanceof NIVolumeGroupTypeSCSI520Map256) )
        {
            actionResult = executeAction("IBM.EssVolumeGroup", vgid, new NIVolumeGroupConverter(),
                                            "changeVolumeMap",
                                            NItoMcConverter.toChangeVolumeMap(newVolumeIds, false, 0, null));
        }
        else
        {
            //by default
            actionResult = executeAction("IBM.EssVolumeGroup", vgid, new NIVolumeGroupConverter(),
                                            "changeVolumeMask",
                                            NItoMcConverter.toChangeVolumeMask(newVolumeIds, false, 0, null));
        }

        // Attribute changes from executeModify stay in place when the action fails. The failure is
        // returned with the group id.
        if (actionResult.getCode() != 0)
        {
            //NO roll back operation support
            return new NIConfigCreatedResultImpl(vgid, false, actionResult.getCode());
        }

        return configResult;
    }

    public NIExtentUsageResult queryExtentUsage(NIRankID rankID)
        throws NIServerException
    {
        NIRankConverter converter = new NIRankConverter();
        return (NIExtentUsageResult)executeQueryAction("IBM.EssRank", 
                                                       rankID, 
                                                       converter, 
                                                       "queryExtentUsage",
                                                       converter.toQueryExtentUsageAction(),
                                                       NIExtentUsageResultImpl.class);
    }

    public NIExtentUsageResult[] queryExtentUsage(NIRankID[] rankIDs)
        throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        // One result per rank, in input order. An exception from one rank aborts the remaining
        // queries.
        NIExtentUsageResult[] results = new NIExtentUsageResult[rankIDs.length];
        for (int idx = 0; idx < rankIDs.length; idx++)
        {
            results[idx] = queryExtentUsage(rankIDs[idx]);
        }
        return results;
    }
}
