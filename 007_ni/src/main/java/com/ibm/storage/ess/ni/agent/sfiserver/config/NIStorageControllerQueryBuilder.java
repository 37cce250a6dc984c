package com.ibm.storage.ess.ni.agent.sfiserver.config;

import com.ibm.storage.ess.ni.identifiers.NILSSID;

import java.util.List;

/**
 * Puts together the answer to the status query of the volumes of an LSS from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NIStorageControllerQueryBuilder {
    private final NILSSID lss;
    private final List volumes;

    public NIStorageControllerQueryBuilder(NILSSID lss, List volumes) {
        this.lss = lss;
        this.volumes = volumes;
    }
}
