package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIExportFileResult;

import java.io.File;

/**
 * Outcome of exporting one file. A file made on the HMC is fetched by the client from the HMC's
 * export server: the port of that server and the unique name (key) the file is known by there
 * come with the result, as does the directory the client asked the file to be put in.
 */
public class NIExportFileResultImpl extends NIResultImpl implements NIExportFileResult {
    private static final long serialVersionUID = 1L;

    private String uniqueFileName;
    private String relativeFileName;
    private int hmc;
    private int port;
    private String fileSourceNode;
    private File downloadDir;
    private String resultType;
    private String timeStamp;

    public NIExportFileResultImpl(boolean successful, long code) {
        super(successful, code);
    }

    public NIExportFileResultImpl(boolean successful, long code, String resultType) {
        super(successful, code);
        this.resultType = resultType;
    }

    /**
     * @param uniqueFileName the key of the file on the HMC's export server
     * @param relativeFileName the name of the file under the download directory
     * @param hmc the HMC the file is on (0 for HMC1, 1 for HMC2)
     * @param port the port of the HMC's export server
     * @param fileSourceNode the node the file came from, e.g. "HMC1"
     * @param downloadDir the directory the client puts the file in
     */
    public NIExportFileResultImpl(boolean successful, long code, String uniqueFileName, String relativeFileName,
            int hmc, int port, String fileSourceNode, File downloadDir) {
        super(successful, code);
        this.uniqueFileName = uniqueFileName;
        this.relativeFileName = relativeFileName;
        this.hmc = hmc;
        this.port = port;
        this.fileSourceNode = fileSourceNode;
        this.downloadDir = downloadDir;
    }

    public NIExportFileResultImpl(boolean successful, long code, String uniqueFileName, String relativeFileName,
            int hmc, int port, String fileSourceNode, File downloadDir, String resultType, String timeStamp) {
        this(successful, code, uniqueFileName, relativeFileName, hmc, port, fileSourceNode, downloadDir);
        this.resultType = resultType;
        this.timeStamp = timeStamp;
    }

    public String getUniqueFileName() {
        return uniqueFileName;
    }

    public void setUniqueFileName(String uniqueFileName) {
        this.uniqueFileName = uniqueFileName;
    }

    public String getRelativeFileName() {
        return relativeFileName;
    }

    public int getHMC() {
        return hmc;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFileSourceNode() {
        return fileSourceNode;
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public String getResultType() {
        return resultType;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String toString() {
        return super.toString() + "file = " + relativeFileName + ", type = " + resultType + ", source = "
                + fileSourceNode + ", time = " + timeStamp;
    }
}
