/*
 * Holds one process-wide watchdog whose background thread calls HeapDumpMonitor.exitIfNewDumps
 * every five seconds, so the VM halts once a new heap dump has finished growing. startup and
 * shutdown are synchronized on the singleton. startup creates a thread only if none exists, and
 * shutdown interrupts it and waits for it to end.
 */
package com.ibm.svc.watchdog;

import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

public class WatchDog {

    private final LogWriter logger = LogWriterFactory.getDefaultLogger();
	/**
	 * Built together with the singleton during class initialization, so dumps count as new only
	 * when modified after that moment.
	 */
	private HeapDumpMonitor dumpMonitor = new HeapDumpMonitor();
    
    private static final WatchDog THE_WATCH_DOG = new WatchDog();
    
    private Thread thread = null;
    

    public static WatchDog getTheWatchDog() {
        return THE_WATCH_DOG;    
    }
    
    private WatchDog() {
    }
    
    
    public synchronized void startup() {
    	if(thread == null) {
            logger.logText(LogLevel.DEBUG_MIN, "Starting watchdog thread...");
    		thread = new Thread(new Runnable(){
    				public void run() {
    					while(true) {
    						dumpMonitor.exitIfNewDumps();
    						try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
						        logger.logText(LogLevel.DEBUG_MAX, "Watchdog thread interrupted, exiting...");
								return;
							}
    					}
    				}
    			});
    		   
    		// As a daemon, this thread alone does not keep the VM running.
    		thread.setDaemon(true);
    		thread.start();        
        
    	}
    	
    }
    
    public synchronized void shutdown() {
    	if(thread != null) {

	        logger.logText(LogLevel.DEBUG_MAX, "Sending interrupt to watchdog thread...");
    		thread.interrupt();
    		logger.logText(LogLevel.DEBUG_MAX, "Waiting for watchdog thread to exit...");
    		try {
    			thread.join();
    			logger.logText(LogLevel.DEBUG_MAX, "...Watchdog thread has exited");
    		}catch(InterruptedException e) {
    			logger.logText(LogLevel.DEBUG_MAX, "...Interrupted waiting for watchdog thread");
    		}
    	}
    	thread = null;
    }


	public static void main(String[] args) {
		WatchDog wd = getTheWatchDog();
		wd.startup();
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		wd.shutdown();		
	}



  
    
}
