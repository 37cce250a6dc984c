package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * A code level, such as that of the management console or of the command line.
 */
public interface NIVersion extends Serializable {
}
