package com.ibm.csm.common.iface;

import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;

/**
 * Queries SVC storage systems: their hardware mapping and paths.
 */
public interface SVCMgrInterface {

    SVCPathQueryResult queryPaths(SVCPathIdentification[] thePaths);

    SVCServerConfigResults queryHardwareMapping();

    SVCServerConfigResults queryHardwareMapping(boolean queryHaInfo);
}
