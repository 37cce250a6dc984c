package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * Details of a sequence (role pair) that depend on its kind of hardware and copy.
 */
public abstract class SequenceSpecifics extends CmdResult {

    private static final long serialVersionUID = 1L;
}
