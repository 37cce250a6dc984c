/*
 * Lists the names of the volume pair states as plain string constants, not as an enum. The values
 * have spaces, mixed case and an underscore (such as "Target Available" and "Tgt_Defined"), so
 * they must be compared exactly as they stand.
 */
package com.ibm.csm.common;

/**
 * The states a volume pair can be in.
 */
public class PairStates {

    public static final String DEFINED = "Defined";

    public static final String PREPARING = "Preparing";

    public static final String PREPARED = "Prepared";

    public static final String SUSPENDING = "Suspending";

    public static final String SUSPENDED = "Suspended";

    public static final String TARGET_AVAILABLE = "Target Available";

    public static final String RECOVERING = "Recovering";

    public static final String RESTORING = "Restoring";

    public static final String RESTORED = "Restored";

    public static final String TERMINATING = "Terminating";

    public static final String FAILED = "Failed";

    public static final String TGT_DEFINED = "Tgt_Defined";

    public static final String UNKNOWN = "Unknown";
}
