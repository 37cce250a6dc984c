package com.ibm.storage.ess.ni.fastccw;

/**
 * The HMC's internal side of the channel command service, whose methods the permissions of the
 * user groups list. No method of it is called in this code, so it declares none.
 */
public interface NIInternalFCCWService {
}
