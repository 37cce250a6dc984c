package com.ibm.storage.ess.ni.performance;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.performance.NIExportSamplesResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.results.NIExportSamplesResultImpl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Turns an export of performance samples into the file the GUI reads: a CSV file beside it
 * (its name with ".csv"), headed by the storage image, a sample a line.
 */
public class NIPerformanceExportFormatter {
    private static final Logger logger = NILoggerFactory.getLogger(NIPerformanceExportFormatter.class);

    public NIExportSamplesResult format(NIESSID ess, String fileName) {
        String csv = fileName + ".csv";
        try (BufferedReader in = new BufferedReader(new FileReader(fileName));
                PrintWriter out = new PrintWriter(new FileWriter(csv))) {
            out.println("\"" + ess + "\"");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.println(line);
            }
            return new NIExportSamplesResultImpl(!out.checkError(), out.checkError() ? 2 : 0, csv);
        } catch (IOException e) {
            logger.throwable(e);
            return new NIExportSamplesResultImpl(false, 2, null);
        }
    }
}
