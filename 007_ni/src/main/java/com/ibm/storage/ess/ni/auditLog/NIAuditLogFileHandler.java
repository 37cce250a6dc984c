/*
 * Appends audit log lines to one file and streams the file out on export, both through the single
 * lazily created instance and synchronized on it, so a copy never sees a half-written line.
 */
package com.ibm.storage.ess.ni.auditLog;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * The audit log file, named by the system property com.ibm.storage.ess.ni.auditlog (default
 * /var/essni/auditLog/auditLog.txt): entries are appended a line each, and the file is copied out
 * when it is exported.
 */
public class NIAuditLogFileHandler {
    private static final Logger logger = NILoggerFactory.getLogger(NIAuditLogFileHandler.class);
    private static NIAuditLogFileHandler instance;

    /**
     * Read once, when the instance is created; a later change of the property has no effect.
     */
    private final File file = new File(System.getProperty("com.ibm.storage.ess.ni.auditlog",
            "/var/essni/auditLog/auditLog.txt"));

    private NIAuditLogFileHandler() {
    }

    public static synchronized NIAuditLogFileHandler getInstance() {
        if (instance == null) {
            instance = new NIAuditLogFileHandler();
        }
        return instance;
    }

    public File getFile() {
        return file;
    }

    public void output(NIAuditLogEntryImpl entry) {
        output(entry.toString());
    }

    public synchronized void output(String line) {
        file.getParentFile().mkdirs();
        // Opened in append mode and closed for every line; an IOException is only logged, and that
        // line is lost without the caller knowing.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(line);
        } catch (IOException e) {
            logger.throwable(e);
        }
    }

    public synchronized void copyTo(OutputStream out) throws IOException {
        // Before the first entry the file may not exist, and then the receiver gets an empty
        // stream.
        if (file.exists()) {
            Files.copy(file.toPath(), out);
        }
    }
}
