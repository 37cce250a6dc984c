package com.ibm.csm.common.csv;

/**
 * Constants of the CSV files the server and GUI write.
 */
public final class CSVConstants {
	/** The line end of the server's platform. */
	public static final String NEWLINE = System.lineSeparator();

	private CSVConstants() {
	}
}
