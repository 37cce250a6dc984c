package com.ibm.csm.server.hw.lic;

/**
 * A licensed function of a storage system, checked through a FeatureCodeService.
 */
public interface FeatureCode {

	public String getName();
}
