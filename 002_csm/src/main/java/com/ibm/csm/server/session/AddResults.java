package com.ibm.csm.server.session;

import java.util.ArrayList;

import com.ibm.csm.common.results.CmdResult;

/**
 * The results of adding one copy set, and whether any of them is an error.
 */
public class AddResults {

    private final ArrayList<CmdResult> allResults;

    private boolean error;

    public AddResults(ArrayList<CmdResult> allResults, boolean error) {
        this.allResults = allResults == null ? new ArrayList<CmdResult>() : allResults;
        this.error = error;
    }

    public ArrayList<CmdResult> getAllResults() {
        return allResults;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
