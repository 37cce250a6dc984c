package com.ibm.storage.ess.ni.services;

/**
 * Repair of field replaceable units.
 */
public interface NIFRURepairService {
}
