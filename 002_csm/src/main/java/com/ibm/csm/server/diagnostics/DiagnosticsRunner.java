/*
 * Runs a fixed series of diagnostic collectors, optionally after a delay, and then asks the shared
 * packager to form a package. The packager's result is kept for getResult. Each collector has its
 * own try block, so a failure is logged and the next collector still runs. All collection and
 * packaging happens under one lock shared by every instance, so two runners never collect at the
 * same time. The constructor does not read the configured delay, so callers must pass in the value
 * from loadSleepTimeProperty themselves.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

/**
 * This class will collect diagnostic information from the diagnostic collectors
 * and form a diagnostics package from it.
 */

public class DiagnosticsRunner implements Runnable {
    
    /**
     * Static, so the lock covers every instance, even when runners are on different threads.
     */
    private static final Object MUTEX = new Object();
    
    /**
     * Milliseconds, as Thread.sleep takes them: 360000 ms is six minutes.
     */
    private static final int DEFAULT_SLEEP_TIME = 360000;
    private static final String SLEEP_TIME_PROP = "com.ibm.csm.server.diagnostics.DiagnosticsRunner.sleepTime";
    
    private boolean recordConsoleMessage = true;
    private RMCmdResult result = null;
    private final int sleepTime;
    
    
    public DiagnosticsRunner() {
        // With a zero delay, run starts collecting at once and records the console message.
        this(true, 0);
    }
    
    public DiagnosticsRunner(boolean recordConsoleMessage, int sleepTime) {
        
        this.recordConsoleMessage = recordConsoleMessage;
        
        // A negative delay is clamped to zero, so run skips the sleep instead of Thread.sleep
        // throwing on a negative argument.
        if (sleepTime < 0) {
            this.sleepTime = 0;
        }
        else {
            this.sleepTime = sleepTime;
        }
    }

    
    public static int loadSleepTimeProperty() {
        
       // The default is passed as text, so it goes through the same parsing as a configured value.
       String strSleepTime = CSMConfiguration.get(SLEEP_TIME_PROP, Integer.toString(DEFAULT_SLEEP_TIME));
        
        try {
            int value = Integer.valueOf(strSleepTime);
            // A negative value is logged and becomes zero, so "-5" gives 0. Non-numeric text such
            // as "abc" falls to the catch and gives the default instead.
            if (value < 0) {
                Log.warning("DiagnosticsRunner", "loadSleepTimeProperty", "negative time found: " + value);
                value = 0;
            }
            return value;
            
        } catch (NumberFormatException nfe) {
            Log.exception("DiagnosticsRunner", "loadSleepTimeProperty", nfe);
            return DEFAULT_SLEEP_TIME;
        }
        
    }
    
    
    /**
     * Run the diagnostic collectors
     */
    @Override
    public void run() {
        
        if (sleepTime > 0) {
            try {
                // An interrupt ends the wait early, but it is only logged and collection still
                // runs, with the thread's interrupt flag cleared.
                Thread.sleep(sleepTime);
            } catch (InterruptedException ie) {
                Log.exception(this, "run", ie);
            }
        }

        synchronized (MUTEX) {
            
            try {
                new SessionConfigDiagnostics().writeToMultipleFiles();
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }

            try {
                new TopologyConfigDiagnostics().writeToOneFile();
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }

            // This collector catches Throwable rather than Exception, so even an Error from it
            // does not stop the remaining steps.
            try {
                new VolumeRelationshipDiagnostics().writeToOneFile();
            } catch (Throwable e1) {
                Log.exception(this, "exception", e1);
            }
            
            try {
                HardwareConfigDiagnostics hcd = new HardwareConfigDiagnostics();
                hcd.collectHardwareConfigInfo(true);
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }

            try {
                VersionConfigProvider vcd = new VersionConfigProvider();
                vcd.collectVersionInfo(true);
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }
            
            try {
                HostConfigDiagnostics hcd = new HostConfigDiagnostics();
                hcd.collectHostsInfo(true);
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }

            try {
                StackTraceDiagnosticsProvider stdp = new StackTraceDiagnosticsProvider();
                stdp.collectStackTraces();
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }
            
            try {
                
                // Runs after every collector, whether or not they succeeded. If packaging throws,
                // result keeps its earlier value, which is null on a fresh instance.
                result = DiagnosticsPackager.getInstance().formDiagnosticsPackage();
                
                if (recordConsoleMessage) {
                    Log.message(this, "makeLogPackage", result);
                }
            } catch (Exception e) {
                
                Log.exception(this, "exception", e);
            }
        }
    }

    
    /**
     * Returns the result of forming the diagnostics package
     * @return the result, or null if no package was formed
     */
    public RMCmdResult getResult() {
        // Null until a run has formed a package.
        return result;
    }
    

}
