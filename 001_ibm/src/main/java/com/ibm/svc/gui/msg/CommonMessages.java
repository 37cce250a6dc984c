/*
 * Supplies the message texts for three logging-setup messages as a ListResourceBundle. Each public
 * key constant holds the same string that serves as its lookup key, so callers reference the
 * constant rather than a literal. Placeholders such as {0} stay in the text for a later formatter
 * to fill.
 */
package com.ibm.svc.gui.msg;

import java.util.ListResourceBundle;

public class CommonMessages extends ListResourceBundle
{
	public static final   String COPYRIGHT = "Copyright Example Corp. 2009 All Rights Reserved.";
	/**
	 * Equals this class's fully qualified name.
	 */
	public static final   String CLASS_NAME = "com.ibm.svc.gui.msg.CommonMessages";

	public static final   String e_Unable2ReadLogSystemProperty	    = "e_Unable2ReadLogSystemProperty";
	public static final   String i_LoadingDefaultLogProperties	    = "i_LoadingDefaultLogProperties";
	public static final   String e_Unable2LoadExternalLogPropertyFile = "e_Unable2LoadExternalLogPropertyFile";
	
	@Override
	public Object[][]
	getContents()
	{
		// Returns the shared static table itself, not a copy.
		return CONTENTS;
	}

	/**
	 * Each row pairs a key constant with its text; a key missing here fails lookup in the bundle.
	 */
	private static final Object[][] CONTENTS =
	{
			{e_Unable2ReadLogSystemProperty, "CMMVC8000E  Unable to load system property {0} from the environment. The system property is needed to obtain the location of the logging properties file."},
			{i_LoadingDefaultLogProperties, "CMMVC8001I The logging properties file could not be loaded. Default logging properties will be used. Log files will be located in the directory in which the product is running."},
			{e_Unable2LoadExternalLogPropertyFile, "CMMVC8002E  Unable to load logging property file {0}. The properties are needed to initialize logging."}
	};
}
