package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;

import java.io.Serializable;

/**
 * A path between two logical subsystems of DS8000 family storage systems, as the GUI caches it;
 * the cache keeps paths until they are replaced.
 */
public class ESSPath implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ESSPathIdentification path;

	public ESSPath(ESSPathIdentification path) {
		this.path = path;
	}

	public ESSPathIdentification getPath() {
		return path;
	}
}
