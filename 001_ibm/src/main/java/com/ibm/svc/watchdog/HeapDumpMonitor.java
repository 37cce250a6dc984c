/*
 * Watches a fixed directory for .phd heap dumps modified after this monitor was built, and halts
 * the VM once any appear. exitIfNewDumps first waits until those files stop growing, then pulls
 * any future timestamps back to now before calling halt. Callers poll it repeatedly, as main does
 * every second.
 */
package com.ibm.svc.watchdog;

import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class HeapDumpMonitor {

	private final LogWriter logger = LogWriterFactory.getDefaultLogger();
	
	/**
	 * Baseline start time, fixed for the life of this instance.
	 */
	private final Long startTimeMillis = System.currentTimeMillis();
	
	private static final File HEAP_DUMP_DIR = new File("/dumps/cimom");
	
	private static final FileFilter HEAP_DUMP_FILTER = new FileFilter() {
		@Override
		public boolean accept(File pathname) {

			return pathname.getName().endsWith(".phd");
			
		}
	};
	
	private static final int GROWTH_CHECK_INTERVAL = 5000;
	
	

	public HeapDumpMonitor()  {
		logger.logText(LogLevel.DEBUG_MIN, "HeapDumpMonitor starting at: "+new Date(startTimeMillis.longValue()));
	}



	public List<File> findHeapDumps() {
		File[] dumps = HEAP_DUMP_DIR.listFiles(HEAP_DUMP_FILTER);
		// listFiles yields null when the directory is missing or cannot be read, and that null is
		// passed on to callers.
		if(dumps == null) return null;
		
		return Arrays.asList(dumps);

	}
	
	public List<File> findNewHeapDumps(boolean printNames) {
		List<File> newerDumps = new ArrayList<File>();
		List<File> dumps = findHeapDumps();
		if(dumps != null) {
			for(File dump : dumps) {
				if(HeapDumpMonitor.isFileNewer(startTimeMillis, dump)) {
					if(printNames) {
						logger.logText(LogLevel.DEBUG_MIN, "Found new Java heap dump <"+dump.getAbsolutePath()+">");
					}
					newerDumps.add(dump);
				}
			}
		}

		return newerDumps;			

	}

	public boolean hasNewHeapDumps() {
		List<File> newDumps = findNewHeapDumps(true);
		return (newDumps == null || newDumps.size() <= 0) ? false:true;
	}
	
	
	
	// Blocks until none of the new heap dumps has grown since the last check.
	private void checkForGrowingHeapDumps() throws IOException {
		List<File>dumps = findNewHeapDumps(false);
		int dumpCount = dumps.size();
		if(dumpCount > 0) {
			// For example, a dump at 10 MB then 12 MB marks growing and stores 12 MB, and a later
			// pass still at 12 MB ends the loop, so the wait lasts at least one five-second
			// interval.
			long sizes[] = new long[dumpCount];
			for(int i = 0; i < sizes.length; i++) {
				sizes[i] = dumps.get(i).length();
			}
			boolean growing = false;
			do {
				growing = false;
				try {
					Thread.sleep(GROWTH_CHECK_INTERVAL);
				} catch (InterruptedException e) {}
				for(int i = 0; i < sizes.length; i++) {
					long fsize = dumps.get(i).length();
					if(fsize > sizes[i]) {
						logger.logText(LogLevel.DEBUG_MIN, "Java heap dump still growing: "+dumps.get(i).getCanonicalPath()+" size="+fsize);
						growing = true;
						sizes[i] = fsize;
					}
				}

			} while(growing);

		}
	}
	
	
	
	public void exitIfNewDumps() {			
		if(hasNewHeapDumps()) {
			try {
				checkForGrowingHeapDumps();
				touchNewDumpFiles();
			} catch (Throwable t) {
				logger.logException(LogLevel.ERROR, t);
			}
			logger.logText(LogLevel.DEBUG_MIN, "Exiting VM due to newly discovered Java heap dump");
			Runtime.getRuntime().halt(-1);
		}
	}
	
	
	
	
	public static boolean isFileNewer(Long timeMillis, File file) {
		if(file == null) return false;
		
		if(timeMillis == null) return false;
		
		// File.lastModified returns 0 for a missing or unreadable file, so such a file never
		// counts as newer.
		Long lastModified = file.lastModified();
		if(lastModified == null) return false;
		
		// Only strictly later stamps count: with timeMillis 1000, a file stamped 1000 is not newer
		// and one stamped 1001 is.
		return (lastModified > timeMillis) ? true:false;			
	}
	
	
	
	// Resets dump timestamps that lie in the future to the current time.
	public void touchNewDumpFiles() {
		List<File>dumps = findNewHeapDumps(false);
		if(dumps == null) return;
		
		for(File dump : dumps) {
			Long currentTime = System.currentTimeMillis();
			// A stamp later than now would make the file look new to a monitor started after this
			// one, since that monitor's start time would still fall before the stamp.
			if(HeapDumpMonitor.isFileNewer(currentTime, dump)) {				
				logger.logText(LogLevel.DEBUG_MIN, "Heap dump file <"+dump.getAbsolutePath()+"> has a timestamp <"+dump.lastModified()+"> in the future. Resetting timestamp to current time <"+currentTime+">.");
				dump.setLastModified(currentTime);
			}
		}
		
	}

	

	public static void main(String[] args) {
		HeapDumpMonitor monitor = new HeapDumpMonitor();
		while(true) {
			monitor.exitIfNewDumps();
			System.out.println("No new heap dumps...");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}

	}

}
