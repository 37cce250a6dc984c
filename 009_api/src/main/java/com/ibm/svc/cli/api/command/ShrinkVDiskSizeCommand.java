package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.VDiskCommandResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

/**
 * This class is a batch command class that is responsible for providing all of the commands necessary 
 * in order to interact with the SVC Shrink vdisk size command.  The command syntax is
 * svctask shrinkvdisksize -size <capacity> vdisk_id
 * 
 */
public class ShrinkVDiskSizeCommand extends BatchCommand
{
	/** IDs of volumes to be shrunk */
	private int[] volumeIDs;
	
	/** size to shrink volumes by */
	private int vDiskSize;
	
	/**
	 * Constructor for batch command.
	 * @param volumeIDs
	 * @param vDiskSize volume size.
	 */
    public ShrinkVDiskSizeCommand(int[] volumeIDs, int vDiskSize) 
    {
    	// These checks run at construction, so later methods never see null, empty or negative
    	// IDs. The array is kept by reference and is not copied.
    	if (volumeIDs == null) throw new IllegalArgumentException("Volume ID array cannot be null.");
    	if (volumeIDs.length == 0) throw new IllegalArgumentException("Volume ID array cannot be empty.");
    	for (int vol : volumeIDs) {
    		if (vol < 0) throw new IllegalArgumentException("Volume ID cannot be negative.");
    	}
    	this.volumeIDs = volumeIDs;
        
        // The size must be at least 1.
        if (vDiskSize <= 0) { throw new IllegalArgumentException("Volume size cannot be negative or zero"); } 
        this.vDiskSize = vDiskSize;
    }
    
    /**
     * Create an instance of a VDiskCommandResult.
     * @return VDiskCommandResult instance.
     */
    public CommandResult specificCreateCommandResult(int cmdIndex, String vDiskIdentifier, String errorCode, String cliMessage)  
    {
        // The result carries the volume ID at cmdIndex as text. For example, with IDs {4, 7} and
        // cmdIndex 1 it carries "7".
        return new VDiskCommandResult(errorCode, vDiskIdentifier, cliMessage, Integer.toString(volumeIDs[cmdIndex]));
    }

    /**
     * Command name.
     */
    public String getCommandName() 
    {
        return  "shrinkvdisksize";
    }

    /**
     * Create a scriptletGenerator instance and return a string array.  Sets the vdisksize 
     * value.
     * @param env  Instance of CLI environment.
     * @return String[]
     */
    public String[] getCommandStrings(CLIEnvironment env)
    {
        ScriptletGenerator generator = new ScriptletGenerator(env, "svctask "+getCommandName());
        // -size comes before the positional volume IDs.
        generator.addParameter("-size", vDiskSize);
        // The IDs are turned into text because the positional list is a String array. For example,
        // {4, 7} becomes {"4", "7"}.
        String[] volIDs = new String[volumeIDs.length];
        for (int i=0;i<volumeIDs.length;i++) {
        	volIDs[i] = Integer.toString(volumeIDs[i]);
        }
        generator.addParameter(volIDs);
        return generator.compile();
    }

}
