package com.ibm.csm.common.options;

/**
 * The RPO, in seconds, of an XIV asynchronous mirror. It is kept under the same name as the RPO
 * of other Global Mirror role pairs.
 */
public class RPOXIVOption extends RPOOption {

    private static final long serialVersionUID = 1L;

    public RPOXIVOption(int desiredRPO) {
        super(desiredRPO);
    }

    public RPOXIVOption(int desiredRPO, String sequenceName) {
        super(desiredRPO, sequenceName);
    }

    /** @return the options name of the RPO */
    public static String getRPO_TYPE() {
        return NAME;
    }
}
