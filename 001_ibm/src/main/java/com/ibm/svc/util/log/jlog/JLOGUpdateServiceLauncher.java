/*
 * Lazily created singleton that runs at most one JLOGUpdateService, on a daemon thread, and can
 * stop it.
 */
package com.ibm.svc.util.log.jlog;

public class JLOGUpdateServiceLauncher {
	static final String sccsId =    "%Z%%M%       %I%  %W% %G% %U%";
	private static JLOGUpdateServiceLauncher _instance;
	/**
	 * Null means no service is running; stopService clears it so that a later startService builds
	 * a new service and thread.
	 */
	private static JLOGUpdateService daemon = null;
	private Thread t = null;
	
	private JLOGUpdateServiceLauncher() {}
	
	public static synchronized JLOGUpdateServiceLauncher getInstance() {
		if (_instance == null) {
			_instance = new JLOGUpdateServiceLauncher();
		}
		return _instance;
	}
	
	public synchronized void startService() {
		if (daemon == null) {
			daemon = new JLOGUpdateService();
			t = new Thread(daemon);
			// Keeps the reload loop from holding the JVM open at shutdown.
			t.setDaemon(true);
			t.start();
		}
	}
	
	public synchronized void stopService() {
		if (daemon != null) {
			// Only sets the stop flag; the old thread exits after its current sleep.
			daemon.stopCurrentThread();
			daemon = null;
			t = null;
		}
	}
}
