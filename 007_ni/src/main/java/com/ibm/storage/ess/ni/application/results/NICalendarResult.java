package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a request for the date and time of the storage system.
 */
public interface NICalendarResult extends NIResult {
}
