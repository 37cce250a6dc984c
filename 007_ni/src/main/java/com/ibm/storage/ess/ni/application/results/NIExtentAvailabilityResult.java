package com.ibm.storage.ess.ni.application.results;

/**
 * How many extents of an extent pool are available.
 */
public interface NIExtentAvailabilityResult extends NIResult {
}
