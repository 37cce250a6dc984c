package com.ibm.ess.api.command.options;

/**
 * Marks the CCW of a PPRC terminate. Its options are the numbers the CCW tests with hasOption.
 */
public interface PPRCTerminateOptions {
}
