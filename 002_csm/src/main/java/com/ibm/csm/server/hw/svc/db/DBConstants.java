package com.ibm.csm.server.hw.svc.db;

/**
 * Names of the tables of the hardware layer.
 */
public interface DBConstants {
}
