package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.application.resource.NIMrpdData;

/**
 * The usage data (MRPD) collected on a management console.
 */
public interface NIMrpdQueryResult extends NIResult {
    NIMrpdData getMrpdData();
}
