package com.ibm.csm.common.iface.hw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;

/**
 * What the REST storage systems service and the command line ask of the hardware manager of any
 * device type.
 */
public interface IHwMgr {

    /** Moves a storage system (by its box element id) to the named site. */
    ServerMappingResult updateSiteLocationForStorageSystem(String boxName, String siteLocationName) throws CSMException;

    /** Reads the configuration of a storage system again and returns when done. */
    ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) throws CSMException;

    /** The paths between the storage systems of the manager's device type. */
    GenericPathStateResult queryAllGenericPaths() throws CSMException;
}
