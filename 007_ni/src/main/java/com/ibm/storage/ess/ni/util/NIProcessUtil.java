package com.ibm.storage.ess.ni.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs operating system commands for the NI server.
 */
public final class NIProcessUtil {
    private NIProcessUtil() {
    }

    /**
     * Starts the command with its arguments.
     *
     * @param environment "name=value" settings, null for those of this process
     * @param directory the working directory, null for that of this process
     * @return the running process, null when it could not be started
     */
    public static Process startProcess(String command, String[] args, String[] environment, File directory) {
        String[] commandLine = new String[args == null ? 1 : args.length + 1];
        commandLine[0] = command;
        if (args != null) {
            System.arraycopy(args, 0, commandLine, 1, args.length);
        }
        try {
            return Runtime.getRuntime().exec(commandLine, environment, directory);
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs the command to its end, its output thrown away; returns its exit code, -1 when it could not be run. */
    public static int runAndGetExitCode(String command, String[] args, String[] environment, File directory) {
        List<String> commandLine = new ArrayList<String>();
        commandLine.add(command);
        if (args != null) {
            commandLine.addAll(Arrays.asList(args));
        }
        ProcessBuilder builder = new ProcessBuilder(commandLine).directory(directory).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (environment != null) {
            builder.environment().clear();
            for (String setting : environment) {
                int equals = setting.indexOf('=');
                builder.environment().put(setting.substring(0, equals), setting.substring(equals + 1));
            }
        }
        try {
            return builder.start().waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
