package com.ibm.csm.common.policy;

/**
 * Has the session query its state on the hardware.
 */
public class QueryAction extends Action {

    private static final long serialVersionUID = 1L;
}
