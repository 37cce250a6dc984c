package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.application.resource.NIMrpdData;

/**
 * The machine reported product data collected from an HMC.
 */
public interface NIMrpdQueryResult extends NIResult {
    NIMrpdData getMrpdData();
}
