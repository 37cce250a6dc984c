package com.ibm.storage.csm.system;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.File;

/**
 * Deletes the files exported for download (copy set CSV files) from the export directory under the
 * base directory once they are an hour old, looking every ten minutes.
 */
public class ExportDeleter extends Thread {
	static final String EXPORT_DIR = "exportdir";
	static final long MAX_AGE = 60 * 60 * 1000L;
	private static final long PERIOD = 10 * 60 * 1000L;
	private static final Logger log = LoggerFactory.getLogger("ServletLogger", ExportDeleter.class);

	private final File exportDir;
	private volatile boolean running = true;

	public ExportDeleter(String baseDir) {
		super("ExportDeleter");
		setDaemon(true);
		exportDir = new File(baseDir, EXPORT_DIR);
	}

	@Override
	public void run() {
		while (running) {
			deleteOldFiles(System.currentTimeMillis() - MAX_AGE);
			try {
				Thread.sleep(PERIOD);
			}
			catch (InterruptedException e) {
				// woken by stopThread
			}
		}
	}

	/**
	 * Deletes the files of the export directory last changed before the time given.
	 */
	void deleteOldFiles(long olderThan) {
		File[] files = exportDir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.lastModified() < olderThan) {
				if (file.delete()) {
					log.debug("deleteOldFiles", "Deleted " + file);
				}
				else {
					log.error("deleteOldFiles", "Could not delete " + file);
				}
			}
		}
	}

	public void stopThread() {
		running = false;
		interrupt();
	}
}
