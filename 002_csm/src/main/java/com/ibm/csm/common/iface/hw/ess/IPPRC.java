package com.ibm.csm.common.iface.hw.ess;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;

/**
 * The PPRC (remote copy) functions of an ESS family box: the query of PPRC relationships through
 * the HMC, the write monitor and the soft fence of volumes.
 */
public interface IPPRC {

    RelationshipResult queryPPRCRelationshipsESSNI(boolean issueToSource, String connectionLocation,
            String issueToBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes,
            boolean doRetry);

    CommandResult startWriteMonitor(String essName, int lss, int volume);

    CommandResult stopWriteMonitor(String essName, int lss, int volume);

    CommandResult resetWriteMonitor(String essName, int lss, int volume);

    CommandResult setSoftFence(String essName, int lss, int[] volumes);

    CommandResult resetSoftFence(String essName, int lss, int[] volumes);

    QueryFeatureCodeResult queryFeatureCodes(String essName);

    /** @return where the box is reached (the HMC) */
    String getServerLocation();
}
