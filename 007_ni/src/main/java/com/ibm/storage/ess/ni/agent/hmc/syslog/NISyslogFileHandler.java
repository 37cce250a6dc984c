package com.ibm.storage.ess.ni.agent.hmc.syslog;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes messages of one level to the syslog file of that level on the HMC, one line each with
 * its time.
 */
public class NISyslogFileHandler {
    private final String fileName;

    NISyslogFileHandler(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public synchronized void output(String message) {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message);
        } catch (IOException e) {
            // the syslog is best effort; the message stays in the NI log
        }
    }
}
