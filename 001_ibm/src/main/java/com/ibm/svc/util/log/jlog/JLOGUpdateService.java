/*
 * Reloads the log configuration file at intervals so that edited logging settings take effect
 * while the program runs. Each run loop sleeps, reloads the manager's data store from its file,
 * and then reads the next interval from the interval property of the
 * aspengui.runtime.logger.update logger. A negative interval or a call to stopCurrentThread sets
 * stopThread, which is checked only between sleeps, so a stop takes effect after the current sleep
 * ends. An exception in a cycle is logged, and the loop continues with the interval it already
 * had.
 */
package com.ibm.svc.util.log.jlog;

import com.ibm.log.Level;
import com.ibm.log.PDLogger;
import com.ibm.log.mgr.LogManager;
import com.ibm.log.mgr.ReloadableFileDataStore;

import java.io.FileNotFoundException;

public class JLOGUpdateService implements Runnable {
	static final String sccsId = "%Z%%M%       %I%  %W% %G% %U%";
	/**
	 * The first sleep always uses this ten-minute default, because the property is read only after
	 * the first reload.
	 */
	private static final long DEFAULT_LOG_UPDATE_INTERVAL_MILLIS = 600000;
	private static PDLogger pdLogger = JLOGLoggerManager.getDefaultLogger();
	/**
	 * Volatile so that a stop requested from another thread is seen by the loop.
	 */
	private volatile boolean stopThread = false;
	public static String className = JLOGUpdateService.class.getName();
	
	private static final String LOG_UPDATE_TOKEN = "aspengui.runtime.logger.update";
	private static final String LOG_UPDATE_INTERVAL_TOKEN = "interval";
	private static final String LOG_UPDATE_INTERVAL_PROPERTY = LOG_UPDATE_TOKEN + "." + LOG_UPDATE_INTERVAL_TOKEN;
	
	public void run() {
		String methodName = "run";
		pdLogger.entry(Level.DEBUG_MAX, className, methodName);
		long updateIntervalSec = DEFAULT_LOG_UPDATE_INTERVAL_MILLIS;
		while (true) {
			if (stopThread) {
				pdLogger.text(Level.DEBUG_MAX, className, methodName, "The log update service is stopping because a stop command was issued.");
				pdLogger.exit(Level.DEBUG_MAX, className, methodName);
				break;
			} else {
				try {
					// If the property is "-1", that cycle ends, and the next pass calls
					// stopCurrentThread; the pass after that exits. With "0", reloads run back to
					// back with no pause.
					if (updateIntervalSec < 0) {
						pdLogger.text(Level.DEBUG_MAX, className, methodName, "The log update service is stopping because the "+LOG_UPDATE_INTERVAL_PROPERTY+" property has been set to ["+updateIntervalSec+"] ms");
						stopCurrentThread();
					} else {
						Thread.sleep(updateIntervalSec);
						// reload the logger
						pdLogger.text(Level.DEBUG_MAX, className, methodName, "The log update service is checking for new updates");
						ReloadableFileDataStore rfd = (ReloadableFileDataStore)LogManager.getManager().getDataStore();
						rfd.reloadFromFile();
						updateIntervalSec = getLoggerUpdateTime();
					}
				} catch (FileNotFoundException fe) {
					pdLogger.exception(Level.DEBUG_MIN, className, methodName, fe);
					pdLogger.text(Level.DEBUG_MAX, className, methodName, "The log update service cannot find the log properties file.");
				} catch (Exception e) {
					pdLogger.exception(Level.DEBUG_MIN, className, methodName, e);
				}
			}
		}
	}
	
	public void stopCurrentThread() {
		String methodName = "stopCurrentThread";
		pdLogger.entry(Level.DEBUG_MAX, className, methodName);
		this.stopThread = true;
	}
	
	private long getLoggerUpdateTime() {
		String methodName = "getLoggerUpdateTime";
		pdLogger.entry(Level.DEBUG_MAX, className, methodName);
		long updateInterval = DEFAULT_LOG_UPDATE_INTERVAL_MILLIS;
		try {
			// A missing value (null) or non-numeric text makes parseLong throw
			// NumberFormatException, so the default is kept.
			updateInterval = Long.parseLong(JLOGLoggerManager.getLoggerProperty(LOG_UPDATE_TOKEN, LOG_UPDATE_INTERVAL_TOKEN));
		} catch (NumberFormatException ne) {
			pdLogger.text(Level.DEBUG_MID, className, methodName, "The "+LOG_UPDATE_INTERVAL_PROPERTY+" property is invalid. Using default value ["+updateInterval+"] ms.");
		}
		
		pdLogger.exit(Level.DEBUG_MAX, className, methodName);
		return updateInterval;
	}
}
