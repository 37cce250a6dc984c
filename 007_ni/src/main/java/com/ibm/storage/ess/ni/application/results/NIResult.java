package com.ibm.storage.ess.ni.application.results;

import java.io.Serializable;

/**
 * Outcome of a service request: whether it succeeded and, when it did not, the code of the
 * failure (0 on success).
 */
public interface NIResult extends Serializable {
    boolean isSuccessful();

    int getCode();
}
