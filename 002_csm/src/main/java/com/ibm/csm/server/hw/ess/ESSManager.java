package com.ibm.csm.server.hw.ess;

/**
 * The ESS hardware manager that the server constructs; all of its work is in ESSManagerImpl.
 */
public class ESSManager extends ESSManagerImpl {
}
