package com.ibm.storage.ess.ni.performance;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeoutException;

/**
 * Utility class to run a given command and returns the output.
 */
public class NIStatToolProcessUtil
{
    /** Logger. */
    private final static Logger logger = NILoggerFactory.getLogger(NIStatToolProcessUtil.class);

    /**
     * Run a command. Use waitFor with a timeout. If timeout, kill process, and throw TimeoutException.
     * @param command - String with full command to be executed.
     * @param timeoutMillis - timeout for the kill command.
     * @param outputBuffer - Output given by the command.
     * @return return code of the command.
     * @throws IOException if getRuntime fails.
     * @throws InterruptedException - if command is interrupted.
     * @throws TimeoutException if command takes more than TIMEOUT MILLIS to be executed.
     */
    public static int executeCommand(String command, long timeoutMillis, StringBuffer outputBuffer)
            throws IOException, InterruptedException, TimeoutException
    {

        Process process = null;
        // Runtime.exec(String) splits the command on whitespace and starts it without a shell, so
        // quotes, pipes and redirection are not interpreted.
        process = Runtime.getRuntime().exec(command);

        // Output is read on a separate thread so this thread can give up after timeoutMillis even
        // while a read is blocked.
        Worker worker = new Worker(process, outputBuffer);
        worker.start();

        try
        {
            // With timeoutMillis of 0, Thread.join waits with no limit. Join also makes the
            // worker's exitCode write visible here once the worker has finished.
            worker.join(timeoutMillis);
            // exitCode is still null on timeout, and also when the worker ended on an exception.
            // Both cases throw TimeoutException.
            if (worker.exitCode == null)
            {
                // Interrupting does not unblock readLine. Destroying the process in the finally
                // block closes its output and lets the worker end.
                worker.interrupt();
                throw new TimeoutException();
            }
            return worker.exitCode;

        }
        catch (InterruptedException ex)
        {
            worker.interrupt();
            // Restores the interrupt flag that catching the exception cleared, so callers up the
            // stack still see it.
            Thread.currentThread().interrupt();
            throw ex;
        }
        finally
        {
            if (process != null)
            {
                // Runs on every path, including a normal exit.
                process.destroy();
            }
        }
    }

    /**
     * Worker class which is used to execute the external process. Reads buffer and waits for the process to exit.
     */
    private static class Worker
        extends Thread
    {
        /**Process to be executed.*/
        private final Process process;
        /**Exit status of the process.*/
        private Integer       exitCode;
        /**Buffer which holds the Command Output.*/
        private StringBuffer buffer;

        /**
         * Worker constructor.
         * @param process - Process to be executed.
         * @param buffer - Buffer which holds the Command Output.
         */
        private Worker(Process process, StringBuffer buffer)
        {
            this.process = process;
            this.buffer = buffer;
        }

        /**
         * Run a command.
         */
        @Override
        public void run()
        {
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;

                Thread errorDrain = new Thread()
                {
                    @Override
                    public void run()
                    {
                        byte[] skip = new byte[4096];
                        try
                        {
                            while (process.getErrorStream().read(skip) != -1)
                            {
                                // Discarded.
                            }
                        }
                        catch (IOException e)
                        {
                            // Stream closed when the process is destroyed.
                        }
                    }
                };
                errorDrain.setDaemon(true);
                errorDrain.start();

                // Only standard output is captured; standard error is read and discarded.
                while ((line = reader.readLine()) != null)
                {
                    this.buffer.append(line + "\n");
                }
                // Waits for exit only after end of output, so exitCode is set only once the stream
                // has closed.
                exitCode = process.waitFor();
            }
            catch (InterruptedException e)
            {
                // An interrupt leaves exitCode null, which the caller reports as a timeout.
                logger.throwable(e);
            }
            catch (Exception e)
            {
                logger.throwable(e);
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        logger.error("Failed to close reader");
                        logger.throwable(e);
                    }
                }
            }
        }

    }

}
