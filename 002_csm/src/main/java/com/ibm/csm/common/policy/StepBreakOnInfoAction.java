package com.ibm.csm.common.policy;

/**
 * Ends the step when the operation has neither an error nor a warning so far.
 */
public class StepBreakOnInfoAction extends Action {

    private static final long serialVersionUID = 1L;
}
