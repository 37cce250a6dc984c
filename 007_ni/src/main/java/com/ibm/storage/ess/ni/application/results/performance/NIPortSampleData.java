package com.ibm.storage.ess.ni.application.results.performance;

import java.io.Serializable;

/**
 * A performance sample of a port.
 */
public interface NIPortSampleData extends Serializable {
}
