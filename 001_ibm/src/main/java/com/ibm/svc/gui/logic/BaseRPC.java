/*
 * Static RPC helpers: an echo that returns its input and a random integer generator.
 */
package com.ibm.svc.gui.logic;

public class BaseRPC
{
	public static String echoTest(String input)
	{
		return input;
	}
	
	/**
	 * For positive maxVal this returns 0 to maxVal - 1; for example, 100 gives 0 to 99.
	 */
	protected static int randomInt(int maxVal)
	{
		return (int)Math.floor(Math.random() * maxVal);
	}
}
