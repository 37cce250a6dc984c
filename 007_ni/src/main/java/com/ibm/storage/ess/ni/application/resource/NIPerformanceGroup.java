package com.ibm.storage.ess.ni.application.resource;

/**
 * A performance group of volumes.
 */
public interface NIPerformanceGroup extends NIResource {
}
