/*
 * Declares a result that carries the found policies as a raw, untyped List read through
 * getPolicys.
 */
package com.ibm.storage.ess.ni.application.results.security;

import com.ibm.storage.ess.ni.application.results.NIResult;
import java.util.List;

/**
 * The authentication policies found.
 */
public interface NIPolicyQueryResult extends NIResult {
    List getPolicys();
}
