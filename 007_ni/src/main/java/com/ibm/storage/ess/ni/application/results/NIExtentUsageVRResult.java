package com.ibm.storage.ess.ni.application.results;

/**
 * How the extents of a virtual rank are used.
 */
public interface NIExtentUsageVRResult extends NIResult {
}
