package com.ibm.csm.server.hw.svc;

import java.io.File;

/**
 * Settings of the SVC hardware layer that are made by files in the server's properties directory.
 */
public final class SVCConfiguration {

	/** While this file exists, new remote copy relationships are made as already synchronized. */
	private static final String NO_COPY_TOUCH_FILE = "svcnocopy";

	private SVCConfiguration() {
	}

	/** @return whether the no-copy touch file is in the server's properties directory */
	public static boolean isNoCopyTouchFilePresent() {
		String root = System.getProperty("server.root", System.getProperty("user.dir", "."));
		return new File(new File(root, "properties"), NO_COPY_TOUCH_FILE).exists();
	}
}
