/*
 * Holds the file names an offload or listing produced, next to the base success flag and code.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIOffloadFileResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of offloading or listing files.
 */
public class NIOffloadFileResultImpl extends NIResultImpl implements NIOffloadFileResult {
    private static final long serialVersionUID = 1L;

    private final List fileNames;

    public NIOffloadFileResultImpl(boolean successful, long code, List fileNames) {
        super(successful, code);
        // A null list becomes a new empty ArrayList, so getFileNames never returns null and
        // callers can iterate without a check.
        this.fileNames = fileNames == null ? new ArrayList() : fileNames;
    }

    public List getFileNames() {
        return fileNames;
    }

    public String toString() {
        return super.toString() + "files = " + fileNames;
    }
}
