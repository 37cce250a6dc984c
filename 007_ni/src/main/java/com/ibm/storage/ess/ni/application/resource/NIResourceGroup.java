package com.ibm.storage.ess.ni.application.resource;

/**
 * A resource group.
 */
public interface NIResourceGroup extends NIResource {
}
