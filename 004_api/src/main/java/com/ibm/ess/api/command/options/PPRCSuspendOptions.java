package com.ibm.ess.api.command.options;

/**
 * Marks the CCW of a PPRC suspend. Its options are the numbers the CCW tests with hasOption.
 */
public interface PPRCSuspendOptions {
}
