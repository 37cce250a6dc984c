package com.ibm.storage.ess.ni.application.results;

import java.util.List;

/**
 * Outcome of offloading or listing files (packages, state saves, dumps) of the storage system.
 */
public interface NIOffloadFileResult extends NIResult {
    /** The names of the files (String). */
    List getFileNames();
}
