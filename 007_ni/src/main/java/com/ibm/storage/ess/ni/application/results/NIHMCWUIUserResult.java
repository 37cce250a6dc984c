package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.application.resource.NIWUIUser;

/**
 * The HMCWUI user result as the NI services hand it out; NIHMCWUIUserResultImpl implements it.
 */
public interface NIHMCWUIUserResult extends NIResult {
    NIWUIUser[] getWuiUser();
}
