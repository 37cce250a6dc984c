package com.ibm.storage.ess.ni.agent.hmc.sdo;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

/**
 * A system reference code (SRC) for a service data offload, with the text that goes with it;
 * logSRC() writes it to the HMC's log.
 */
public class NISDOSRCGenerator {

    private static final Logger logger = NILoggerFactory.getLogger(NISDOSRCGenerator.class);

    private final int src;

    private final String text;

    public NISDOSRCGenerator(int src, String text) {
        this.src = src;
        this.text = text;
    }

    public void logSRC() {
        logger.warning("SRC " + Integer.toHexString(src).toUpperCase() + ": " + text);
    }
}
