package com.ibm.csm.common;

import com.ibm.csm.common.permission.RMPermission;

import java.io.Serializable;
import java.util.List;

/**
 * A role given to a user or group: a named set of permissions.
 */
public abstract class CSMUserRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the permissions the role gives
     */
    public abstract List<RMPermission> getPermissions();

    /**
     * @return the key of the message that reports the role given to a principal (its name is the
     *         insert)
     */
    public String getMessageKey() {
        return "IWNR4012I";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getPermissions();
    }
}
