package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIImportFileResult;

import java.io.File;

/**
 * Outcome of importing a file to an HMC. When the HMC is ready to take the file, the client sends
 * it to the HMC's transfer server on the given port under the given file name (key).
 */
public class NIImportFileResultImpl extends NIResultImpl implements NIImportFileResult {
    private static final long serialVersionUID = 1L;

    private String fileName;
    private int port;
    private int hmc;
    private File file;

    public NIImportFileResultImpl(boolean successful, long code) {
        super(successful, code);
    }

    public NIImportFileResultImpl(boolean successful, long code, String fileName, int port, int hmc) {
        super(successful, code);
        this.fileName = fileName;
        this.port = port;
        this.hmc = hmc;
    }

    /** A result that also names the file on the console that the import is written to. */
    public NIImportFileResultImpl(boolean successful, long code, String fileName, int port, int hmc, File file) {
        this(successful, code, fileName, port, hmc);
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public int getPort() {
        return port;
    }

    public int getHMC() {
        return hmc;
    }
}
