package com.ibm.storage.ess.ni.application.resource;

/**
 * A network port of a processor complex (CEC) as the NI services hand it out.
 */
public interface NICECNetworkPort extends NIResource {
}
