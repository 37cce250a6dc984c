package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of exporting one file from the storage system: where the file was put, what it is and
 * when it was made.
 */
public interface NIExportFileResult extends NIResult {
    /** The name of the file under the target directory. */
    String getRelativeFileName();

    /** The kind of file, e.g. "pokable" or "ics". */
    String getResultType();

    String getTimeStamp();

    /** The node the file came from, e.g. "HMC1". */
    String getFileSourceNode();
}
