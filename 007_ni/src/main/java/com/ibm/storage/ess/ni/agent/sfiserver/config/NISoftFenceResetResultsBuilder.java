package com.ibm.storage.ess.ni.agent.sfiserver.config;


import java.util.Map;

/**
 * Puts together the answer to the soft fence reset of volumes, by LSS from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NISoftFenceResetResultsBuilder {
    private final Map volumesByLSS;
    private final int count;

    public NISoftFenceResetResultsBuilder(Map volumesByLSS, int count) {
        this.volumesByLSS = volumesByLSS;
        this.count = count;
    }
}
