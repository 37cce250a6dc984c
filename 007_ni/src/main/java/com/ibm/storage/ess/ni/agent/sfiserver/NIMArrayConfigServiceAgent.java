package com.ibm.storage.ess.ni.agent.sfiserver;

import com.ibm.storage.ess.ni.application.resource.NIMArray;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.services.NIMArrayConfigService;

/**
 * The managed array configuration service of an LPAR. The storage image's resource manager keeps
 * no managed arrays apart from the array sites, so it answers no query of them.
 */
public class NIMArrayConfigServiceAgent implements NIMArrayConfigService {

    /** The managed array that holds the rank. */
    public NIMArray getMArray(NIRankID rankID) throws NIUnsupportedException {
        throw new NIUnsupportedException("getMArray");
    }
}
