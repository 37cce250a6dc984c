package com.ibm.storage.ess.ni.application.resource;

/**
 * An auxiliary volume of a storage image.
 */
public interface NIAuxVolume extends NIResource {
}
