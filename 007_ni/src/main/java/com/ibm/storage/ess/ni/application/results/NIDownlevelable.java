package com.ibm.storage.ess.ni.application.results;

/**
 * An object that can turn itself into the form a client of an earlier level understands.
 */
public interface NIDownlevelable {
    void toDownlevelVersion();
}
