/*
 * Declares the SVC counterparts of the ESS device operations, added to IHwMgr: status listeners,
 * adding, updating and removing hardware mappings and boxes, path queries, and reading the
 * mapping.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.DeviceStatusListener;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.iface.hw.IHwMgr;

/**
 * Queries SVC storage systems: their hardware mapping and paths.
 */
public interface SVCMgrInterface extends IHwMgr {

    void addDeviceStatusListener(DeviceStatusListener listener) throws CSMException;

    void removeDeviceStatusListener(DeviceStatusListener listener) throws CSMException;

    /**
     * The add, update and remove mapping methods and queryPaths declare no checked exception,
     * unlike their ESS counterparts.
     */
    ServerMappingResult addHardwareMapping(String[] deviceParms);

    ServerMappingResult updateHardwareMapping(String[] deviceParms);

    ServerMappingResult removeHardwareMapping(String serverLocation);

    ServerMappingResult removeStorageSystem(String boxName) throws CSMException;

    SVCPathQueryResult queryPaths(SVCPathIdentification[] thePaths);

    SVCServerConfigResults queryHardwareMapping() throws CSMException;

    /**
     * Differs from the no-argument query only in the queryHaInfo flag.
     */
    SVCServerConfigResults queryHardwareMapping(boolean queryHaInfo) throws CSMException;
}
