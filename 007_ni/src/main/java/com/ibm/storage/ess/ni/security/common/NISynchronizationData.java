package com.ibm.storage.ess.ni.security.common;

import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

import java.io.Serializable;

/**
 * A change of the security repository, handed to the security synchronizer which makes it on this
 * HMC and on its peer: the operation (1 create, 2 update, 3 delete, 4 activate, 5 test,
 * 7 disconnect), the kind of record (1 user account, 2 user group, 3 settings, 4 policy), the
 * record itself, the name it was stored under and, for policies, the policy's ID.
 */
public class NISynchronizationData implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int CREATE = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int ACTIVATE = 4;
    public static final int TEST = 5;
    public static final int DISCONNECT = 7;

    public static final int USER_ACCOUNT = 1;
    public static final int USER_GROUP = 2;
    public static final int SETTINGS = 3;
    public static final int POLICY = 4;

    private final int operation;
    private final int dataType;
    private final Object data;
    private final String name;
    private final NIAuthenticationPolicyID policyID;

    public NISynchronizationData(int operation, int dataType, Object data, String name) {
        this(operation, dataType, data, name, null);
    }

    public NISynchronizationData(int operation, int dataType, Object data, String name,
            NIAuthenticationPolicyID policyID) {
        this.operation = operation;
        this.dataType = dataType;
        this.data = data;
        this.name = name;
        this.policyID = policyID;
    }

    public int getOperation() {
        return operation;
    }

    public int getDataType() {
        return dataType;
    }

    public Object getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public NIAuthenticationPolicyID getPolicyID() {
        return policyID;
    }

    public String toString() {
        return "NISynchronizationData[" + operation + ", " + dataType + ", " + name + ", " + policyID + "]";
    }
}
