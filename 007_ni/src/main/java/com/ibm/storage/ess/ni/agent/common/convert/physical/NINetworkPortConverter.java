package com.ibm.storage.ess.ni.agent.common.convert.physical;

/**
 * Converts the network ports (port type 1) of the IBM.EssHAPort resource class, with the
 * attributes of the other host adapter ports.
 */
public class NINetworkPortConverter extends NIIOPortConverter {
}
