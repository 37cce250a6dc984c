package com.ibm.storage.ess.ni.application.resource;

import java.util.List;

/**
 * An I/O enclosure with its zHyperLink ports.
 */
public interface NIIOEnclosure extends NIResource {
    List getZHyperLinkPorts();
}
