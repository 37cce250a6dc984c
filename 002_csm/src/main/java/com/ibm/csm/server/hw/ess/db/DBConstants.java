package com.ibm.csm.server.hw.ess.db;

/**
 * Names of the tables of the hardware layer.
 */
public interface DBConstants {
}
