/*
 * Checks two parts of the diagnostics logging. A ConfigurationDiagnostics built with false as its
 * second argument drops what an earlier writer left in the file and then appends each writeToFile
 * call. AscendingLogFileComparator orders rolled log files by the number in their names, not by
 * plain text order.
 */
package com.ibm.csm.server.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationDiagnosticsTest {

    @TempDir
    File dir;

    @Test
    void aNewFileStartsEmptyAndPiecesAreAppended() throws Exception {
        File log = new File(dir, "CSM/topology-config.log");
        // The empty braces make anonymous subclasses. This first writer leaves "old" in the file,
        // so the final assertion of "ab" shows that the second writer began from an empty file.
        new ConfigurationDiagnostics(log.getPath()) { }.writeToFile(new StringBuilder("old"));
        ConfigurationDiagnostics diag = new ConfigurationDiagnostics(log.getPath(), false) { };
        diag.writeToFile(new StringBuilder("a"));
        diag.writeToFile(new StringBuilder("b"));
        assertEquals("ab", new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    void rolledLogsSortByTheirNumber() {
        List<File> files = new ArrayList<File>();
        for (String name : new String[] { "trace10.log", "csmTrace.log", "trace2.log", "trace.log.1", "trace.log" }) {
            files.add(new File(name));
        }
        // Plain string order would put trace10.log before trace2.log. The expected list has
        // csmTrace.log first, then trace.log, trace.log.1, trace2.log and trace10.log, so 2 comes
        // before 10 as numbers.
        Collections.sort(files, new AscendingLogFileComparator());
        List<String> names = new ArrayList<String>();
        for (File f : files) {
            names.add(f.getName());
        }
        assertEquals(Arrays.asList("csmTrace.log", "trace.log", "trace.log.1", "trace2.log", "trace10.log"), names);
    }
}
