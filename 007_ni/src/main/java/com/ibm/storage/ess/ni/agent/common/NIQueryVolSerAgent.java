package com.ibm.storage.ess.ni.agent.common;

import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeSerialResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.results.NIQueryVolumeSerialResultImpl;

/**
 * The volume serial query of an LSS, shared by the configuration agents: the LSS's volumes as the
 * resource manager of this LPAR keeps them.
 */
public class NIQueryVolSerAgent extends NIConfigServiceAgent {
    private static final NIQueryVolSerAgent AGENT = new NIQueryVolSerAgent();

    private NIQueryVolSerAgent() {
    }

    public static NIQueryVolumeSerialResult queryVolumeSerial(NILSSID lss) throws NIServerException {
        NIVolumeConverter converter = new NIVolumeConverter();
        NIConfigQueryResult result = AGENT.executeQuery("IBM.EssLogicalVolume",
                converter.toSelectString(lss, NIVolumeBackupType.REGULAR), converter);
        return new NIQueryVolumeSerialResultImpl(result.getResourceList(), result.isSuccessful(), result.getCode());
    }
}
