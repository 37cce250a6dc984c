package com.ibm.storage.ess.ni.application.resource;

/**
 * A zHyperLink port of an I/O enclosure.
 */
public interface NIZHyperLinkPort extends NIResource {
    String getZHyperLinkLocationCode();
}
