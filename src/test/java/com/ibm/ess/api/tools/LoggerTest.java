/*
 * Writes a logging settings file under a temporary server root, loads a fresh Logger class and
 * calls its static info method by reflection, then reads the log files from the configured
 * directory. One test checks that an info message reaches the trace log and not the error log. The
 * other checks that the memory logger writes nothing until its limit of 3 events and then writes
 * all three.
 */
package com.ibm.ess.api.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logger reads its settings once, when the class loads, so each test loads a fresh copy of it in a
 * class loader of its own, after writing the settings file it reads.
 */
class LoggerTest {

    private static Method load(Path home, String settings) throws Exception {
        Files.createDirectories(home.resolve("properties"));
        Files.writeString(home.resolve("properties/essclientlogging.properties"), settings);
        // The new loader's only path is where the compiled Logger lives, and its parent is the
        // platform loader, which cannot see that path. Logger is therefore defined and initialized
        // afresh instead of reusing the copy already loaded.
        URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
        String old = System.getProperty("server.root");
        // server.root must be set before forName runs the static initializer that reads the
        // settings. It is restored, or cleared if it was unset, once loading is done.
        System.setProperty("server.root", home.toString());
        try {
            Class<?> c = Class.forName(Logger.class.getName(), true,
                    new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader()));
            // The returned Method belongs to the fresh class, and info is static, so callers
            // invoke it with a null target.
            return c.getMethod("info", Object.class, String.class, String.class);
        } finally {
            if (old == null) {
                System.clearProperty("server.root");
            } else {
                System.setProperty("server.root", old);
            }
        }
    }

    private static String read(Path dir, String prefix) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Joins the contents of every file whose name starts with the prefix, so numbered or
            // rotated logs are all searched. Lock files ending in .lck are skipped.
            return files.filter(p -> p.getFileName().toString().startsWith(prefix) && !p.toString().endsWith(".lck"))
                    .map(p -> {
                        try {
                            return Files.readString(p);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }).collect(Collectors.joining());
        }
    }

    @Test
    void infoGoesToTheTraceFileAndNotToTheErrorFile(@TempDir Path home) throws Exception {
        Path logs = home.resolve("logs");
        Method info = load(home, "trace.log=true\ntrace.level=INFO\ntrace.file.fileDir=" + logs + "\n"
                + "error.log=true\nerror.file.fileDir=" + logs + "\n");

        info.invoke(null, "caller", "run", "volume copy started");

        String trace = read(logs, "trace.log");
        // The line names the level, the class of the first argument and the method. Passing the
        // String "caller" therefore yields java.lang.String.run.
        assertTrue(trace.contains("INFO: java.lang.String.run: volume copy started"), trace);
        assertFalse(read(logs, "error.log").contains("volume copy started"));
    }

    @Test
    void memoryLoggerWritesItsEventsOnceTheLimitIsReached(@TempDir Path home) throws Exception {
        Path logs = home.resolve("logs");
        Method info = load(home, "com.ibm.ess.api.tools.useMemoryLogger=true\ncom.ibm.ess.api.tools.MemLogLimit=3\n"
                + "trace.log=true\ntrace.file.fileDir=" + logs + "\n");

        info.invoke(null, "caller", "run", "first");
        info.invoke(null, "caller", "run", "second");
        // The log directory may not exist yet, since nothing has been written.
        assertFalse(Files.exists(logs) && read(logs, "trace.log").contains("first"));

        // The third event reaches the limit of 3, and all held events are written at once.
        info.invoke(null, "caller", "run", "third");
        String trace = read(logs, "trace.log");
        assertTrue(trace.contains("first") && trace.contains("second") && trace.contains("third"), trace);
    }
}
