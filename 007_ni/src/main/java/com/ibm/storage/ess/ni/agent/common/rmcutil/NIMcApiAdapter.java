package com.ibm.storage.ess.ni.agent.common.rmcutil;

import java.io.IOException;

/**
 * Runs commands on a storage LPAR and fetches its files through the LPAR's RMC resource manager.
 * This console has no RMC command channel to a remote LPAR (its RMC session is the local stand-in,
 * which carries out no actions), so both fail with an IOException naming the LPAR.
 */
public final class NIMcApiAdapter {

    private NIMcApiAdapter() {
    }

    /** Runs a shell command on the LPAR, its output going to the log file named; returns its exit code. */
    public static int runCommandOnLpar(String lparId, String command, String logFile) throws IOException {
        throw new IOException("LPAR " + lparId + " cannot be reached over RMC to run: " + command);
    }

    /** Copies a file of the LPAR's transfer directory to the HMC's. */
    public static void getFileFromLPAR(String lparId, String fileOnLpar, String fileOnHmc) throws IOException {
        throw new IOException("LPAR " + lparId + " cannot be reached over RMC to fetch " + fileOnLpar);
    }
}
