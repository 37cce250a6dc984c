package com.ibm.storage.ess.ni.application.results;

/**
 * The volumes and hosts of a volume group.
 */
public interface NIVolumeGroupUsageResult extends NIResult {
}
