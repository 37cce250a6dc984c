package com.ibm.storage.ess.ni.application.results.performance;

import java.io.Serializable;

/**
 * A performance sample of a pool.
 */
public interface NIPoolSampleData extends Serializable {
}
