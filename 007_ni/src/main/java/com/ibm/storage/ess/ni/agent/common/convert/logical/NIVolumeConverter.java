/*
 * Converts logical-volume resources between the agent's NI objects and RMC data. An NIVolumeImpl
 * becomes an McAttribute array for create or modify. The attribute array returned by a query
 * becomes an NIVolumeImpl or an NIVolumeID. Resource IDs become selection strings built from the
 * names in Constants.Attr. The class also packs several volumes into one structured-data argument
 * for the batch create and delete class actions, and it unpacks the responses of the
 * extent-summary, rank-extents and batch actions. Apart from the static logger it keeps no state,
 * and each method works only on its arguments; the batch builders take the LSS and shared settings
 * from the first array element.
 */
package com.ibm.storage.ess.ni.agent.common.convert.logical;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McClassActionRsp;
import com.ibm.rsct.util.CtBinary;
import com.ibm.rsct.util.CtDataType;
import com.ibm.rsct.util.CtInt32;
import com.ibm.rsct.util.CtString;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.rsct.util.CtUint32;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIBatchResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceCreationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceModificationConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIResourceQueryActionConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.converters.NIOptionConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSGroupID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVirtualRankID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.config.NIDataType;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeCKD;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;
import com.ibm.storage.ess.ni.option.config.NIExtentType;
import com.ibm.storage.ess.ni.option.config.NIVolumeDelete;
import com.ibm.storage.ess.ni.option.config.NIVolumeDeleteForced;
import com.ibm.storage.ess.ni.option.config.NIVolumeType;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;
import com.ibm.storage.ess.ni.results.NIConfigBatchResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentSummaryResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRankExtentsResultImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One instance serves as the converter for all five interfaces, so the query, create, modify,
 * action and batch paths for volumes share the attribute names and helpers defined here.
 */
public class NIVolumeConverter implements NIResourceConverter,
                                          NIResourceModificationConverter,
                                          NIResourceCreationConverter,                                   
                                          NIResourceQueryActionConverter,
                                          NIBatchResourceConverter {

    /**
     * Used only to record an error just before the matching NIServerException is thrown, or when
     * an unknown rank type is skipped.
     */
    private static final Logger logger =
        NILoggerFactory.getLogger(NIVolumeConverter.class);

    /**
     * These six strings are setter names, matched against the volume's getSetMethods() collection.
     * An optional attribute is emitted only when its setter name is in that collection, so an
     * unset attribute is left out instead of being sent with a default value.
     */
    private static final String SET_ORG_BASE_VOL_ID =
        "setOriginalBaseVolumeID";
    private static final String SET_DATA_TYPE =
        "setDataType";
    private static final String SET_EXTENT_ALLOCATION_METHOD =
        "setExtentAllocationMethod";
    private static final String SET_REQ_CAPACITY =
        "setRequestedCapacity";
    private static final String SET_EXTENT_POOL =
        "setExtentPool";
    private static final String SET_PERFORMANCE_GROUP =
        "setPerformanceGroup";
    private static final String SET_RESOURCE_GROUP = 
    	"setResourceGroup";

    //============================ Converters =================================
    
    /**
     * Convert from NIResource to McAttribute[]
     */
    public McAttribute[] toMcAttributes_forCreate (NIResource nir)
        throws NIServerException {
        // Create path. The cast means any NIResource that is not an NIVolumeImpl fails with a
        // ClassCastException. The alias and regular branches send different attribute sets, and
        // toMutipleVolumesCreateAction later picks values out of this array by attribute name.
        NIVolumeImpl volume = (NIVolumeImpl)nir;
        ArrayList<McAttribute> attrs = new ArrayList<McAttribute>();

        // Alias branch. It sends no extent pool, data type, requested capacity, resource group or
        // backup type, so a batch create built from an alias volume leaves those structured-data
        // slots unflagged.
        if (volume.isAlias()) {
            // The alias volume group is optional and is left out entirely when null.
            if (volume.getAliasMapVolumeGroup() != null) {
                attrs.add(new McAttribute(Constants.Attr.ALIAS_VOLUME_GROUP,
                                          0,
                                          NItoMcConverter.fromVolumeGroupID(
                                              volume.getAliasMapVolumeGroup())));
            }
            NIVolumeID volID = (NIVolumeID)volume.getID();
            attrs.add(new McAttribute(Constants.Attr.LOGICAL_VOLUME_NUMBER, 0,
                                      NItoMcConverter.fromVolumeID(volID)));

            // Unlike the modify path, alias creation always carries an original base volume
            // number, with no getSetMethods() check.
            NIVolumeID origPointVolume = volume.getOriginalBaseVolumeID();
            attrs.add(new McAttribute(Constants.Attr.ORIGINAL_BASE_VOLUME_NUM,
                                      0,
                                      NItoMcConverter.fromVolumeID(origPointVolume)));
            attrs.add(new McAttribute(Constants.Attr.VOLUME_TYPE,
                                      0,
                                      NItoMcConverter.fromVolumeType(volume.getVolumeType())));
            attrs.add(new McAttribute(Constants.Attr.USER_NAME,
                                      0,
                                      NItoMcConverter.fromString(volume.getUserName())));
            attrs.add(new McAttribute(Constants.Attr.DYNAMIC_EXTENT_ALLOCATION,
                                      0,
                                      NItoMcConverter.fromInt(volume.getStorageAllocationMethod())));

            // add performance group parameter if set
            NIPerformanceGroupID perfGroupID = volume.getPerformanceGroup();
            // A performance group number of -1 counts as unset. This branch does not consult
            // getSetMethods(), whereas the regular branch below also requires the setter to have
            // been recorded.
            if (perfGroupID != null && perfGroupID.getPerformanceGroupNumber() != -1) {
                attrs.add(new McAttribute(Constants.Attr.PERFORMANCE_GROUP,
                                          0,
                                          NItoMcConverter.fromInt(perfGroupID.getPerformanceGroupNumber())));
            }
        } else {
            // Regular (non-alias) branch. Volume number, type, extent pool, data type, capacity,
            // user name, dynamic allocation and backup type are always sent; extent allocation
            // method, performance group and resource group are added only under their conditions.
            NIVolumeID volID = (NIVolumeID)volume.getID();
            attrs.add(new McAttribute(Constants.Attr.LOGICAL_VOLUME_NUMBER, 0,
                                      NItoMcConverter.fromVolumeID(volID)));
            attrs.add(new McAttribute(Constants.Attr.VOLUME_TYPE,
                                      0,
                                      NItoMcConverter.fromVolumeType(volume.getVolumeType())));
            // getExtentPool() must be non-null here, or a NullPointerException is thrown; the
            // modify path guards against null but this one does not.
            attrs.add(new McAttribute(Constants.Attr.EXTENT_POOL,
                                      0,
                                      NItoMcConverter.fromInt(volume.getExtentPool().getExtentPoolNumber())));
            NIDataType dataType = volume.getDataType();
            attrs.add(new McAttribute(Constants.Attr.DATA_TYPE,
                                      0,
                                      NItoMcConverter.fromDataType(dataType)));
            // Create reads getCapacity(), while toMcAttributes_forModify reads
            // getRequestedCapacity() for the same REQUESTED_CAPACITY attribute.
            attrs.add(new McAttribute(Constants.Attr.REQUESTED_CAPACITY,
                                      0,
                                      NItoMcConverter.fromRequestedCapacity(volume.getCapacity())));
            attrs.add(new McAttribute(Constants.Attr.USER_NAME,
                                      0,
                                      NItoMcConverter.fromString(volume.getUserName())));
            attrs.add(new McAttribute(Constants.Attr.DYNAMIC_EXTENT_ALLOCATION,
                                      0,
                                      NItoMcConverter.fromInt(volume.getStorageAllocationMethod())));

            // add extent allocation method if set
            if ( volume.getSetMethods().contains(SET_EXTENT_ALLOCATION_METHOD )) {
                // Reached only when setExtentAllocationMethod was recorded, so a volume that never
                // set it sends no EXTENT_ALLOCATION_METHOD attribute.
                attrs.add(new McAttribute(Constants.Attr.EXTENT_ALLOCATION_METHOD,
                                          0,
                                          NItoMcConverter.fromInt(volume.getExtentAllocationMethod())));
            }

            // add performance group parameter if set
            NIPerformanceGroupID perfGroupID = volume.getPerformanceGroup();
            // All three conditions must hold. For example, a group number of 3 whose setter was
            // never recorded is dropped, and so is a recorded setter that left the number at -1.
            if ( perfGroupID != null &&
                     perfGroupID.getPerformanceGroupNumber() != -1 &&
                     volume.getSetMethods().contains(SET_PERFORMANCE_GROUP )) {
                attrs.add(new McAttribute(Constants.Attr.PERFORMANCE_GROUP,
                                          0,
                                          NItoMcConverter.fromInt(perfGroupID.getPerformanceGroupNumber())));
            }

            // add resource group parameter if set
            NIResourceGroupID rscGroupID = volume.getResourceGroup();
            // Resource group needs only a non-null ID whose number is not -1; there is no setter
            // check, unlike the performance group above.
            if ( rscGroupID != null &&
                     rscGroupID.getResourceGroupNumber() != -1) {
                attrs.add(new McAttribute(Constants.Attr.RESOURCE_GROUP,
                                          0,
                                          NItoMcConverter.fromInt(rscGroupID.getResourceGroupNumber())));
            }            
            
            // Backup type is always sent as an integer. toResource maps the value 1 back to BACKUP
            // and every other value to REGULAR.
            attrs.add(new McAttribute(Constants.Attr.BACKUP_TYPE,
                    0,
                    NItoMcConverter.fromInt(volume.getIntegerBackupType())));
        }

        // The array keeps insertion order. The batch create code matches entries by name, so that
        // order does not affect it.
        return attrs.toArray(new McAttribute[attrs.size()]);
    }

    /**
     * Convert from NIResource to McAttribute[]
     */
    public McAttribute[] toMcAttributes_forModify(NIResource nir)
        throws NIServerException {
        // Modify path. The user name is always sent; every other attribute is sent only if its
        // setter name was recorded, so a modify with no setters sends just USER_NAME.
        NIVolumeImpl volume = (NIVolumeImpl)nir;
        ArrayList<McAttribute> attrs = new ArrayList<McAttribute>();
        attrs.add(new McAttribute(Constants.Attr.USER_NAME,
                                  0,
                                  NItoMcConverter.fromString(volume.getUserName())));

        // The original base volume is included only when setOriginalBaseVolumeID was called, which
        // is also how a null value gets through to the branch below.
        if (volume.getSetMethods().contains(SET_ORG_BASE_VOL_ID)) {
            CtString origBaseVolID;

            // A null ID is sent as an empty CtString. toResource reads this same empty value back
            // as "no original base volume".
            if (volume.getOriginalBaseVolumeID() == null) {
                origBaseVolID = new CtString(); // use empty string
            } else {
                origBaseVolID =
                    NItoMcConverter.fromVolumeID(volume.getOriginalBaseVolumeID());
            }
            attrs.add(new McAttribute(Constants.Attr.ORIGINAL_BASE_VOLUME_NUM,
                                      0,
                                      origBaseVolID));
        }

        if ( volume.getSetMethods().contains(SET_DATA_TYPE)) {
            NIDataType dataType = volume.getDataType();
            attrs.add(new McAttribute(Constants.Attr.DATA_TYPE,
                                      0,
                                      NItoMcConverter.fromDataType(dataType)));
        }

        // Reads getRequestedCapacity(), not getCapacity() as the create path does.
        if ( volume.getSetMethods().contains(SET_REQ_CAPACITY)) {
            attrs.add(new McAttribute(Constants.Attr.REQUESTED_CAPACITY,
                                      0,
                                      NItoMcConverter.fromRequestedCapacity(volume.getRequestedCapacity())));
        }

        if ( volume.getSetMethods().contains(SET_EXTENT_ALLOCATION_METHOD )) {
            attrs.add(new McAttribute(Constants.Attr.EXTENT_ALLOCATION_METHOD,
                                      0,
                                      NItoMcConverter.fromInt(volume.getExtentAllocationMethod())));
        }

        // The extent pool needs both a recorded setter and a non-null pool. A setter call that
        // stored null is skipped without any error.
        if (volume.getSetMethods().contains(SET_EXTENT_POOL) &&
                volume.getExtentPool() != null) {
            attrs.add(new McAttribute(Constants.Attr.EXTENT_POOL,
                                      0,
                                      NItoMcConverter.fromInt(volume.getExtentPool().getExtentPoolNumber())));
        }
        
        // Same rule as the extent pool. No -1 check is made here, so a recorded group number of -1
        // is passed through as it is.
        if (volume.getSetMethods().contains(SET_PERFORMANCE_GROUP) &&
                volume.getPerformanceGroup() != null) {
            attrs.add(new McAttribute(Constants.Attr.PERFORMANCE_GROUP,
                                      0,
                                      NItoMcConverter.fromInt(volume.getPerformanceGroup().getPerformanceGroupNumber())));
        }        
        
        // Same two conditions for the resource group; a recorded number of -1 is also sent
        // unchanged.
        if (volume.getSetMethods().contains(SET_RESOURCE_GROUP) &&
                volume.getResourceGroup() != null) {
            attrs.add(new McAttribute(Constants.Attr.RESOURCE_GROUP,
                                      0,
                                      NItoMcConverter.fromInt(volume.getResourceGroup().getResourceGroupNumber())));
        }        
        
        return attrs.toArray(new McAttribute[attrs.size()]);
    }


    /**
     * Convert from McAttribute[] to NIVolumeImpl
     */
    public NIResource toResource(McAttribute[] returnedAttributes)
        throws NIServerException {

        // A null array is rejected with error code 1. An empty array passes this check and every
        // attribute lookup below then receives null.
        if (returnedAttributes == null) {
            logger.error("Attributes were null while querying the " +
                         "NILogicalVolume.");
            throw new NIServerException(1,
                                        "Attributes were null while querying the " +
                                            "NILogicalVolume.");
        }


        // Attributes are indexed by name so they can be read in any order. A repeated name keeps
        // its last value, and because Hashtable rejects null keys and values, an attribute with a
        // null name or value throws a NullPointerException here.
        Hashtable<String, CtDataType> lvAttrs =
            new Hashtable<String, CtDataType>();
        for (int i = 0; i < returnedAttributes.length; i++) {
            lvAttrs.put(returnedAttributes[i].getName(),
                        returnedAttributes[i].getValue());
        }

        // The storage facility string is reused to build every ID below, so all IDs in the
        // returned volume belong to the same ESS.
        String ess =
            NIfromMcConverter.toString(lvAttrs.get(Constants.Attr.SFI_MTMS) );

        NIVolumeBackupType b_t = null;
        // Only the value 1 maps to BACKUP. Any other value, including a missing attribute
        // converted to some default, yields REGULAR.
        int intBackupType = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.BACKUP_TYPE));
        if(intBackupType == 1){
        	b_t = NIVolumeBackupType.BACKUP;
        } else {
        	b_t = NIVolumeBackupType.REGULAR;
        }
        
        // The volume ID carries the backup type, so two volumes with the same number but different
        // backup types get different IDs.
        NIVolumeID volID = new NIVolumeID(new NIESSID(ess),
            NIfromMcConverter.toString(lvAttrs.get(Constants.Attr.LOGICAL_VOLUME_NUMBER)), b_t);

        String userName =
            NIfromMcConverter.toString(lvAttrs.get(Constants.Attr.USER_NAME));

        String origBaseVolNum =
            NIfromMcConverter.toString(lvAttrs.get(Constants.Attr.ORIGINAL_BASE_VOLUME_NUM));

        NIVolumeID origBaseVolID = null;

        // An empty string, the value the modify path sends to clear the field, leaves
        // origBaseVolID null.
        if (!origBaseVolNum.equals("")) {
            origBaseVolID = new NIVolumeID(new NIESSID(ess), origBaseVolNum);
        }


        // The address group is parsed with toIntfromHexString, unlike the other integer
        // attributes, which use toInteger.
        int addressGroup =
            NIfromMcConverter.toIntfromHexString(lvAttrs.get(Constants.Attr.ADDRESS_GROUP));

        NIAddressGroupID addressGroupID =
            new NIAddressGroupID(new NIESSID(ess), addressGroup);

        int aliasVGroupID =
            NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.ALIAS_VOLUME_GROUP));

        NIVolumeGroupID aliasVGroup = null;

        // -1 marks "no alias volume group"; any other number becomes an NIVolumeGroupID on the
        // same ESS.
        if(aliasVGroupID != -1){
            aliasVGroup =
                new NIVolumeGroupID(new NIESSID(ess), aliasVGroupID);
        }

        int epID =
            NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.EXTENT_POOL));

        NIExtentPoolID extentPoolID = null;

        // -1 marks "no extent pool", and extentPoolID then stays null.
        if (epID != -1) {
            extentPoolID =
                new NIExtentPoolID(new NIESSID(ess), epID);
        }

        boolean isAlias = false;

        // Alias status comes only from whether an alias volume group was returned, not from the
        // volume type.
        if (aliasVGroup != null) {
            isAlias = true;
        }

        NIVolumeType volType;
        int volumeType =
            NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.VOLUME_TYPE));

        // The raw integer type is mapped to an NIVolumeType by NIOptionConverter; the data type
        // below is mapped the same way.
        volType = NIOptionConverter.toNIVolumeType(volumeType);

        NIDataType dataType;
        int dataTypeValue =
            NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.DATA_TYPE));

        dataType = NIOptionConverter.toNIDataType(dataTypeValue);

        // CAPACITY is the actual size and goes into the constructor. REQUESTED_CAPACITY is applied
        // afterwards through a setter.
        long actualCapacity =
            NIfromMcConverter.toLong(lvAttrs.get(Constants.Attr.CAPACITY));

        long reqCapacity =
            NIfromMcConverter.toLong(lvAttrs.get(Constants.Attr.REQUESTED_CAPACITY));

        int segAlloc = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.DYNAMIC_EXTENT_ALLOCATION));

        int deviceMTM = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.DEVICE_MTM));

        int accessState = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.ACCESS_STATE));

        int dataState = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.DATA_STATE));

        int configState = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.CONFIG_STATE));

        // The error code is parsed from a hex string into a long, like the address group above.
        long errorCode = NIfromMcConverter.toLongfromHexString(lvAttrs.get(Constants.Attr.ERROR_CODE));

        int extentAllocationMethod = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.EXTENT_ALLOCATION_METHOD));

        int perfGroupNumber = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.PERFORMANCE_GROUP));
        // Unlike the extent pool and alias group, the performance group ID is always built, even
        // when the number is -1; the resource group ID below is built the same way.
        NIPerformanceGroupID perfID = new NIPerformanceGroupID(volID.getESS(), perfGroupNumber);

        int rscGroupNumber = NIfromMcConverter.toInteger(lvAttrs.get(Constants.Attr.RESOURCE_GROUP));

        // Requested capacity and error code are not constructor parameters, so they are set on the
        // NIVolumeImpl right after construction, before it is returned.
        NIVolume volume = new NIVolumeImpl(volID, userName, origBaseVolID,
                                           addressGroupID, aliasVGroup, extentPoolID,
                                           isAlias, volType, dataType, segAlloc, actualCapacity,
                                           deviceMTM, accessState, dataState,
                                           configState, extentAllocationMethod,
                                           perfID, new NIResourceGroupID(volID.getESS(), rscGroupNumber), b_t);
        ((NIVolumeImpl)volume).setRequestedCapacity(reqCapacity);
        ((NIVolumeImpl)volume).setErrorCode(errorCode);

        return volume;
    }

    /**
     * Convert from McAttribute[] to NIResourceID
     */
    public NIResourceID toResourceID(McAttribute[] returnedAttributes)
        throws NIServerException {

        // Builds only the ID, from the storage facility string and the volume number. BACKUP_TYPE
        // is not read, so the two-argument NIVolumeID constructor is used.
        Hashtable<String, CtDataType> lvAttrs =
            new Hashtable<String, CtDataType>();
        for (int i = 0; i < returnedAttributes.length; i++) {
            lvAttrs.put(returnedAttributes[i].getName(),
                        returnedAttributes[i].getValue());
        }

        String ess =
            NIfromMcConverter.toString(lvAttrs.get(Constants.Attr.SFI_MTMS));

        NIVolumeID volID = new NIVolumeID(new NIESSID(ess), NIfromMcConverter.toString(lvAttrs.get(Constants.Attr.LOGICAL_VOLUME_NUMBER)));

        return volID;

    }

    /**
     * Convert from NIResourceID to Select String
     */
    public String toSelectString(NIResourceID id) throws NIServerException {

        // A null ID selects every volume through the no-argument overload.
        if(id == null) {
            return toSelectString();
         }

        // In case we are looking for an lss, use the other method
        if (id instanceof NILSSID) {
            // An LSS selection always asks for REGULAR volumes; callers who want backup volumes in
            // an LSS must call the two-argument overload directly.
            return toSelectString((NILSSID)id, NIVolumeBackupType.REGULAR);
        }
        // Address-group and LSS-group IDs have their own overloads. Any other ID is assumed to be
        // an NIVolumeID, and the cast below fails for any other type.
        if (id instanceof NIAddressGroupID) {
            return toSelectString((NIAddressGroupID)id);
        }

        if (id instanceof NILSSGroupID) {
            return toSelectString((NILSSGroupID) id);
        }

        // The result has the form logicalVolumeNumber=="<number>" AND backupType==<n>. The number
        // is quoted, while the backup type is appended through the string form of its converted
        // value.
        StringBuffer buffer = new StringBuffer();
            buffer.append(Constants.Attr.LOGICAL_VOLUME_NUMBER);
            buffer.append("==\"");
            buffer.append(NItoMcConverter.fromVolumeID((NIVolumeID)id).getData());
            buffer.append("\"");
            buffer.append(" AND ");
            buffer.append(Constants.Attr.BACKUP_TYPE);
            buffer.append("==");
            buffer.append(NItoMcConverter.fromInt(((NIVolumeID)id).getIntegerVolumeBackupType()));

        return buffer.toString();
    }

    /**
     * CKD device types select volume types 10 through 13, and FB device types select 20 or 21,
     * joined with OR. Any other device type, including null, yields an empty string.
     */
    public String toSelectStringWithDeviceType(NIDeviceType type){
        StringBuffer buffer = new StringBuffer();
        if (type instanceof NIDeviceTypeCKD){
                buffer.append(Constants.Attr.VOLUME_TYPE);
                buffer.append("==");
                buffer.append(10);
                buffer.append(" OR ");
                buffer.append(Constants.Attr.VOLUME_TYPE);
                buffer.append("==");
                buffer.append(11);
                buffer.append(" OR ");
                buffer.append(Constants.Attr.VOLUME_TYPE);
                buffer.append("==");
                buffer.append(12);
                buffer.append(" OR ");
                buffer.append(Constants.Attr.VOLUME_TYPE);
                buffer.append("==");
                buffer.append(13);

        }
        else if (type instanceof NIDeviceTypeFB){
                buffer.append(Constants.Attr.VOLUME_TYPE);
                buffer.append("==");
                buffer.append(20);
                buffer.append(" OR ");
                buffer.append(Constants.Attr.VOLUME_TYPE);
                buffer.append("==");
                buffer.append(21);

        }
        return buffer.toString();
    }

    public String toSelectString(NILSSID lssID,
                                 NIVolumeBackupType b_t)
        throws NIServerException {
                                	    
    	// REGULAR maps to 0 and BACKUP to 1. Any other value, including null, keeps the initial 0
    	// and so selects regular volumes.
    	int int_b_t = 0;
    	
    	if(b_t == NIVolumeBackupType.REGULAR) {
    		int_b_t = 0;
    	} else if (b_t == NIVolumeBackupType.BACKUP) {
    		int_b_t = 1;
    	}    	
    	
        // The result has the form logicalSubsystem=="<lss>" AND backupType==<n>. The LSS is
        // quoted, and the backup type is appended as converted.
        StringBuffer buffer = new StringBuffer();
        buffer.append(Constants.Attr.LSS);
        buffer.append("==\"");
        buffer.append(NItoMcConverter.fromLSSID(lssID).getData());
        buffer.append("\"");
        buffer.append(" AND ");
        buffer.append(Constants.Attr.BACKUP_TYPE);
        buffer.append("==");
        buffer.append(NItoMcConverter.fromInt(int_b_t));
	            	                           
        return buffer.toString();
    }


    public CtStructuredData toUnfenceAction() {
        // Returns null, so the unfence action carries no structured-data argument.
        return null;
    }

    public NIResult convertQueryAction(String actionName, McActionRsp[] results, NIESSID destESSID) throws NIServerException {
        NIResult countResult = null;

        // Dispatches on the action name. A name other than the two query actions returns null
        // instead of throwing.
        if (actionName.equals(Constants.RsrcAct.QUERY_EXTENT_SUMMARY)) {
            countResult = fromQueryExtentSummaryAction(results, destESSID);
        } else if (actionName.equals(Constants.RsrcAct.QUERY_RANK_EXTENTS)) {
            countResult = fromQueryRankExtentsAction(results, destESSID);
        }

        return countResult;
    }

    public CtStructuredData toQueryExtentSummaryAction(int bitSet){

        CtUint32 bType =
            new CtUint32(bitSet);

		// The caller's bit set is passed as the single unsigned 32-bit element of the action
		// argument.
		return new CtStructuredData(
            new CtDataType[] {
				bType
            });
    }

    public CtStructuredData toQueryRankExtentsAction() {
        // The rank-extents query and the three migration actions below likewise send no argument
        // data.
        return null;
    }

    public CtStructuredData toPauseVolumeMigrationAction() {
        return null;
    }

    public CtStructuredData toCancelVolumeMigrationAction() {
        return null;
    }

    public CtStructuredData toResumeVolumeMigrationAction() {
        return null;
    }

    /**
     * Parses the first structured data of the first response by position. Element 0 is the primary
     * volume, elements 1 to 14 are summary fields, and anything past index 14 is ignored. If fewer
     * elements arrive, the remaining fields keep their initial values.
     */
    private NIExtentSummaryResult fromQueryExtentSummaryAction(McActionRsp[] results, NIESSID destESSID) throws NIServerException {

        NIVolumeID primaryVolume = null;
        NIExtentType extentType = null;
        int extentCount = 0;
        int freeExtentCount = 0;
        long extentCapacity = 0;
        long totalFreeCapacity = 0;
        long usedCapacity = 0;
        NIVolumeType volumeType = null;
        int rankCount = 0;
        int logicalSubsystemCount = 0;
        long virtualCapacity = 0;
        long capacityToAllocate = 0;
        long dynamicPoolCapacity = 0;
        int volumesCount = 0;
        NIExtentPoolID[] erasedExtentPoolIDs = new NIExtentPoolID[0];

        // An empty response array, or a response with no data, throws
        // ArrayIndexOutOfBoundsException here, before any parsing starts.
        CtStructuredData data = results[0].getData()[0];

        for (int i = 0; i < data.getElementCount(); i++) {

            CtDataType dataValue = null;
            try {
                // Any failure reading an element is logged and rethrown as an NIServerException
                // with code 1 that names the element index.
                dataValue = data.getData(i);
            } catch (Exception e) {
                logger.error("Caught exception from CtStructuredData.getData(int) on element " + i + ".");
                logger.throwable(e);

                throw new NIServerException(1,
                "Caught exception from CtStructuredData.getData(int) on element " + i + ".");
            }

            switch (i) {
                case 0:
                    // The primary volume is built on the destination ESS from a string, without a
                    // backup type.
                    primaryVolume = new NIVolumeID(destESSID, NIfromMcConverter.toString(dataValue));
                    break;
                case 1:
                    extentType = NIOptionConverter.toNIExtentType(NIfromMcConverter.toInteger(dataValue));
                    break;
                case 2:
                    extentCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                case 3:
                    freeExtentCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                case 4:
                    extentCapacity = NIfromMcConverter.toLong(dataValue);
                    break;
                case 5:
                    totalFreeCapacity = NIfromMcConverter.toLong(dataValue);
                    break;
                case 6:
                    usedCapacity = NIfromMcConverter.toLong(dataValue);
                    break;
                case 7:
                    volumeType = NIOptionConverter.toNIVolumeType(NIfromMcConverter.toInteger(dataValue));
                    break;
                case 8:
                    rankCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                case 9:
                    logicalSubsystemCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                case 10:
                    int epID = NIfromMcConverter.toInteger(dataValue);
                    // Element 10 holds at most one pool number. For example, 4 gives a one-entry
                    // array with pool 4 on the destination ESS, and -1 gives an empty array.
                    if (epID != -1) {
                        erasedExtentPoolIDs = new NIExtentPoolID[1];
                        erasedExtentPoolIDs[0] = new NIExtentPoolID(destESSID, epID);
                    } else {
                        erasedExtentPoolIDs = new NIExtentPoolID[0];
                    }
                    break;

                case 11:
                    virtualCapacity = NIfromMcConverter.toLong(dataValue);
                    break;

                case 12:
                    capacityToAllocate = NIfromMcConverter.toLong(dataValue);
                    break;

                case 13:
                    dynamicPoolCapacity = NIfromMcConverter.toLong(dataValue);
                    break;

                case 14:
                    volumesCount = NIfromMcConverter.toInteger(dataValue);
                    break;

                default:
                    // only parse the first 15 elements
                    break;
            }
        }

        // The result is always reported as successful with performance number 0. A failed action
        // surfaces as an exception, not through these flags.
        boolean successfulCompletion = true;
        long performanceSCNum = 0;

        NIExtentSummaryResult esr =
            new NIExtentSummaryResultImpl(successfulCompletion, performanceSCNum, primaryVolume, extentType,
                                                  extentCount, freeExtentCount, extentCapacity,
                                                  totalFreeCapacity, usedCapacity, volumeType,
                                                  rankCount, logicalSubsystemCount, erasedExtentPoolIDs,
                                                  virtualCapacity, capacityToAllocate, dynamicPoolCapacity, volumesCount);

        return esr;
    }

    /**
     * The first structured data is a header with seven positional fields. Each later structured
     * data describes one rank as id, extent count, rank type, then tier, unscaled and discrepancy
     * capacities.
     */
    private NIQueryRankExtentsResult fromQueryRankExtentsAction(McActionRsp[] results, NIESSID destESSID) throws NIServerException {

        NIVolumeID primaryVolume = null;
        List<NIRankID> rankIDs = new Vector<NIRankID>();
        List<NIVirtualRankID> virtualRankIDs = new Vector<NIVirtualRankID>();
        NIVolumeType volumeType = null;
        int rankCount = 0;
        boolean equalSize = false;
        HashMap<NIRankID, Long> rankExtents = new HashMap<NIRankID, Long>();
        HashMap<NIVirtualRankID, Long> virtualRankExtents = new HashMap<NIVirtualRankID, Long>();
        // Rank-type values read from each rank record: 0 means a real rank and 1 means a virtual
        // rank.
        int rankTypeRanks = 0;  // rank class constant
        int rankTypeVirtualRanks = 1;
        HashMap<NIRankID, Long[]> rankCapacities = new HashMap<NIRankID, Long[]>();
        HashMap<NIVirtualRankID, Long[]> virtualRankCapacities = new HashMap<NIVirtualRankID, Long[]>();
        int extentCount = 0;
        int freeExtentCount = 0;
        int virtualRankExtentCount = 0;

        // As in the extent summary, an empty response or empty data array throws before parsing.
        CtStructuredData data = results[0].getData()[0];

        for (int i = 0; i < data.getElementCount(); i++) {

            CtDataType dataValue = null;
            try {
                dataValue = data.getData(i);
            } catch (Exception e) {
                logger.error("Caught exception from CtStructuredData.getData(int) on element " + i + ".");
                logger.throwable(e);

                throw new NIServerException(1,
                                            "Caught exception from CtStructuredData.getData(int) on element " + i + ".");
            }

            switch (i) {
                case 0:
                    primaryVolume = new NIVolumeID(destESSID, NIfromMcConverter.toString(dataValue));
                    break;
                case 1:
                    volumeType = NIOptionConverter.toNIVolumeType(NIfromMcConverter.toInteger(dataValue));
                    break;
                case 2:
                    rankCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                case 3:
                    equalSize = NIfromMcConverter.toBoolean(dataValue);
                    break;
                case 4:
                    extentCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                case 5:
                    freeExtentCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                case 6:
                    virtualRankExtentCount = NIfromMcConverter.toInteger(dataValue);
                    break;
                default:
                    break;
            }
        }
        
        // Starts at 1 because index 0 is the header parsed above. A response with only the header
        // yields empty rank lists and maps.
        for (int i = 1; i < results[0].getData().length; i++) {
            CtStructuredData rankStructData = results[0].getData()[i];
            CtDataType rankType = null;
            CtDataType rankID = null;
            CtDataType capacityT = null;
            CtDataType capacityU = null;
            CtDataType capacityD = null;
            CtDataType extentsPerRankExtent = null;

            try {
                // A rank record with fewer than six elements is reported as a failure on index i,
                // the record position, not on a field index.
                rankID = rankStructData.getData(0);
                extentsPerRankExtent = rankStructData.getData(1);
                rankType = rankStructData.getData(2);
                capacityT = rankStructData.getData(3);
                capacityU = rankStructData.getData(4);
                capacityD = rankStructData.getData(5);
                
            } catch (Exception e) {
                logger.error("Caught exception from CtStructuredData.getData(int) on element " + i + ".");
                logger.throwable(e);

                throw new NIServerException(1,
                                            "Caught exception from CtStructuredData.getData(int) on element " + i + ".");
            }

            Long rankExtentsCount = new Long(NIfromMcConverter.toLong(extentsPerRankExtent));
            
            Long tier = new Long(NIfromMcConverter.toLong(capacityT));
            
            Long unscaled = new Long(NIfromMcConverter.toLong(capacityU));
            
            Long discrepancy = new Long(NIfromMcConverter.toLong(capacityD));
            
            // A new array is built for each rank, always in the order tier, unscaled, discrepancy,
            // and the same array is stored for that rank's ID.
            Long[] capacities = new Long[] { tier, unscaled, discrepancy };
            
            int NIQueryRankExtentsRankType = NIfromMcConverter.toInteger(rankType);

            // classify the rank type First to get its type for
            // following code "if" checking.
            if (NIQueryRankExtentsRankType == rankTypeRanks) {
                // A real rank is added to the ordered rank list and to both maps under the same
                // NIRankID.
                NIRankID nirankID = new NIRankID(destESSID, NIfromMcConverter.toInteger(rankID));
                rankIDs.add(nirankID);
                rankExtents.put(nirankID, rankExtentsCount);
                rankCapacities.put(nirankID, capacities);
            } else if(NIQueryRankExtentsRankType == rankTypeVirtualRanks){

                NIVirtualRankID niVirtualrankID = new NIVirtualRankID(destESSID, NIfromMcConverter.toInteger(rankID));
                virtualRankIDs.add(niVirtualrankID);
                virtualRankExtents.put(niVirtualrankID, rankExtentsCount);
                virtualRankCapacities.put(niVirtualrankID, capacities);
            } else {
                // An unknown rank type is only logged. The record is dropped and parsing goes on
                // with the next one.
                logger.error("Invalid rank type found = " + NIQueryRankExtentsRankType + " on element " + i + ".");
            }
        }

        boolean successfulCompletion = true;
        long performanceSCNum = 0;

        // As with the extent summary, success is always true and the performance number is 0.
        NIQueryRankExtentsResult qrer =
            new NIQueryRankExtentsResultImpl(successfulCompletion, performanceSCNum, primaryVolume, volumeType,
                                                     equalSize, rankCount, rankIDs, virtualRankIDs, rankExtents, virtualRankExtents, rankCapacities,virtualRankCapacities,
                                                     extentCount, freeExtentCount, virtualRankExtentCount);

        return qrer;
    }
    
    // Select all volumes
    private String toSelectString(){
        // Selects all volumes by matching every logical volume number not equal to the quoted
        // string "FFFF".
        StringBuffer buffer = new StringBuffer();
        buffer.append(Constants.Attr.LOGICAL_VOLUME_NUMBER);
        buffer.append("!=\"");
        buffer.append("FFFF");
        buffer.append("\"");
        return buffer.toString();
     }

    /**
     * The address group number is written as a quoted decimal string, for example
     * addressGroup=="2".
     */
    private String toSelectString(NIAddressGroupID id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Constants.Attr.ADDRESS_GROUP);
        buffer.append("==\"");
        buffer.append(id.getAddressGroupNumber() + "\"");
        return buffer.toString();
    }
    
    /**
     * The LSS group number is compared unquoted, for example lssGroup==1, unlike the quoted
     * address-group form.
     */
    private String toSelectString(NILSSGroupID id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Constants.Attr.LSS_GROUP);
        buffer.append("=="); 
        buffer.append(id.getLSSGroupNumber());
        return buffer.toString();
    }
    
    public CtStructuredData toDeleteOption(NIVolumeDelete nivd) throws NIServerException{
        // A null option means the NONE delete option, sent as a single unsigned 32-bit element.
        if (nivd == null) { // Default option, NONE
            return new CtStructuredData(
                           new CtDataType[]{new CtUint32(Constants.DeleteOption.NONE)
                });
        } else if (nivd instanceof NIVolumeDeleteForced) {
            // Any NIVolumeDeleteForced, including a subclass, maps to FORCED. Every other option
            // type is logged and rejected with error code 2.
            return new CtStructuredData(
                           new CtDataType[]{new CtUint32(Constants.DeleteOption.FORCED)
                });
        } else {
            logger.error("Unknown volume delete option given: " +
                         nivd.getClass());
            throw new NIServerException(2,
                "Unknown volume delete option given: " +
                nivd.getClass());
        }
    }

    //============= Batch Support ==================
    public interface Constants {

        /**
         * The resource class name that the attribute, action and option names below belong to.
         */
        public static final String CLASS_NAME = "IBM.EssLogicalVolume";

        public interface ClassAct {
           public static final String CREATE_VOLUMES = "createVolumes";
           public static final String DELETE_VOLUMES = "deleteVolumes";
        }

        /**
         * Values sent by toDeleteOption. toMutipleVolumesDeleteAction writes the literals 0 and 1,
         * which match NONE and FORCED.
         */
        public interface DeleteOption {
            public static final int NONE = 0;
            public static final int FORCED = 1;
        }

        public interface RsrcAct {
            public static final String QUERY_EXTENT_SUMMARY = "queryExtentSummary";
            public static final String QUERY_RANK_EXTENTS = "queryRankExtents";
            public static final String UNFENCE = "unfence";
            public static final String PAUSE_VOLUME_MIGRATION = "pauseVolumeMigration";
            public static final String CANCEL_VOLUME_MIGRATION = "cancelVolumeMigration";
            public static final String RESUME_VOLUME_MIGRATION = "resumeVolumeMigration";
        }

        //Attributes
        public interface Attr {
            /**
             * Attribute names as they appear on the resource. The same names are used to build
             * McAttributes, to read query results, and to write selection strings.
             */
            public static final String SFI_MTMS = "storageFacilityImageMTMS";
            public static final String ACCESS_STATE = "accessState";
            public static final String ADDRESS_GROUP = "addressGroup";
            public static final String ALIAS_VOLUME_GROUP = "aliasVolumeGroup";
            public static final String CAPACITY = "capacity";
            public static final String CONFIG_STATE = "configurationState";
            public static final String CREATION_DATE = "creationDate";
            public static final String DATA_STATE = "dataState";
            public static final String DATA_SHARING_ALLOWED = "dataSharingAllowed";
            public static final String DATA_TYPE = "dataType";
            public static final String DEVICE_MTM = "deviceMTM";
            public static final String DYNAMIC_EXTENT_ALLOCATION = "dynamicSegmentAllocation";
            public static final String EXTENT_POOL = "segmentPool";
            public static final String LOGICAL_VOLUME_NUMBER = "logicalVolumeNumber";
            public static final String LSS = "logicalSubsystem";
            public static final String ORIGINAL_BASE_VOLUME_NUM = "originalBaseLogicalVolumeNumber";
            public static final String OVERRIDE_DEFAULT_PRIORITY = "overrideDefaultPriority";
            public static final String OVERRIDE_DEFAULT_PRIORITY_VALUE = "overrideDefaultPriorityValue";
            public static final String REQUESTED_CAPACITY = "requestedCapacity";
            public static final String USER_NAME = "userName";
            public static final String VOLUME_TYPE = "volumeType";
            public static final String LSS_GROUP = "lssGroup";
            public static final String ERROR_CODE = "errorCode";
            public static final String EXTENT_ALLOCATION_METHOD = "extentAllocationMethod";
            public static final String PERFORMANCE_GROUP = "performanceGroup";
            public static final String RESOURCE_GROUP = "resourceGroup";
            public static final String BACKUP_TYPE = "backupType";
        }

    }
    
    // creating multiple volumes
    public CtStructuredData toMutipleVolumesCreateAction(NIVolume[] volumesToCreate) throws NIServerException {
        // One bit per volume number in 32 bytes (256 bits), and one user name per volume number.
        // Volume numbers must therefore lie between 0 and 255, or the array indexing throws. The
        // 8-byte bitSet records which of the 13 elements below hold real values.
        byte[] byteBitset = new byte[32];
        String[] stringArray = new String[256];
        byte[] bitSet = new byte[8]; // bit set with all attribute flags
        // Every element starts as CtInt32(0), so a position whose flag is never set still carries
        // a value.
        CtDataType[] elements = new CtDataType[13]; // structured data elements
        for (int i = 0; i < elements.length; i++)
            elements[i] = new CtInt32(0);
        
        // Volumes that are not being created get an empty name, so the name array always has 256
        // entries.
        for (int i = 0; i < 256; i++)
            stringArray[i] = "";

        // An empty input array fails at volumesToCreate[0] below. A repeated volume number sets
        // the same bit twice, and the later user name replaces the earlier one.
        for (int i = 0; i < volumesToCreate.length; i++) {
            int volNumber = ((NIVolumeID) volumesToCreate[i].getID()).getVolNumber();
            // Bits run most-significant first. For example, volume 13 goes to byte 13/8 = 1 with
            // mask 0x80 >> 5 = 0x04.
            byteBitset[volNumber / 8] |= (0x80 >> (volNumber % 8)); // bitset in
                                                                    // bytes
            stringArray[volNumber] = volumesToCreate[i].getUserName();
        }

        //VolNumsBitset - mandatory flag
        elements[1] = new CtBinary(byteBitset); // bytebitset
        // The volume bitset sets both top bits (0xC0) of flag byte 0.
        bitSet[0] = (byte)(bitSet[0] | 0xC0);

        //LSSID16 - mandatory flag
        elements[2] = NItoMcConverter.fromInt(
                ((NIVolumeID) volumesToCreate[0].getID()).getLSS().getLSSNumber());
        // The LSS comes from the first volume only, so every volume in the call is created under
        // that LSS whatever its own ID says.
        bitSet[0] = (byte)(bitSet[0] | 0x20);

        //userNames
        elements[11] = NItoMcConverter.fromStringArray(stringArray); // userNames
        // The name array is flagged with 0x10 in flag byte 1.
        bitSet[1] = (byte)(bitSet[1] | 0x10);

        // Only the first volume's create attributes are used, so pool, types, capacity and the
        // other settings are shared by every volume in the call. If that volume is an alias, it
        // has no pool, data type or capacity attributes, so elements 3, 4 and 6 stay 0 with their
        // flags clear.
        McAttribute[] sdAttrs = toMcAttributes_forCreate(volumesToCreate[0]);

        // Each known attribute name fills a fixed slot and flag: byte 0 uses 0x10 pool, 0x08 data
        // type, 0x04 volume type, 0x02 capacity and 0x01 allocation method; byte 1 uses 0x80
        // dynamic allocation, 0x40 performance group, 0x20 resource group and 0x08 backup type.
        // Names such as USER_NAME match no branch and are ignored.
        for (int i = 0; i < sdAttrs.length; i++) {
            if (sdAttrs[i].getName().equals(Constants.Attr.EXTENT_POOL)) {
                //Extent Pool ID
                elements[3] = sdAttrs[i].getValue();                          
                bitSet[0] = (byte)(bitSet[0] | 0x10);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.DATA_TYPE)) {
                //Data type
                elements[4] = sdAttrs[i].getValue();                     
                bitSet[0] = (byte)(bitSet[0] | 0x8);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.VOLUME_TYPE)) {
                //Volume Type 
                elements[5] = sdAttrs[i].getValue();            
                bitSet[0] = (byte)(bitSet[0] | 0x4);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.REQUESTED_CAPACITY)) {
                // CapacityToModify 
                elements[6] = sdAttrs[i].getValue();                    
                bitSet[0] = (byte)(bitSet[0] | 0x2);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.EXTENT_ALLOCATION_METHOD)) {
                // extentAllocationMethod
                elements[7] = sdAttrs[i].getValue();                 
                bitSet[0] = (byte)(bitSet[0] | 0x1);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.DYNAMIC_EXTENT_ALLOCATION)) {
                // dynamicSegmentAllocation
                elements[8] = sdAttrs[i].getValue();                
                bitSet[1] = (byte)(bitSet[1] | 0x80);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.PERFORMANCE_GROUP)) {
                // performanceGroup
                elements[9] = sdAttrs[i].getValue();                 
                bitSet[1] = (byte)(bitSet[1] | 0x40);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.RESOURCE_GROUP)) {
                // resourceGroup
                elements[10] = sdAttrs[i].getValue();                 
                bitSet[1] = (byte)(bitSet[1] | 0x20);
            } else if (sdAttrs[i].getName().equals(Constants.Attr.BACKUP_TYPE)) {
                // backupType
                elements[12] = sdAttrs[i].getValue();                 
                bitSet[1] = (byte)(bitSet[1] | 0x8);
            }
        }

        // The flag set is stored in element 0 only at the end, after every flag has been
        // accumulated; bytes 2 to 7 are always zero.
        elements[0] = new CtBinary(bitSet); // bitSet
        return new CtStructuredData(elements);
    }

    // deleting multiple volumes 
    public CtStructuredData toMutipleVolumesDeleteAction(NIVolumeID[] vols,  NIVolumeDelete forced) throws NIServerException {
        // Volumes are marked in a 256-bit MSB-first bitset, as in the create action; volume 13,
        // for example, sets 0x04 in byte 1.
        byte[] byteBitset = new byte[32];
        for (int i = 0; i < vols.length; i++) {
            int volNumber = vols[i].getVolNumber();
            byteBitset[volNumber / 8] |= (0x80 >> (volNumber % 8));
        }
        
        int deleteOption = 0;

        // Any non-null option counts as forced (1); unlike toDeleteOption, an unknown subclass is
        // not rejected.
        if (forced != null) {
            deleteOption = 1;
        }

        //LSSID16
        CtDataType lssID = NItoMcConverter.fromInt(vols[0].getLSS().getLSSNumber());
        //VolNumsBitset
        CtBinary volsBitset= new CtBinary(byteBitset);
        //unExtentOption
        CtDataType deleteOpt = NItoMcConverter.fromInt(deleteOption);
        //BTVolume
        CtDataType btVolume =  NItoMcConverter.fromInt(vols[0].getIntegerVolumeBackupType());

        
        // Element order is LSS, volume bitset, delete option, backup type. LSS and backup type
        // come from vols[0], so an empty array throws and mixed LSSs are all sent under the first
        // one.
        return new CtStructuredData(new CtDataType[] {lssID, volsBitset, deleteOpt, btVolume});
    }

    /**
     * The first structured data holds the LSS number and a batch completion status. A nonzero
     * status yields a single failure entry for the LSS. Otherwise each later structured data gives
     * one volume result built from a primary number and a process status.
     */
    public NIConfigBatchResultImpl[] convertBatchResponseAction(NIESSID destESSID, McClassActionRsp[] classActionRsp) throws NIServerException {
        
        
        CtStructuredData[] results = classActionRsp[0].getData();
        Vector<NIConfigBatchResultImpl> batchResults = new Vector<NIConfigBatchResultImpl>();
        int batchCompletionStatus = 0;
        int vg_processStatus = 0;
        NIVolumeID niVolumeID = null;
        NILSSID niLSSID = null;

        try {
            // Any exception while reading, including one raised by the converters, is logged and
            // rethrown as an NIServerException with code 1.
            for (int i = 0; i < results[0].getElementCount(); i++) {
                CtDataType dataValue = results[0].getData(i);

                switch (i) {
                    case 0:
                        niLSSID = new NILSSID(destESSID, NIfromMcConverter.toInteger(dataValue));
                        break;

                    case 1:
                        batchCompletionStatus = NIfromMcConverter.toInteger(dataValue);
                        break;
                    
                    default:
                        break;
                }

            }
        } catch (Exception e) {
            logger.error("Caught exception from CtStructuredData.getData(int) on element ");
            logger.throwable(e);

            throw new NIServerException(1,
                        "Caught exception from CtStructuredData.getData(int) on element ");
        }

        // When the whole batch failed, one entry for the LSS is returned with success false and
        // code 1. Its final argument is true, while per-volume entries below pass false.
        if(batchCompletionStatus != 0){
            batchResults.add(new NIConfigBatchResultImpl(niLSSID, false, 1L, true));
            
        } else {

        try {
            // If the response has only the header, the returned array is empty even though the
            // batch status was 0.
            for (int i = 1; i < results.length; i++) {

                for (int j = 0; j < results[i].getElementCount(); j++) {

                    CtDataType dataValue = results[i].getData(j);

                    switch (j) {
                        case 0:
                            // Only the low byte identifies the volume within the LSS; for example,
                            // 0x0312 masked with 0xFF gives 0x12.
                            int primary = NIfromMcConverter.toInteger(dataValue) & 0xFF;
                            niVolumeID = new NIVolumeID(niLSSID, primary);
                            break;

                        case 1:
                            // secondary response is converted but not used
                            NIfromMcConverter.toInteger(dataValue);
                            break;

                        case 2:
                            // A status of 0 means success for that volume; any other value is kept
                            // as the result code.
                            vg_processStatus = NIfromMcConverter.toInteger(dataValue);
                            break;

                        default:
                            break;
                    }
                }
                // niVolumeID and vg_processStatus are declared outside the loop. A record that
                // lacks element 0 or 2 therefore reuses the value from the previous record, or
                // null and 0 for the first one.
                batchResults.add(new NIConfigBatchResultImpl(niVolumeID, vg_processStatus == 0,
                                                             vg_processStatus, false));
            }
        } catch (Exception e) {
            logger.error("Caught exception from CtStructuredData.getData(int) on element ");
            logger.throwable(e);

            throw new NIServerException(1,
                                        "Caught exception from CtStructuredData.getData(int) on element ");
        }
        }
        // Results are returned in response order: either the single LSS failure entry or one entry
        // per volume record.
        return batchResults.toArray(new NIConfigBatchResultImpl[batchResults.size()]);
    }

}
