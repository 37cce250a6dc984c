package com.ibm.storage.ess.ni.application.resource;

/**
 * A cluster of open systems hosts as the NI services hand it out; its ID is an NIHostClusterID.
 */
public interface NIHostCluster extends NIResource {
}
