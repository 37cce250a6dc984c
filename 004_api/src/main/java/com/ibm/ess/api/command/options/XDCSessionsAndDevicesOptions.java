package com.ibm.ess.api.command.options;

/**
 * Marks the CCW of a PPRC XDC sessions and devices query. Its options are the numbers the CCW tests with hasOption.
 */
public interface XDCSessionsAndDevicesOptions {
}
