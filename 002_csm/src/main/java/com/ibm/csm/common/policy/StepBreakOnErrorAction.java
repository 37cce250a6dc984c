package com.ibm.csm.common.policy;

/**
 * Ends the step when the operation has an error so far.
 */
public class StepBreakOnErrorAction extends Action {

    private static final long serialVersionUID = 1L;
}
