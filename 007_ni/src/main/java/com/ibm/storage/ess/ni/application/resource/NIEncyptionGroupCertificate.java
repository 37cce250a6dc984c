package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * A certificate of an encryption group.
 */
public interface NIEncyptionGroupCertificate extends Serializable {
}
