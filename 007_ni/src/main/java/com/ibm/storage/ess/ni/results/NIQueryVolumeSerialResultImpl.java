package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryVolumeSerialResult;

import java.util.List;

/**
 * The volumes of an LSS whose serials were asked for.
 */
public class NIQueryVolumeSerialResultImpl extends NIConfigQueryResultImpl implements NIQueryVolumeSerialResult {
    private static final long serialVersionUID = 1L;

    public NIQueryVolumeSerialResultImpl(List resourceList, boolean successful, long code) {
        super(resourceList, successful, code);
    }
}
