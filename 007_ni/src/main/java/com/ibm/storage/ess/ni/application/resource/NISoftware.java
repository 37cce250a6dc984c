package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * A software package or licence to install.
 */
public interface NISoftware extends Serializable {
}
