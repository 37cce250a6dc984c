package com.ibm.csm.common.results;

/**
 * The result of exporting history data of a session to a CSV file.
 */
public class CSVExportCmdResult extends CmdResult {

    private static final long serialVersionUID = 1L;
}
