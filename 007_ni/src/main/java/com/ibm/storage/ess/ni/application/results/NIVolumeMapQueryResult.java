package com.ibm.storage.ess.ni.application.results;

/**
 * The volume map of a volume group.
 */
public interface NIVolumeMapQueryResult extends NIResult {
}
