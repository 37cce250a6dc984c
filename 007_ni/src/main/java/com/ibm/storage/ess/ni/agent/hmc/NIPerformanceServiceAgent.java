/*
 * Exports a storage image's performance samples as one file. The performance database manager
 * first writes four sample files under /extra/var/essni/, each named by a prefix plus the image's
 * serial. exportPerformanceSamples then appends them into one file named F_PERF_SAMPLES_ plus that
 * serial. A nonzero code from the database ends the export with that code and no file name, and an
 * I/O failure while joining ends it with code 2.
 */
package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.performance.NIExportSamplesResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.performance.NIPerformanceDatabaseManager;
import com.ibm.storage.ess.ni.performance.NIPerformanceDerbyObjectDatabase;
import com.ibm.storage.ess.ni.results.NIExportSamplesResultImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Performance service of the HMC's command agent (one per server, from getInstance()). It exports
 * the performance database's samples of a storage image: the database writes its system, port, rank
 * and pool files, which are joined here, in that order, into the one file the offload hands on.
 */
public class NIPerformanceServiceAgent
{
    private static final Logger logger = NILoggerFactory.getLogger(NIPerformanceServiceAgent.class);

    private static final String EXPORT_DIR = "/extra/var/essni/";

    /**
     * The order of this array is the order of the parts in the joined file, so reordering it
     * changes the file's layout.
     */
    private static final String[] EXPORT_PREFIXES = {"F_SYSTEM_PERF_SAMPLES_", "F_PORT_PERF_SAMPLES_",
        "F_RANK_PERF_SAMPLES_", "F_POOL_PERF_SAMPLES_"};

    private static NIPerformanceServiceAgent instance = null;

    public static synchronized NIPerformanceServiceAgent getInstance()
    {
        if (instance == null) {
            instance = new NIPerformanceServiceAgent();
        }
        return instance;
    }

    public NIExportSamplesResult exportPerformanceSamples(NIESSID essId)
    {
        // The part files exist only after this call returns zero, so it has to come before any of
        // them is read.
        int code = NIPerformanceDatabaseManager.getInstance().exportPerformanceSamples(essId);
        if (code != 0) {
            return new NIExportSamplesResultImpl(false, code, null);
        }
        String serial = NIPerformanceDerbyObjectDatabase.getSerialNumber(essId);
        String fileName = EXPORT_DIR + "F_PERF_SAMPLES_" + serial;
        // A missing part file throws FileNotFoundException, which is an IOException, so the export
        // then fails with code 2.
        try (OutputStream out = new FileOutputStream(fileName)) {
            byte[] buffer = new byte[8192];
            for (String prefix : EXPORT_PREFIXES) {
                try (InputStream in = new FileInputStream(EXPORT_DIR + prefix + serial)) {
                    // read gives -1 at end of stream, which ends the loop; for example, a
                    // 20000-byte part is copied in pieces of 8192, 8192 and 3616 bytes.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            logger.throwable(e);
            return new NIExportSamplesResultImpl(false, 2, null);
        }
        // The successful result carries the joined file's full path, not just its name.
        return new NIExportSamplesResultImpl(true, 0, fileName);
    }
}
