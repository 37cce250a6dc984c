/*
 * Implements the topology manager interface by forwarding topology refresh, site overview and site
 * LSS mapping queries to the topology manager of the CSM instance. Each query runs inside an
 * SMAction passed to the FakeClient through a local cmd helper.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.TopologyManagerInterface;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.topology.LSSMappingInfo;
import com.ibm.csm.common.topology.SiteTopologyOverview;
import com.ibm.csm.server.CSM;

import java.security.PrivilegedAction;
import java.util.List;

/**
 *  This class is used as a fake client for connecting to Resource Manager.
 */
final class TopologyMgrClientImpl implements TopologyManagerInterface {
    /**
     * Package-private and not final, so code in this package can replace the connection after
     * construction.
     */
    FakeClient rmconn;

    protected TopologyMgrClientImpl(FakeClient conn) {
        this.rmconn = conn;
    }

    /**
     * Accepts any PrivilegedAction, and the SMAction instances below are passed here; the result
     * type T flows straight back from rmconn.cmd.
     */
    private <T> T cmd(PrivilegedAction<T> action) {
        return rmconn.cmd(action);
    }

    public TopologyManagerInterface getTopologyManager() throws CSMException {
        // Goes through the instance from CSM.getCSM() instead of a static manager getter, and is
        // called afresh inside every action.
        return CSM.getCSM().getTopologyManager();
    }

    @Override
    public RMCmdResult refreshTopology() throws CSMException {
        return cmd(new SMAction<RMCmdResult>() {
            @Override
            public RMCmdResult call() throws CSMException {
                return getTopologyManager().refreshTopology();
            }
        });
    }

    @Override
    public SiteTopologyOverview getSiteTopologyOverview() throws CSMException {
        return cmd(new SMAction<SiteTopologyOverview>() {
            @Override
            public SiteTopologyOverview call() throws CSMException {
                return getTopologyManager().getSiteTopologyOverview();
            }
        });
    }

    @Override
    public List<LSSMappingInfo> getSiteLSSMappings(
            final String sourceSiteName, final String targetSiteName) throws CSMException {
        return cmd(new SMAction<List<LSSMappingInfo>>() {
            @Override
            public List<LSSMappingInfo> call() throws CSMException {
                // Both site names are forwarded in source-then-target order with no checks here.
                return getTopologyManager().getSiteLSSMappings(sourceSiteName, targetSiteName);
            }
        });
    }
}
