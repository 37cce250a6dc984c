package com.ibm.svc.util.log;

/**
 * Declared from least to most verbose. Reordering changes ordinal() and compareTo results.
 */
public enum LogLevel 
{
	/**
	 * Turns logging off
	 */
	OFF,
	/**
	 * Fatal errors, these often cause application failure
	 */
	FATAL,
	/**
	 * Errors, effect application behavior but do not generally cause failure
	 */
	ERROR,
	/**
	 * Warnings, indicate potential issues
	 */
	WARNING,
	/**
	 * Generally use for application significant message
	 */
	INFO,
	/**
	 * Minimum debug messages
	 */
	DEBUG_MIN,
	/**
	 * Medium debug messages
	 */
	DEBUG_MID,
	/**
	 * Maximum debug messages
	 */
	DEBUG_MAX,
	/**
	 * Enables all levels, generates the most voluminous logs
	 */
	ALL
}
