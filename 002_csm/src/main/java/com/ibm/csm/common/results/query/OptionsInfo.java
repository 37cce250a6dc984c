/*
 * Holds a session's options as a command result; the field starts empty and the setter swaps null
 * for an empty array.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;

/**
 * The options of a session.
 */
public class OptionsInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    private Options[] options = new Options[0];

    public Options[] getOptions() {
        return options;
    }

    public void setOptions(Options[] options) {
        this.options = options == null ? new Options[0] : options;
    }
}
