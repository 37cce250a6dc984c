package com.ibm.storage.ess.ni.application.results.performance;

import java.io.Serializable;
/**
 * The pool migration sample data as the NI services hand it out; NIPoolMigrationSampleDataImpl implements it.
 */
public interface NIPoolMigrationSampleData extends Serializable {
    int getPoolNumber();

    long getCapacity();

    int getMigrationType();
}
