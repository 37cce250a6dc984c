package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIResourceGroupConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeGroupConverter;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.agent.sfiserver.ekm.NIEKMKeyRetrieval;
import com.ibm.storage.ess.ni.application.resource.NIArray;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.resource.NIRank;
import com.ibm.storage.ess.ni.application.resource.NIResourceGroup;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroupMap;
import com.ibm.storage.ess.ni.application.resource.NIVolumeMap;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIDeviceCertificateResult;
import com.ibm.storage.ess.ni.application.results.NIQueryEncryptionGroupsResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRsControlsResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIArraySiteID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupOption;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupOption;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupSafeLastIOWindow;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupType;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSI520Map256;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupTypeSCSIMap256;
import com.ibm.storage.ess.ni.results.NIConfigCreatedResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIDeviceCertificateResultImpl;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NILogicalConfigurationServiceAgent extends
		NIConfigServiceAgent implements NILogicalConfigurationService {

	private final static SmartLogger logger = new SmartLogger(
			NILogicalConfigurationServiceAgent.class, false);
	private NIHostConfigurationServiceAgent hostAgent = null; 
	private static int id = 0;
	private static NILogicalConfigurationServiceAgent agent = null;

	@Override
	public NIConfigQueryResult getResourceGroups(NIResourceGroupID[] ids)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		String queryString = this.createIdQueryString(ids, converter);
		NIConfigQueryResult result = executeQuery("IBM.EssResourceGroup",
				queryString, converter);
		return result;
	}

	@Override
	public NIConfigResult modifyResourceGroup(NIResourceGroup iresourceGroup)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		return executeModify("IBM.EssResourceGroup", iresourceGroup,
				new NIResourceGroupConverter());
	}

	public NIConfigQueryResult getESSs () throws NIServerException {
		NIESSConverter converter = new NIESSConverter();
		NIConfigQueryResult configQueryResult = executeQuery("IBM.EssStorageFacilityImage", null,
				converter,NIMcSessionManager.localSession);
		return configQueryResult;
	}

	// Returns the volumes of the old mask that are not in the new mask.
	private NIVolumeID[] extractToRemoveVolumesFromMask( NIVolumeID[] oldList,
			                                             NIVolumeID[] newList) {
		List<NIVolumeID> toRemoveList = new ArrayList<NIVolumeID>();
		boolean removed = false;
		for (int i=0; i<oldList.length; i++) {
			removed = false;
			for (int j=0; j<newList.length; j++) {
				// Compares by compareTo, so IDs that compare equal count as kept even if they are
				// different objects.
				if (oldList[i].compareTo(newList[j])==0) {
					removed = true;
					break;
				}
			}
			if (!removed) {
				toRemoveList.add(oldList[i]);
			}
		}
		return (NIVolumeID[]) toRemoveList.toArray(new NIVolumeID[0]);
	}
	
	// Returns the volumes of the old map whose slot changed or lies beyond the new map.
	private NIVolumeID[] extractToRemoveVolumesFromMap( NIVolumeID[] oldMap,
			                                            NIVolumeID[] newMap) {
		List<NIVolumeID> toRemoveList = new ArrayList<NIVolumeID>();
		int len = oldMap.length;
		if (len > newMap.length) len = newMap.length;
		for (int i=0; i<len; i++) {
			// An empty old slot has nothing to remove, so null is skipped within the shared
			// length.
			if (oldMap[i] != null && oldMap[i].compareTo(newMap[i]) != 0) {
				toRemoveList.add(oldMap[i]);
			}
		}
		// Every old slot at or past the new map's length is listed, whatever it holds.
		for (int i=len; i<oldMap.length; i++) {
				toRemoveList.add(oldMap[i]);
		}
		return (NIVolumeID[]) toRemoveList.toArray(new NIVolumeID[0]);
	}
	
	// Collects the colon-separated values that follow the last "<var>" tag.
	private String[] extractMsgVariables(String msgVars) {
		List<String> msgVarList = new ArrayList<String>();
		try {
			int index = msgVars.toLowerCase().lastIndexOf("<var>");
			
			if (index != -1) {
				String varString = msgVars.substring(index);
				String[] tmp = varString.split(":");
				for (int m=1; m<tmp.length; m++){
					// Line breaks inside a value are removed, not just trimmed at its ends.
					msgVarList.add(tmp[m].trim().replaceAll("\r|\n", ""));
				}
			}
		} catch (Exception e) {
			logger.throwable(e);
		}
		
		if (msgVarList.size() > 0) {
			return  (String[]) msgVarList.toArray(new String[0]);
		} 
		return null;
	}
	
	@Override
	public NIConfigResult modifyVolumeGroup(NIVolumeGroup group, NIVolumeGroupOption[] options)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// A failed precheck is returned as it is, and no change is sent.
		NIConfigResult configResult = precheckForVolumeGroup(group);
		if (!configResult.isSuccessful()) {
			return configResult;
		}
		return this.processVolumeGroupModification(group, options);
	}
	
	public NIConfigResult processVolumeGroupModification(NIVolumeGroup group, NIVolumeGroupOption[] options)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// Without options the change goes through the single-argument overload.
		if (options == null || options.length == 0) return this.processVolumeGroupModification(group);
		int lastIOWindow = -1;
		// Only the first option is inspected, and only when it is a last-IO window.
		if (options != null && options.length > 0 && options[0] instanceof NIVolumeGroupSafeLastIOWindow) {
			NIVolumeGroupSafeLastIOWindow win = (NIVolumeGroupSafeLastIOWindow) options[0];
			lastIOWindow = NIVolumeGroupSafeLastIOWindow.getLastIOWindow();
		}
		// An absent, zero or negative window falls back to 300.
		if (lastIOWindow <= 0) {
			lastIOWindow = 300;
		}
		
		NIVolumeGroupID vgID = null;
		vgID = (NIVolumeGroupID) group.getID();
		
		// The current group is read first, so the old content can be compared with the target
		// content below.
		NIConfigQueryResult configResult = getVolumeGroups(new NIVolumeGroupID[] {(NIVolumeGroupID) group.getID()});
		NIVolumeGroup originVG = null;
		if (configResult != null && configResult.isSuccessful() && configResult.getResourceList() != null &&
				configResult.getResourceList().size() > 0) {
			try {
				originVG = (NIVolumeGroup) configResult.getResourceList().get(0);
			} catch (Exception e) {
				// An unexpected resource type is reported as a failure with code 2 instead of
				// being thrown.
				return new NIConfigCreatedResultImpl(vgID, false, 2L);
			}
		}

		NIVolumeGroupID id = null;
		
		NIVolumeGroupType groupType = group.getType();
		NIVolumeID[] targetContentArray = new NIVolumeID[0];
		NIVolumeID[] oldContentArray = new NIVolumeID[0];
		
		// set target content
		if (group.getVolumeGroupList() == null) {
			// With no volume group list, map types are rejected. Mask types take their content
			// from the volume map. The old content stays empty, so nothing is listed for removal.
			if (groupType instanceof NIVolumeGroupTypeSCSIMap256 ||
				groupType instanceof NIVolumeGroupTypeSCSI520Map256 ) {
				throw new NIUnsupportedException("Unsupported downlevel application.");
			} else {
				NIVolumeMap map = group.getVolumeMap();
				if (map != null) {
					targetContentArray = map.toArray();
				}	
			}
		} else {
			// A list-based change needs the current group, so a group that cannot be read fails
			// with code 2.
			if (originVG == null)
				return new NIConfigCreatedResultImpl(vgID, false, 2L);
			
			if (groupType instanceof NIVolumeGroupTypeSCSIMap256 ||
					groupType instanceof NIVolumeGroupTypeSCSI520Map256) {
				// map
				targetContentArray = (NIVolumeID[]) ((NIVolumeGroupMap) group.getVolumeGroupList()).getMapContents().toArray(new NIVolumeID[0]);
				oldContentArray = (NIVolumeID[]) ((NIVolumeGroupMap) originVG.getVolumeGroupList()).getMapContents().toArray(new NIVolumeID[0]);
			} else {
				// mask
				targetContentArray = (NIVolumeID[]) group.getVolumeGroupList().getVolumesInVolumeGroup().toArray(new NIVolumeID[0]);
				oldContentArray = (NIVolumeID[]) originVG.getVolumeGroupList().getVolumesInVolumeGroup().toArray(new NIVolumeID[0]);
			}
		}
		
		NIConfigResult result = null;
		// Map types send slot-based removals with changeVolumeMap. All other types send
		// membership-based removals with changeVolumeMask.
		if (groupType instanceof NIVolumeGroupTypeSCSIMap256 ||
				groupType instanceof NIVolumeGroupTypeSCSI520Map256) {
			result = executeAction("IBM.EssVolumeGroup", vgID,
					new NIVolumeGroupConverter(), "changeVolumeMap",
					NItoMcConverter.toChangeVolumeMap(targetContentArray, true,lastIOWindow,extractToRemoveVolumesFromMap(oldContentArray, targetContentArray)));
		} else {
			result = executeAction("IBM.EssVolumeGroup", vgID,
					new NIVolumeGroupConverter(), "changeVolumeMask",
					NItoMcConverter.toChangeVolumeMask(targetContentArray, true,lastIOWindow,extractToRemoveVolumesFromMask(oldContentArray, targetContentArray)));
		}
		// A nonzero code is rewrapped with the group ID. Only the first message variable is
		// parsed, and the rewrapped result gets variables only if that parse yields any.
		if (result.getCode() != 0) {
			NIConfigCreatedResultImpl retResult = new NIConfigCreatedResultImpl(vgID,false,result.getCode());
			if(result.getMsgVariables() != null && result.getMsgVariables().length > 0) {
				String[] msgVars = extractMsgVariables(result.getMsgVariables()[0]);
				if (msgVars != null) {
					retResult.setMsgVariables(msgVars);
				}
			}
			return retResult;	
		}
		
		return result;
	}

	/**
	 * Gives one ID per array site of each array in the rank. A failed query or an empty list gives
	 * an empty array.
	 */
	private NIMArrayID[] getMArrayIDs(NIRank rank) throws NIServerException {
		List<NIMArrayID> mArrayList = new ArrayList<NIMArrayID>();
		NIConfigQueryResult arrayQueryResult = getArrays(rank.getArrayIDs());
		if(arrayQueryResult.isSuccessful()) {
			if (arrayQueryResult.getResourceList() != null ) {
				for (int i = 0; i < arrayQueryResult.getResourceList().size(); i++) {
					NIArray array = (NIArray) arrayQueryResult.getResourceList().get(i);
					if (array != null) {
						NIArraySiteID[] arraySiteIDs = array.getArraySites();
						if (arraySiteIDs != null) {
							for (int j = 0; j < arraySiteIDs.length; j++) {
								mArrayList.add(new NIMArrayID(
									arraySiteIDs[j].getESS(),
									arraySiteIDs[j].getArraySiteNumber()));
							}
						}
					}
				}
			}
		}
		return  mArrayList.toArray(new NIMArrayID[mArrayList.size()]);
	}

	public void setHostServiceAgent(NIHostConfigurationServiceAgent hostAgent) {
		this.hostAgent = hostAgent;	
	}
	
	@Override
	public NIResult testKeyRetrieval(NIEncryptionGroupID egID)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		NIQueryEncryptionGroupsResult result = getEncryptionGroups(new NIEncryptionGroupID[]{egID});
		if (result.isSuccessful()) {
			// The key retrieval runs only for a group that exists. Here isSuccessful() is true, so
			// an unknown group yields a failed result with a fixed code.
			if (result.getEncryptionGroups().size() > 0)
				return NIEKMKeyRetrieval.getInstance().execute(egID);
			else
				return new NIConfigResultImpl(egID,!result.isSuccessful(),-1106046967L);
			
		} else
			return new NIConfigResultImpl(egID,result.isSuccessful(),result.getCode());
	}

	@Override
	public NIDeviceCertificateResult exportCertificate(NIEncryptionGroupID egID, String destination,
			boolean overwrite) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		
		// An empty format means the default format.
		return exportCertificate(egID, "", destination, overwrite);
	}
	
	@Override
	public NIDeviceCertificateResult exportCertificate(NIEncryptionGroupID egID, String certificateFormat,String destination,
			boolean overwrite) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		if ( egID == null ) {
			return new NIDeviceCertificateResultImpl(null, false, -1099694077L, null);
		} 
		
		// Encryption group IDs above 16 are rejected before any query.
		if (egID.getID() > 16) {
			return new NIDeviceCertificateResultImpl(egID, false, -1099632604L, null);
		}
		
		// A blank format becomes "". Any other value must be exactly "GEN2", with case counting.
		if (certificateFormat ==null ||certificateFormat.trim().length()==0) {
			certificateFormat = "";
		} else {
			if (!certificateFormat.equals("GEN2")) 
				return new NIDeviceCertificateResultImpl(null, false, -1099694077L, null);
		}
		
		if (destination == null || destination.trim().length() == 0) {
			logger.error("Export certificate failed because destination file was not specified.");
			return new NIDeviceCertificateResultImpl(egID, false, -1099694077L, null);  
		}
		NIESSConverter converter = new NIESSConverter();
		NIDeviceCertificateResultImpl result = (NIDeviceCertificateResultImpl) executeQueryAction(
				"IBM.EssStorageFacilityImage", egID.getESS(), converter,
				"exportDeviceCertificate",
				converter.toExportDeviceCertificateAction(egID,certificateFormat),
				NIDeviceCertificateResultImpl.class);
		// The destination and the overwrite flag are not sent with the query. They are only
		// recorded on the returned result.
		result.setTargetFilePath(destination);
		result.setForceOverwrite(overwrite);
		
		return result;
		
	}

	@Override
	public NIConfigResult createEncryptionGroup(NIEncryptionGroup group,
			NIEncryptionGroupOption[] options)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		return createEncryptionGroup(group);
	}

	public boolean isRPQInstalled (NIESSID ess,String rpq) throws NIServerException {
		// Only a successful NIQueryRsControlsResult with value 1 counts as installed. A null
		// result or any other result gives false.
		NIResult result = getRsControlsByName(ess, "queryERControls", rpq);
		if (result != null && result.isSuccessful() && result instanceof NIQueryRsControlsResult)
			if (1 == ((NIQueryRsControlsResult)result).getRsControlValue())
				return true;
		return false;
	}
	
	@Override
	public NIResult supportTSE(NIESSID ess)
			throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		// Goes through the static agent, not this instance.
		if (!agent.isRPQInstalled(ess, "erEnableTSE"))
			return new NIResultImpl(false, -1099632600L);
		return new NIResultImpl(true,0L);
	}
	
	/**
	 * A pool passes when its segment size flags are 0 or 64. At the first pool with any other
	 * positive value, the whole check fails with an empty list and a fixed code. A failed or empty
	 * pool query is returned unchanged.
	 */
	public NIConfigQueryResult checkSmallExtent(NIExtentPoolID[] ids) throws NIServerException{
		NIConfigQueryResult configQueryResult = getExtentPools(ids);
		if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
			for(int i=0;i<configQueryResult.getResourceList().size();i++){
				NIExtentPool pool = (NIExtentPool)configQueryResult.getResourceList().get(i);
				if(pool.getSegmentSizeFlags() > 0 && pool.getSegmentSizeFlags() !=  64){
					logger.warning("Pool "+pool.getID()+" is small pool , but the client does not support small extent functions.");
					return new NIConfigQueryResultImpl(new ArrayList(),false,-1099689428L);
				}
			}
		}
		return configQueryResult;
	}
	
	/**
	 * Same rule as the ID-based check, applied to all pools of the image.
	 */
	public NIConfigQueryResult checkSmallExtent(NIESSID ESS) throws NIServerException{
		NIConfigQueryResult configQueryResult = getExtentPools(ESS);
		if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
			for(int i=0;i<configQueryResult.getResourceList().size();i++){
				NIExtentPool pool = (NIExtentPool)configQueryResult.getResourceList().get(i);
				if(pool.getSegmentSizeFlags() > 0 && pool.getSegmentSizeFlags() !=  64){
					logger.warning("Pool "+pool.getID()+" is small pool , but the client does not support small extent functions.");
					return new NIConfigQueryResultImpl(new ArrayList(),false,-1099689428L);
				}
			}
		}
		return configQueryResult;	
	}
	
	public NIConfigQueryResult checkSmallExtent(NIVolumeID[] Ids) throws NIUnavailableServerException, NIServerException,
	NIUnsupportedException, NIUnauthorizedServerException{
		// A set keeps each pool once when several volumes share it.
		Set<NIExtentPoolID> list = new HashSet<NIExtentPoolID>();
		
		// A failed or empty volume query is returned as it is, without a pool check.
		NIConfigQueryResult configQueryResult = getVolumes(Ids);
		if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
			for(int i=0;i<configQueryResult.getResourceList().size();i++){
				list.add(((NIVolume) configQueryResult.getResourceList().get(i)).getExtentPool());
			}
			NIExtentPoolID[] poolList = (NIExtentPoolID[])list.toArray(new NIExtentPoolID[0]);
			if(poolList.length == 0)
				return configQueryResult;
			configQueryResult = getExtentPools(poolList);
			if(configQueryResult!= null && configQueryResult.isSuccessful() && configQueryResult.getResourceList()!=null && !configQueryResult.getResourceList().isEmpty()){
				for(int i=0;i<configQueryResult.getResourceList().size();i++){
					NIExtentPool pool = (NIExtentPool)configQueryResult.getResourceList().get(i);
					if(pool.getSegmentSizeFlags() > 0 && pool.getSegmentSizeFlags() !=  64){
						logger.warning("Pool "+pool.getID()+" is small pool , but the client does not support small extent functions.");
						return new NIConfigQueryResultImpl(new ArrayList(),false,-1099689428L);
					}
				}
			}
			// On success the pool query result is returned, not the volume result.
			return configQueryResult;	
		}
		
		return configQueryResult;	
	}
}
