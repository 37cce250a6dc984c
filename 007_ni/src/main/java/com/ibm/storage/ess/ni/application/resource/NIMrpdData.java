package com.ibm.storage.ess.ni.application.resource;

/**
 * Usage data that a management console gathers for its product's reports (MRPD).
 */
public interface NIMrpdData extends java.io.Serializable {
}
