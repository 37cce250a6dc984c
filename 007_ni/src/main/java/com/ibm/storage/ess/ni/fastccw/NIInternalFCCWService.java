package com.ibm.storage.ess.ni.fastccw;

import com.ibm.storage.ess.ni.services.NIFastCCWService;

/**
 * The HMC's internal side of the channel command service, whose methods the permissions of the
 * user groups list: the service the clients call, NIFastCCWService, under the HMC's name.
 */
public interface NIInternalFCCWService extends NIFastCCWService {
}
