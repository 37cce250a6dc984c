/*
 * Runs one CLI command on its own thread and stores the returned CliResult in a public field for
 * the caller to read once the thread has finished.
 */
package com.ibm.svc.cli.api;

import java.io.File;

public class TestCLI extends Thread
{
	public static final String HOST_ADDRESS = "203.0.113.10";
	public static final File PUBLIC_KEY = new File("C:\\temp\\putty stuff\\csm.pem");
	public static final String USERNAME = "admin";
	private CLI cli = null;
	public CliCommand command = null;
	public CliResult result = null;
	
	public TestCLI( CLI cli, CliCommand command )
	{
		this.cli = cli;
		this.command = command;
	}
	
	public void run()
	{
		try
		{
			result = cli.execute(command);
		}
		catch( Exception e )
		{
			// On any exception the stack trace is printed and result stays null.
			e.printStackTrace(); 
		}
	}
	
    public static void main(String[] args) throws Exception
    {
    }
    
}
